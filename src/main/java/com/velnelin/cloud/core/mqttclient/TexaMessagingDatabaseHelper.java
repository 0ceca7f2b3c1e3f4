/*
 * Stores MQTT messages in one SQLite table, each row holding a topic, payload, QoS, retain flag
 * and connection id, so they can be read back oldest first and removed one at a time by UUID. The
 * schema comes from TexaMessagingQueue.CREATE_QUEUE_TABLE and is created once, while an upgrade
 * only logs the version change. Every data method is synchronized on the helper instance.
 */
package com.velnelin.cloud.core.mqttclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnelin.cloud.core.logging.TexaCloudLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TexaMessagingDatabaseHelper extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "TexaCloudMessageDatabase";
  private static final int DATABASE_VERSION = 1;

  TexaMessagingDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(TexaMessagingQueue.CREATE_QUEUE_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    TexaCloudLog.i("TexaMessagingDatabaseHelper", "Upgrade Databaseversion to %1$s (Old version:%2$s)", newVersion, oldVersion);
  }

  /**
   * Reads the whole table in ascending timestamp order and fills a fresh TexaMessagingQueue from
   * each row through build. An empty table yields an empty list, and the cursor is closed here
   * once iteration ends.
   */
  synchronized List<TexaMessagingQueue> getQueue() {
    List<TexaMessagingQueue> list = new ArrayList<>();

    Cursor cursor = getCursorQueue();

    if (cursor != null && cursor.moveToFirst()) {
      do {
        TexaMessagingQueue message = new TexaMessagingQueue();
        message = message.build(cursor);
        list.add(message);
      } while (cursor.moveToNext());
    }
    if (cursor != null) {
      cursor.close();
    }

    return list;
  }

  /**
   * Runs a query with no selection, sorted by timestamp ascending. The caller owns the returned
   * cursor and must close it.
   */
  synchronized Cursor getCursorQueue() {
    SQLiteDatabase db = this.getReadableDatabase();
    return db.query(TexaMessagingQueue.TABLE_NAME, TexaMessagingQueue.columns, null, null, null, null, TexaMessagingQueue.TIMESTAMP);
  }

  synchronized long insertQueueItem(String connectionId, byte[] payload, String topic, MqttQOS qos, boolean retained) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();

    // A new random UUID becomes the primary key that deleteQueueItem later matches on. The method
    // returns SQLite's row id, or -1 if the insert fails, not this UUID.
    values.put(TexaMessagingQueue.UUID, java.util.UUID.randomUUID().toString());
    values.put(TexaMessagingQueue.ConnectionID, connectionId);
    values.put(TexaMessagingQueue.PAYLOAD, payload);
    values.put(TexaMessagingQueue.TIMESTAMP, new Date().getTime());
    values.put(TexaMessagingQueue.TOPIC, topic);
    // Stores the QoS by enum name, such as "AtLeastOnce", which build turns back into the enum
    // with MqttQOS.valueOf.
    values.put(TexaMessagingQueue.QOS, qos.toString());
    values.put(TexaMessagingQueue.RETAINED, retained ? 1 : 0);

    if (db == null || !db.isOpen()) {
      db = this.getWritableDatabase();
    }

    long id = db.insert(TexaMessagingQueue.TABLE_NAME, null, values);
    db.close();
    return id;
  }

  /**
   * Deletes the row whose uuid column equals the argument. An unknown uuid deletes nothing.
   */
  synchronized void deleteQueueItem(String uuid) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TexaMessagingQueue.TABLE_NAME, TexaMessagingQueue.UUID + " =?", new String[]{uuid});
    db.close();
  }
}
