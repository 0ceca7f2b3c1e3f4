/*
 * Stores CommandRequest objects for each device in the TblCommands table, each as a JSON blob with
 * its command timestamp and a time-to-live in milliseconds. The read methods turn rows into
 * MessageQueueItem objects through buildObject. They sort by generated_timestamp, except the
 * expired-item query, which sorts by _id. Expiry is judged by comparing generated_timestamp plus
 * ttl with the current time. Every public method is @Synchronized on the queue instance, so calls
 * on one instance run one at a time.
 */
package com.velnelin.cloud.industry4.messageQueue

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.velnelin.cloud.industry4.messageQueue.internal.TblCommands
import com.velnelin.cloud.industry4.models.commands.CommandRequest
import java.util.Date

class CommandQueueSQLite(context: Context, dbPath: String, private val gson: Gson) : MessageQueueSQLite<CommandRequest>(context, dbPath) {

    // build the base object of this message queue type.
    private fun buildObject(cursor: Cursor): MessageQueueItem<CommandRequest> {
        // Looks up each column by name, so this relies on TblCommands.columns including _id,
        // device_id, payload and generated_timestamp. The payload blob is decoded back into a
        // CommandRequest with the shared Gson.
        val i = cursor.getInt(cursor.getColumnIndex("_id"))
        val d = cursor.getString(cursor.getColumnIndex("device_id"))
        val data = gson.fromJson(String(cursor.getBlob(cursor.getColumnIndex("payload"))), CommandRequest::class.java)
        val t = cursor.getLong(cursor.getColumnIndex("generated_timestamp"))
        return MessageQueueItem(i, d, data, t)
    }

    @Synchronized
    override fun getAllQueuedMessageItem(): List<MessageQueueItem<CommandRequest>> {
        val queueList = ArrayList<MessageQueueItem<CommandRequest>>()
        // Passing null leaves out the device filter, so this returns every row, oldest
        // generated_timestamp first.
        val cursor = getCursorQueue(null)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                queueList.add(buildObject(cursor))
            } while (cursor.moveToNext())
        }
        // All items are built before the cursor is closed, so the returned list does not depend on
        // the cursor.
        cursor?.close()
        return queueList
    }

    @Synchronized
    override fun getQueuedMessageItemByDeviceID(deviceID: String): List<MessageQueueItem<CommandRequest>> {
        val queueList = ArrayList<MessageQueueItem<CommandRequest>>()
        val cursor = getCursorQueue(deviceID)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                queueList.add(buildObject(cursor))
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return queueList
    }

    @Synchronized
    private fun getCursorQueue(deviceID: String?): Cursor? {
        val db = mSQLiteOpenHelperI4.readableDatabase
        // The device ID is bound to the placeholder rather than written into the SQL.
        return db.query(
            "TblCommands",
            TblCommands.columns,
            if (deviceID != null) "device_id =?" else null,
            if (deviceID != null) arrayOf(deviceID) else null,
            null,
            null,
            "generated_timestamp"
        )
    }

    @Synchronized
    override fun getInstrumentWithQueuedMessageItem(): List<String> {
        val instrumentList = ArrayList<String>()
        val cursor = getInstrumentList()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                instrumentList.add(cursor.getString(cursor.getColumnIndex("device_id")))
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return instrumentList
    }

    @Synchronized
    private fun getInstrumentList(): Cursor? {
        val db = mSQLiteOpenHelperI4.readableDatabase
        // Grouping by device_id returns one row for each device that has queued commands, so no ID
        // appears twice.
        return db.query(
            "TblCommands",
            arrayOf("device_id"),
            null,
            null,
            "device_id",
            null,
            "generated_timestamp"
        )
    }

    @Synchronized
    override fun insertQueueMessageItem(deviceID: String, message: CommandRequest): Long {
        var db: SQLiteDatabase? = mSQLiteOpenHelperI4.writableDatabase
        val values = ContentValues()
        values.put("device_id", deviceID)
        values.put("payload", gson.toJson(message).toByteArray(Charsets.UTF_8))
        values.put("generated_timestamp", message.commandTimestamp)
        // For example, a timeToLiveInSeconds of 30 is stored as 30000.
        values.put("ttl", message.timeToLiveInSeconds * 1000) // time to live must be expressed in ms, not seconds
        if (db == null || !db.isOpen) {
            db = mSQLiteOpenHelperI4.writableDatabase
        }
        if (db != null) {
            // Android's insert returns the new row ID, or -1 if the insert fails.
            val result = db.insert("TblCommands", null, values)
            db.close()
            return result
        }
        throw NullPointerException()
    }

    @Synchronized
    override fun deleteQueueMessageItem(id: Int) {
        val db = mSQLiteOpenHelperI4.writableDatabase
        // Deletes only the row whose _id matches. An unknown id deletes nothing.
        db.delete("TblCommands", "_id =?", arrayOf(id.toString()))
        db.close()
    }

    @Synchronized
    override fun getExpiredMessageItem(deviceID: String): List<MessageQueueItem<CommandRequest>> {
        val queueList = ArrayList<MessageQueueItem<CommandRequest>>()
        val cursor = getExpiredMessages(deviceID)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                queueList.add(buildObject(cursor))
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return queueList
    }

    @Synchronized
    private fun getExpiredMessages(deviceID: String): Cursor? {
        val db = mSQLiteOpenHelperI4.readableDatabase
        val currentTimestmap = Date().time
        // Each row gets a computed SUM column of generated_timestamp plus ttl. A row generated at
        // 1000 with ttl 30000 has a SUM of 31000 and is returned once the current time passes
        // 31000 ms.
        return db.query(
            "TblCommands",
            TblCommands.columns.plus("(generated_timestamp + ttl) as SUM"),
            "SUM < $currentTimestmap AND device_id=?",
            arrayOf(deviceID),
            null,
            null,
            "_id"
        )
    }
}
