/*
 * Stores device settings in device_table, one row per ssid, and reads them back as LEDevice
 * objects. Full inserts and updates bind through bindDevice, and single reads and the ordered list
 * both map rows through readDevice. Start position and firmware version are turned into text and
 * back by one Converters instance. updateFirmwareVersion and getFirmwareVersion touch only the
 * firmware column of the row matching an ssid.
 */
package com.velnelin.laserexaminer.db.device;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.velnelin.laserexaminer.db.Converters;
import com.velnelin.laserexaminerlib.core.FirmwareVersion;
import com.velnelin.laserexaminerlib.core.WearPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-backed implementation of LEDeviceDao over device_table, one row per ssid. Each write runs
 * in its own transaction; LiveData reads are recomputed whenever device_table changes.
 */
public final class LEDeviceDao_Impl implements LEDeviceDao {
    /**
     * Every statement, transaction and invalidation observer in this class goes through this
     * database.
     */
    private final RoomDatabase __db;

    /**
     * Built once in the constructor and reused by every insertLEDevice call.
     */
    private final EntityInsertionAdapter<LEDevice> __insertionAdapterOfLEDevice;

    /**
     * Rewrites all ten columns of the row whose ssid matches the device's ssid.
     */
    private final EntityDeletionOrUpdateAdapter<LEDevice> __updateAdapterOfLEDevice;

    /**
     * Shared statement that changes only the firmware column. Acquire and release must be paired
     * around each use.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateFirmwareVersion;

    /**
     * One converter instance serves both writes and reads, so values are turned into text and back
     * by the same rules.
     */
    private final Converters __converters = new Converters();

    public LEDeviceDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLEDevice = new EntityInsertionAdapter<LEDevice>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT: a second device with a stored ssid throws.
                return "INSERT OR ABORT INTO `device_table` (`ssid`,`disc_iterations`,`tyre_iterations`,`start_position`,`clockwise`,`angle_range`,`front_disc_limit`,`rear_disc_limit`,`tyre_limit`,`firmware`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LEDevice value) {
                bindDevice(stmt, value);
            }
        };
        this.__updateAdapterOfLEDevice = new EntityDeletionOrUpdateAdapter<LEDevice>(__db) {
            @Override
            public String createQuery() {
                // The ssid is bound as both parameter 1 and parameter 11, so the key never
                // changes. A device whose ssid is not stored changes no row.
                return "UPDATE OR ABORT `device_table` SET `ssid` = ?,`disc_iterations` = ?,`tyre_iterations` = ?,`start_position` = ?,`clockwise` = ?,`angle_range` = ?,`front_disc_limit` = ?,`rear_disc_limit` = ?,`tyre_limit` = ?,`firmware` = ? WHERE `ssid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LEDevice value) {
                bindDevice(stmt, value);
                // Selects the row to update by its key.
                stmt.bindString(11, value.getSsid());
            }
        };
        this.__preparedStmtOfUpdateFirmwareVersion = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Changes no other column. An ssid that no row has updates nothing and raises no
                // error.
                final String _query = "UPDATE device_table SET firmware = ? WHERE ssid = ?";
                return _query;
            }
        };
    }

    /**
     * Binds the 10 columns in the order of the insert and update column lists.
     */
    private void bindDevice(SupportSQLiteStatement stmt, LEDevice value) {
        // Each index must equal the column's position in the insert list, and in the update SET
        // list.
        stmt.bindString(1, value.getSsid());
        stmt.bindLong(2, value.getDiscIterations());
        stmt.bindLong(3, value.getTyreIterations());
        stmt.bindString(4, __converters.stringFromWearPosition(value.getStartPosition()));
        // The boolean is stored as 1 or 0. readDevice treats any nonzero value as true.
        stmt.bindLong(5, value.isClockwise() ? 1 : 0);
        stmt.bindLong(6, value.getAngleRange());
        // The float limits are widened to double for binding. readDevice reads them back with
        // getFloat, which returns the same float values.
        stmt.bindDouble(7, value.getFrontDiscLimit());
        stmt.bindDouble(8, value.getRearDiscLimit());
        stmt.bindDouble(9, value.getTyreLimit());
        // A null version is stored as an empty string by the converter.
        stmt.bindString(10, __converters.stringFromFirmwareVersion(value.getFirmwareVersion()));
    }

    @Override
    public void insertLEDevice(LEDevice device) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // On an ssid conflict, the insert throws before setTransactionSuccessful, so
            // endTransaction rolls it back.
            __insertionAdapterOfLEDevice.insert(device);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateDevice(LEDevice device) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the number of rows changed. That count is dropped here, so an unknown
            // ssid goes unnoticed.
            __updateAdapterOfLEDevice.handle(device);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateFirmwareVersion(String ssid, FirmwareVersion firmwareVersion) {
        __db.assertNotSuspendingTransaction();
        // The statement is shared, so it is bound only after acquire and released in finally after
        // endTransaction, even if the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFirmwareVersion.acquire();
        _stmt.bindString(1, __converters.stringFromFirmwareVersion(firmwareVersion));
        _stmt.bindString(2, ssid);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateFirmwareVersion.release(_stmt);
        }
    }

    @Override
    public LEDevice getDevice(String ssid) {
        final String _sql = "SELECT * FROM device_table WHERE ssid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // The single ? is bound to the ssid. If more than one row matched, only the first would be
        // read.
        _statement.bindString(1, ssid);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // No row means null.
            return _cursor.moveToFirst() ? readDevice(_cursor) : null;
        } finally {
            _cursor.close();
            // Returns the query object to Room's pool after the cursor is closed.
            _statement.release();
        }
    }

    @Override
    public LiveData<List<LEDevice>> loadDevices() {
        // The list comes sorted by ssid. An empty table gives an empty list, not null.
        final String _sql = "SELECT * FROM device_table ORDER BY ssid";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Re-runs on every device_table invalidation while the LiveData is observed, reusing one
        // query object that is released only in finalize.
        return __db.getInvalidationTracker().createLiveData(new String[]{"device_table"}, false, new Callable<List<LEDevice>>() {
            @Override
            public List<LEDevice> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Sized from the row count, so adding rows needs no resizing.
                    final List<LEDevice> _result = new ArrayList<LEDevice>(_cursor.getCount());
                    // The cursor starts before the first row, so moveToNext reaches each row
                    // exactly once.
                    while (_cursor.moveToNext()) {
                        _result.add(readDevice(_cursor));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The shared query object is released only when this callable is finalized.
                _statement.release();
            }
        });
    }

    @Override
    public FirmwareVersion getFirmwareVersion(String ssid) {
        // Only the firmware column is selected, so it is read at index 0.
        final String _sql = "SELECT firmware FROM device_table WHERE ssid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, ssid);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // An unknown ssid and a device with no stored version both give null.
            if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                // Parses the stored text with the same converter that wrote it.
                return __converters.firmwareVersionFromString(_cursor.getString(0));
            }
            return null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Builds the device from the cursor's current row.
     */
    private LEDevice readDevice(Cursor _cursor) {
        // Indexes are looked up by name on each call, so loadDevices repeats the lookup for every
        // row. A missing column throws.
        final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
        final int _cursorIndexOfDiscIterations = CursorUtil.getColumnIndexOrThrow(_cursor, "disc_iterations");
        final int _cursorIndexOfTyreIterations = CursorUtil.getColumnIndexOrThrow(_cursor, "tyre_iterations");
        final int _cursorIndexOfStartPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "start_position");
        final int _cursorIndexOfIsClockwise = CursorUtil.getColumnIndexOrThrow(_cursor, "clockwise");
        final int _cursorIndexOfAngleRange = CursorUtil.getColumnIndexOrThrow(_cursor, "angle_range");
        final int _cursorIndexOfFrontDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "front_disc_limit");
        final int _cursorIndexOfRearDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "rear_disc_limit");
        final int _cursorIndexOfTyreLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "tyre_limit");
        final int _cursorIndexOfFirmwareVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
        final WearPosition _tmpStartPosition = __converters.wearPositionFromString(_cursor.getString(_cursorIndexOfStartPosition));
        final FirmwareVersion _tmpFirmwareVersion;
        // Only a SQL NULL gives a null version. A stored empty string is not NULL and goes to the
        // converter.
        if (_cursor.isNull(_cursorIndexOfFirmwareVersion)) {
            _tmpFirmwareVersion = null;
        } else {
            _tmpFirmwareVersion = __converters.firmwareVersionFromString(_cursor.getString(_cursorIndexOfFirmwareVersion));
        }
        // Arguments follow the order of LEDevice's constructor parameters. A clockwise value of 0
        // reads as false and any other value as true.
        return new LEDevice(_cursor.getString(_cursorIndexOfSsid), _cursor.getInt(_cursorIndexOfDiscIterations), _cursor.getInt(_cursorIndexOfTyreIterations), _tmpStartPosition, _cursor.getInt(_cursorIndexOfIsClockwise) != 0, _cursor.getInt(_cursorIndexOfAngleRange), _cursor.getFloat(_cursorIndexOfFrontDiscLimit), _cursor.getFloat(_cursorIndexOfRearDiscLimit), _cursor.getFloat(_cursorIndexOfTyreLimit), _tmpFirmwareVersion);
    }
}
