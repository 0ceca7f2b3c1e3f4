// Stand-in for the report PDF service (POST /v1/reports): makes a PDF with Apache PDFBox from the posted
// report JSON (plate, car, date, workshop, customer and each wheel's measures) and sends it back.
// Registered on the shared WebStandIn by install(); none of this runs in the app itself.
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import java.io.ByteArrayOutputStream

object ReportsStandIn {

    fun install() {
        WebStandIn.handle("/v1/reports") { exchange ->
            val auth = exchange.requestHeaders.getFirst("Authorization") ?: ""
            when {
                exchange.requestMethod != "POST" -> WebStandIn.respond(exchange, 405, "POST only")
                !auth.startsWith("Bearer ") -> WebStandIn.respond(exchange, 401, "no token")
                else -> {
                    val report = JsonParser.parseString(String(WebStandIn.body(exchange))).asJsonObject
                    WebStandIn.respond(exchange, 200, pdf(lines(report)), "application/pdf")
                }
            }
        }
    }

    private fun JsonObject.text(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun lines(report: JsonObject): List<String> {
        val workshop = report.getAsJsonObject("workshop") ?: JsonObject()
        val customer = report.getAsJsonObject("customer") ?: JsonObject()
        val out = mutableListOf(
            "Report ${report.text("plate")}  ${report.text("date")}",
            "Car: ${report.text("brand")} ${report.text("model")}  km ${report.text("mileage")}",
            "Workshop: ${workshop.text("name")} ${workshop.text("address")} ${workshop.text("number")}",
            "Customer: ${customer.text("name")}"
        )
        report.getAsJsonArray("details")?.forEach { element ->
            val measure = element.asJsonObject
            val wears = measure.getAsJsonArray("wears")?.map { it.asJsonObject.get("value").asDouble } ?: emptyList()
            val mean = if (wears.isEmpty()) 0.0 else wears.average()
            val threshold = measure.get("threshold")?.asDouble ?: 0.0
            out += "${measure.text("position")} ${measure.text("type")}: %.1f mm (limit %.1f) %s %s".format(
                mean, threshold, if (mean >= threshold) "ok" else "worn", measure.text("note"))
        }
        return out
    }

    private fun pdf(lines: List<String>): ByteArray = PDDocument().use { document ->
        val page = PDPage()
        document.addPage(page)
        PDPageContentStream(document, page).use { content ->
            content.beginText()
            content.setFont(PDType1Font.HELVETICA, 12f)
            content.setLeading(16f)
            content.newLineAtOffset(50f, 740f)
            // The standard font has no glyphs outside Latin-1.
            lines.forEach { content.showText(it.map { c -> if (c.code < 256) c else '?' }.joinToString("")); content.newLine() }
            content.endText()
        }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }
}
