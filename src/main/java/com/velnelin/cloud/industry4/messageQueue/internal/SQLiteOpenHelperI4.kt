/*
 * Creates and opens the message-queue SQLite database at dbPath. On first creation it builds the
 * payload and command tables and an index on device_id for each. onCreate runs each CREATE TABLE
 * before its index, because an index needs its table to exist. When the version rises, onUpgrade
 * just logs the old and new versions and leaves the schema as it is.
 */
package com.velnelin.cloud.industry4.messageQueue.internal

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.velnelin.cloud.core.logging.TexaCloudLog

internal class SQLiteOpenHelperI4 constructor(context: Context, dbPath: String, version: Int = 1) : SQLiteOpenHelper(context, dbPath, null, version) {

    companion object {
        const val DATABASE_NAME = "TexaIndustry4PayloadDatabase"
        private val TAG = SQLiteOpenHelperI4::class.java.simpleName
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(TblPayloads.CREATE_PAYLOADS_TABLE)
        db.execSQL(TblPayloads.CREATE_PAYLOADS_INDEX)

        db.execSQL(TblCommands.CREATE_COMMANDS_TABLE)
        db.execSQL(TblCommands.CREATE_COMMANDS_INDEX)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        TexaCloudLog.w(TAG, "Upgrade Databaseversion to %1\$s (Old version:%2\$s), will drop table.", newVersion, oldVersion)
    }

}
