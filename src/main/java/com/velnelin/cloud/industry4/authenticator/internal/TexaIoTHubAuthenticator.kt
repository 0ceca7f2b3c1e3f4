/*
 * Obtains IoT hub connection credentials for a device, first reusing ones cached in shared
 * preferences under keys built from the device serial while their stored expiry lies in the
 * future. Otherwise it blocks the caller while, on the IO dispatcher, an OAuth2 client_credentials
 * request stores a token in clientToken and a census PUT, authorized with that token by
 * getConnection, returns a SAS token. That SAS token and its expiry become ConnectionCredentials,
 * which are saved as JSON under the keys authenticate set at its start. So authenticate must set
 * the keys first, and oAuthAuthentication must run before performCensus. Any failure is logged and
 * yields null.
 */
package com.velnelin.cloud.industry4.authenticator.internal

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.velnelin.cloud.core.logging.TexaCloudLog
import com.velnelin.cloud.industry4.authenticator.CensusApiError
import com.velnelin.cloud.industry4.authenticator.ConnectionCredentials
import com.velnelin.cloud.industry4.authenticator.IAuthenticator
import com.velnelin.cloud.industry4.udm.TexaCloudUtils
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Path appended to authURL for the token request.
 */
private const val OAUTH_ENDPOINT = "/oauth2/token"

/**
 * Path appended to censusURL for the device registration request.
 */
private const val CENSUNS_ENDPOINT = "/api/devices"

/**
 * Base name only; authenticate appends "_" and the device serial, so serial "ABC" gives
 * "SAS_TOKEN_PREFERENCE_KEY_ABC".
 */
private const val SAS_TOKEN_PREFERENCE_KEY = "SAS_TOKEN_PREFERENCE_KEY"

/**
 * Base name for the stored expiry, suffixed with the device serial in the same way.
 */
private const val SAS_TOKEN_EXPIRATION_DAY_PREFERENCE_KEY = "SAS_TOKEN_EXPIRATION_DAY_PREFERENCE_KEY"

/**
 * An Implementation of [IAuthenticator] for connecting to Texa Messaging Sub System
 */
class TexaIoTHubAuthenticator (
        context: Context,
        private val clientID: String,
        private val clientSecret: String,
        private val authURL: String,
        private val censusURL: String): IAuthenticator {

    private val gson = Gson()

    /**
     * Holds, per device, the credentials JSON and the expiry in epoch millis that performCensus
     * writes.
     */
    private val preferences : SharedPreferences =  TexaCloudUtils.getCloudPrefs(context)
    /**
     * Set by oAuthAuthentication; once non-null, getConnection adds its Authorization header to
     * every later connection, including later token requests.
     */
    private var clientToken: TexaMessagingMqttToken? = null

    /**
     * Instance state overwritten on each authenticate call; performCensus writes under whichever
     * keys the latest call set.
     */
    private var sasTokenKey: String = "SAS_TOKEN_PREFERENCE_KEY"
    private var sasExpirationKey: String = "SAS_TOKEN_EXPIRATION_DAY_PREFERENCE_KEY"

    /**
     * Returns cached credentials when valid and not forced, otherwise fresh ones from the network,
     * or null if that path fails.
     */
    override fun authenticate(deviceSerialNumber: String, gatewaySerialNumber: String, forceRefresh: Boolean): ConnectionCredentials? {

        sasTokenKey = "${SAS_TOKEN_PREFERENCE_KEY}_$deviceSerialNumber"
        sasExpirationKey = "${SAS_TOKEN_EXPIRATION_DAY_PREFERENCE_KEY}_$deviceSerialNumber"

        TexaCloudLog.i(TAG, "Requested connection credentials for client: $deviceSerialNumber, force refresh: $forceRefresh")

        //Here first check if we already have requested a token if it has not expired yet otherwise request a new one
        if (preferences.contains(sasTokenKey)
                && preferences.contains(sasExpirationKey)
                && !forceRefresh) {

            // Expiry in epoch millis; a stored 0 makes the check below always fail, so the entry
            // counts as expired.
            val savedExpirationTime = preferences.getLong(sasExpirationKey, 0)
            val currentTime = Date().time
            // Strict comparison: at exactly the expiry millisecond the cached entry is treated as
            // expired.
            if (currentTime < savedExpirationTime) {
                TexaCloudLog.v(TAG, "Found valid credentials in storage, using it.")
                // The stored string is the ConnectionCredentials JSON written by performCensus.
                return gson.fromJson(preferences.getString(sasTokenKey, "")!!, ConnectionCredentials::class.java)
            }else{
                TexaCloudLog.v(TAG, "Found expired credentials in storage, refreshing.")
            }
        }

        //force a refresh for the sas token for the device
        if (forceRefresh){
            // commit writes synchronously, so the old entry is gone before the new request; if
            // that request fails, the device has no cached entry and null is returned.
            preferences.edit()
                    .remove(sasTokenKey)
                    .remove(sasExpirationKey)
                    .commit()
        }

        var connectionCredentials: ConnectionCredentials? = null

        // runBlocking holds the calling thread until both network steps end.
        runBlocking (Dispatchers.IO){
            TexaCloudLog.v(TAG, "Begin authentication procedure")
            try {
                // Throws on codes outside 200 to 209, which skips the census and leads to the
                // catch below.
                oAuthAuthentication()
                TexaCloudLog.v(TAG, "Authentication completed, asking for census")
                // performCensus catches its own errors and returns null, so census failures never
                // reach the catch below.
                connectionCredentials = performCensus(deviceSerialNumber, gatewaySerialNumber)
                TexaCloudLog.v(TAG, "Census completed.")
            } catch (ex: Exception) {
                TexaCloudLog.e(TAG, ex, "Unable to perform census for device: $deviceSerialNumber")
            }

        }
        return connectionCredentials
    }

    /**
     * Use client_credentials grant type to obtain an OAuth2 token from the authentication endpoint
     */
    @Throws(IOException::class)
    private fun oAuthAuthentication() {
        // Form body where URLEncoder escapes every name and value, so a secret "a&b" is sent as
        // "a%26b" and cannot split the body.
        val parameters = java.net.URLEncoder.encode("grant_type", "UTF-8") + "=" + java.net.URLEncoder.encode("client_credentials", "UTF-8") + "&" +
                java.net.URLEncoder.encode("client_id", "UTF-8") + "=" + java.net.URLEncoder.encode(clientID, "UTF-8") + "&" +
                java.net.URLEncoder.encode("client_secret", "UTF-8") + "=" + java.net.URLEncoder.encode(clientSecret, "UTF-8")

        // Personalization of the OAuth2 URL
        val u = URL(authURL + OAUTH_ENDPOINT)
        val connection = getConnection(u)
        connection.requestMethod = "POST"
        // Replaces the JSON content type set by getConnection, since this body is form-encoded.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        val outputStream = DataOutputStream(connection.outputStream)
        outputStream.write(parameters.toByteArray())
        outputStream.close()

        // Reading responseCode sends the request and waits for the reply, within the 15 second
        // timeouts.
        val responseCode = connection.responseCode
        TexaCloudLog.v(TAG, "Authentication ResponseCode: $responseCode")

        //if successful then fetch response into MessagingToken object
        if ((200..209).contains(responseCode)) {
            TexaCloudLog.v(TAG, "token successfully refreshed")
            val errorStream = connection.errorStream
            val responseStream = BufferedInputStream(errorStream ?: connection.inputStream)
            // Gson maps access_token, refresh_token and token_type via SerializedName; use closes
            // the reader after parsing.
            clientToken = BufferedReader(InputStreamReader(responseStream)).use { gson.fromJson(it, TexaMessagingMqttToken::class.java) }
            connection.disconnect()
        } else {
            throw IOException("HttpUrlConnection return httpCode $responseCode in refreshToken")
        }
    }

    /**
     * Registers the device at the census endpoint using the OAuth token and stores the
     * returned SAS token with its expiration time (epoch millis) for reuse.
     */
    private fun performCensus(deviceSerialNumber: String, gatewaySerialNumber: String): ConnectionCredentials? {

        return try {

            // Serialized by Gson into the JSON body of the PUT.
            val census = CensusRequest(deviceSerialNumber,  gatewaySerialNumber)

            val u = URL(censusURL + CENSUNS_ENDPOINT)
            val connection = getConnection(u)
            val censusJsonStr = gson.toJson(census)
            val json = censusJsonStr.toByteArray()

            connection.setRequestProperty("Content-lenght", json.size.toString())
            connection.requestMethod = "PUT"
            val outputStream = connection.outputStream
            outputStream.write(json)
            outputStream.close()

            // Sends the request and waits for the status.
            val responseCode = connection.responseCode
            TexaCloudLog.i(TAG, "Census response code: $responseCode", responseCode)

            // HttpURLConnection exposes error bodies on errorStream, which is null otherwise, so
            // the body is read from whichever exists.
            val errorStream = connection.errorStream
            val responseStream = BufferedInputStream(errorStream ?: connection.inputStream)
            val reader = BufferedReader(InputStreamReader(responseStream))

            try {
            // Only 200 counts as success here, unlike the wider range accepted for the token.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val censusResponse = gson.fromJson<CensusResponse>(reader, CensusResponse::class.java)

                val receiverURI = "${censusResponse.endpointURL}/${deviceSerialNumber}/?api-version=2018-06-30"
                var tokenExpirationTime: Long = 0

                // The SAS token is a query string of &-separated pairs, and the pair containing
                // "se=" holds expiry in epoch seconds, so "sig=x&se=1700000000" gives
                // 1700000000000 millis; without such a pair it stays 0, and a non-numeric value
                // throws and yields null.
                for (s in censusResponse.sasToken.split("&")) {
                    if (s.contains("se=")) {
                        tokenExpirationTime = s.replace("se=", "").toLong() * 1000
                        break
                    }
                }

                // The last argument is a connection string joining host, device id and SAS token.
                val connectionCredentials = ConnectionCredentials(
                        censusResponse.endpointURL,
                        receiverURI,
                        censusResponse.sasToken,
                        "HostName=${censusResponse.endpointURL};DeviceId=$deviceSerialNumber;SharedAccessSignature=${censusResponse.sasToken}")

                //save the sas token for the device reuse
                preferences.edit()
                        .putString(sasTokenKey, gson.toJson(connectionCredentials))
                        .putLong(sasExpirationKey, tokenExpirationTime)
                        .commit()

                return connectionCredentials
            } else {
                // Parses the error body into CensusApiError so its content appears in the
                // exception message.
                val error = gson.fromJson<CensusApiError>(reader, CensusApiError::class.java)
                throw IOException("HttpUrlConnection return httpCode $responseCode in censusDevice, error --> $error")
            }
            } finally {
                reader.close()
                connection.disconnect()
            }
        } catch (ex: Exception) {
            // Any exception, including the IOException thrown above, ends as a logged null.
            TexaCloudLog.e(TAG, ex, "Error while performing census")
            null
        }
    }

    /**
     * Compose a complete [HttpURLConnection] starting from an [URL]
     */
    @Throws(IOException::class)
    private fun getConnection(parsedUrl: URL): HttpURLConnection {
        // openConnection does not connect yet; request properties must be set before the output
        // stream is opened.
        val connection = parsedUrl.openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = HttpURLConnection.getFollowRedirects()
        // Connect and read timeouts of 15 seconds each.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.useCaches = false
        connection.doInput = true
        // Enabled for every connection because both callers write a request body.
        connection.doOutput = true

        clientToken?.let {
            // Header value is tokenType, a space, then accessToken, e.g. "Bearer abc".
            connection.setRequestProperty("Authorization", "${it.tokenType} ${it.accessToken}")
        }

        //request the data in a specific language
        connection.setRequestProperty("Accept-language", Locale.getDefault().language)

        //here we need a JSON object
        val httpContentType = "application/json"
        val charset = "UTF-8"
        connection.setRequestProperty("Content-Type", "$httpContentType; charset=$charset")
        return connection
    }

    companion object {
        /**
         * Log tag taken from the class's simple name.
         */
        private val TAG = TexaIoTHubAuthenticator::class.java.simpleName
    }
}
