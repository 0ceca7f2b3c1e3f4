package com.velnelin.cloud.industry4.messageQueue

import android.content.Context
import com.velnelin.cloud.industry4.messageQueue.internal.SQLiteOpenHelperI4

/**
 * Base implementation of the Industry4 SQLite message queue.
 */
abstract class MessageQueueSQLite<T>(context: Context, filePath: String) : IMessageQueue<T> {

    // Internal reference to the SQLiteOpenHelper.
    internal val mSQLiteOpenHelperI4: SQLiteOpenHelperI4 = SQLiteOpenHelperI4(context, filePath)
}
