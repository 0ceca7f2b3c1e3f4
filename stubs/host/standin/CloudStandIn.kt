// Stand-in for the cloud's OAuth token and census endpoints, registered on the shared WebStandIn:
// POST /oauth2/token (client-credentials grant) hands out a bearer token for the known client;
// PUT /api/devices registers the device named in the body and answers with the local MQTT endpoint
// (MqttStandIn on 127.0.0.1) and a SAS token that expires in an hour. [refuseCensus] makes the
// census answer 403. Test-side only; the app reaches it through the URLs its settings name.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID

object CloudStandIn {
    const val CLIENT_ID = "laser-examiner-gateway"
    const val CLIENT_SECRET = "laser-examiner-gateway-secret"

    @Volatile var refuseCensus = false
    /** Serial numbers the census registered, in order. */
    val registered: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val gson = Gson()
    private val tokens = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    fun start(): String {
        WebStandIn.handle("/oauth2/token") { ex ->
            val form = String(WebStandIn.body(ex)).split("&").filter { "=" in it }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            if (ex.requestMethod != "POST" || form["grant_type"] != "client_credentials" ||
                form["client_id"] != CLIENT_ID || form["client_secret"] != CLIENT_SECRET) {
                WebStandIn.respond(ex, 401, """{"error":"invalid_client"}""")
            } else {
                val token = UUID.randomUUID().toString()
                tokens += token
                WebStandIn.respond(ex, 200, gson.toJson(mapOf("access_token" to token, "refresh_token" to UUID.randomUUID().toString(),
                    "token_type" to "Bearer", "expires_in" to 3600)))
            }
        }
        WebStandIn.handle("/api/devices") { ex ->
            val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val body = gson.fromJson(String(WebStandIn.body(ex)), JsonObject::class.java)
            val serial = body?.get("sn")?.asString
            when {
                ex.requestMethod != "PUT" || auth !in tokens -> WebStandIn.respond(ex, 401, """{"code":401,"description":"not authorized"}""")
                refuseCensus || serial.isNullOrEmpty() -> WebStandIn.respond(ex, 403, """{"code":403,"description":"device refused"}""")
                else -> {
                    registered += serial
                    val expiry = System.currentTimeMillis() / 1000 + 3600
                    val resource = URLEncoder.encode("${MqttStandIn.HOST}/devices/$serial", "UTF-8")
                    val sas = "SharedAccessSignature sr=$resource&sig=${UUID.randomUUID()}&se=$expiry"
                    WebStandIn.respond(ex, 200, gson.toJson(mapOf("iotHubUrl" to "tcp://${MqttStandIn.HOST}", "iotHubSasToken" to sas)))
                }
            }
        }
        return WebStandIn.start()
    }
}
