/*
 * Stores byte-array payloads per device in the TblQueue SQLite table and reads them back as
 * MessageQueueItem objects, following the MessageQueueSQLite contract. Reads go through private
 * query helpers that return cursors. Each public reader walks its cursor with buildObject, or
 * reads the device column, collects the rows into a list and then closes the cursor. Writes take
 * the writable database from the inherited helper and close it after each insert or delete. The
 * helper reopens the database on the next request. Every method is @Synchronized, so calls on one
 * instance run one at a time.
 */
package com.velnelin.cloud.industry4.messageQueue

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.velnelin.cloud.industry4.messageQueue.internal.TblPayloads

class PayloadQueueSQLite(context: Context, dbPath: String) : MessageQueueSQLite<ByteArray>(context, dbPath) {

    /**
     * Payloads never expire, so there is nothing to return.
     */
    @Synchronized
    override fun getExpiredMessageItem(deviceID: String): List<MessageQueueItem<ByteArray>> {
        return emptyList()
    }


    /**
     * Reads the row at the cursor's current position by column name. The cursor must therefore
     * carry the id, device, payload and timestamp columns that getCursorQueue selects. The
     * timestamp is in whole seconds, as set by the table default.
     */
    private fun buildObject(cursor: Cursor): MessageQueueItem<ByteArray> {

        val id: Int = cursor.getInt(cursor.getColumnIndex(TblPayloads.COLUMN_ID))
        val device: String = cursor.getString(cursor.getColumnIndex(TblPayloads.COLUMN_DEVICE_ID))
        val payload: ByteArray = cursor.getBlob(cursor.getColumnIndex(TblPayloads.COLUMN_PAYLOAD))
        val timestamp: Long = cursor.getLong(cursor.getColumnIndex(TblPayloads.COLUMN_TIMESTAMP))

        return MessageQueueItem(id, device, payload, timestamp)
    }

    /**
     * @see MessageQueueSQLite.getAllQueuedMessageItem
     */

    @Synchronized
    override fun getAllQueuedMessageItem(): List<MessageQueueItem<ByteArray>> {
        val results = ArrayList<MessageQueueItem<ByteArray>>()
        // A null device id drops the WHERE clause, so the result holds every queued payload of
        // every device, oldest first.
        val cursor = this.getCursorQueue(null)

        // moveToFirst is false on an empty result, so an empty table yields an empty list and
        // nothing is read.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val item = buildObject(cursor)
                results.add(item)
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return results
    }


    /**
     * @see MessageQueueSQLite.getQueuedMessageItemByDeviceID
     */
    @Synchronized
    override fun getQueuedMessageItemByDeviceID(deviceID: String): List<MessageQueueItem<ByteArray>> {
        val results = ArrayList<MessageQueueItem<ByteArray>>()
        // Only rows whose device_id equals deviceID exactly are returned; an unknown id gives an
        // empty list.
        val cursor = this.getCursorQueue(deviceID = deviceID)

        if (cursor != null && cursor.moveToFirst()) {
            do {
                val item = buildObject(cursor)
                results.add(item)
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return results
    }


    /**
     * Queued payloads ordered by timestamp, restricted to [deviceID] when it is not null.
     */
    @Synchronized
    private fun getCursorQueue(deviceID: String?): Cursor? {
        val db = mSQLiteOpenHelperI4.readableDatabase
        // Sorted ascending by timestamp, so the oldest come first. Rows stored in the same second
        // share a value, and are then kept in insertion order by their row id.
        return db.query(
                TblPayloads.TABLE_NAME,
                TblPayloads.columns,
                if (deviceID != null) TblPayloads.COLUMN_DEVICE_ID+" =?" else null,
                if (deviceID != null) arrayOf(deviceID) else null,
                null,
                null,
                TblPayloads.COLUMN_TIMESTAMP + ", " + TblPayloads.COLUMN_ID
        )
    }


    /**
     * @see MessageQueueSQLite.getInstrumentWithQueuedMessageItem
     */
    @Synchronized
    override fun getInstrumentWithQueuedMessageItem(): List<String> {
        val results = ArrayList<String>()

        val cursor = this.getInstrumentList()

        if (cursor != null && cursor.moveToFirst()) {
            do {
                val item: String = cursor.getString(cursor.getColumnIndex(TblPayloads.COLUMN_DEVICE_ID))
                results.add(item)
            } while (cursor.moveToNext())
        }
        cursor?.close()

        return results
    }

    /**
     * Distinct device ids that have queued payloads.
     */
    @Synchronized
    private fun getInstrumentList(): Cursor? {
        val db = mSQLiteOpenHelperI4.readableDatabase

        // Grouping by device_id gives one row per device, however many payloads it has. For
        // example, three rows for A and one for B give [A, B]. No ORDER BY is passed, so the list
        // comes back in whatever order SQLite returns.
        return db.query(
                TblPayloads.TABLE_NAME,
                arrayOf(TblPayloads.COLUMN_DEVICE_ID),
                null,
                null,
                TblPayloads.COLUMN_DEVICE_ID,
                null, null)
    }


    /**
     * @see MessageQueueSQLite.insertQueueMessageItem
     */
    @Synchronized
    override fun insertQueueMessageItem(deviceID: String, message: ByteArray): Long {
        var db: SQLiteDatabase? = mSQLiteOpenHelperI4.writableDatabase
        val values = ContentValues()

        // Only the device and the payload are set. The row id comes from AUTOINCREMENT, and the
        // timestamp comes from the column default, which is the current Unix time in seconds.
        values.put(TblPayloads.COLUMN_DEVICE_ID, deviceID)
        values.put(TblPayloads.COLUMN_PAYLOAD, message)

        if ( db?.isOpen != true)
            db = mSQLiteOpenHelperI4.writableDatabase


        // The return inside run leaves the function with the insert result: the new row id, or -1
        // when SQLiteDatabase.insert fails. The throw is therefore reached only when db is null.
        db
                ?.run {
                    val result = insert(TblPayloads.TABLE_NAME, null, values)
                    close()
                    return result
                } ?: throw kotlin.NullPointerException()
    }


    /**
     * @see MessageQueueSQLite.deleteQueueMessageItem
     */
    @Synchronized
    override fun deleteQueueMessageItem(id: Int) {

        val db = mSQLiteOpenHelperI4.writableDatabase

        // The id is bound as a string argument. An id with no matching row deletes nothing and
        // raises no error.
        db.delete(TblPayloads.TABLE_NAME, "${TblPayloads.COLUMN_ID} =?", arrayOf(id.toString()))
        db.close()


    }
}
