// Stand-in for the GDPR consent web service, registered on WebStandIn. GetUrl (form IDChiave, LCID, TimeStamp,
// Token) checks the token and answers "AT+OK¦<consent page url>;1" while the key's consent is due, and
// "AT+OK¦-;1" once it is given; a bad token gets "AT+ERR¦Invalid token". The consent page records consent
// when its form is posted. None of this runs in the app itself.
package standin

import java.net.URLDecoder
import java.security.MessageDigest

object GdprStandIn {
    const val GET_URL = "/TexaNet/WebService/WSGDPR.asmx/GetUrl"
    const val CONSENT_PAGE = "/GDPR/Consent.aspx"
    private const val SALT = "GDPR_TOKEN_SALT_PLACEHOLDER"

    /** Keys (device names) whose consent has been given. */
    val consented: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    fun start(): String {
        WebStandIn.handle(GET_URL) { exchange ->
            val form = parse(String(WebStandIn.body(exchange)))
            val key = form["IDChiave"].orEmpty()
            val md5 = MessageDigest.getInstance("MD5").digest((key + form["TimeStamp"] + SALT).toByteArray())
            val answer = when {
                md5.joinToString("") { "%02X".format(it) } != form["Token"] -> "AT+ERR¦Invalid token"
                key in consented -> "AT+OK¦-;1"
                else -> "AT+OK¦${WebStandIn.BASE_URL}$CONSENT_PAGE?IDChiave=$key&amp;LCID=${form["LCID"]};1"
            }
            WebStandIn.respond(exchange, 200, answer, "text/plain; charset=utf-8")
        }
        WebStandIn.handle(CONSENT_PAGE) { exchange ->
            val key = parse(exchange.requestURI.rawQuery.orEmpty())["IDChiave"].orEmpty()
            val page = if (exchange.requestMethod == "POST") {
                consented += key
                "<html><body>Consent recorded for $key.</body></html>"
            } else {
                "<html><body><form method=\"post\">Data processing consent for $key " +
                    "<button type=\"submit\">Accept</button></form></body></html>"
            }
            WebStandIn.respond(exchange, 200, page, "text/html; charset=utf-8")
        }
        return WebStandIn.start()
    }

    private fun parse(form: String): Map<String, String> = form.split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
}
