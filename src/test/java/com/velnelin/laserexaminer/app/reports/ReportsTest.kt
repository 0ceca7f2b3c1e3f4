/*
 * Saves fast-check reports directly through ReportRepository, then checks ReportsActivity on them.
 * The checks cover date grouping, search, the detail screen in portrait and its graphs in
 * landscape, and fetching, saving and reopening the PDF. They also cover a resend after a 408, a
 * download finishing while the activity is stopped, the offline message, and deletion. The
 * database outlives each test, so every plate and customer gets this instance's suffix and shown()
 * keeps only rows carrying it. The list is read by binding a fresh view holder for each adapter
 * position, so the checks do not depend on what the RecyclerView has laid out.
 */
package com.velnelin.laserexaminer.app.reports

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.barteksc.pdfviewer.PDFView
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.pdf.PDFActivity
import com.velnelin.laserexaminer.app.splash.SplashActivityTest
import com.velnelin.laserexaminer.app.reports.detail.ReportDetailFragment
import com.velnelin.laserexaminer.app.reports.detail.ReportGraphFragment
import com.velnelin.laserexaminer.app.reports.list.ReportsAdapter
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.report.Report
import com.velnelin.laserexaminer.db.report.ReportRepository
import com.velnelin.laserexaminer.model.WearData
import com.velnelin.laserexaminer.model.WearEstimate
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.utils.ReportPDF
import com.velnelin.laserexaminer.views.DotsView
import com.velnelin.laserexaminer.views.MeasurementGraphView
import com.velnelin.laserexaminer.views.ProgressDialog
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.core.awaitMain
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse.Status
import com.velnelin.laserexaminerlib.web.response.Point
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import standin.MeasuringServerStandIn
import standin.ReportsStandIn
import standin.WebStandIn
import java.io.File
import java.util.concurrent.CountDownLatch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/** Reports from the app's start (LEApplication): ReportsActivity opened as Home opens it, on reports the app saved. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val dao get() = LeDB.getInstance(app).reportDao()
    // The database is shared by all tests: this test's reports carry its own suffix.
    private val tag = java.lang.Long.toString(System.nanoTime(), 36).takeLast(6).uppercase()
    /**
     * One instant for the whole test, so the saved end dates and the expected PDF file names
     * agree.
     */
    private val now = System.currentTimeMillis()
    private val day = 24 * 3600_000L

    @After
    fun reset() { MeasuringServerStandIn.networkDown = false; ReportsStandIn.install(); SplashActivityTest.forgetProcessState() }

    /** Room refuses the main thread, which the test runs on. */
    private fun <T> io(block: () -> T): T { var r: T? = null; thread { r = block() }.join(); return r as T }

    /** A fast check saved as the wear procedure saves it: front-left tyre fine and its brake worn out, rear-right tyre worn. */
    private fun save(plate: String, customer: String, daysAgo: Long): Long = io {
        // The report ends daysAgo whole days before now and starts one hour earlier. With daysAgo
        // 2, the end lies 48 hours back.
        val end = now - daysAgo * day
        val report = Report(plate + tag, customer + tag, "Fiat", "Panda", 1200, Date(end - 3600_000), Date(end), WearProcedureType.FAST_CHECK, deviceSSID = null)
        // Three estimates in insertion order. The detail assertions rely on their statuses and
        // values, and the graph assertions rely on there being three.
        val wears = linkedMapOf(
            WearEstimateReference(WearType.TYRE, WearPosition.FRONT_LEFT) to
                WearEstimate(3.2, Status.OK, mutableListOf(WearData(3.2, listOf(Point(0, 3.1), Point(1, 3.3)))), Date(end)),
            WearEstimateReference(WearType.DISC, WearPosition.FRONT_LEFT) to
                WearEstimate(0.9, Status.DANGER, mutableListOf(WearData(0.9)), Date(end)),
            WearEstimateReference(WearType.TYRE, WearPosition.REAR_RIGHT) to
                WearEstimate(2.1, Status.WARNING, mutableListOf(WearData(2.1)), Date(end))
        )
        // Returns the new report's id, which the offline and delete tests use for their lookups.
        ReportRepository.getInstance(dao).insertNewReport(report, wears, hashMapOf())
    }

    private fun open(): ActivityController<ReportsActivity> = Robolectric.buildActivity(ReportsActivity::class.java,
        Intent(app, ReportsActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup()

    private fun holders(activity: ReportsActivity): List<RecyclerView.ViewHolder> {
        val list = activity.findViewById<RecyclerView>(R.id.reports_recycler_view)
        val adapter = list.adapter!!
        // A holder is created and bound directly for every adapter position rather than taken from
        // the RecyclerView, so rows that are not laid out count too. Each call builds new holders.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, adapter.getItemViewType(it)).apply { adapter.bindViewHolder(this, it) } }
    }

    /** The list as the screen shows it: "header: plate" for each of this test's reports. */
    private fun shown(activity: ReportsActivity): List<String> {
        // The last date header seen; each report row after it is labelled with it. For example,
        // the header Last 7 days followed by WEEK1 plus the suffix gives "Last 7 days: WEEK1".
        // Headers themselves and rows without the suffix map to null.
        var header = ""
        return holders(activity).mapNotNull { holder ->
            if (holder is ReportsAdapter.DateHeaderViewHolder) { header = holder.dateHeaderTextView.text.toString(); null }
            else (holder as ReportsAdapter.ReportItemViewHolder).licencePlateTextView.text.toString()
                .takeIf { it.endsWith(tag) }?.let { "$header: ${it.removeSuffix(tag)}" }
        }
    }

    private fun row(activity: ReportsActivity, plate: String): ReportsAdapter.ReportItemViewHolder {
        // Waits until the plate shows under any header, then returns a freshly bound holder whose
        // plate text is the plate plus the suffix.
        awaitMain { shown(activity).any { it.endsWith(": $plate") } }
        return holders(activity).filterIsInstance<ReportsAdapter.ReportItemViewHolder>().first { it.licencePlateTextView.text == plate + tag }
    }

    @Test
    fun listGroupsSavedReportsUnderDateHeadersNewestFirst() {
        // The saves go in mixed order, so the assertion checks the screen's own sorting. Ages of 1
        // and 3 days fall in Last 7 days, 10 in Last 30 days, 100 in Last year and 400 in Others,
        // newest first within each group.
        listOf("OLD1" to 400L, "WEEK1" to 1L, "YEAR1" to 100L, "MONTH1" to 10L, "WEEK2" to 3L).forEach { save(it.first, "Rossi", it.second) }
        val activity = open().get()
        awaitMain { shown(activity).size == 5 }
        assertEquals(listOf("Last 7 days: WEEK1", "Last 7 days: WEEK2", "Last 30 days: MONTH1", "Last year: YEAR1", "Others: OLD1"), shown(activity))
    }

    @Test
    fun searchByPlateOrCustomerNarrowsTheListAndAnEmptySearchShowsAll() {
        save("P1", "Rossi", 2); save("P2", "Bianchi", 40); save("P3", "Rossi", 400)
        val activity = open().get()
        awaitMain { shown(activity).size == 3 }
        // Counts everything in the list, including other tests' rows and headers, for the
        // empty-search check at the end.
        val all = holders(activity).size
        val search = activity.findViewById<SearchView>(R.id.report_searchView)
        // The query is the customer name plus the suffix, lowercased, so matching ignores case. It
        // keeps P1 and P3, whose customer matches, and drops P2.
        search.setQuery("rossi$tag".lowercase(), false)
        assertEquals(listOf("Last 7 days: P1", "Others: P3"), shown(activity))
        // Two rows under two headers make four holders, so the search leaves neither other tests'
        // rows nor empty headers.
        assertEquals(4, holders(activity).size)
        search.setQuery("p2$tag".lowercase(), false)
        assertEquals(listOf("Last year: P2"), shown(activity))
        // Clearing the query restores the full list counted before searching.
        search.setQuery("", false)
        assertEquals(all, holders(activity).size)
    }

    @Test
    fun aReportOpensItsDetailWithEachWheelsStatusAndLandscapeItsGraphs() {
        save("DET", "Rossi", 1)
        val controller = open()
        val activity = controller.get()
        row(activity, "DET").itemView.performClick()
        awaitMain { activity.supportFragmentManager.findFragmentByTag(ReportDetailFragment.TAG)?.isResumed == true }
        assertEquals("DET$tag", activity.findViewById<TextView>(R.id.report_detail_licence_tv).text)
        // The status picks the drawable: OK gives the green tyre, DANGER the red brake and WARNING
        // the orange tyre. The scores show the stored values as text.
        assertEquals(R.drawable.tire_silouett_white_green, shadowOf(activity.findViewById<ImageView>(R.id.front_left_tyre_iv).drawable).createdFromResId)
        assertEquals(R.drawable.brake_red, shadowOf(activity.findViewById<ImageView>(R.id.front_left_second_iv).drawable).createdFromResId)
        assertEquals("3.2", activity.findViewById<TextView>(R.id.front_left_score_tv).text)
        assertEquals("0.9", activity.findViewById<TextView>(R.id.front_left_second_score_tv).text)
        assertEquals(R.drawable.tire_silouette_white_orange, shadowOf(activity.findViewById<ImageView>(R.id.rear_right_tyre_iv).drawable).createdFromResId)
        assertEquals("2.1", activity.findViewById<TextView>(R.id.rear_right_score_tv).text)

        // Adding the land qualifier and applying the configuration change brings up
        // ReportGraphFragment on the same activity.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        awaitMain { activity.supportFragmentManager.findFragmentByTag(ReportGraphFragment.TAG)?.isResumed == true }
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        // One graph page and one dot for each wear estimate, three in all.
        assertEquals(3, pager.adapter!!.count)
        assertEquals(3, activity.findViewById<DotsView>(R.id.dots_view).size)
        assertTrue(pager.getChildAt(0) is MeasurementGraphView)
    }

    /** The stand-ins the PDF comes from (the measuring server's token and the report service); storage is mounted. */
    private fun pdfService() {
        MeasuringServerStandIn.start()
        ReportsStandIn.install()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // FileProvider keeps the first test's folders for good; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun started(): Intent {
        var intent: Intent? = null
        awaitMain { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    @Test
    fun pdfIsFetchedSavedUnderTheReportsNameAndOpenedAndASecondOpenUsesTheSavedFile() {
        pdfService()
        save("PDF", "Rossi", 2)
        val activity = open().get()
        row(activity, "PDF").pdfButton.performClick()
        val viewer = started()
        assertEquals(Intent.ACTION_VIEW to "application/pdf", viewer.action to viewer.type)
        // The expected file name joins the suffixed plate and the report's end time, formatted as
        // yyyy-MM-dd HH:mm in the UK locale, then adds .pdf.
        val end = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date(now - 2 * day))
        val saved = File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PDF$tag $end.pdf")
        // The viewer receives a content URI from the app's FileProvider authority for the saved
        // file, not the file path.
        assertEquals(FileProvider.getUriForFile(app, "com.velnelin.laserexaminer.fileprovider", saved), viewer.data)
        // The first four bytes of the saved file are the PDF signature.
        assertEquals("%PDF", String(saved.readBytes().copyOf(4)))
        assertEquals(saved.name, activity.viewModel.getPDFName())

        // Now the service fails and no viewer app is installed: the saved file opens in the app's own viewer.
        WebStandIn.handle("/v1/reports") { WebStandIn.respond(it, 500, "down") }
        // With activity checking on, Robolectric does not resolve intents that no installed
        // activity handles, so the ACTION_VIEW for the PDF finds no viewer app.
        shadowOf(app).checkActivities(true)
        // The service now answers 500, yet the second tap still opens the file saved by the first.
        row(activity, "PDF").pdfButton.performClick()
        val own = started()
        assertEquals(PDFActivity::class.java.name, own.component!!.className)
        assertEquals(saved.path, own.getStringExtra("filePathArgument"))
        val pdf = Robolectric.buildActivity(PDFActivity::class.java, own).setup().get()
        assertTrue(pdf.findViewById<PDFView>(R.id.pdf_view).isShown)
    }

    @Test
    fun aTimedOutPdfRequestIsSentOnceMore() {
        pdfService()
        // The first answer is a 408, then the PDF service answers again. OkHttp itself retries a bare 408;
        // with Retry-After it hands the 408 to the app, which sends the request once more.
        WebStandIn.handle("/v1/reports") { exchange ->
            ReportsStandIn.install()
            // By this point the normal report service is back in place, so only the first request
            // gets the 408 and the resent request gets the PDF.
            exchange.responseHeaders.add("Retry-After", "1")
            WebStandIn.respond(exchange, 408, "timeout")
        }
        save("408", "Rossi", 2)
        val activity = open().get()
        row(activity, "408").pdfButton.performClick()
        assertEquals(Intent.ACTION_VIEW, started().action)
    }

    /** The app is sent away while the PDF downloads: the PDF opens on return. */
    @Test
    fun aPdfThatArrivesWhileTheAppIsAwayOpensOnReturn() {
        pdfService()
        val away = CountDownLatch(1)
        // The handler blocks on the latch until the activity has been stopped, then answers as in
        // the 408 test so the resent request brings the PDF.
        WebStandIn.handle("/v1/reports") { exchange ->
            away.await()
            ReportsStandIn.install()
            exchange.responseHeaders.add("Retry-After", "1")
            WebStandIn.respond(exchange, 408, "timeout")
        }
        save("AWAY", "Rossi", 2)
        val controller = open()
        row(controller.get(), "AWAY").pdfButton.performClick()
        // The progress dialog shows the download is under way before the activity is paused, its
        // state saved and stopped.
        awaitMain { controller.get().supportFragmentManager.findFragmentByTag(ProgressDialog.TAG) != null }
        controller.pause().saveInstanceState(Bundle()).stop()
        away.countDown()
        // ReportPDF.getPDFName builds the same name the first PDF test spells out by hand.
        val saved = File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), ReportPDF.getPDFName("AWAY$tag", Date(now - 2 * day)))
        awaitMain { saved.exists() }
        // For one more second with the file present, no viewer may start while the activity is
        // stopped.
        val end = System.currentTimeMillis() + 1000
        awaitMain { System.currentTimeMillis() > end }
        assertNull(shadowOf(app).nextStartedActivity)
        // Starting and resuming the activity lets the pending PDF open.
        controller.start().resume()
        assertEquals(Intent.ACTION_VIEW, started().action)
    }

    @Test
    fun offlineThePdfGivesTheOfflineMessageAndNothingIsSaved() {
        pdfService()
        val id = save("OFF", "Rossi", 2)
        val activity = open().get()
        // The connectivity manager is made to report no active network, and the change is
        // broadcast. MeasuringServerStandIn.networkDown is set as well.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        MeasuringServerStandIn.networkDown = true
        row(activity, "OFF").pdfButton.performClick()
        val offline = app.getString(R.string.pdf_no_network_message)
        awaitMain { ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(R.id.message_text)?.text?.toString() == offline } }
        // After the offline message, no PDF path is recorded for the report.
        assertNull(ReportPDF.getPDFPath(app, io { dao.getReportById(id) }))
    }

    @Test
    fun deleteRemovesTheReportItsWearsAndMeasuresAndItsPdf() {
        val id = save("DEL", "Rossi", 2)
        // The wear ids are taken before deletion, so their measures can still be looked up
        // afterwards.
        val wears = io { dao.getReportWears(id) }.map { it.id }
        val pdf = File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), ReportPDF.getPDFName("DEL$tag", Date(now - 2 * day)))
        // A file under the name the app gives this report's PDF, so deletion has a file to remove.
        pdf.writeText("%PDF")
        val activity = open().get()
        row(activity, "DEL").itemView.performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_button).performClick()
        // Waits until no row with this instance's suffix remains.
        awaitMain { shown(activity).isEmpty() }
        assertNull(io { dao.getCompleteReport(id) })
        // The report's wears, and the measures of each former wear, must all be gone.
        assertTrue(io { dao.getReportWears(id) + wears.flatMap { dao.getMeasures(it) } }.isEmpty())
        assertFalse(pdf.exists())
    }
}
