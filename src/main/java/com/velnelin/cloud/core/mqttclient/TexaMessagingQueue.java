/*
 * Defines the Queue table's name, column names and creation SQL, and holds one row of that table
 * in memory. TexaMessagingDatabaseHelper runs CREATE_QUEUE_TABLE, queries using columns, and calls
 * build on each cursor row to fill a new instance through its setters. The fields mirror the
 * columns: a uuid key, a connection id, a payload blob, a timestamp in epoch milliseconds, a
 * topic, a QoS and a retained flag.
 */
package com.velnelin.cloud.core.mqttclient;

import android.database.Cursor;

class TexaMessagingQueue {

  //region TABLE INFO
  static final String DROP_QUEUE_TABLE = "DROP TABLE IF EXISTS Queue";

  static final String TABLE_NAME = "Queue";
  static final String UUID = "uuid";
  static final String ConnectionID = "ConnectionID";
  static final String PAYLOAD = "payload";
  static final String TIMESTAMP = "timestamp";
  static final String TOPIC = "topic";
  static final String QOS = "QOS";
  static final String RETAINED = "RETAINED";
  /**
   * The column names in this SQL must match the constants above, because build looks up each
   * column by name.
   */
  static final String CREATE_QUEUE_TABLE = "CREATE TABLE Queue (" +
                                               "uuid TEXT PRIMARY KEY, " +
                                               "payload BLOB, " +
                                               "timestamp INTEGER, " +
                                               "topic TEXT, " +
                                               "ConnectionID TEXT, " +
                                               "QOS TEXT, " +
                                               "RETAINED flag INTEGER DEFAULT 0)";

  /**
   * Passed to the query as its projection. Every name listed here must be present in the cursor
   * for build, since getColumnIndex returns -1 for a column it cannot find.
   */
  static final String[] columns = {UUID, ConnectionID, PAYLOAD, TIMESTAMP, TOPIC, QOS, RETAINED};

  //endregion

  private String uuid;
  private String connectionID;
  private byte[] payload;
  private long timestamp;
  private String topic;
  private MqttQOS qos;
  private boolean retained;

  String getUuid() {
    return uuid;
  }

  void setUuid(String uuid) {
    this.uuid = uuid;
  }

  byte[] getPayload() {
    return this.payload;
  }

  void setPayload(byte[] bytes) {
    this.payload = bytes;
  }

  void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public String getTopic() {
    return topic;
  }

  public void setTopic(String topic) {
    this.topic = topic;
  }

  public String getConnectionID() {
    return connectionID;
  }

  public void setConnectionID(String connectionID) {
    this.connectionID = connectionID;
  }

  public boolean getRetained() {
    return retained;
  }

  public void setRetained(boolean retained) {
    this.retained = retained;
  }

  public MqttQOS getQOS() {
    return qos;
  }

  public void setQOS(MqttQOS qos) {
    this.qos = qos;
  }

  @Override
  public String toString() {
    return "TexaMessagingQueue{" +
               "uuid='" + uuid + '\'' +
               ", connectionID='" + getConnectionID() + '\'' +
               ", payload='" + payload + '\'' +
               ", timestamp=" + this.timestamp +
               ", topic=" + this.topic +
               '}';
  }

  /**
   * Copies the cursor's current row into this instance and returns it for chaining. The cursor
   * must already be positioned on a row.
   */
  public TexaMessagingQueue build(Cursor cursor) {
    this.setUuid(cursor.getString(cursor.getColumnIndex(UUID)));
    this.setConnectionID(cursor.getString(cursor.getColumnIndex(ConnectionID)));
    this.setPayload(cursor.getBlob(cursor.getColumnIndex(PAYLOAD)));
    this.setTimestamp(cursor.getLong(cursor.getColumnIndex(TIMESTAMP)));
    this.setTopic(cursor.getString(cursor.getColumnIndex(TOPIC)));
    // Expects the enum name written at insert, such as "ExactlyOnce". A null or unrecognised value
    // makes valueOf throw.
    this.setQOS(MqttQOS.valueOf(cursor.getString(cursor.getColumnIndex(QOS))));
    // The flag is stored as 1 or 0, and any value other than 1 reads as false.
    this.setRetained(cursor.getInt(cursor.getColumnIndex(RETAINED)) == 1);

    return this;
  }
}
