/*
 * Holds the column names, the table name and the SQL for the TblQueue payload table.
 * SQLiteOpenHelperI4 creates the table, and PayloadQueueSQLite reads and writes it. The timestamp
 * column defaults to the current Unix time in whole seconds, so inserts need not set it. The
 * device_id index backs the per-device filter and the grouping queries.
 */
package com.velnelin.cloud.industry4.messageQueue.internal

internal class TblPayloads {

    companion object {
        const val COLUMN_ID: String = "_id"
        const val COLUMN_PAYLOAD: String = "payload"
        const val COLUMN_DEVICE_ID: String = "device_id"
        const val COLUMN_TIMESTAMP: String = "timestamp"

        const val TABLE_NAME: String = "TblQueue"

        internal val columns = arrayOf<String>(
                COLUMN_ID,
                COLUMN_DEVICE_ID,
                COLUMN_PAYLOAD,
                COLUMN_TIMESTAMP
        )

        const val CREATE_PAYLOADS_TABLE =
                "CREATE TABLE ${TABLE_NAME} (" +
                        "$COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "$COLUMN_PAYLOAD BLOB, " +
                        "$COLUMN_DEVICE_ID TEXT, " +
                        "$COLUMN_TIMESTAMP INTEGER DEFAULT (cast(strftime('%s','now') as int)) " +
                        ")"

        const val CREATE_PAYLOADS_INDEX = "CREATE INDEX TblPayload_DeviceIdIndex ON $TABLE_NAME ($COLUMN_DEVICE_ID)"

    }

}
