/*
 * Robolectric tests of the gateway's MQTT path: a synced tyre report published on the device's
 * events topic as a header carrying a gzipped, Base64 body; commands on the devicebound topic
 * answered accepted, expired or unknown, stored, then answered executed; queued payloads sent by
 * GatewayInternalWorker; and payloads left queued when the census is refused or MQTT is stopped.
 * setUp starts the cloud and MQTT endpoints, resets WorkManager state and builds the gateway for
 * id gw-1; tearDown stops MQTT. nextEvent and waitFor block until a message or condition appears,
 * idling the main looper while waitFor waits.
 */
package com.velnelin.cloud.industry4.gateway

import android.app.Application
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velnelin.cloud.industry4.authenticator.IAuthenticatorFactory
import com.velnelin.cloud.industry4.dataPublisher.Industry4ConnectionFactory
import com.velnelin.cloud.industry4.messageQueue.PayloadQueueSQLite
import com.velnelin.cloud.industry4.models.devices.laserExaminer.enums.LaserExaminerMeasureResult
import com.velnelin.cloud.industry4.models.enums.CommandResponseStatus
import com.velnelin.cloud.industry4.models.enums.MessageType
import com.velnelin.cloud.industry4.worker.GatewayInternalWorker
import com.velnelin.laserexaminer.app.splash.SplashActivityTest
import com.velnelin.laserexaminer.db.report.CompleteReport
import com.velnelin.laserexaminer.db.report.CompleteWear
import com.velnelin.laserexaminer.db.report.Report
import com.velnelin.laserexaminer.db.report.ReportWear
import com.velnelin.laserexaminer.industry4.connectionWatcher.LaserExaminerConnectionWatcherImpl
import com.velnelin.laserexaminer.industry4.deviceInfo.DeviceInfoProviderImpl
import com.velnelin.laserexaminer.industry4.gatewayID.GatewayIDProviderImpl
import com.velnelin.laserexaminer.industry4.ipAddress.IpAddressProviderImpl
import com.velnelin.laserexaminer.industry4.manager.Industry4ManagerImpl
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminerlib.core.FirmwareVersion
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse
import java.util.Base64
import java.util.Date
import java.util.zip.GZIPInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.CloudStandIn
import standin.MqttStandIn
import standin.WebStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TexaIndustry4GatewayTest {

    private val serial = "LSG1000123"
    /**
     * Topic the gateway publishes device messages on; the trailing slash is part of the topic the
     * tests match.
     */
    private val events = "devices/$serial/messages/events/"
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var gateway: TexaIndustry4Gateway

    @Before
    fun setUp() {
        CloudStandIn.start()
        // These flags and lists outlive a test, so each test starts with the census granted and
        // nothing registered.
        CloudStandIn.refuseCensus = false
        CloudStandIn.registered.clear()
        MqttStandIn.start()
        // The gateway initializes WorkManager itself, once per process: forget the last test's.
        SplashActivityTest.forgetProcessState()
        val authenticator = IAuthenticatorFactory.create(context, CloudStandIn.CLIENT_ID, CloudStandIn.CLIENT_SECRET,
            WebStandIn.BASE_URL, WebStandIn.BASE_URL)
        // The same gw-1 id goes into the worker input in
        // workerSendsWhatIsQueuedOnceTheDeviceConnects.
        gateway = TexaIndustry4Gateway.Companion.Builder().apply {
            setContext(context)
            setGatewayID("gw-1")
            setIndustry4ConnectionFactory(Industry4ConnectionFactory(context, "gw-1", authenticator))
        }.build()
    }

    /** The next test's application initializes WorkManager again. */
    @After
    fun tearDown() {
        MqttStandIn.stop()
        SplashActivityTest.forgetProcessState()
    }

    /** A tyre report of one front-left measure, as WearProcedureViewModel saves it. */
    private fun report(device: String) = CompleteReport(
        Report("AB123CD", null, "Fiat", "Panda", 42000, Date(1000), Date(2000), WearProcedureType.TYRE_TREAD, deviceSSID = device),
        listOf(CompleteWear(ReportWear(WearPosition.FRONT_LEFT, WearType.TYRE, 2.5, FinalWearResponse.Status.WARNING, Date(1500), 0, null), emptyList())))

    /** Hands [report] to the app's Industry4Manager over this test's gateway. */
    private fun sync(device: String) {
        // One id provider feeds both the device info and the manager.
        val ids = GatewayIDProviderImpl(context)
        // Firmware 1.2 reaches the body as vfw "1.2", checked in the first test.
        Industry4ManagerImpl(gateway, LaserExaminerConnectionWatcherImpl(gateway), DeviceInfoProviderImpl(ids, IpAddressProviderImpl(context)), ids)
            .syncReport(report(device), FirmwareVersion(1, 2))
    }

    /** The header JSON of the next message on the events topic, and its gunzipped body. */
    private fun nextEvent(): Pair<JsonObject, JsonObject> {
        // awaitPublished gives null when nothing arrives, and the !! then fails the test; the m
        // field carries the body.
        val header = JsonParser.parseString(String(MqttStandIn.awaitPublished(events)!!.payload)).asJsonObject
        // Decodes Base64, then gunzips; readBytes reads the whole stream.
        val body = GZIPInputStream(Base64.getDecoder().decode(header["m"].asString).inputStream()).readBytes()
        return header to JsonParser.parseString(String(body)).asJsonObject
    }

    private fun waitFor(what: () -> Boolean) {
        // Twenty seconds because workers and publishing run on other threads; assertTrue fails the
        // test once the deadline passes.
        val end = System.currentTimeMillis() + 20_000
        // Idles the main looper too: WorkManager starts workers from the main thread.
        while (!what()) { assertTrue(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    @Test
    fun syncedReportIsPublishedAsHeaderWithGzipBody() {
        gateway.connectedToDevice(serial)
        sync(serial)

        val (header, body) = nextEvent()
        // Header keys carry fixed values: dt LSG, pt report, sng the gateway id and sn the serial.
        assertEquals(listOf("LSG", "report", "gw-1", serial), listOf("dt", "pt", "sng", "sn").map { header[it].asString })
        assertEquals(MessageType.LaserExaminerMeasure.value, header["ty"].asInt)
        val measure = body["data"].asJsonObject["val"].asJsonArray[0].asJsonObject
        // The measure carries the value 2.5, the limit 1.6 and the WARNING status as
        // LaserExaminerMeasureResult.Warning.
        assertEquals(listOf(2.5, 1.6, LaserExaminerMeasureResult.Warning.value.toDouble()), listOf("val", "lim", "res").map { measure[it].asDouble })
        assertEquals(listOf("1.2", "AB123CD"), listOf(body["vfw"].asString, body["data"].asJsonObject["vhc"].asJsonObject["lp"].asString))
        // Waits until the queue is empty, showing the published message was taken off it.
        waitFor { gateway.getOldestMessage() == null }
    }

    @Test
    fun commandOnDeviceboundTopicIsStoredAndAnswered() {
        gateway.connectedToDevice(serial)
        // Waits for the wildcard subscription first so the commands published below are not
        // missed.
        waitFor { "devices/$serial/messages/devicebound/#" in MqttStandIn.subscriptions }
        val now = System.currentTimeMillis()
        // Builds a command JSON with dd as its send time; type 2 is answered as a known command
        // and type 0 as unknown, as the answers below show.
        fun command(tid: String, type: Int, sent: Long) = """{"dd":$sent,"sn":"$serial","pt":"cmd","ty":$type,"dt":"LSG","v":"0","mid":"m-$tid","tid":"$tid","ttl":600}"""

        MqttStandIn.publish("devices/$serial/messages/devicebound/", command("t1", 2, now).toByteArray())
        val (_, accepted) = nextEvent()
        assertEquals(listOf("t1", CommandResponseStatus.Accepted.value), listOf(accepted["tid"].asString, accepted["data"].asJsonObject["status"].asInt))
        assertEquals(listOf("t1"), gateway.getStoredCommandByDeviceID(serial).map { it.transactionID })

        // Sent 3 600 000 ms earlier with the same type as t1, so it is answered Expired while t1
        // was accepted.
        MqttStandIn.publish("devices/$serial/messages/devicebound/", command("t2", 2, now - 3_600_000).toByteArray())
        MqttStandIn.publish("devices/$serial/messages/devicebound/", command("t3", 0, now).toByteArray())
        // The two answers may arrive in either order, so they are keyed by tid.
        val answers = List(2) { nextEvent().second }.associate { it["tid"].asString to it["data"].asJsonObject["status"].asInt }
        assertEquals(mapOf("t2" to CommandResponseStatus.Expired.value, "t3" to CommandResponseStatus.Unknown.value), answers)

        // Reporting t1 executed sends one more answer and removes the stored command.
        gateway.addCommandResponse(serial, "t1", CommandResponseStatus.Executed)
        assertEquals(CommandResponseStatus.Executed.value, nextEvent().second["data"].asJsonObject["status"].asInt)
        assertEquals(emptyList<Any>(), gateway.getStoredCommandByDeviceID(serial))
    }

    @Test
    fun workerSendsWhatIsQueuedOnceTheDeviceConnects() {
        // Without connectedToDevice the synced report stays queued, as the next line asserts.
        sync(serial)
        assertNotNull(gateway.getOldestMessage())

        // The worker gets the gateway id through its input data under GatewayIDKey.
        val work = OneTimeWorkRequest.Builder(GatewayInternalWorker::class.java)
            .setInputData(androidx.work.Data.Builder().putString(GatewayInternalWorker.GatewayIDKey, "gw-1").build()).build()
        WorkManager.getInstance(context).enqueue(work)
        // Waits on the published list first, then reads the header to check the serial.
        waitFor { MqttStandIn.published.any { it.topic == events } }
        assertEquals(serial, nextEvent().first["sn"].asString)
        waitFor { gateway.getOldestMessage() == null }
    }

    @Test
    fun censusRefusedOrBrokerDownLeavesPayloadQueued() {
        // Census refused for the first device, so its report must not be published.
        CloudStandIn.refuseCensus = true
        gateway.connectedToDevice(serial)
        sync(serial)

        CloudStandIn.refuseCensus = false
        // MQTT stopped before the second device, so its census is granted but nothing can be
        // published.
        MqttStandIn.stop()
        gateway.connectedToDevice("LSG1000456")
        sync("LSG1000456")

        // Fixed pause for the background attempts to finish; awaitPublished with a zero timeout
        // must then find nothing on devices/.
        Thread.sleep(2000)
        assertNull(MqttStandIn.awaitPublished("devices/", 0))
        assertEquals(listOf("LSG1000456"), CloudStandIn.registered) // refused for the first, granted for the second
        // Opens the gateway's payload database by its file name to check that both devices still
        // have queued items.
        val queue = PayloadQueueSQLite(context, context.getDatabasePath("TexaIndustry4PayloadDatabase").absolutePath)
        assertEquals(setOf(serial, "LSG1000456"), queue.getInstrumentWithQueuedMessageItem().toSet())
    }
}
