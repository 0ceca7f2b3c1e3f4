package com.velnelin.laserexaminer.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.velnelin.laserexaminer.model.WearEstimate
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse
import java.util.Date

/**
 * Each migration moves the schema up exactly one version. LeDB registers all of them so any older
 * file can be upgraded step by step.
 */
internal object RoomMigrations {

    internal val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Existing rows get null for km.
            database.execSQL("ALTER TABLE report_table ADD COLUMN km INTEGER DEFAULT null")
        }
    }

    internal val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The index name follows Room's index_<table>_<column> pattern, so Room's schema check
            // after migration finds the index it expects.
            database.execSQL("CREATE INDEX index_report_table_device_ssid ON  report_table(device_ssid)")
        }
    }

    internal val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // From version 3 to version 4 we changed the name and reference to the DISC_LIMIT
            // into the two values FRONT_DISC_LIMIT and REAR_DISC_LIMIT.
            // We also set 0.8mm as default value for the REAR_DISC_LIMIT.
            // In this migration we mainly converted the tables of our database accordingly to this
            // changes, by:
            // 1) creating a new "tmp_table" for the device_table
            // 2) copying the data of the old device_table into the tmp_table. In this step
            // we add the default value (0.8mm) for each [rear_disc_limit] of each device
            // 3) Remove the device_table
            // 4) rename the "tmp_table" as device_table.
            // 5) repeat steps 1-4 for report_table
            database.execSQL("CREATE TABLE tmp_table " +
                    "(" +
                    "ssid TEXT NOT NULL, disc_iterations INTEGER NOT NULL, " +
                    "tyre_iterations INTEGER NOT NULL, " +
                    "start_position TEXT NOT NULL, clockwise INTEGER NOT NULL, " +
                    "angle_range INTEGER NOT NULL, " +
                    "front_disc_limit REAL NOT NULL, " +
                    "rear_disc_limit REAL NOT NULL DEFAULT 0.8, " +
                    "tyre_limit REAL NOT NULL, " +
                    "firmware TEXT, " +
                    "PRIMARY KEY(ssid)" +
                    ")")
            // rear_disc_limit is left out of the column list so every copied device gets the 0.8
            // default. The old disc_limit becomes front_disc_limit.
            database.execSQL("INSERT INTO tmp_table " +
                    "(ssid, disc_iterations, tyre_iterations, start_position, clockwise," +
                    " angle_range, front_disc_limit, tyre_limit, firmware) " +
                    "SELECT ssid, disc_iterations, tyre_iterations, start_position, clockwise," +
                    " angle_range, disc_limit, tyre_limit, firmware from device_table")
            // The old table must be dropped before the rename, because tmp_table takes its name.
            database.execSQL("DROP TABLE device_table")
            database.execSQL("ALTER TABLE tmp_table RENAME TO device_table")
            database.execSQL("CREATE TABLE tmp_table " +
                    "(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "licence_plate TEXT NOT NULL, " +
                    "customer TEXT, " +
                    "maker TEXT, " +
                    "model TEXT, " +
                    "km INTEGER, " +
                    "date INTEGER NOT NULL, " +
                    "type TEXT NOT NULL, " +
                    "front_disc_limit REAL NOT NULL, " +
                    "rear_disc_limit REAL NOT NULL, " +
                    "tire_limit REAL NOT NULL, " +
                    "device_ssid TEXT, " +
                    "wear TEXT NOT NULL, " +
                    "company TEXT, " +
                    "FOREIGN KEY(device_ssid) REFERENCES device_table(ssid) ON DELETE SET NULL ON UPDATE NO ACTION" +
                    ") ")
            // Unlike devices, reports copy the old disc_limit into both front_disc_limit and
            // rear_disc_limit, so the 0.8 default is not used here.
            database.execSQL("INSERT INTO tmp_table " +
                    "(id, licence_plate, customer, maker, model, km, date, type, front_disc_limit," +
                    " rear_disc_limit, tire_limit, device_ssid, wear, company) " +
                    "SELECT id, licence_plate, customer, maker, model, km, date, type, disc_limit," +
                    " disc_limit, tire_limit, device_ssid, wear, company from report_table")
            database.execSQL("DROP TABLE report_table")
            database.execSQL("ALTER TABLE tmp_table RENAME TO report_table")
            // Dropping report_table also dropped its index, so the index is recreated under the
            // same name.
            database.execSQL("CREATE INDEX index_report_table_device_ssid ON  report_table(device_ssid)")
        }
    }

    internal val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Big change with this migration.
            // We renamed report_table "date" column to "start_date", and we added a "end_date".
            // Then moved the inner wear with all the measures out of the wear column.
            // First we create a [reports] map where to save the data of old reports, then we fill
            // it by reading data from the old REPORT_TABLE.
            // Then we change the old REPORT_TABLE to make it compatible with its "up-to-date"
            // version, by renaming "date" as "start_date", and removing "wear"
            val reports = mutableMapOf<Long, Pair<Date, String?>>()
            // The wear JSON must be read before report_table is rebuilt, because the new table has
            // no wear column.
            val cursor: Cursor = database.query("SELECT id, date, wear from report_table")
            cursor.use { while (cursor.moveToNext()) {
                // Ids are copied unchanged, so the report_id values written below still point at
                // the same reports.
                val id = cursor.getLong(cursor.getColumnIndex("id"))
                val wearString = cursor.getString(cursor.getColumnIndex("wear"))
                val date = Date(cursor.getLong(cursor.getColumnIndex("date")))
                reports[id] = Pair(date, wearString)
            } }
            database.execSQL("CREATE TABLE tmp_table " +
                    "(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "licence_plate TEXT NOT NULL, " +
                    "customer TEXT, " +
                    "maker TEXT, " +
                    "model TEXT, " +
                    "km INTEGER, " +
                    "start_date INTEGER NOT NULL, " +
                    "end_date INTEGER NOT NULL, " +
                    "type TEXT NOT NULL, " +
                    "front_disc_limit REAL NOT NULL, " +
                    "rear_disc_limit REAL NOT NULL, " +
                    "tire_limit REAL NOT NULL, " +
                    "device_ssid TEXT, " +
                    "company TEXT, " +
                    "FOREIGN KEY(device_ssid) REFERENCES device_table(ssid) ON DELETE SET NULL ON UPDATE NO ACTION" +
                    ") ")
            // Old rows have only one date, so it fills both start_date and end_date.
            database.execSQL("INSERT INTO tmp_table " +
                    "(id, licence_plate, customer, maker, model, km, start_date, end_date, " +
                    "type, front_disc_limit, rear_disc_limit, tire_limit, device_ssid, company) " +
                    "SELECT id, licence_plate, customer, maker, model, km, date, date, type," +
                    " front_disc_limit, rear_disc_limit, tire_limit, device_ssid, company from report_table")
            database.execSQL("DROP TABLE report_table")
            database.execSQL("ALTER TABLE tmp_table RENAME TO report_table")
            // Dropping the table removed this index, so it is recreated.
            database.execSQL("CREATE INDEX index_report_table_device_ssid ON  report_table(device_ssid)")
            // Creating new tables to store the old wear data into new tables
            // to respect new DB structure.
            // REPORT_WEAR_TABLE
            database.execSQL("CREATE TABLE report_wear_table (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "position TEXT NOT NULL, " +
                    "type TEXT NOT NULL, " +
                    "wear REAL NOT NULL, " +
                    "status TEXT NOT NULL, " +
                    "date INTEGER NOT NULL, " +
                    "report_id INTEGER NOT NULL, " +
                    "FOREIGN KEY(report_id) REFERENCES report_table(id) ON DELETE CASCADE ON UPDATE NO ACTION)")
            // MEASURE_TABLE
            database.execSQL("CREATE TABLE measure_table (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "wear REAL NOT NULL, " +
                    "points TEXT NOT NULL, " +
                    "wear_id INTEGER NOT NULL, " +
                    "FOREIGN KEY(wear_id) REFERENCES report_wear_table(id) ON DELETE CASCADE ON UPDATE NO ACTION)")
            // Here I want to retrieve the old saved reports wear, and save them into new DB.
            // This prevent to mess the old results and get something coherent anyway.
            reports.forEach { report ->
                val date = report.value.first
                // converting the wearJson into an Hashmap for the wear
                val wearJson = report.value.second
                // This parses the same way as Converters.wearEstimatedFromJSON. An unrecognised
                // key throws, and the whole migration fails.
                val type = object : TypeToken<Map<String, WearEstimate>>() {}.type
                val gson = GsonBuilder().setPrettyPrinting().create()
                val stringMap: Map<String, WearEstimate> = gson.fromJson(wearJson, type)
                val wearMap: LinkedHashMap<WearEstimateReference, WearEstimate> = LinkedHashMap()
                stringMap.forEach {
                    val ref = WearEstimateReference.getReferenceFromString(it.key)!!
                    wearMap[ref] = it.value
                }
                // Now that we have a map with all the wear estimates, we get the key (reference)
                // and the value (Wear Estimation) to build a ReportWear object.
                wearMap.forEach {
                    // Missing wear becomes 0.0 and a missing status becomes DANGER, because both
                    // columns are NOT NULL.
                    val values = ContentValues().apply {
                        put("position", it.key.position.toString())
                        put("type", it.key.wearType.toString())
                        put("wear", it.value.wear ?: 0.0)
                        put("status", (it.value.status ?: FinalWearResponse.Status.DANGER).toString())
                        put("date", date.time)
                        put("report_id", report.key)
                    }
                    // This runs after report_table is rebuilt, so the report_id foreign key target
                    // already exists. insert returns -1 on failure, and then this wear's measures
                    // are skipped.
                    val mWearId = database.insert("report_wear_table",
                            SQLiteDatabase.CONFLICT_ABORT,
                            values)
                    // Now we have the ReportWear object insert into the DB
                    // and also got the ID.
                    // We can then add all its Measures.
                    if (mWearId != -1L) {
                        // Each estimation becomes one measure_table row linked to the wear row
                        // just inserted.
                        val measures = it.value.estimations
                        measures.forEach { measure ->
                            val values2 = ContentValues().apply {
                                put("wear", measure.wear)
                                // Points are stored as JSON, the same form
                                // Converters.stringFromPoints writes.
                                put("points", GsonBuilder().setPrettyPrinting().create().toJson(measure.points))
                                put("wear_id", mWearId)
                            }
                            database.insert("measure_table", SQLiteDatabase.CONFLICT_ABORT, values2)
                        }
                    }
                }
            }
        }
    }

    internal val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Existing wear rows get a null note.
            database.execSQL("ALTER TABLE report_wear_table ADD COLUMN note TEXT DEFAULT null")
        }
    }

    internal val MIGRATION_6_7 = object : Migration(6, 7) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Both indexes cover the foreign-key columns of measure_table and report_wear_table,
            // and their names follow Room's pattern so its schema check matches.
            database.execSQL("CREATE INDEX index_measure_table_wear_id ON  measure_table(wear_id)")
            database.execSQL("CREATE INDEX index_report_wear_table_report_id ON  report_wear_table(report_id)")
        }
    }

}
