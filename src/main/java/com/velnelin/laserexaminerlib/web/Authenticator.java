package com.velnelin.laserexaminerlib.web;

import android.util.Log;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle the authentication of the {@link HttpTexaService}
 */
class Authenticator {
    private static final String TAG = HttpTexaService.TAG;

    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String CLIENT_CREDENTIALS = "client_credentials";

    private static final String TOKEN_URL = "/oauth2/Token";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String TOKEN_TYPE = "token_type";
    private static final String EXPIRES_IN = "expires_in";

    private String authUrl;
    private String clientID;
    private String clientSecret;

    /**
     * A failed refresh never overwrites this, so the previous token stays cached, though it is
     * still judged by the margin below on each call.
     */
    private AccessToken accessToken = null; // cache auth token
    private OkHttpClient httpClient;

    /**
     * Constructor for the auth manager
     * @param httpClient the http client
     * @param authUrl the authentication URL
     * @param clientID the client id
     * @param clientSecret the client secret
     */
    Authenticator(OkHttpClient httpClient, String authUrl, String clientID, String clientSecret) {
        this.httpClient = httpClient;
        this.authUrl = authUrl;
        this.clientID = clientID;
        this.clientSecret = clientSecret;
    }

    /**
     * Get the auth token. Returns a new token if the current one is not valid
     * @return the auth token
     */
    HttpTexaResponse<AccessToken> getAccessToken() {
        if (isAuthTokenValid()) {
            return new HttpTexaResponse<>(accessToken);
        } else {
            return requestAuthToken();
        }
    }

    /**
     * Check if the cached auth token is valid
     * @return true if the auth token is valid
     */
    private boolean isAuthTokenValid() {
        if (accessToken != null) {
            // consider the auth token valid if it has more than 5 mins to expire
            return accessToken.getRemainingTime() > 5 * 60 * 1000;
        }
        return false;
    }

    /**
     * Request a new auth token
     * @return the new auth token, an unsuccessful response if the request failed
     */
    private HttpTexaResponse<AccessToken> requestAuthToken() {
        String url = authUrl + TOKEN_URL;

        // OAuth2 client-credentials grant, with the client id and secret sent as form fields.
        FormBody formBody = new FormBody.Builder()
                .add("grant_type", CLIENT_CREDENTIALS)
                .add(CLIENT_ID, clientID)
                .add(CLIENT_SECRET, clientSecret)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(formBody)
                .build();

        Call call = httpClient.newCall(request);

        // Starts as the failure response and is replaced only when a token is parsed, so every
        // error path below returns unsuccessful.
        HttpTexaResponse<AccessToken> response = new HttpTexaResponse<>();

        try {
            Response httpResponse = call.execute();
            if (httpResponse.isSuccessful()) {
                if (httpResponse.body() != null) {
                    try {
                        // The body can be read only once. A parsed token also replaces the cached
                        // one.
                        accessToken = getAccessToken(httpResponse.body().string());
                        response = new HttpTexaResponse<>(accessToken);
                    } catch (JSONException e) {
                        Log.e(TAG, "get auth token - JSON exception");
                    }
                } else {
                    Log.e(TAG, "get auth token - empty body");
                }
            } else {
                Log.e(TAG, "get auth token - status code: " + httpResponse.code() + " - " + httpResponse.message());
                httpResponse.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "get auth token - request failed");
        }

        return response;
    }

    /**
     * Parse the json string to get the token
     * @param jsonStr the json string
     * @return the token
     * @throws JSONException if the token cannot be found
     */
    private AccessToken getAccessToken(String jsonStr) throws JSONException {
        JSONObject authTokenJson = new JSONObject(jsonStr);

        String accessToken = authTokenJson.getString(ACCESS_TOKEN);
        String tokenType = authTokenJson.getString(TOKEN_TYPE);

        // expires_in is in seconds. Zero is accepted but gives a token already inside the 5-minute
        // margin, so the next call requests a new one. A missing or non-numeric value throws.
        int expiresS = authTokenJson.getInt(EXPIRES_IN);

        if (expiresS < 0) {
            throw new JSONException("get auth token - The expire time is less than zero");
        }

        // The expiry is counted from when the response is parsed, not from when the server issued
        // the token.
        Date currentDate = new Date();
        Date expireDate = new Date(currentDate.getTime() + expiresS*1000L);

        return new AccessToken(accessToken, tokenType, expireDate);
    }
}
