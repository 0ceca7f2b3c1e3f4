/*
 * Room database holding five entity tables at schema version 7, with column types translated
 * through Converters. Callers reach the DAOs through one shared instance, built lazily by
 * getInstance. Opening an older on-disk version runs the listed migrations in order up to 7.
 */
package com.velnelin.laserexaminer.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.velnelin.laserexaminer.db.company.Company
import com.velnelin.laserexaminer.db.company.CompanyDao
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminer.db.device.LEDeviceDao
import com.velnelin.laserexaminer.db.report.Report as LEReport
import com.velnelin.laserexaminer.db.report.MeasureDB as Measure
import com.velnelin.laserexaminer.db.report.ReportDao
import com.velnelin.laserexaminer.db.report.ReportWear

const val DATABASE_NAME = "laser_examiner-db"

/**
 * Database of reports, containing all the tables needed to store data.
 */
@Database(entities = arrayOf(
        LEReport::class,
        LEDevice::class,
        Company::class,
        ReportWear::class,
        Measure::class), version = 7, exportSchema = true
)
/**
 * This registers every converter pair for all entities and DAOs in this database.
 */
@TypeConverters(Converters::class)
abstract class LeDB : RoomDatabase() {

    abstract fun reportDao(): ReportDao
    abstract fun leDeviceDao(): LEDeviceDao
    abstract fun companyDao(): CompanyDao

    companion object {
        // For Singleton instantiation
        @Volatile
        private var instance: LeDB? = null

        fun getInstance(context: Context): LeDB {
            // This is double-checked locking. @Volatile makes a published instance visible to
            // other threads, and the second null check inside the lock stops two threads from each
            // building a database.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        // Create the database, applying all the schema migrations.
        private fun buildDatabase(context: Context): LeDB {
            // The application context keeps the singleton from holding on to an Activity. Room
            // chains these steps from the stored version to 7. With no destructive fallback set,
            // opening a version with no path fails.
            return Room.databaseBuilder(context.applicationContext,
                    LeDB::class.java, DATABASE_NAME)
                    .addMigrations(
                            RoomMigrations.MIGRATION_1_2,
                            RoomMigrations.MIGRATION_2_3,
                            RoomMigrations.MIGRATION_3_4,
                            RoomMigrations.MIGRATION_4_5,
                            RoomMigrations.MIGRATION_5_6,
                            RoomMigrations.MIGRATION_6_7
                    )
                    .build()
        }
    }

}
