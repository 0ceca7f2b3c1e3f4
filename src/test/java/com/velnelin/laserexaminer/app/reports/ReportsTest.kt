package com.velnelin.laserexaminer.app.reports

import android.app.Application
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.github.barteksc.pdfviewer.PDFView
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.pdf.PDFActivity
import com.velnelin.laserexaminer.app.reports.list.ListItem
import com.velnelin.laserexaminer.app.reports.list.ReportClickListener
import com.velnelin.laserexaminer.app.reports.list.ReportsAdapter
import com.velnelin.laserexaminer.db.DATABASE_NAME
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.company.CompanyRepository
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminer.db.report.Report
import com.velnelin.laserexaminer.db.report.ReportMinimal
import com.velnelin.laserexaminer.db.report.ReportRepository
import com.velnelin.laserexaminer.model.WearData
import com.velnelin.laserexaminer.model.WearEstimate
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.utils.ReportPDF
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.HttpTexaService
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse.Status
import com.velnelin.laserexaminerlib.web.response.Point
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.MeasuringServerStandIn
import standin.ReportsStandIn
import standin.WebStandIn
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val reports get() = ReportRepository.getInstance(LeDB.getInstance(app).reportDao())
    private val now = System.currentTimeMillis()
    private val day = 24 * 3600_000L

    // The database and its repositories are singletons: each test starts from a fresh file.
    @Before
    @After
    fun reset() {
        listOf(LeDB::class.java, ReportRepository::class.java, LEDeviceRepository::class.java, CompanyRepository::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.run {
                (get(null) as? LeDB)?.close()
                set(null, null)
            }
        }
        app.deleteDatabase(DATABASE_NAME)
        MeasuringServerStandIn.networkDown = false
    }

    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    private fun until(condition: () -> Boolean) {
        repeat(2000) { if (!condition()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } }
        assertTrue(condition())
    }

    private fun <T> LiveData<T>.await(): T {
        var value: T? = null
        val observer = Observer<T> { value = it }
        observeForever(observer)
        until { value != null }
        removeObserver(observer)
        return value!!
    }

    private fun save(plate: String, customer: String, daysAgo: Long): Long = io {
        val end = now - daysAgo * day
        val report = Report(plate, customer, "Fiat", "Panda", 1200, Date(end - 3600_000), Date(end), WearProcedureType.FAST_CHECK, deviceSSID = null)
        val wears = linkedMapOf(
            WearEstimateReference(WearType.TYRE, WearPosition.FRONT_LEFT) to
                WearEstimate(3.2, Status.OK, mutableListOf(WearData(3.2, listOf(Point(0, 3.1), Point(1, 3.3)))), Date(end)),
            WearEstimateReference(WearType.DISC, WearPosition.FRONT_LEFT) to
                WearEstimate(0.9, Status.DANGER, mutableListOf(WearData(0.9)), Date(end))
        )
        reports.insertNewReport(report, wears, hashMapOf())
    }

    /** The rows the list shows: header texts and plates, in order. */
    private fun rows(adapter: ReportsAdapter): List<String> = (0 until adapter.itemCount).map { position ->
        val type = adapter.getItemViewType(position)
        val holder = adapter.createViewHolder(FrameLayout(app), type)
        adapter.bindViewHolder(holder, position)
        val id = if (type == ListItem.HEADER_TYPE) R.id.item_report_header_tv else R.id.report_licence_plate_tv
        holder.itemView.findViewById<TextView>(id).text.toString()
    }

    private fun savedReports(): ReportsAdapter {
        save("OLD1", "Rossi", 400)
        save("WEEK1", "Bianchi", 1)
        save("YEAR1", "Verdi", 100)
        save("MONTH1", "Rossi", 10)
        save("WEEK2", "Neri", 3)
        val noClicks = object : ReportClickListener {
            override fun onReportClick(report: ReportMinimal) {}
            override fun onReportLongClick(report: ReportMinimal) {}
            override fun onReportPDFClick(report: ReportMinimal) {}
        }
        return ReportsAdapter(app, noClicks).apply { setReports(reports.allReportsMinimal.await()) }
    }

    @Test
    fun listGroupsSavedReportsUnderDateHeadersNewestFirst() {
        assertEquals(
            listOf("Last 7 days", "WEEK1", "WEEK2", "Last 30 days", "MONTH1", "Last year", "YEAR1", "Others", "OLD1"),
            rows(savedReports())
        )
    }

    @Test
    fun searchByPlateOrCustomerNarrowsTheListAndAnEmptySearchShowsAll() {
        val adapter = savedReports()
        adapter.filterReports("rossi")
        assertEquals(listOf("Last 30 days", "MONTH1", "Others", "OLD1"), rows(adapter))
        adapter.filterReports("week2")
        assertEquals(listOf("Last 7 days", "WEEK2"), rows(adapter))
        adapter.filterReports("")
        assertEquals(9, adapter.itemCount)
    }

    /** Delegate that keeps what the download reports. */
    private class Download : ReportPDF.DownloadPDFDelegate {
        var done = false
        var path: String? = null
        override fun onDownloadStarted() {}
        override fun onDownloadProgress(progress: Int) {}
        override fun onDownloadPDFCompleted(pdfPath: String?) { done = true; path = pdfPath }
    }

    private fun selected(id: Long, download: Download): ReportsViewModel {
        val url = MeasuringServerStandIn.start()
        ReportsStandIn.install()
        service = HttpTexaService(url, url, "laser-examiner", "secret")
        return ReportsViewModel(app).apply {
            setReportDownloadDelegate(download)
            var ready = false
            selectReport(id, object : ReportsViewModel.ReportSelectDelegate {
                override fun onReportSelectCompleted() { ready = true }
            })
            until { ready }
        }
    }

    private lateinit var service: HttpTexaService

    @Test
    fun pdfIsFetchedSavedUnderTheReportsNameAndASecondOpenUsesTheSavedFile() {
        val download = Download()
        val viewModel = selected(save("AB123CD", "Rossi", 2), download)
        assertFalse(viewModel.getPDFReport(app, service))
        until { download.done }
        val file = File(download.path!!)
        val end = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date(now - 2 * day))
        assertEquals(listOf("AB123CD $end.pdf", viewModel.getPDFName()), listOf(file.name, file.name))
        assertEquals("%PDF", String(file.readBytes().copyOf(4)))
        // A viewer app gets it through the FileProvider (file_paths.xml covers the documents folder) ...
        assertEquals("content", FileProvider.getUriForFile(app, app.packageName + ".fileprovider", file).scheme)
        // ... and the in-app viewer opens it (its pdfium can't decode on the JVM and reports that as a load error).
        val viewer = Robolectric.buildActivity(PDFActivity::class.java, PDFActivity.getIntent(app, file.path, false)).setup().get()
        assertTrue(viewer.findViewById<PDFView>(R.id.pdf_view).isShown)

        val again = Download()
        viewModel.setReportDownloadDelegate(again)
        assertTrue(viewModel.getPDFReport(app, service))
        assertEquals(file.path, again.path)
    }

    @Test
    fun aTimedOutPdfRequestIsSentOnceMore() {
        val download = Download()
        val viewModel = selected(save("AB123CD", "Rossi", 2), download)
        // The first answer is a 408; the handler then gives way to the PDF service again.
        WebStandIn.handle("/v1/reports") { exchange -> ReportsStandIn.install(); WebStandIn.respond(exchange, 408, "timeout") }
        viewModel.getPDFReport(app, service)
        until { download.done }
        assertTrue(File(download.path!!).exists())
    }

    @Test
    fun offlineTheDownloadFailsAndNothingIsSaved() {
        val download = Download()
        val viewModel = selected(save("AB123CD", "Rossi", 2), download)
        MeasuringServerStandIn.networkDown = true
        viewModel.getPDFReport(app, service)
        until { download.done }
        assertNull(download.path)
        assertNull(ReportPDF.getPDFPath(app, viewModel.selectedReport!!.report))
    }

    @Test
    fun deleteRemovesTheReportItsWearsAndMeasuresAndItsPdf() {
        val download = Download()
        val id = save("AB123CD", "Rossi", 2)
        val viewModel = selected(id, download)
        viewModel.getPDFReport(app, service)
        until { download.done }
        viewModel.deleteReport(app, id)
        until { io { reports.getCompleteReport(id) } == null }
        assertTrue(io { reports.getCompleteWearsById(id) }.isEmpty())
        assertFalse(File(download.path!!).exists())
    }
}
