/*
 * Holds the column names, the table name and the SQL for the TblCommands table, which
 * SQLiteOpenHelperI4.onCreate runs when the database is first created. Unlike the payload table,
 * its generated timestamp and ttl columns have no default, so they stay NULL unless an insert sets
 * them. The columns array fixes the projection order as id, device, payload, generated timestamp
 * and ttl. The device_id index serves lookups by device.
 */
package com.velnelin.cloud.industry4.messageQueue.internal

internal class TblCommands {

    companion object {

        const val COLUMN_ID: String = "_id"
        const val COLUMN_PAYLOAD: String = "payload"
        const val COLUMN_DEVICE_ID: String = "device_id"
        const val COLUMN_TTL: String = "ttl"
        const val COLUMN_GENERATED_TIMESTAMP: String = "generated_timestamp"

        const val TABLE_NAME: String = "TblCommands"

        internal val columns = arrayOf<String>(
                COLUMN_ID,
                COLUMN_DEVICE_ID,
                COLUMN_PAYLOAD,
                COLUMN_GENERATED_TIMESTAMP,
                COLUMN_TTL
        )

        const val CREATE_COMMANDS_TABLE =
                "CREATE TABLE ${TABLE_NAME} (" +
                        "$COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "$COLUMN_PAYLOAD BLOB, " +
                        "$COLUMN_DEVICE_ID TEXT, " +
                        "$COLUMN_GENERATED_TIMESTAMP LONG, " +
                        "$COLUMN_TTL LONG" +
                        ")"

        const val CREATE_COMMANDS_INDEX = "CREATE INDEX TblCommands_DeviceIdIndex ON $TABLE_NAME ($COLUMN_DEVICE_ID)"
    }
}
