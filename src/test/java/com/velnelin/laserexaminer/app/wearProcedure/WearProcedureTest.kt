/*
 * Robolectric tests of the wear procedure run against a LaserInstrument reached over
 * BluetoothInstrument, the measuring server and, where needed, CloudStandIn and MqttStandIn. start
 * stores the laser as the current device, marks every tutorial as seen, grants the scan
 * permission, hands the activity the binder of a service it built, and opens WearProcedureActivity
 * for one procedure type. Tests then drive the screens with tap, onScreen and answer, all of which
 * poll through a private awaitMain that advances the main looper 20 ms at a time for up to 30
 * seconds. Results are read from the view model, the database tables, or the messages captured by
 * MqttStandIn, which nextEvent and answerTo decode. tearDown restores the Rx schedulers, the
 * network flag and the broker, and clears process singletons.
 */
package com.velnelin.laserexaminer.app.wearProcedure

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.LineChart
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velnelin.carelib.communication.CommunicationStatus
import com.velnelin.cloud.industry4.models.enums.CommandResponseStatus
import com.velnelin.cloud.industry4.models.enums.CommandType
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.splash.SplashActivityTest
import com.velnelin.laserexaminer.app.wearProcedure.firmware.FirmwareCompleteFragment
import com.velnelin.laserexaminer.app.wearProcedure.firmware.WearProcedureFirmwareActivity
import com.velnelin.laserexaminer.app.wearProcedure.notes.AddNotesFragment
import com.velnelin.laserexaminer.app.wearProcedure.procedure.WearGraphFragment
import com.velnelin.laserexaminer.app.wearProcedure.procedure.WearProcedureFragment
import com.velnelin.laserexaminer.app.wearProcedure.procedure.WearProcedureSharedPreferences
import com.velnelin.laserexaminer.app.wearProcedure.report.CreateReportFragment
import com.velnelin.laserexaminer.app.wearProcedure.service.WearProcedureService
import com.velnelin.laserexaminer.app.wearProcedure.viewModel.WearProcedureViewModel
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.device.DeviceNameSharedPreferences
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminer.model.WearProcedureStatusEnum
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.rx.WearEstimationEventEnum
import com.velnelin.laserexaminer.utils.BluetoothScanPermission
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearPosition.FRONT_LEFT
import com.velnelin.laserexaminerlib.core.WearPosition.FRONT_RIGHT
import com.velnelin.laserexaminerlib.core.WearPosition.REAR_LEFT
import com.velnelin.laserexaminerlib.core.WearPosition.REAR_RIGHT
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.BluetoothInstrument
import standin.CloudStandIn
import standin.LaserInstrument
import standin.MeasuringServerStandIn
import standin.MqttStandIn
import java.time.Duration
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class WearProcedureTest {

    /**
     * Read when the test object is built; JUnit builds a new object for each test method.
     */
    private val app = RuntimeEnvironment.getApplication()
    /** A fresh serial for each test: the database and the broker outlive a test. */
    private val laser = LaserInstrument((1_000_000..9_999_999).random().toString())
    /**
     * Set by start; helpers that read activity throw UninitializedPropertyAccessException when
     * called before start.
     */
    private lateinit var controller: ActivityController<WearProcedureActivity>
    private val activity get() = controller.get()

    @After
    fun tearDown() {
        // Removes the computation scheduler handler that the cloud command test installs.
        RxJavaPlugins.reset()
        // The flag is process-wide, so a test that ends while it is true would otherwise leave the
        // next test offline.
        MeasuringServerStandIn.networkDown = false
        MqttStandIn.stop()
        SplashActivityTest.forgetProcessState()
    }

    /**
     * The paired instrument is on and in reach, its tutorials were seen; the system binds the app's
     * own service.
     */
    private fun start(type: WearProcedureType): WearProcedureViewModel {
        MeasuringServerStandIn.start()
        BluetoothInstrument.bluetoothOn()
        // The advertised name is LSG1 followed by the serial that is stored as the current device
        // below.
        BluetoothInstrument("LSG1" + laser.serial, "00:11:22:33:44:55", laser).switchOn()
        // The insert runs on its own thread and join waits for it, since Room refuses queries on
        // the main thread by default.
        thread { LEDeviceRepository.getInstance(LeDB.getInstance(app).leDeviceDao()).insertNewDevice(LEDevice(laser.serial)) }.join()
        DeviceNameSharedPreferences.setDeviceName(app, laser.serial)
        // All four tutorials are marked as presented, so none of them covers the screens the tests
        // tap.
        WearProcedureSharedPreferences.run {
            setStartProcedureTutorialPresented(app); setRearBrakesTutorialPresented(app)
            setProcedureCompletedTutorialPresented(app); setNotesTutorialPresented(app)
        }
        shadowOf(app).grantPermissions(BluetoothScanPermission.permissionNeeded)
        val intent = Intent(app, WearProcedureService::class.java)
        // The service is created here and its binder taken directly from onBind.
        val binder = Robolectric.buildService(WearProcedureService::class.java, intent).create().get().onBind(intent)
        // Registers that binder for the service's component, so the activity's bindService is
        // answered with it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, WearProcedureService::class.java), binder)
        // The procedure type travels in the extra under PROCEDURE_ARGUMENT; setup takes the
        // activity through its start-up to resumed.
        controller = Robolectric.buildActivity(WearProcedureActivity::class.java,
            Intent(app, WearProcedureActivity::class.java).putExtra(WearProcedureActivity.PROCEDURE_ARGUMENT, type)).setup()
        return activity.viewModel
    }

    /**
     * Starts the run and waits until it reaches COMPLETED without any further input from the test.
     */
    private fun completed(type: WearProcedureType) = start(type).also { model ->
        awaitMain { model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED }
    }

    /** The main looper's clock follows the real one while the instrument and the servers work. */
    private fun awaitMain(condition: () -> Boolean) {
        // The condition is checked first, so one that already holds returns at once; on timeout
        // check throws IllegalStateException. Each pass advances the looper clock by 20 ms and
        // sleeps 20 ms of real time, so delayed posts fall due at about the pace of the background
        // threads.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The view [id] of the screen that [tag] names, once that screen shows it. */
    private fun <T : View> onScreen(tag: String?, id: Int): T {
        var view: T? = null
        // The view stays null until the fragment with that tag exists and has created its view;
        // the last poll's value is kept.
        awaitMain { view = activity.supportFragmentManager.findFragmentByTag(tag)?.view?.findViewById(id); view != null }
        return view!!
    }

    /** A user's tap on [id] in the screen of [tag]: a view takes it only once it shows and is enabled. */
    private fun tap(tag: String?, id: Int) {
        val view = onScreen<View>(tag, id)
        // performClick calls the listener even on a hidden or disabled view, so this wait stops
        // the test from tapping earlier than a user could.
        awaitMain { view.isShown && view.isEnabled }
        view.performClick()
    }

    /** Taps the button [id] of the dialog on screen once it reads [text]; returns the dialog. */
    private fun answer(id: Int, text: Int): Dialog {
        var dialog: Dialog? = null
        awaitMain {
            // Only the latest dialog counts, and only while it is showing, so a dismissed one is
            // never answered again.
            dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            // The button's text must equal the given string resource, which tells apart dialogs
            // that use the same button id.
            dialog?.findViewById<Button>(id)?.text == app.getString(text)
        }
        dialog!!.findViewById<Button>(id).performClick()
        return dialog!!
    }

    /**
     * Positions in the order of the view model's map keys; the disc tests compare them as a list,
     * so the order of measurement matters.
     */
    private fun positions(model: WearProcedureViewModel) = model.wearEstimated.keys.map { it.position }

    /** The header of the next message that the app publishes on the laser's events topic and its gunzipped body, or null. */
    private fun nextEvent(seconds: Long = 20): Pair<JsonObject, JsonObject>? {
        // The topic contains this test's serial, so messages published for other tests' lasers are
        // not read.
        val message = MqttStandIn.awaitPublished("devices/${laser.serial}/messages/events/", seconds) ?: return null
        val header = JsonParser.parseString(String(message.payload)).asJsonObject
        // The header's m field holds Base64 text of a gzip stream; decoding and gunzipping it
        // gives the JSON body. Both byte arrays become strings in the platform default charset.
        return header to JsonParser.parseString(String(GZIPInputStream(Base64.getDecoder().decode(header["m"].asString).inputStream()).readBytes())).asJsonObject
    }

    /** The data of the next answer to the command [tid], or null when none comes within [seconds]. */
    private fun answerTo(tid: String, seconds: Long = 20): JsonObject? {
        // Events for other commands, or without a tid, are skipped, and each skipped message is
        // consumed.
        while (true) {
            val event = nextEvent(seconds)?.second ?: return null
            if (event["tid"]?.asString == tid) return event["data"].asJsonObject
        }
    }

    @Test
    fun tyreTreadRunMeasuresEachWheelAndGradesIt() {
        // At 2.0 mm every tyre is expected to grade WARNING; at 5.0 mm another test expects OK.
        laser.treadDepthMm = 2.0
        val model = completed(WearProcedureType.TYRE_TREAD)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mock_start_button).visibility) // mock mode only
        val wears = model.getAllWearEstimated()
        // Every position appears, and only tyres were measured.
        assertEquals(WearPosition.values().toSet(), wears.keys.map { it.position }.toSet())
        assertEquals(setOf(WearType.TYRE), wears.keys.map { it.wearType }.toSet())
        wears.values.forEach {
            // Each reading within 0.1 mm of the depth the laser reports.
            assertEquals(2.0, it.first, 0.1)
            assertEquals(FinalWearResponse.Status.WARNING, it.second)
        }
    }

    @Test
    fun fastCheckMeasuresTheDiscsThenTheTyres() {
        val model = completed(WearProcedureType.FAST_CHECK)
        // Key order: the four discs first, then the four tyres.
        assertEquals(List(4) { WearType.DISC } + List(4) { WearType.TYRE }, model.wearEstimated.keys.map { it.wearType })
        assertEquals(8, model.getAllWearEstimated().size)
    }

    @Test
    fun aWheelTappedAfterCompletionIsMeasuredAgain() {
        laser.treadDepthMm = 2.0
        val model = completed(WearProcedureType.TYRE_TREAD)
        laser.treadDepthMm = 5.0
        tap(WearProcedureFragment.TAG, R.id.front_left_tyre_iv)
        // The run is already COMPLETED before the tap, so the test also waits for
        // singleEstimationRequested to be false.
        awaitMain { model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED && !model.singleEstimationRequested }
        val wears = model.getAllWearEstimated().map { it.key.position to it.value }.toMap()
        assertEquals(5.0, wears.getValue(FRONT_LEFT).first, 0.1)
        assertEquals(FinalWearResponse.Status.OK, wears.getValue(FRONT_LEFT).second)
        // The other wheels are not measured again. Rounding to one decimal, e.g. 1.98 × 10 = 19.8,
        // rounded to 20, then 2.0, lets the exact list comparison accept small noise.
        assertEquals(listOf(2.0, 2.0, 2.0), listOf(FRONT_RIGHT, REAR_RIGHT, REAR_LEFT).map { Math.round(wears.getValue(it).first * 10) / 10.0 })
    }

    /** A disc run in which [id] is tapped once the first wheel is ready: the wheels it measured. */
    private fun discRunTapping(id: Int): List<WearPosition> {
        val model = start(WearProcedureType.DISC_BRAKE)
        // A current reference marks the first wheel as ready; only then is the button tapped.
        awaitMain { model.currentWearEstimateReference != null }
        tap(WearProcedureFragment.TAG, id)
        awaitMain { model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED }
        return positions(model)
    }

    /**
     * With the rear brakes off, only the two front discs, front left then front right.
     */
    @Test
    fun rearBrakesOffMeasuresTheFrontDiscsOnly() =
        assertEquals(listOf(FRONT_LEFT, FRONT_RIGHT), discRunTapping(R.id.rear_brakes_button))

    /**
     * The other sense goes down the left side, then up the right side.
     */
    @Test
    fun theOtherSenseMeasuresAntiClockwise() =
        assertEquals(listOf(FRONT_LEFT, REAR_LEFT, REAR_RIGHT, FRONT_RIGHT), discRunTapping(R.id.change_sense))

    @Test
    fun aNoteIsAddedToAWheelAndRemoved() {
        val model = completed(WearProcedureType.TYRE_TREAD)
        tap(WearProcedureFragment.TAG, R.id.notes_button)
        // The second pass saves an empty text, which is expected to remove the note, so the map
        // then holds null.
        for (text in listOf("Worn on the inside", "")) {
            tap(AddNotesFragment.TAG, R.id.front_left_iv)
            // The note dialog is recognised by its note_et field.
            awaitMain { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.note_et) != null }
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.note_et).setText(text)
            dialog.findViewById<View>(R.id.save_button).performClick()
            assertEquals(text.ifEmpty { null }, model.notes[WearEstimateReference(WearType.TYRE, FRONT_LEFT)])
        }
    }

    @Test
    fun theReportIsSavedWithItsWearsMeasuresAndNotesAndPublished() {
        CloudStandIn.start()
        MqttStandIn.start()
        // The plate contains the random serial, so the query below finds only this test's report
        // in a database that outlives tests.
        val plate = "AB${laser.serial}"
        val model = completed(WearProcedureType.TYRE_TREAD)
        // The note is set on the view model directly, so only its storage with the report is under
        // test.
        model.setNote(WearEstimateReference(WearType.TYRE, REAR_LEFT), "Uneven")
        tap(WearProcedureFragment.TAG, R.id.end_procedure_button)
        onScreen<EditText>(CreateReportFragment.TAG, R.id.licence_plate_et).setText(plate)
        tap(CreateReportFragment.TAG, R.id.save_report_button)
        // Saving the report is expected to finish the activity.
        awaitMain { activity.isFinishing }

        // One row for each stored wear of the report with this plate: its position, its note, and
        // how many measures reference it.
        val rows = LeDB.getInstance(app).openHelper.readableDatabase.query(
            "SELECT w.position, w.note, (SELECT COUNT(*) FROM measure_table m WHERE m.wear_id = w.id) " +
                "FROM report_wear_table w JOIN report_table r ON w.report_id = r.id WHERE r.licence_plate = ?", arrayOf(plate)).use { c ->
            generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getString(1), c.getInt(2)) else null }.toList()
        }
        // A stored wear for every position.
        assertEquals(WearPosition.values().map { it.toString() }.toSet(), rows.map { it.first }.toSet())
        // Only REAR_LEFT has a note, and it is the text set above.
        assertEquals(listOf(REAR_LEFT.toString() to "Uneven"), rows.filter { it.second != null }.map { it.first to it.second })
        // Each wear has exactly one measure.
        assertTrue(rows.all { it.third == 1 })

        var event: Pair<JsonObject, JsonObject>
        // Skips events of other kinds until the header's pt is report; the !! fails the test when
        // no event comes within 20 seconds.
        do event = nextEvent()!! while (event.first["pt"].asString != "report")
        val report = event.second
        // The report body carries the plate under data.vhc.lp and four entries under data.val.
        assertEquals(plate, report["data"].asJsonObject["vhc"].asJsonObject["lp"].asString)
        assertEquals(4, report["data"].asJsonObject["val"].asJsonArray.size())
    }

    /** While the instrument is connected the app polls the cloud's stored commands each minute; the link's loss ends it. */
    @Test
    fun aCloudCommandIsAnsweredWhileTheInstrumentIsConnected() {
        // Timers on the computation scheduler run only when the test advances this clock, so the
        // one-minute poll happens on demand.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        CloudStandIn.start()
        MqttStandIn.start()
        start(WearProcedureType.TYRE_TREAD)
        val devicebound = "devices/${laser.serial}/messages/devicebound/"
        // Commands are sent only after the app has subscribed to its devicebound topic with the #
        // wildcard, so an earlier publish cannot be missed.
        awaitMain { "$devicebound#" in MqttStandIn.subscriptions }
        // A CheckDatabaseUpdate command for this serial with a 600-second ttl, the current time as
        // dd, and a message id of m followed by the tid.
        fun send(tid: String) = MqttStandIn.publish(devicebound, ("""{"dd":${System.currentTimeMillis()},"sn":"${laser.serial}",""" +
            """"pt":"cmd","ty":${CommandType.CheckDatabaseUpdate.value},"dt":"LSG","v":"0","mid":"m-$tid","tid":"$tid","ttl":600}""").toByteArray())

        send("t1")
        // The first answer only accepts the command.
        assertEquals(CommandResponseStatus.Accepted.value, answerTo("t1")!!["status"].asInt)
        // One minute on the test clock triggers the poll, after which the command is answered as
        // not executed.
        clock.advanceTimeBy(1, TimeUnit.MINUTES)
        val answer = answerTo("t1")!!
        assertEquals(CommandResponseStatus.NotExecuted.value to "Command Not supported", answer["status"].asInt to answer["statusDesc"].asString)

        send("t2")
        assertEquals(CommandResponseStatus.Accepted.value, answerTo("t2")!!["status"].asInt)
        // Switching off every instrument drops the link, which is expected to end the polling.
        BluetoothInstrument.switchedOn().forEach { it.switchOff() }
        awaitMain { activity.communication.status != CommunicationStatus.CONNECTED }
        // Two minutes span more than one poll period; answerTo waits only 2 seconds, and null
        // means no answer to t2 came.
        clock.advanceTimeBy(2, TimeUnit.MINUTES)
        assertEquals(null, answerTo("t2", 2))
    }

    @Test
    fun landscapeShowsTheGraphs() {
        completed(WearProcedureType.TYRE_TREAD)
        // Applies landscape resources, then reports the new configuration to the activity.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(Configuration(app.resources.configuration))
        val chart = onScreen<LineChart>(WearGraphFragment.TAG, R.id.graphView)
        assertEquals(View.VISIBLE, chart.visibility)
        // The chart holds at least one entry from the completed run.
        assertTrue(chart.getData()!!.entryCount > 0)
        // The pager offers four pages.
        assertEquals(4, onScreen<ViewPager>(WearGraphFragment.TAG, R.id.viewPager).adapter!!.count)
    }

    /** The network down in the setup, then during a measurement (a retry while still down fails again): each time the retry goes on. */
    @Test
    fun networkDownOffersTheRetryAndTheRunGoesOn() {
        // The network is down before start, so the setup is the first to fail.
        MeasuringServerStandIn.networkDown = true
        val model = start(WearProcedureType.TYRE_TREAD)
        // Waits for the given error, brings the network back, then taps retry.
        fun retryOn(error: WearProcedureStatusEnum) {
            awaitMain { model.wearProcedureStatus == error }
            MeasuringServerStandIn.networkDown = false
            answer(R.id.ok_button, R.string.retry_dialog)
        }
        retryOn(WearProcedureStatusEnum.SETUP_NETWORK_ERROR)
        awaitMain { model.currentWearEstimateReference != null }
        // Taken down again once a wheel is being measured, so that measurement fails.
        MeasuringServerStandIn.networkDown = true
        awaitMain { model.wearProcedureStatus == WearProcedureStatusEnum.WEAR_NETWORK_ERROR }
        // This retry is answered while the network is still down, so it is expected to fail again.
        val stillDown = answer(R.id.ok_button, R.string.retry_dialog)
        // Waits for a newer dialog than the one just answered, so retryOn below answers the new
        // one.
        awaitMain { ShadowDialog.getLatestDialog().let { it !== stillDown && it.isShowing } }
        retryOn(WearProcedureStatusEnum.WEAR_NETWORK_ERROR)
        awaitMain { model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED }
        // All four wheels are measured despite both failures.
        assertEquals(4, model.getAllWearEstimated().size)
    }

    @Test
    fun backAsksThenStopsTheInstrumentAndDisconnects() {
        val model = start(WearProcedureType.TYRE_TREAD)
        // The subscription is made before the stop, so the events it causes are collected.
        val events = mutableListOf<WearEstimationEventEnum>()
        model.wearEstimationEventSubject.subscribe { events += it.event }
        // Back is tapped while the run waits at PHOTO_WAIT.
        awaitMain { model.wearProcedureStatus == WearProcedureStatusEnum.PHOTO_WAIT }
        tap(WearProcedureFragment.TAG, R.id.back_button)
        // The yes_finish answer sits on the cancel_button id.
        val asked = answer(R.id.cancel_button, R.string.yes_finish)
        assertEquals(app.getString(R.string.stop_procedure_question), asked.findViewById<TextView>(R.id.message_text).text.toString())
        awaitMain { activity.isFinishing }
        assertTrue(WearEstimationEventEnum.PROCEDURE_STOPPED in events)
        // The instrument link is no longer connected after finishing.
        assertNotEquals(CommunicationStatus.CONNECTED, activity.communication.status)
    }

    @Test
    fun aDeviceWithOldFirmwareIsUpdatedBeforeTheRun() {
        // The laser reports firmware 1 to 1000 with a USB link; after the update the test expects
        // 1 to 1060.
        laser.firmware = 1 to 1000
        laser.usbLinked = true
        val model = start(WearProcedureType.TYRE_TREAD)
        var request: Intent? = null
        // The firmware screen is started for a result; its intent is kept both to build that
        // screen and to deliver the result back.
        awaitMain { request = shadowOf(activity).nextStartedActivityForResult?.intent; request != null }
        assertEquals(WearProcedureFirmwareActivity::class.java.name, request!!.component!!.className)
        // The procedure screen goes to the background while the firmware screen is in front.
        controller.pause().stop()

        // Built from the same intent, so it carries the request's extras.
        val turned = Robolectric.buildActivity(WearProcedureFirmwareActivity::class.java, request).setup()
        turned.get().findViewById<View>(R.id.firmware_button).performClick()
        // Turned during the update: the update goes on and completes in the new screen.
        turned.recreate()
        val firmware = turned.get()
        var done: View? = null
        awaitMain { done = firmware.supportFragmentManager.findFragmentByTag(FirmwareCompleteFragment.TAG)?.view; done != null }
        laser.usbLinked = false
        done!!.findViewById<View>(R.id.complete_button).performClick()
        // Completing ends the firmware screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(firmware).resultCode)

        // The result is handed to the procedure screen, which is then brought back to the front to
        // continue the run.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        controller.restart().resume()
        awaitMain { model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED }
        // The firmware now reads 1 to 1060, and all four wheels were measured.
        assertEquals(1 to 1060, laser.firmware)
        assertEquals(4, model.getAllWearEstimated().size)
    }
}
