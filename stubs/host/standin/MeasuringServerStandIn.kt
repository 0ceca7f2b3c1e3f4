// Stand-in for the measuring server that HttpTexaService calls, registered on the shared WebStandIn:
// OAuth client-credentials token (/oauth2/Token), instrument unlock (a licence server: it always refuses),
// calibration upload, misurations/{disk|tire} (wear and profile points computed from the uploaded photo
// with the device's uploaded calibration) and misurations/{disk|tire}/average (mean against the threshold).
// networkDown makes every one of these requests fail as a dropped connection. Test-side only.
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

object MeasuringServerStandIn {
    @Volatile var networkDown = false

    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val calibrations = ConcurrentHashMap<String, String>()

    /** Registers the handlers, starts the server and returns its base URL (the auth and the API URL). */
    fun start(): String {
        WebStandIn.handle("/oauth2/Token") { ex -> serve(ex, authorized = false) { token(ex) } }
        WebStandIn.handle("/v1/instruments/unlock") { ex ->
            serve(ex) { error(ex, "KO-UNLOCK_NOT_AVAIBLE") }
        }
        WebStandIn.handle("/v1/instruments/files/calibration") { ex ->
            serve(ex) {
                val xml = String(WebStandIn.body(ex))
                val serial = ex.requestHeaders.getFirst("x-deviceId")
                if (serial.isNullOrEmpty() || calibration(xml) == null) error(ex, "KO-CALIBRATION_NOT_VALID")
                else { calibrations[serial] = xml; WebStandIn.respond(ex, 200, "{\"data\":{}}") }
            }
        }
        WebStandIn.handle("/v1/instruments/misurations/") { ex ->
            serve(ex) { if (ex.requestURI.path.endsWith("/average")) average(ex) else measure(ex) }
        }
        return WebStandIn.start()
    }

    private fun serve(ex: HttpExchange, authorized: Boolean = true, body: () -> Unit) {
        if (networkDown) return // the exchange is closed with no answer
        if (authorized && ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens) {
            WebStandIn.respond(ex, 401, "{\"error\":{\"message\":\"KO-UNAUTHORIZED\"}}")
        } else body()
    }

    private fun token(ex: HttpExchange) {
        val form = String(WebStandIn.body(ex)).split("&").associate {
            val (k, v) = it.split("=", limit = 2) + ""
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        if (form["grant_type"] != "client_credentials" || form["client_id"].isNullOrEmpty() || form["client_secret"].isNullOrEmpty()) {
            WebStandIn.respond(ex, 400, "{\"error\":\"invalid_client\"}")
            return
        }
        val token = UUID.randomUUID().toString()
        tokens += token
        WebStandIn.respond(ex, 200, JSONObject().put("access_token", token).put("token_type", "Bearer")
            .put("expires_in", 3600).toString())
    }

    private fun error(ex: HttpExchange, message: String) =
        WebStandIn.respond(ex, 400, JSONObject().put("error", JSONObject().put("message", message)).toString())

    /** width, scaleX, scaleY of a calibration file, or null when it has none. */
    private fun calibration(xml: String): Triple<Int, Double, Double>? = try {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream())
        fun value(tag: String) = doc.getElementsByTagName(tag).item(0).textContent.trim()
        Triple(value("width").toInt(), value("scaleX").toDouble(), value("scaleY").toDouble())
    } catch (e: Exception) { null }

    /**
     * The photo: a 12-byte header ([4..7] data length) and rows of `width` one-byte pixels. In each column
     * the laser line is the intensity-weighted mean row of the bright pixels; its height above the lowest
     * column is the profile, and the wear is the highest point of the profile.
     */
    private fun measure(ex: HttpExchange) {
        val photo = WebStandIn.body(ex)
        val (width, scaleX, scaleY) = calibrations[ex.requestHeaders.getFirst("x-deviceId")]?.let { calibration(it) }
            ?: return error(ex, "KO-CALIBRATION_MISSING")
        val length = if (photo.size >= 12) (0..3).sumOf { (photo[4 + it].toInt() and 0xFF) shl (8 * it) } else -1
        if (length != photo.size - 12 || length == 0 || length % width != 0) return error(ex, "KO-WEAR_NOT_VALID")
        val rows = length / width
        val lineRows = (0 until width).map { c ->
            var sum = 0.0; var weight = 0.0
            for (r in 0 until rows) {
                val v = photo[12 + r * width + c].toInt() and 0xFF
                if (v > 100) { sum += r * v.toDouble(); weight += v.toDouble() }
            }
            if (weight > 0) sum / weight else null
        }
        val lowest = lineRows.filterNotNull().maxOrNull() ?: return error(ex, "KO-WEAR_NOT_VALID")
        val points = JSONArray()
        var wear = 0.0
        lineRows.forEachIndexed { c, row ->
            if (row != null) {
                val y = Math.round((lowest - row) * scaleY * 1000) / 1000.0
                wear = maxOf(wear, y)
                points.put(JSONObject().put("x", c * scaleX).put("y", y))
            }
        }
        WebStandIn.respond(ex, 200, JSONObject().put("data", JSONObject().put("wear", wear).put("points", points)).toString())
    }

    /**
     * Mean of the wears against the threshold. A tyre wear is the tread depth: below the threshold is
     * danger, below 1.5 times it warning. A disc wear is the lip: above the threshold is danger, above half
     * of it warning.
     */
    private fun average(ex: HttpExchange) {
        val request = JSONObject(String(WebStandIn.body(ex)))
        val threshold = request.getDouble("threshold")
        val wears = request.getJSONArray("wears")
        if (wears.length() == 0) return error(ex, "KO-WEAR_NOT_VALID")
        val avg = (0 until wears.length()).sumOf { wears.getJSONObject(it).getDouble("value") } / wears.length()
        val status = if (ex.requestURI.path.contains("/tire/")) {
            if (avg < threshold) "danger" else if (avg < 1.5 * threshold) "warning" else "ok"
        } else {
            if (avg > threshold) "danger" else if (avg > threshold / 2) "warning" else "ok"
        }
        WebStandIn.respond(ex, 200, JSONObject().put("data", JSONObject().put("avg", avg).put("status", status)).toString())
    }
}
