/*
 * Exercises LeDB through its repositories on a real SQLite file: reports with wears, notes and
 * measures, devices, the company row, and the upgrade of a version 1 file. LeDB and each
 * repository hold a static instance, so reset clears those and deletes the file around every test.
 * Writes run on Dispatchers.IO through io, and LiveData queries are read with await.
 */
package com.velnelin.laserexaminer.db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.velnelin.laserexaminer.db.company.Company
import com.velnelin.laserexaminer.db.company.CompanyRepository
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminer.db.report.Report
import com.velnelin.laserexaminer.db.report.ReportRepository
import com.velnelin.laserexaminer.model.WearData
import com.velnelin.laserexaminer.model.WearEstimate
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminerlib.core.FirmwareVersion
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse.Status
import com.velnelin.laserexaminerlib.web.response.Point
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LeDBTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value, so after reset each access asks getInstance again instead of
     * reusing a closed database.
     */
    private val db get() = LeDB.getInstance(app)
    private val reports get() = ReportRepository.getInstance(db.reportDao())

    // The database and repositories are singletons: each test starts from a fresh file.
    @Before
    @After
    fun reset() {
        // Reflection reads each class's static field named instance with a null receiver, closes
        // the value when it is an LeDB and sets the field back to null.
        listOf(LeDB::class.java, ReportRepository::class.java, LEDeviceRepository::class.java, CompanyRepository::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.run {
                (get(null) as? LeDB)?.close()
                set(null, null)
            }
        }
        // Deleting the file after the instances are gone means the next getInstance starts from an
        // empty database rather than from rows left by another test.
        app.deleteDatabase(DATABASE_NAME)
    }

    /** Room refuses the main thread, as the app's callers do: run on IO. */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * observeForever keeps the LiveData active without a lifecycle owner; the main looper is idled
     * up to 500 times, 5 ms apart, until a value is set, and value!! fails the test if none came,
     * a null emission included.
     */
    private fun <T> LiveData<T>.await(): T {
        var value: T? = null
        val observer = Observer<T> { value = it }
        observeForever(observer)
        repeat(500) { if (value == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } }
        removeObserver(observer)
        return value!!
    }

    /**
     * Every report has the same vehicle and 1200 km and starts 60 000 ms, one minute, before end,
     * so end alone sets the newest-first order.
     */
    private fun report(plate: String, customer: String, end: Long) =
        Report(plate, customer, "Fiat", "Panda", 1200, Date(end - 60_000), Date(end), WearProcedureType.FAST_CHECK, deviceSSID = null)

    private fun save(plate: String, customer: String, end: Long): Long {
        // A LinkedHashMap keeps insertion order, disc before tyre, which the first test expects to
        // read back; the tyre uses the WearEstimate() defaults.
        val wears = linkedMapOf(
            WearEstimateReference(WearType.DISC, WearPosition.FRONT_LEFT) to
                WearEstimate(0.5, Status.WARNING, mutableListOf(WearData(0.4, listOf(Point(0, 0.1))), WearData(0.6)), Date(end)),
            WearEstimateReference(WearType.TYRE, WearPosition.REAR_RIGHT) to WearEstimate()
        )
        val notes = hashMapOf<WearEstimateReference, String?>(WearEstimateReference(WearType.DISC, WearPosition.FRONT_LEFT) to "scored")
        return io { reports.insertNewReport(report(plate, customer, end), wears, notes) }
    }

    @Test
    fun savedReportReadsBackWithWearsAndMeasuresNewestFirst() {
        val older = save("AB123CD", "Rossi", 1_000_000)
        val newer = save("EF456GH", "Bianchi", 2_000_000)

        // newer ends at 2 000 000 ms and older at 1 000 000, so newest first puts newer's id at
        // the front.
        assertEquals(listOf(newer, older), reports.allReportsMinimal.await().map { it.id })
        val complete = io { reports.getCompleteReport(older) }
        assertEquals("AB123CD", complete.report.licencePlate)
        assertEquals(1200, complete.report.km)
        val (disc, tyre) = complete.wearData
        assertEquals(WearPosition.FRONT_LEFT, disc.reportWear.position)
        assertEquals("scored", disc.reportWear.note)
        assertEquals(listOf(0.4, 0.6), disc.measures.map { it.wear })
        assertEquals(listOf(Point(0, 0.1)), disc.measures[0].points)
        // Missing values fall back to 0 wear and DANGER, with no measures.
        assertEquals(Status.DANGER, tyre.reportWear.status)
        assertEquals(0.0, tyre.reportWear.wear, 0.0)
        assertTrue(tyre.measures.isEmpty())
    }

    @Test
    fun reportsAreFoundByPlateOrCustomer() {
        save("AB123CD", "Rossi", 1_000_000)
        save("AB123CD", "Bianchi", 2_000_000)
        save("EF456GH", "Bianchi", 3_000_000)

        assertEquals(2, reports.getReportsByLicence("AB123CD").await().size)
        assertEquals(listOf("EF456GH", "AB123CD"), reports.getReportsByCustomer("Bianchi").await().map { it.licencePlate })
        // An unknown plate gives an empty list, which await accepts because it is not null.
        assertTrue(reports.getReportsByLicence("ZZ000ZZ").await().isEmpty())
    }

    @Test
    fun deletingAReportDeletesItsWearsAndMeasures() {
        val kept = save("AB123CD", "Rossi", 1_000_000)
        val gone = save("EF456GH", "Bianchi", 2_000_000)
        // The wear id is read before deleting, since afterwards the report no longer leads to its
        // wears.
        val wearId = io { reports.getCompleteWearsById(gone) }[0].reportWear.id

        io { reports.deleteReport(gone) }

        assertTrue(io { reports.getCompleteWearsById(gone) }.isEmpty())
        // Measures are looked up straight from the dao by wear id, so this shows they are removed
        // and not just unreachable from the report.
        assertTrue(io { db.reportDao().getMeasures(wearId) }.isEmpty())
        assertEquals(listOf(kept), reports.allReportsMinimal.await().map { it.id })
        assertEquals(2, io { reports.getCompleteWearsById(kept) }.size)
    }

    @Test
    fun deviceKeepsItsSettingsAndFirmwareVersion() {
        val devices = LEDeviceRepository.getInstance(db.leDeviceDao())
        io { devices.insertNewDevice(LEDevice("LSG1000042", discIterations = 3, startPosition = WearPosition.REAR_LEFT, isClockwise = false)) }
        val stored = io { devices.getDeviceBySSID("LSG1000042") }!!
        stored.tyreLimit = 2.5f
        io { devices.updateDevice(stored) }
        assertNull(io { devices.getFirmwareVersion("LSG1000042") })
        io { devices.updateFirmwareVersion("LSG1000042", FirmwareVersion(1, 1060)) }

        val read = io { devices.getDeviceBySSID("LSG1000042") }!!
        // Equality with a copy that differs only in firmwareVersion shows the firmware update left
        // the other fields as stored, tyreLimit 2.5 included.
        assertEquals(stored.copy(firmwareVersion = FirmwareVersion(1, 1060)), read)
        assertEquals(FirmwareVersion(1, 1060), io { devices.getFirmwareVersion("LSG1000042") })
        assertEquals(listOf("LSG1000042"), devices.allDevices.await().map { it.ssid })
        assertNull(io { devices.getDeviceBySSID("LSG1000043") })
    }

    @Test
    fun companyIsKeptAsTheOnlyRow() {
        val companies = CompanyRepository.getInstance(db.companyDao())
        io { companies.insertCompany(Company(name = "Old", city = "Turin")) }
        // The second insert is expected to replace the first, leaving only this company.
        io { companies.insertCompany(Company(name = "Officina", city = "Milan", email = "a@b.it")) }
        val stored = companies.company.await()
        assertEquals("Officina", stored.name)

        stored.phone = "0123"
        io { companies.updateDevice(stored) }
        assertEquals(stored, io { companies.getCurrentCompany() })
        // A raw row count on the company table confirms there is one row, not one per insert.
        assertEquals(1, io { db.query("SELECT * FROM company", null).use { it.count } })
    }

    @Test
    fun version1FileIsMigratedKeepingItsData() {
        // Builds a database file by hand in the version 1 layout before LeDB opens it; the
        // databases directory may not exist yet, so it is created first.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DATABASE_NAME).apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE device_table (ssid TEXT NOT NULL, disc_iterations INTEGER NOT NULL, tyre_iterations INTEGER NOT NULL, start_position TEXT NOT NULL, clockwise INTEGER NOT NULL, angle_range INTEGER NOT NULL, disc_limit REAL NOT NULL, tyre_limit REAL NOT NULL, firmware TEXT, PRIMARY KEY(ssid))")
            it.execSQL("CREATE TABLE report_table (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, licence_plate TEXT NOT NULL, customer TEXT, maker TEXT, model TEXT, date INTEGER NOT NULL, type TEXT NOT NULL, disc_limit REAL NOT NULL, tire_limit REAL NOT NULL, device_ssid TEXT, wear TEXT NOT NULL, company TEXT, FOREIGN KEY(device_ssid) REFERENCES device_table(ssid) ON DELETE SET NULL)")
            it.execSQL("CREATE TABLE company (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, address TEXT NOT NULL, province TEXT NOT NULL, city TEXT NOT NULL, phone TEXT NOT NULL, email TEXT NOT NULL)")
            it.execSQL("INSERT INTO device_table VALUES ('LSG1000042', 2, 1, 'front_left', 1, 10, 1.3, 1.6, '1.1007')")
            // The wear column holds a report's wears as JSON keyed by type and position, bound as
            // a parameter.
            it.execSQL("INSERT INTO report_table VALUES (7, 'AB123CD', 'Rossi', NULL, NULL, 1000, 'FAST_CHECK', 1.3, 1.6, 'LSG1000042', ?, '')",
                arrayOf("""{"disc-front_left":{"wear":0.5,"status":"OK","estimations":[{"wear":0.5,"points":[{"x":1.0,"y":0.2}]}]}}"""))
            it.execSQL("INSERT INTO company (name, address, province, city, phone, email) VALUES ('Officina', '', '', 'Milan', '', '')")
            // Setting the SQLite user version to 1 is what makes Room see the file as old and run
            // its migrations when LeDB first opens it.
            it.version = 1
        }

        val device = io { LEDeviceRepository.getInstance(db.leDeviceDao()).getDeviceBySSID("LSG1000042") }!!
        // The old disc_limit of 1.3 becomes frontDiscLimit, the rear limit is expected at 0.8, and
        // the text 1.1007 is parsed as FirmwareVersion(1, 1007).
        assertEquals(listOf(1.3f, 0.8f, FirmwareVersion(1, 1007)), listOf(device.frontDiscLimit, device.rearDiscLimit, device.firmwareVersion))
        val complete = io { reports.getCompleteReport(7) }
        // The single old date 1000 fills both startDate and endDate, and km, which the old layout
        // lacks, is null.
        assertEquals(listOf(Date(1000), Date(1000), null), listOf(complete.report.startDate, complete.report.endDate, complete.report.km))
        assertEquals(1.3f, complete.report.rearDiscLimit)
        val wear = complete.wearData.single()
        // The JSON key disc-front_left gives type DISC, its status OK is kept and the note, absent
        // in the old layout, is null.
        assertEquals(listOf(WearType.DISC, Status.OK, null), listOf(wear.reportWear.type, wear.reportWear.status, wear.reportWear.note))
        assertEquals(listOf(Point(1.0, 0.2)), wear.measures.single().points)
        assertEquals("Officina", io { CompanyRepository.getInstance(db.companyDao()).getCurrentCompany() }!!.name)
    }
}
