/*
 * Reads and writes three linked Room tables: report_table; report_wear_table, whose rows point at
 * a report through report_id; and measure_table, whose rows point at a wear row through wear_id.
 * Writes go through adapters and shared statements built once in the constructor, and each write
 * runs in its own transaction. Reads come in two forms: LiveData that re-runs its query whenever
 * report_table changes, or plain objects read at once on the calling thread. getCompleteReport and
 * getCompleteWears build nested trees with two private batch loaders that fill preallocated lists
 * using IN queries. Every conversion between column values and model types goes through one shared
 * Converters instance.
 */
package com.velnelin.laserexaminer.db.report;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.velnelin.laserexaminer.db.Converters;
import com.velnelin.laserexaminer.db.company.Company;
import com.velnelin.laserexaminer.model.WearProcedureType;
import com.velnelin.laserexaminerlib.core.WearPosition;
import com.velnelin.laserexaminerlib.core.WearType;
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse;
import com.velnelin.laserexaminerlib.web.response.Point;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every field is final and set once in the constructor, so all calls on one instance reuse the
 * same adapters, shared statements and converter against the same database.
 */
public final class ReportDao_Impl implements ReportDao {
    /**
     * Database that every adapter, shared statement and query here runs on; each public method
     * begins and ends its own transaction on it or reads from it directly.
     */
    private final RoomDatabase __db;

    /**
     * Insert adapter for Report rows, used only by insertNewReport; its bind order must match the
     * column list in its SQL text.
     */
    private final EntityInsertionAdapter<Report> __insertionAdapterOfReport;

    /**
     * Insert adapter for MeasureDB rows, used only by insertNewMeasure.
     */
    private final EntityInsertionAdapter<MeasureDB> __insertionAdapterOfMeasureDB;

    /**
     * Insert adapter for ReportWear rows, used only by insertNewReportWear.
     */
    private final EntityInsertionAdapter<ReportWear> __insertionAdapterOfReportWear;

    /**
     * Update adapter for Report rows, used only by updateReport; it rewrites every column of the
     * row whose id matches.
     */
    private final EntityDeletionOrUpdateAdapter<Report> __updateAdapterOfReport;

    /**
     * Reusable compiled DELETE for the whole report table; callers must acquire and release it
     * around each use.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllReports;

    /**
     * Reusable compiled DELETE of one report by id; the id is bound fresh on each acquire.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteReport;

    /**
     * One converter instance serves every bind and every read, so a value written with a
     * stringFromX or dateToTimestamp call is read back through the matching xFromString or
     * fromTimestamp call. Changing one side of a pair without the other breaks rows already
     * stored.
     */
    private final Converters __converters = new Converters();

    /**
     * Only builds the adapters and statements; no SQL runs until a DAO method uses them, so
     * building this object costs no database work.
     */
    public ReportDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfReport = new EntityInsertionAdapter<Report>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so a new Report with id 0 gets its key from
                // the database, while any other id is written as given. INSERT OR REPLACE makes a
                // row that conflicts on a unique key be replaced instead of failing the insert.
                // The fourteen placeholders line up, in order, with bind indexes 1 to 14 below.
                return "INSERT OR REPLACE INTO `report_table` (`id`,`licence_plate`,`customer`,`maker`,`model`,`km`,`start_date`,`end_date`,`type`,`front_disc_limit`,`rear_disc_limit`,`tire_limit`,`device_ssid`,`company`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Report value) {
                // The id is bound as a plain long; the SQL text, not this code, decides whether 0
                // means a new row.
                stmt.bindLong(1, value.getId());
                // Each nullable string is checked first because Android's bindString rejects a
                // null argument, so a null must be bound with bindNull instead.
                if (value.getLicencePlate() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getLicencePlate());
                }
                if (value.getCustomer() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getCustomer());
                }
                if (value.getCarMaker() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getCarMaker());
                }
                if (value.getCarModel() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getCarModel());
                }
                // km is a boxed value that may be null; a number is widened to long for bindLong,
                // and a null becomes SQL NULL so it reads back as null, not 0.
                if (value.getKm() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getKm());
                }
                // Dates are stored as whatever Long the converter returns; a null result is stored
                // as NULL, which the readers below turn back into a null Long before calling
                // fromTimestamp.
                final Long _tmp = __converters.dateToTimestamp(value.getStartDate());
                if (_tmp == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, _tmp);
                }
                final Long _tmp_1 = __converters.dateToTimestamp(value.getEndDate());
                if (_tmp_1 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, _tmp_1);
                }
                // The procedure type is stored as the converter's string form and read back with
                // wearProcedureTypeFromString.
                final String _tmp_2 = __converters.stringFromWearProcedureType(value.getWearProcedureType());
                if (_tmp_2 == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp_2);
                }
                // The three limits are bound with bindDouble and read back with getFloat; a float
                // widened to double and narrowed again keeps its exact value, so, for example,
                // 1.7f survives the round trip unchanged.
                stmt.bindDouble(10, value.getFrontDiscLimit());
                stmt.bindDouble(11, value.getRearDiscLimit());
                stmt.bindDouble(12, value.getTireLimit());
                if (value.getDeviceSSID() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getDeviceSSID());
                }
                // Company is stored as a string made by the converter; this column holds only that
                // string, and companyFromString rebuilds the object on read.
                final String _tmp_3 = __converters.stringFromCompany(value.getCompany());
                if (_tmp_3 == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, _tmp_3);
                }
            }
        };
        this.__insertionAdapterOfMeasureDB = new EntityInsertionAdapter<MeasureDB>(__db) {
            @Override
            public String createQuery() {
                // Same nullif rule as the report insert: a MeasureDB with id 0 gets a
                // database-chosen key. The four placeholders map to bind indexes 1 to 4 in order.
                return "INSERT OR REPLACE INTO `measure_table` (`id`,`wear`,`points`,`wear_id`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MeasureDB value) {
                stmt.bindLong(1, value.getId());
                // wear is a primitive, so it is bound without a null check and read back with
                // getDouble.
                stmt.bindDouble(2, value.getWear());
                // The list of points is turned into one string by the converter and rebuilt with
                // pointsFromString on read; a null string is stored as NULL.
                final String _tmp = __converters.stringFromPoints(value.getPoints());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }
                // wear_id links this measure to a report_wear_table row: getMeasures and
                // fetchMeasuresByWearId find measures only by matching it against a wear's id, so
                // it should be the id returned by insertNewReportWear.
                stmt.bindLong(4, value.getWearId());
            }
        };
        this.__insertionAdapterOfReportWear = new EntityInsertionAdapter<ReportWear>(__db) {
            @Override
            public String createQuery() {
                // Same nullif and OR REPLACE rules as the other inserts; the eight placeholders
                // map to bind indexes 1 to 8 in order.
                return "INSERT OR REPLACE INTO `report_wear_table` (`id`,`position`,`type`,`wear`,`status`,`date`,`report_id`,`note`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReportWear value) {
                stmt.bindLong(1, value.getId());
                // Position, type and status are all stored as converter strings; each may come
                // back null from the converter and is then stored as NULL.
                final String _tmp = __converters.stringFromWearPosition(value.getPosition());
                if (_tmp == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmp);
                }
                final String _tmp_1 = __converters.stringFromWearType(value.getType());
                if (_tmp_1 == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp_1);
                }
                stmt.bindDouble(4, value.getWear());
                final String _tmp_2 = __converters.stringFromStatus(value.getStatus());
                if (_tmp_2 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp_2);
                }
                // The wear date uses the same Long timestamp converter as the report dates, so all
                // date columns share one stored form.
                final Long _tmp_3 = __converters.dateToTimestamp(value.getDate());
                if (_tmp_3 == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, _tmp_3);
                }
                // report_id is the only link from a wear to its report; getReportWears,
                // getCompleteWears and fetchWearsByReportId all select on it, so it should hold an
                // id returned by insertNewReport.
                stmt.bindLong(7, value.getReportId());
                if (value.getNote() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getNote());
                }
            }
        };
        this.__updateAdapterOfReport = new EntityDeletionOrUpdateAdapter<Report>(__db) {
            @Override
            public String createQuery() {
                // Fifteen placeholders: the first fourteen set every column, and the last one
                // selects the row by id. OR ABORT makes a constraint violation undo this
                // statement, which then throws. An id that matches no row updates nothing and
                // raises no error.
                return "UPDATE OR ABORT `report_table` SET `id` = ?,`licence_plate` = ?,`customer` = ?,`maker` = ?,`model` = ?,`km` = ?,`start_date` = ?,`end_date` = ?,`type` = ?,`front_disc_limit` = ?,`rear_disc_limit` = ?,`tire_limit` = ?,`device_ssid` = ?,`company` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Report value) {
                // Index 1 writes the id column and index 15 below binds the same value for the
                // WHERE clause, so the id column is rewritten with its own value and never
                // changes.
                stmt.bindLong(1, value.getId());
                if (value.getLicencePlate() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getLicencePlate());
                }
                if (value.getCustomer() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getCustomer());
                }
                if (value.getCarMaker() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getCarMaker());
                }
                if (value.getCarModel() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getCarModel());
                }
                if (value.getKm() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getKm());
                }
                final Long _tmp = __converters.dateToTimestamp(value.getStartDate());
                if (_tmp == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, _tmp);
                }
                final Long _tmp_1 = __converters.dateToTimestamp(value.getEndDate());
                if (_tmp_1 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, _tmp_1);
                }
                final String _tmp_2 = __converters.stringFromWearProcedureType(value.getWearProcedureType());
                if (_tmp_2 == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp_2);
                }
                stmt.bindDouble(10, value.getFrontDiscLimit());
                stmt.bindDouble(11, value.getRearDiscLimit());
                stmt.bindDouble(12, value.getTireLimit());
                if (value.getDeviceSSID() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getDeviceSSID());
                }
                final String _tmp_3 = __converters.stringFromCompany(value.getCompany());
                if (_tmp_3 == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, _tmp_3);
                }
                // The WHERE value comes from the same getId call as index 1, which is what keeps
                // the update on the Report's own row.
                stmt.bindLong(15, value.getId());
            }
        };
        this.__preparedStmtOfDeleteAllReports = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every row of report_table only; this statement does not touch the wear
                // or measure tables.
                final String _query = "DELETE from report_table";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteReport = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Takes one bound argument, the report id; a missing id deletes nothing.
                final String _query = "DELETE from report_table WHERE id =?";
                return _query;
            }
        };
    }

    /**
     * Each insert and update method follows the same pattern: begin a transaction, run the
     * statement, mark the transaction successful, then end it in finally.
     */
    @Override
    public long insertNewReport(Report report) {
        // Fails fast if called inside a suspending transaction, where this blocking call is not
        // allowed.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // insertAndReturnId returns the row id SQLite reports for the written row; that is the
            // value later passed as report_id when inserting wears.
            long _result = __insertionAdapterOfReport.insertAndReturnId(report);
            // Without this mark, endTransaction in finally rolls the insert back; if the insert
            // throws, the mark is skipped and nothing is kept.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long insertNewMeasure(MeasureDB measureDB) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the row id of the measure; nothing reads it back here except getMeasure by
            // id.
            long _result = __insertionAdapterOfMeasureDB.insertAndReturnId(measureDB);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long insertNewReportWear(ReportWear reportWear) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The returned id is what measures should carry in wear_id so fetchMeasuresByWearId
            // can attach them to this wear.
            long _result = __insertionAdapterOfReportWear.insertAndReturnId(reportWear);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateReport(Report report) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the number of rows changed; it is dropped here, so callers cannot
            // tell an update that matched no row from one that did.
            __updateAdapterOfReport.handle(report);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAllReports() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction starts and released in finally
        // after it ends, so it is freed for the next caller even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllReports.acquire();
        __db.beginTransaction();
        try {
            // The count of deleted rows is ignored; an empty table is not an error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllReports.release(_stmt);
        }
    }

    @Override
    public void deleteReport(long id) {
        __db.assertNotSuspendingTransaction();
        // Acquire, bind, run, then release: the id binding stays on this statement only until
        // release hands it back for reuse.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteReport.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteReport.release(_stmt);
        }
    }

    @Override
    public LiveData<List<ReportMinimal>> loadMinimalReports() {
        // Only four columns are read, which is all ReportMinimal needs. In SQLite NULL sorts below
        // every value, so with DESC, reports whose end_date is NULL come last.
        final String _sql = "SELECT id, licence_plate, customer, end_date FROM report_table ORDER BY end_date DESC";
        // Zero arguments because the query has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The LiveData runs the Callable on the database's query executor when it becomes active
        // and again each time report_table is invalidated by a write; false means the Callable
        // runs outside a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"report_table"}, false, new Callable<List<ReportMinimal>>() {
            @Override
            public List<ReportMinimal> call() throws Exception {
                // A new cursor is opened on every re-run and closed in finally, while the same
                // RoomSQLiteQuery is reused.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfLicencePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "licence_plate");
                    final int _cursorIndexOfCustomer = CursorUtil.getColumnIndexOrThrow(_cursor, "customer");
                    final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
                    // The list is sized from the cursor's row count up front, so an empty table
                    // yields an empty list, never null.
                    final List<ReportMinimal> _result = new ArrayList<ReportMinimal>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpLicencePlate;
                        _tmpLicencePlate = _cursor.getString(_cursorIndexOfLicencePlate);
                        final String _tmpCustomer;
                        _tmpCustomer = _cursor.getString(_cursorIndexOfCustomer);
                        final Date _tmpEndDate;
                        final Long _tmp;
                        // end_date is checked for NULL so it reaches the converter as a null Long
                        // rather than as the 0 that getLong would give.
                        if (_cursor.isNull(_cursorIndexOfEndDate)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfEndDate);
                        }
                        _tmpEndDate = __converters.fromTimestamp(_tmp);
                        _result.add(new ReportMinimal(_tmpId,_tmpLicencePlate,_tmpCustomer,_tmpEndDate));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The query is released only when this Callable is garbage-collected, because every
            // re-run binds nothing new and reuses the same statement; releasing it after the first
            // run would leave later runs with a returned object.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<Report> getReportLiveById(long reportId) {
        // Selects every report column with an alias equal to its name, so the column lookups below
        // find each one by that name.
        final String _sql = "SELECT `report_table`.`id` AS `id`, `report_table`.`licence_plate` AS `licence_plate`, `report_table`.`customer` AS `customer`, `report_table`.`maker` AS `maker`, `report_table`.`model` AS `model`, `report_table`.`km` AS `km`, `report_table`.`start_date` AS `start_date`, `report_table`.`end_date` AS `end_date`, `report_table`.`type` AS `type`, `report_table`.`front_disc_limit` AS `front_disc_limit`, `report_table`.`rear_disc_limit` AS `rear_disc_limit`, `report_table`.`tire_limit` AS `tire_limit`, `report_table`.`device_ssid` AS `device_ssid`, `report_table`.`company` AS `company` FROM report_table WHERE id  =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The id is bound once here, so this LiveData always follows the one report it was created
        // for.
        _statement.bindLong(_argIndex, reportId);
        // Observes report_table only, so it re-emits after any write to that table; after the
        // report is deleted it emits null.
        return __db.getInvalidationTracker().createLiveData(new String[]{"report_table"}, false, new Callable<Report>() {
            @Override
            public Report call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfLicencePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "licence_plate");
                    final int _cursorIndexOfCustomer = CursorUtil.getColumnIndexOrThrow(_cursor, "customer");
                    final int _cursorIndexOfCarMaker = CursorUtil.getColumnIndexOrThrow(_cursor, "maker");
                    final int _cursorIndexOfCarModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
                    final int _cursorIndexOfKm = CursorUtil.getColumnIndexOrThrow(_cursor, "km");
                    final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
                    final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
                    final int _cursorIndexOfWearProcedureType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfFrontDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "front_disc_limit");
                    final int _cursorIndexOfRearDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "rear_disc_limit");
                    final int _cursorIndexOfTireLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "tire_limit");
                    final int _cursorIndexOfDeviceSSID = CursorUtil.getColumnIndexOrThrow(_cursor, "device_ssid");
                    final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
                    final Report _result;
                    // Only the first row is read; with no row the result is null.
                    if(_cursor.moveToFirst()) {
                        final String _tmpLicencePlate;
                        _tmpLicencePlate = _cursor.getString(_cursorIndexOfLicencePlate);
                        final String _tmpCustomer;
                        _tmpCustomer = _cursor.getString(_cursorIndexOfCustomer);
                        final String _tmpCarMaker;
                        _tmpCarMaker = _cursor.getString(_cursorIndexOfCarMaker);
                        final String _tmpCarModel;
                        _tmpCarModel = _cursor.getString(_cursorIndexOfCarModel);
                        // km is read through isNull so a NULL column gives a null Integer instead
                        // of 0.
                        final Integer _tmpKm;
                        if (_cursor.isNull(_cursorIndexOfKm)) {
                            _tmpKm = null;
                        } else {
                            _tmpKm = _cursor.getInt(_cursorIndexOfKm);
                        }
                        final Date _tmpStartDate;
                        final Long _tmp;
                        if (_cursor.isNull(_cursorIndexOfStartDate)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfStartDate);
                        }
                        _tmpStartDate = __converters.fromTimestamp(_tmp);
                        final Date _tmpEndDate;
                        final Long _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfEndDate)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
                        }
                        _tmpEndDate = __converters.fromTimestamp(_tmp_1);
                        final WearProcedureType _tmpWearProcedureType;
                        final String _tmp_2;
                        // The type string may be null; it is passed to the converter unchanged,
                        // and the converter decides what null maps to.
                        _tmp_2 = _cursor.getString(_cursorIndexOfWearProcedureType);
                        _tmpWearProcedureType = __converters.wearProcedureTypeFromString(_tmp_2);
                        final float _tmpFrontDiscLimit;
                        // The limits are primitives and are read without a NULL check.
                        _tmpFrontDiscLimit = _cursor.getFloat(_cursorIndexOfFrontDiscLimit);
                        final float _tmpRearDiscLimit;
                        _tmpRearDiscLimit = _cursor.getFloat(_cursorIndexOfRearDiscLimit);
                        final float _tmpTireLimit;
                        _tmpTireLimit = _cursor.getFloat(_cursorIndexOfTireLimit);
                        final String _tmpDeviceSSID;
                        _tmpDeviceSSID = _cursor.getString(_cursorIndexOfDeviceSSID);
                        final Company _tmpCompany;
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfCompany);
                        _tmpCompany = __converters.companyFromString(_tmp_3);
                        // The Report constructor takes no id, so the id is set after construction
                        // from the id column.
                        _result = new Report(_tmpLicencePlate,_tmpCustomer,_tmpCarMaker,_tmpCarModel,_tmpKm,_tmpStartDate,_tmpEndDate,_tmpWearProcedureType,_tmpFrontDiscLimit,_tmpRearDiscLimit,_tmpTireLimit,_tmpDeviceSSID,_tmpCompany);
                        _result.setId(_cursor.getLong(_cursorIndexOfId));
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Report getReportById(long reportId) {
        // Same query and mapping as getReportLiveById, but it runs once on the calling thread and
        // returns the Report or null.
        final String _sql = "SELECT `report_table`.`id` AS `id`, `report_table`.`licence_plate` AS `licence_plate`, `report_table`.`customer` AS `customer`, `report_table`.`maker` AS `maker`, `report_table`.`model` AS `model`, `report_table`.`km` AS `km`, `report_table`.`start_date` AS `start_date`, `report_table`.`end_date` AS `end_date`, `report_table`.`type` AS `type`, `report_table`.`front_disc_limit` AS `front_disc_limit`, `report_table`.`rear_disc_limit` AS `rear_disc_limit`, `report_table`.`tire_limit` AS `tire_limit`, `report_table`.`device_ssid` AS `device_ssid`, `report_table`.`company` AS `company` FROM report_table WHERE id  =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, reportId);
        // The check comes after binding but before any database access, so a call from a
        // suspending transaction fails before a cursor is opened.
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfLicencePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "licence_plate");
            final int _cursorIndexOfCustomer = CursorUtil.getColumnIndexOrThrow(_cursor, "customer");
            final int _cursorIndexOfCarMaker = CursorUtil.getColumnIndexOrThrow(_cursor, "maker");
            final int _cursorIndexOfCarModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
            final int _cursorIndexOfKm = CursorUtil.getColumnIndexOrThrow(_cursor, "km");
            final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
            final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
            final int _cursorIndexOfWearProcedureType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfFrontDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "front_disc_limit");
            final int _cursorIndexOfRearDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "rear_disc_limit");
            final int _cursorIndexOfTireLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "tire_limit");
            final int _cursorIndexOfDeviceSSID = CursorUtil.getColumnIndexOrThrow(_cursor, "device_ssid");
            final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
            final Report _result;
            if(_cursor.moveToFirst()) {
                final String _tmpLicencePlate;
                _tmpLicencePlate = _cursor.getString(_cursorIndexOfLicencePlate);
                final String _tmpCustomer;
                _tmpCustomer = _cursor.getString(_cursorIndexOfCustomer);
                final String _tmpCarMaker;
                _tmpCarMaker = _cursor.getString(_cursorIndexOfCarMaker);
                final String _tmpCarModel;
                _tmpCarModel = _cursor.getString(_cursorIndexOfCarModel);
                final Integer _tmpKm;
                if (_cursor.isNull(_cursorIndexOfKm)) {
                    _tmpKm = null;
                } else {
                    _tmpKm = _cursor.getInt(_cursorIndexOfKm);
                }
                final Date _tmpStartDate;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfStartDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfStartDate);
                }
                _tmpStartDate = __converters.fromTimestamp(_tmp);
                final Date _tmpEndDate;
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfEndDate)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
                }
                _tmpEndDate = __converters.fromTimestamp(_tmp_1);
                final WearProcedureType _tmpWearProcedureType;
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfWearProcedureType);
                _tmpWearProcedureType = __converters.wearProcedureTypeFromString(_tmp_2);
                final float _tmpFrontDiscLimit;
                _tmpFrontDiscLimit = _cursor.getFloat(_cursorIndexOfFrontDiscLimit);
                final float _tmpRearDiscLimit;
                _tmpRearDiscLimit = _cursor.getFloat(_cursorIndexOfRearDiscLimit);
                final float _tmpTireLimit;
                _tmpTireLimit = _cursor.getFloat(_cursorIndexOfTireLimit);
                final String _tmpDeviceSSID;
                _tmpDeviceSSID = _cursor.getString(_cursorIndexOfDeviceSSID);
                final Company _tmpCompany;
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfCompany);
                _tmpCompany = __converters.companyFromString(_tmp_3);
                _result = new Report(_tmpLicencePlate,_tmpCustomer,_tmpCarMaker,_tmpCarModel,_tmpKm,_tmpStartDate,_tmpEndDate,_tmpWearProcedureType,_tmpFrontDiscLimit,_tmpRearDiscLimit,_tmpTireLimit,_tmpDeviceSSID,_tmpCompany);
                _result.setId(_cursor.getLong(_cursorIndexOfId));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // The query is released right after the single read because nothing reuses it, unlike
            // the LiveData readers.
            _statement.release();
        }
    }

    @Override
    public LiveData<List<Report>> getReportsAfterDate(Date endDate) {
        // The comparison is strict: a report whose end_date equals the given date is left out.
        // Results come newest first, and a NULL end_date never satisfies the comparison.
        final String _sql = "SELECT `report_table`.`id` AS `id`, `report_table`.`licence_plate` AS `licence_plate`, `report_table`.`customer` AS `customer`, `report_table`.`maker` AS `maker`, `report_table`.`model` AS `model`, `report_table`.`km` AS `km`, `report_table`.`start_date` AS `start_date`, `report_table`.`end_date` AS `end_date`, `report_table`.`type` AS `type`, `report_table`.`front_disc_limit` AS `front_disc_limit`, `report_table`.`rear_disc_limit` AS `rear_disc_limit`, `report_table`.`tire_limit` AS `tire_limit`, `report_table`.`device_ssid` AS `device_ssid`, `report_table`.`company` AS `company` FROM report_table WHERE end_date >? ORDER BY end_date DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The parameter goes through the same dateToTimestamp used when storing, so it is compared
        // in the same units as the column. If the converter returns null, NULL is bound; end_date
        // > NULL is never true, and the list is then always empty.
        final Long _tmp = __converters.dateToTimestamp(endDate);
        if (_tmp == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, _tmp);
        }
        // The date is bound once when the LiveData is created; later emissions re-run with that
        // same cutoff, not a moving one.
        return __db.getInvalidationTracker().createLiveData(new String[]{"report_table"}, false, new Callable<List<Report>>() {
            @Override
            public List<Report> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfLicencePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "licence_plate");
                    final int _cursorIndexOfCustomer = CursorUtil.getColumnIndexOrThrow(_cursor, "customer");
                    final int _cursorIndexOfCarMaker = CursorUtil.getColumnIndexOrThrow(_cursor, "maker");
                    final int _cursorIndexOfCarModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
                    final int _cursorIndexOfKm = CursorUtil.getColumnIndexOrThrow(_cursor, "km");
                    final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
                    final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
                    final int _cursorIndexOfWearProcedureType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfFrontDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "front_disc_limit");
                    final int _cursorIndexOfRearDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "rear_disc_limit");
                    final int _cursorIndexOfTireLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "tire_limit");
                    final int _cursorIndexOfDeviceSSID = CursorUtil.getColumnIndexOrThrow(_cursor, "device_ssid");
                    final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
                    // Sized from the row count; no match gives an empty list.
                    final List<Report> _result = new ArrayList<Report>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final String _tmpLicencePlate;
                        _tmpLicencePlate = _cursor.getString(_cursorIndexOfLicencePlate);
                        final String _tmpCustomer;
                        _tmpCustomer = _cursor.getString(_cursorIndexOfCustomer);
                        final String _tmpCarMaker;
                        _tmpCarMaker = _cursor.getString(_cursorIndexOfCarMaker);
                        final String _tmpCarModel;
                        _tmpCarModel = _cursor.getString(_cursorIndexOfCarModel);
                        final Integer _tmpKm;
                        if (_cursor.isNull(_cursorIndexOfKm)) {
                            _tmpKm = null;
                        } else {
                            _tmpKm = _cursor.getInt(_cursorIndexOfKm);
                        }
                        final Date _tmpStartDate;
                        final Long _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfStartDate)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getLong(_cursorIndexOfStartDate);
                        }
                        _tmpStartDate = __converters.fromTimestamp(_tmp_1);
                        final Date _tmpEndDate;
                        final Long _tmp_2;
                        if (_cursor.isNull(_cursorIndexOfEndDate)) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = _cursor.getLong(_cursorIndexOfEndDate);
                        }
                        _tmpEndDate = __converters.fromTimestamp(_tmp_2);
                        final WearProcedureType _tmpWearProcedureType;
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfWearProcedureType);
                        _tmpWearProcedureType = __converters.wearProcedureTypeFromString(_tmp_3);
                        final float _tmpFrontDiscLimit;
                        _tmpFrontDiscLimit = _cursor.getFloat(_cursorIndexOfFrontDiscLimit);
                        final float _tmpRearDiscLimit;
                        _tmpRearDiscLimit = _cursor.getFloat(_cursorIndexOfRearDiscLimit);
                        final float _tmpTireLimit;
                        _tmpTireLimit = _cursor.getFloat(_cursorIndexOfTireLimit);
                        final String _tmpDeviceSSID;
                        _tmpDeviceSSID = _cursor.getString(_cursorIndexOfDeviceSSID);
                        final Company _tmpCompany;
                        final String _tmp_4;
                        _tmp_4 = _cursor.getString(_cursorIndexOfCompany);
                        _tmpCompany = __converters.companyFromString(_tmp_4);
                        // Each row becomes a new Report, and its id is set after construction
                        // because the constructor does not take one.
                        final Report _item;
                        _item = new Report(_tmpLicencePlate,_tmpCustomer,_tmpCarMaker,_tmpCarModel,_tmpKm,_tmpStartDate,_tmpEndDate,_tmpWearProcedureType,_tmpFrontDiscLimit,_tmpRearDiscLimit,_tmpTireLimit,_tmpDeviceSSID,_tmpCompany);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<Report>> getReportsByLicence(String licencePlate) {
        // Exact equality on licence_plate; binding null makes the test licence_plate = NULL, which
        // SQL never treats as true, so null input always yields an empty list, even for rows whose
        // plate is NULL.
        final String _sql = "SELECT `report_table`.`id` AS `id`, `report_table`.`licence_plate` AS `licence_plate`, `report_table`.`customer` AS `customer`, `report_table`.`maker` AS `maker`, `report_table`.`model` AS `model`, `report_table`.`km` AS `km`, `report_table`.`start_date` AS `start_date`, `report_table`.`end_date` AS `end_date`, `report_table`.`type` AS `type`, `report_table`.`front_disc_limit` AS `front_disc_limit`, `report_table`.`rear_disc_limit` AS `rear_disc_limit`, `report_table`.`tire_limit` AS `tire_limit`, `report_table`.`device_ssid` AS `device_ssid`, `report_table`.`company` AS `company` FROM report_table WHERE licence_plate =? ORDER BY end_date DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (licencePlate == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, licencePlate);
        }
        // Like the other list readers, this re-runs on every report_table change and keeps the
        // bound plate for its whole life.
        return __db.getInvalidationTracker().createLiveData(new String[]{"report_table"}, false, new Callable<List<Report>>() {
            @Override
            public List<Report> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfLicencePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "licence_plate");
                    final int _cursorIndexOfCustomer = CursorUtil.getColumnIndexOrThrow(_cursor, "customer");
                    final int _cursorIndexOfCarMaker = CursorUtil.getColumnIndexOrThrow(_cursor, "maker");
                    final int _cursorIndexOfCarModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
                    final int _cursorIndexOfKm = CursorUtil.getColumnIndexOrThrow(_cursor, "km");
                    final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
                    final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
                    final int _cursorIndexOfWearProcedureType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfFrontDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "front_disc_limit");
                    final int _cursorIndexOfRearDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "rear_disc_limit");
                    final int _cursorIndexOfTireLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "tire_limit");
                    final int _cursorIndexOfDeviceSSID = CursorUtil.getColumnIndexOrThrow(_cursor, "device_ssid");
                    final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
                    final List<Report> _result = new ArrayList<Report>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final String _tmpLicencePlate;
                        _tmpLicencePlate = _cursor.getString(_cursorIndexOfLicencePlate);
                        final String _tmpCustomer;
                        _tmpCustomer = _cursor.getString(_cursorIndexOfCustomer);
                        final String _tmpCarMaker;
                        _tmpCarMaker = _cursor.getString(_cursorIndexOfCarMaker);
                        final String _tmpCarModel;
                        _tmpCarModel = _cursor.getString(_cursorIndexOfCarModel);
                        final Integer _tmpKm;
                        if (_cursor.isNull(_cursorIndexOfKm)) {
                            _tmpKm = null;
                        } else {
                            _tmpKm = _cursor.getInt(_cursorIndexOfKm);
                        }
                        final Date _tmpStartDate;
                        final Long _tmp;
                        if (_cursor.isNull(_cursorIndexOfStartDate)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfStartDate);
                        }
                        _tmpStartDate = __converters.fromTimestamp(_tmp);
                        final Date _tmpEndDate;
                        final Long _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfEndDate)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
                        }
                        _tmpEndDate = __converters.fromTimestamp(_tmp_1);
                        final WearProcedureType _tmpWearProcedureType;
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfWearProcedureType);
                        _tmpWearProcedureType = __converters.wearProcedureTypeFromString(_tmp_2);
                        final float _tmpFrontDiscLimit;
                        _tmpFrontDiscLimit = _cursor.getFloat(_cursorIndexOfFrontDiscLimit);
                        final float _tmpRearDiscLimit;
                        _tmpRearDiscLimit = _cursor.getFloat(_cursorIndexOfRearDiscLimit);
                        final float _tmpTireLimit;
                        _tmpTireLimit = _cursor.getFloat(_cursorIndexOfTireLimit);
                        final String _tmpDeviceSSID;
                        _tmpDeviceSSID = _cursor.getString(_cursorIndexOfDeviceSSID);
                        final Company _tmpCompany;
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfCompany);
                        _tmpCompany = __converters.companyFromString(_tmp_3);
                        final Report _item;
                        _item = new Report(_tmpLicencePlate,_tmpCustomer,_tmpCarMaker,_tmpCarModel,_tmpKm,_tmpStartDate,_tmpEndDate,_tmpWearProcedureType,_tmpFrontDiscLimit,_tmpRearDiscLimit,_tmpTireLimit,_tmpDeviceSSID,_tmpCompany);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<Report>> getReportsByCustomer(String customer) {
        // Exact equality on customer, with the same rule for null input as the plate query: a NULL
        // binding matches no row.
        final String _sql = "SELECT `report_table`.`id` AS `id`, `report_table`.`licence_plate` AS `licence_plate`, `report_table`.`customer` AS `customer`, `report_table`.`maker` AS `maker`, `report_table`.`model` AS `model`, `report_table`.`km` AS `km`, `report_table`.`start_date` AS `start_date`, `report_table`.`end_date` AS `end_date`, `report_table`.`type` AS `type`, `report_table`.`front_disc_limit` AS `front_disc_limit`, `report_table`.`rear_disc_limit` AS `rear_disc_limit`, `report_table`.`tire_limit` AS `tire_limit`, `report_table`.`device_ssid` AS `device_ssid`, `report_table`.`company` AS `company` FROM report_table WHERE customer =? ORDER BY end_date DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (customer == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, customer);
        }
        return __db.getInvalidationTracker().createLiveData(new String[]{"report_table"}, false, new Callable<List<Report>>() {
            @Override
            public List<Report> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfLicencePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "licence_plate");
                    final int _cursorIndexOfCustomer = CursorUtil.getColumnIndexOrThrow(_cursor, "customer");
                    final int _cursorIndexOfCarMaker = CursorUtil.getColumnIndexOrThrow(_cursor, "maker");
                    final int _cursorIndexOfCarModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
                    final int _cursorIndexOfKm = CursorUtil.getColumnIndexOrThrow(_cursor, "km");
                    final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
                    final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
                    final int _cursorIndexOfWearProcedureType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfFrontDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "front_disc_limit");
                    final int _cursorIndexOfRearDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "rear_disc_limit");
                    final int _cursorIndexOfTireLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "tire_limit");
                    final int _cursorIndexOfDeviceSSID = CursorUtil.getColumnIndexOrThrow(_cursor, "device_ssid");
                    final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
                    final List<Report> _result = new ArrayList<Report>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final String _tmpLicencePlate;
                        _tmpLicencePlate = _cursor.getString(_cursorIndexOfLicencePlate);
                        final String _tmpCustomer;
                        _tmpCustomer = _cursor.getString(_cursorIndexOfCustomer);
                        final String _tmpCarMaker;
                        _tmpCarMaker = _cursor.getString(_cursorIndexOfCarMaker);
                        final String _tmpCarModel;
                        _tmpCarModel = _cursor.getString(_cursorIndexOfCarModel);
                        final Integer _tmpKm;
                        if (_cursor.isNull(_cursorIndexOfKm)) {
                            _tmpKm = null;
                        } else {
                            _tmpKm = _cursor.getInt(_cursorIndexOfKm);
                        }
                        final Date _tmpStartDate;
                        final Long _tmp;
                        if (_cursor.isNull(_cursorIndexOfStartDate)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfStartDate);
                        }
                        _tmpStartDate = __converters.fromTimestamp(_tmp);
                        final Date _tmpEndDate;
                        final Long _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfEndDate)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
                        }
                        _tmpEndDate = __converters.fromTimestamp(_tmp_1);
                        final WearProcedureType _tmpWearProcedureType;
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfWearProcedureType);
                        _tmpWearProcedureType = __converters.wearProcedureTypeFromString(_tmp_2);
                        final float _tmpFrontDiscLimit;
                        _tmpFrontDiscLimit = _cursor.getFloat(_cursorIndexOfFrontDiscLimit);
                        final float _tmpRearDiscLimit;
                        _tmpRearDiscLimit = _cursor.getFloat(_cursorIndexOfRearDiscLimit);
                        final float _tmpTireLimit;
                        _tmpTireLimit = _cursor.getFloat(_cursorIndexOfTireLimit);
                        final String _tmpDeviceSSID;
                        _tmpDeviceSSID = _cursor.getString(_cursorIndexOfDeviceSSID);
                        final Company _tmpCompany;
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfCompany);
                        _tmpCompany = __converters.companyFromString(_tmp_3);
                        final Report _item;
                        _item = new Report(_tmpLicencePlate,_tmpCustomer,_tmpCarMaker,_tmpCarModel,_tmpKm,_tmpStartDate,_tmpEndDate,_tmpWearProcedureType,_tmpFrontDiscLimit,_tmpRearDiscLimit,_tmpTireLimit,_tmpDeviceSSID,_tmpCompany);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public MeasureDB getMeasure(long measureId) {
        // Reads one measure by its own id, or returns null when none exists.
        final String _sql = "SELECT `measure_table`.`id` AS `id`, `measure_table`.`wear` AS `wear`, `measure_table`.`points` AS `points`, `measure_table`.`wear_id` AS `wear_id` FROM measure_table WHERE id =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, measureId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfWear = CursorUtil.getColumnIndexOrThrow(_cursor, "wear");
            final int _cursorIndexOfPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "points");
            final int _cursorIndexOfWearId = CursorUtil.getColumnIndexOrThrow(_cursor, "wear_id");
            final MeasureDB _result;
            if(_cursor.moveToFirst()) {
                final double _tmpWear;
                _tmpWear = _cursor.getDouble(_cursorIndexOfWear);
                final List<Point> _tmpPoints;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfPoints);
                // The stored points string is rebuilt into a list by the converter; a NULL column
                // reaches it as a null string.
                _tmpPoints = __converters.pointsFromString(_tmp);
                final long _tmpWearId;
                _tmpWearId = _cursor.getLong(_cursorIndexOfWearId);
                // The constructor takes wear, points and wear_id but no id, so the id is set
                // afterwards.
                _result = new MeasureDB(_tmpWear,_tmpPoints,_tmpWearId);
                _result.setId(_cursor.getLong(_cursorIndexOfId));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<MeasureDB> getMeasures(long wearId) {
        // All measures for one wear, in the order SQLite returns them, since there is no ORDER BY;
        // an unknown wear id gives an empty list.
        final String _sql = "SELECT `measure_table`.`id` AS `id`, `measure_table`.`wear` AS `wear`, `measure_table`.`points` AS `points`, `measure_table`.`wear_id` AS `wear_id` FROM measure_table WHERE wear_id =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, wearId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfWear = CursorUtil.getColumnIndexOrThrow(_cursor, "wear");
            final int _cursorIndexOfPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "points");
            final int _cursorIndexOfWearId = CursorUtil.getColumnIndexOrThrow(_cursor, "wear_id");
            final List<MeasureDB> _result = new ArrayList<MeasureDB>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MeasureDB _item;
                final double _tmpWear;
                _tmpWear = _cursor.getDouble(_cursorIndexOfWear);
                final List<Point> _tmpPoints;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfPoints);
                _tmpPoints = __converters.pointsFromString(_tmp);
                final long _tmpWearId;
                _tmpWearId = _cursor.getLong(_cursorIndexOfWearId);
                _item = new MeasureDB(_tmpWear,_tmpPoints,_tmpWearId);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ReportWear> getReportWears(long reportId) {
        // All wear rows of one report with no ORDER BY, so their order is whatever SQLite returns;
        // these are bare ReportWear rows without measures, unlike getCompleteWears.
        final String _sql = "SELECT `report_wear_table`.`id` AS `id`, `report_wear_table`.`position` AS `position`, `report_wear_table`.`type` AS `type`, `report_wear_table`.`wear` AS `wear`, `report_wear_table`.`status` AS `status`, `report_wear_table`.`date` AS `date`, `report_wear_table`.`report_id` AS `report_id`, `report_wear_table`.`note` AS `note` FROM report_wear_table WHERE report_id =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, reportId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfWear = CursorUtil.getColumnIndexOrThrow(_cursor, "wear");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "report_id");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
            final List<ReportWear> _result = new ArrayList<ReportWear>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ReportWear _item;
                final WearPosition _tmpPosition;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfPosition);
                _tmpPosition = __converters.wearPositionFromString(_tmp);
                final WearType _tmpType;
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfType);
                _tmpType = __converters.wearTypeFromString(_tmp_1);
                final double _tmpWear;
                _tmpWear = _cursor.getDouble(_cursorIndexOfWear);
                final FinalWearResponse.Status _tmpStatus;
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
                // Status is stored as a converter string and rebuilt here; a NULL column reaches
                // the converter as null.
                _tmpStatus = __converters.statusFromString(_tmp_2);
                final Date _tmpDate;
                final Long _tmp_3;
                // The wear date gets the same NULL check as the report dates, so NULL maps to a
                // null Long before conversion.
                if (_cursor.isNull(_cursorIndexOfDate)) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = _cursor.getLong(_cursorIndexOfDate);
                }
                _tmpDate = __converters.fromTimestamp(_tmp_3);
                final long _tmpReportId;
                _tmpReportId = _cursor.getLong(_cursorIndexOfReportId);
                final String _tmpNote;
                _tmpNote = _cursor.getString(_cursorIndexOfNote);
                // The ReportWear constructor takes everything except the id, which is set from the
                // id column right after.
                _item = new ReportWear(_tmpPosition,_tmpType,_tmpWear,_tmpStatus,_tmpDate,_tmpReportId,_tmpNote);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public ReportWear getReportWear(long wearId) {
        // One wear row by its own id, or null when none exists.
        final String _sql = "SELECT `report_wear_table`.`id` AS `id`, `report_wear_table`.`position` AS `position`, `report_wear_table`.`type` AS `type`, `report_wear_table`.`wear` AS `wear`, `report_wear_table`.`status` AS `status`, `report_wear_table`.`date` AS `date`, `report_wear_table`.`report_id` AS `report_id`, `report_wear_table`.`note` AS `note` FROM report_wear_table WHERE id =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, wearId);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfWear = CursorUtil.getColumnIndexOrThrow(_cursor, "wear");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "report_id");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
            final ReportWear _result;
            if(_cursor.moveToFirst()) {
                final WearPosition _tmpPosition;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfPosition);
                _tmpPosition = __converters.wearPositionFromString(_tmp);
                final WearType _tmpType;
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfType);
                _tmpType = __converters.wearTypeFromString(_tmp_1);
                final double _tmpWear;
                _tmpWear = _cursor.getDouble(_cursorIndexOfWear);
                final FinalWearResponse.Status _tmpStatus;
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
                _tmpStatus = __converters.statusFromString(_tmp_2);
                final Date _tmpDate;
                final Long _tmp_3;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = _cursor.getLong(_cursorIndexOfDate);
                }
                _tmpDate = __converters.fromTimestamp(_tmp_3);
                final long _tmpReportId;
                _tmpReportId = _cursor.getLong(_cursorIndexOfReportId);
                final String _tmpNote;
                _tmpNote = _cursor.getString(_cursorIndexOfNote);
                _result = new ReportWear(_tmpPosition,_tmpType,_tmpWear,_tmpStatus,_tmpDate,_tmpReportId,_tmpNote);
                _result.setId(_cursor.getLong(_cursorIndexOfId));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public CompleteReport getCompleteReport(long reportId) {
        // Reads a report together with its wears and each wear's measures. Three queries build the
        // result: this one, then one batch for wears, then one batch for measures.
        final String _sql = "SELECT `report_table`.`id` AS `id`, `report_table`.`licence_plate` AS `licence_plate`, `report_table`.`customer` AS `customer`, `report_table`.`maker` AS `maker`, `report_table`.`model` AS `model`, `report_table`.`km` AS `km`, `report_table`.`start_date` AS `start_date`, `report_table`.`end_date` AS `end_date`, `report_table`.`type` AS `type`, `report_table`.`front_disc_limit` AS `front_disc_limit`, `report_table`.`rear_disc_limit` AS `rear_disc_limit`, `report_table`.`tire_limit` AS `tire_limit`, `report_table`.`device_ssid` AS `device_ssid`, `report_table`.`company` AS `company` FROM report_table WHERE id =? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, reportId);
        __db.assertNotSuspendingTransaction();
        // All three queries run inside one transaction, so the report, its wears and their
        // measures are read from the same database state even if another thread writes in between.
        __db.beginTransaction();
        try {
            // Passes true, the flag these relation reads use where the cursor is walked twice.
            final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
            try {
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                final int _cursorIndexOfLicencePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "licence_plate");
                final int _cursorIndexOfCustomer = CursorUtil.getColumnIndexOrThrow(_cursor, "customer");
                final int _cursorIndexOfCarMaker = CursorUtil.getColumnIndexOrThrow(_cursor, "maker");
                final int _cursorIndexOfCarModel = CursorUtil.getColumnIndexOrThrow(_cursor, "model");
                final int _cursorIndexOfKm = CursorUtil.getColumnIndexOrThrow(_cursor, "km");
                final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
                final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
                final int _cursorIndexOfWearProcedureType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                final int _cursorIndexOfFrontDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "front_disc_limit");
                final int _cursorIndexOfRearDiscLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "rear_disc_limit");
                final int _cursorIndexOfTireLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "tire_limit");
                final int _cursorIndexOfDeviceSSID = CursorUtil.getColumnIndexOrThrow(_cursor, "device_ssid");
                final int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
                // Keyed by report id, each value being the list that fetchWearsByReportId will
                // fill; the same list objects are later handed to the result.
                final LongSparseArray<ArrayList<CompleteWear>> _collectionWears = new LongSparseArray<ArrayList<CompleteWear>>();
                // First pass: records every report id once with an empty list. A repeated id
                // reuses the list already stored rather than replacing it.
                while (_cursor.moveToNext()) {
                    final long _tmpKey;
                    _tmpKey = _cursor.getLong(_cursorIndexOfId);
                    ArrayList<CompleteWear> _tmpRelation = _collectionWears.get(_tmpKey);
                    if (_tmpRelation == null) {
                        _tmpRelation = new ArrayList<CompleteWear>();
                        _collectionWears.put(_tmpKey, _tmpRelation);
                    }
                }
                // Rewinds before the second pass so reading starts again from the first row.
                _cursor.moveToPosition(-1);
                // Must run before the second pass, which takes the lists this call has filled.
                fetchWearsByReportId(_collectionWears);
                final CompleteReport _result;
                if(_cursor.moveToFirst()) {
                    final Report _tmpReport;
                    // A Report is built unless every one of its columns is NULL; a row with at
                    // least one value, even just the id, becomes a Report.
                    if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfLicencePlate) && _cursor.isNull(_cursorIndexOfCustomer) && _cursor.isNull(_cursorIndexOfCarMaker) && _cursor.isNull(_cursorIndexOfCarModel) && _cursor.isNull(_cursorIndexOfKm) && _cursor.isNull(_cursorIndexOfStartDate) && _cursor.isNull(_cursorIndexOfEndDate) && _cursor.isNull(_cursorIndexOfWearProcedureType) && _cursor.isNull(_cursorIndexOfFrontDiscLimit) && _cursor.isNull(_cursorIndexOfRearDiscLimit) && _cursor.isNull(_cursorIndexOfTireLimit) && _cursor.isNull(_cursorIndexOfDeviceSSID) && _cursor.isNull(_cursorIndexOfCompany))) {
                        final String _tmpLicencePlate;
                        _tmpLicencePlate = _cursor.getString(_cursorIndexOfLicencePlate);
                        final String _tmpCustomer;
                        _tmpCustomer = _cursor.getString(_cursorIndexOfCustomer);
                        final String _tmpCarMaker;
                        _tmpCarMaker = _cursor.getString(_cursorIndexOfCarMaker);
                        final String _tmpCarModel;
                        _tmpCarModel = _cursor.getString(_cursorIndexOfCarModel);
                        final Integer _tmpKm;
                        if (_cursor.isNull(_cursorIndexOfKm)) {
                            _tmpKm = null;
                        } else {
                            _tmpKm = _cursor.getInt(_cursorIndexOfKm);
                        }
                        final Date _tmpStartDate;
                        final Long _tmp;
                        if (_cursor.isNull(_cursorIndexOfStartDate)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfStartDate);
                        }
                        _tmpStartDate = __converters.fromTimestamp(_tmp);
                        final Date _tmpEndDate;
                        final Long _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfEndDate)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
                        }
                        _tmpEndDate = __converters.fromTimestamp(_tmp_1);
                        final WearProcedureType _tmpWearProcedureType;
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfWearProcedureType);
                        _tmpWearProcedureType = __converters.wearProcedureTypeFromString(_tmp_2);
                        final float _tmpFrontDiscLimit;
                        _tmpFrontDiscLimit = _cursor.getFloat(_cursorIndexOfFrontDiscLimit);
                        final float _tmpRearDiscLimit;
                        _tmpRearDiscLimit = _cursor.getFloat(_cursorIndexOfRearDiscLimit);
                        final float _tmpTireLimit;
                        _tmpTireLimit = _cursor.getFloat(_cursorIndexOfTireLimit);
                        final String _tmpDeviceSSID;
                        _tmpDeviceSSID = _cursor.getString(_cursorIndexOfDeviceSSID);
                        final Company _tmpCompany;
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfCompany);
                        _tmpCompany = __converters.companyFromString(_tmp_3);
                        _tmpReport = new Report(_tmpLicencePlate,_tmpCustomer,_tmpCarMaker,_tmpCarModel,_tmpKm,_tmpStartDate,_tmpEndDate,_tmpWearProcedureType,_tmpFrontDiscLimit,_tmpRearDiscLimit,_tmpTireLimit,_tmpDeviceSSID,_tmpCompany);
                        _tmpReport.setId(_cursor.getLong(_cursorIndexOfId));
                    }  else  {
                        _tmpReport = null;
                    }
                    final ArrayList<CompleteWear> _tmpWearsCollection;
                    final long _tmpKey_1;
                    // The wears list is found again by the row's id. The fallback to a new empty
                    // list keeps the result non-null even if the id was not recorded in the first
                    // pass.
                    _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                    final ArrayList<CompleteWear> _tmpWearsCollection_1 = _collectionWears.get(_tmpKey_1);
                    if(_tmpWearsCollection_1 == null) {
                        _tmpWearsCollection = new ArrayList<CompleteWear>();
                    } else {
                        _tmpWearsCollection = _tmpWearsCollection_1;
                    }
                    _result = new CompleteReport(_tmpReport,_tmpWearsCollection);
                } else {
                    // When no report has this id the whole result is null, not a CompleteReport
                    // holding a null report.
                    _result = null;
                }
                // Marked successful only after the whole tree is built. The inner finally closes
                // the cursor and releases the query before the outer finally ends the transaction.
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<CompleteWear> getCompleteWears(long reportId) {
        // Reads every wear of a report with its measures: one query for the wears, then batched
        // queries for the measures, all in one transaction.
        final String _sql = "SELECT `report_wear_table`.`id` AS `id`, `report_wear_table`.`position` AS `position`, `report_wear_table`.`type` AS `type`, `report_wear_table`.`wear` AS `wear`, `report_wear_table`.`status` AS `status`, `report_wear_table`.`date` AS `date`, `report_wear_table`.`report_id` AS `report_id`, `report_wear_table`.`note` AS `note` FROM report_wear_table WHERE report_id =? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, reportId);
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Passes true as in getCompleteReport, since this cursor is also walked twice.
            final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
            try {
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
                final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                final int _cursorIndexOfWear = CursorUtil.getColumnIndexOrThrow(_cursor, "wear");
                final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "report_id");
                final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
                // Keyed by wear id, the value that measure rows hold in wear_id; each list is
                // filled in place by fetchMeasuresByWearId.
                final LongSparseArray<ArrayList<MeasureDB>> _collectionMeasures = new LongSparseArray<ArrayList<MeasureDB>>();
                // First pass collects each wear id with an empty list, so the measure loader knows
                // every key to ask for in one batch.
                while (_cursor.moveToNext()) {
                    final long _tmpKey;
                    _tmpKey = _cursor.getLong(_cursorIndexOfId);
                    ArrayList<MeasureDB> _tmpRelation = _collectionMeasures.get(_tmpKey);
                    if (_tmpRelation == null) {
                        _tmpRelation = new ArrayList<MeasureDB>();
                        _collectionMeasures.put(_tmpKey, _tmpRelation);
                    }
                }
                // Rewind so the following while loop, which starts with moveToNext, sees the first
                // row again; without it the loop would find the cursor already past the end and
                // return an empty list.
                _cursor.moveToPosition(-1);
                fetchMeasuresByWearId(_collectionMeasures);
                // Sized from the wear row count; a report with no wears gives an empty list.
                final List<CompleteWear> _result = new ArrayList<CompleteWear>(_cursor.getCount());
                while(_cursor.moveToNext()) {
                    final CompleteWear _item;
                    final ReportWear _tmpReportWear;
                    // The ReportWear is null only when every column of the row is NULL; otherwise
                    // it is built, and its measures are attached alongside it.
                    if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfPosition) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfWear) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfReportId) && _cursor.isNull(_cursorIndexOfNote)) {
                        _tmpReportWear = null;
                    } else {
                        final WearPosition _tmpPosition;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfPosition);
                        _tmpPosition = __converters.wearPositionFromString(_tmp);
                        final WearType _tmpType;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfType);
                        _tmpType = __converters.wearTypeFromString(_tmp_1);
                        final double _tmpWear;
                        _tmpWear = _cursor.getDouble(_cursorIndexOfWear);
                        final FinalWearResponse.Status _tmpStatus;
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
                        _tmpStatus = __converters.statusFromString(_tmp_2);
                        final Date _tmpDate;
                        final Long _tmp_3;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            _tmp_3 = null;
                        } else {
                            _tmp_3 = _cursor.getLong(_cursorIndexOfDate);
                        }
                        _tmpDate = __converters.fromTimestamp(_tmp_3);
                        final long _tmpReportId;
                        _tmpReportId = _cursor.getLong(_cursorIndexOfReportId);
                        final String _tmpNote;
                        _tmpNote = _cursor.getString(_cursorIndexOfNote);
                        _tmpReportWear = new ReportWear(_tmpPosition,_tmpType,_tmpWear,_tmpStatus,_tmpDate,_tmpReportId,_tmpNote);
                        _tmpReportWear.setId(_cursor.getLong(_cursorIndexOfId));
                    }
                    final ArrayList<MeasureDB> _tmpMeasuresCollection;
                    final long _tmpKey_1;
                    // Measures are found by the wear's id; a wear with no measures gets the empty
                    // list put in the first pass, and the fallback covers an id that is not in the
                    // map at all.
                    _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                    final ArrayList<MeasureDB> _tmpMeasuresCollection_1 = _collectionMeasures.get(_tmpKey_1);
                    if(_tmpMeasuresCollection_1 == null) {
                        _tmpMeasuresCollection = new ArrayList<MeasureDB>();
                    } else {
                        _tmpMeasuresCollection = _tmpMeasuresCollection_1;
                    }
                    _item = new CompleteWear(_tmpReportWear,_tmpMeasuresCollection);
                    _result.add(_item);
                }
                // Marked successful after every CompleteWear is built; the cursor and query are
                // closed and released before the transaction ends.
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                _statement.release();
            }
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Fills the lists already in the map with MeasureDB rows whose wear_id equals the list's key;
     * it returns nothing, and the caller sees results only through the lists it passed in. Keys
     * are wear ids, and keys with no measures keep their empty lists.
     */
    private void fetchMeasuresByWearId(final LongSparseArray<ArrayList<MeasureDB>> _map) {
        // An empty map runs no query at all, so no statement with an empty IN () list is ever
        // built.
        if (_map.isEmpty()) {
            return;
        }
        // Split large key sets into chunks that fit SQLite's bind parameter limit
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            // Larger key sets are split into chunks no bigger than the bind limit, which is 999 in
            // Room. For example, 2100 keys become chunks of 999, 999 and 102, each handled by a
            // recursive call that takes the direct path below. The chunks hold the same list
            // objects as the caller's map, so filling them fills the caller's map.
            LongSparseArray<ArrayList<MeasureDB>> _tmpInnerMap = new LongSparseArray<ArrayList<MeasureDB>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                // A full chunk is queried at once and replaced by a new one, rather than cleared,
                // so the next keys start in an empty map.
                if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                    fetchMeasuresByWearId(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<ArrayList<MeasureDB>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                    _tmpIndex = 0;
                }
            }
            // Queries the last partial chunk; when the key count is an exact multiple of the
            // limit, this is skipped because the counter was already reset to 0.
            if (_tmpIndex > 0) {
                fetchMeasuresByWearId(_tmpInnerMap);
            }
            return;
        }
        // Builds the IN list with one placeholder per key; with 3 keys the query ends in IN
        // (?,?,?).
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `id`,`wear`,`points`,`wear_id` FROM `measure_table` WHERE `wear_id` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // One argument per key and no others, so the argument count equals the key count.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound in the map's index order, which for LongSparseArray is ascending key
        // order; argument indexes start at 1 as SQLite requires.
        for (int i = 0; i < _map.size(); i++) {
            long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        // Passes false here because this cursor is walked only once.
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            // Uses getColumnIndex, which returns -1 instead of throwing; if the wear_id column is
            // absent the method returns without adding anything, and the cursor is still closed in
            // finally.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "wear_id");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfWear = CursorUtil.getColumnIndex(_cursor, "wear");
            final int _cursorIndexOfPoints = CursorUtil.getColumnIndex(_cursor, "points");
            final int _cursorIndexOfWearId = CursorUtil.getColumnIndex(_cursor, "wear_id");
            while(_cursor.moveToNext()) {
                final long _tmpKey;
                _tmpKey = _cursor.getLong(_itemKeyIndex);
                // Each row is routed to the list for its wear_id; a key not in this map is
                // skipped.
                final ArrayList<MeasureDB> _tmpRelation = _map.get(_tmpKey);
                if (_tmpRelation != null) {
                    final MeasureDB _item_1;
                    final double _tmpWear;
                    // A missing column gives a default: 0 for numbers and null for points; the id
                    // is left unset when its column is missing.
                    if (_cursorIndexOfWear == -1) {
                        _tmpWear = 0;
                    } else {
                        _tmpWear = _cursor.getDouble(_cursorIndexOfWear);
                    }
                    final List<Point> _tmpPoints;
                    if (_cursorIndexOfPoints == -1) {
                        _tmpPoints = null;
                    } else {
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfPoints);
                        _tmpPoints = __converters.pointsFromString(_tmp);
                    }
                    final long _tmpWearId;
                    if (_cursorIndexOfWearId == -1) {
                        _tmpWearId = 0;
                    } else {
                        _tmpWearId = _cursor.getLong(_cursorIndexOfWearId);
                    }
                    _item_1 = new MeasureDB(_tmpWear,_tmpPoints,_tmpWearId);
                    if (_cursorIndexOfId != -1) {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item_1.setId(_tmpId);
                    }
                    // Measures are appended in the order the cursor returns them, after any
                    // entries the list already held.
                    _tmpRelation.add(_item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Fills each report's list with CompleteWear objects for the wear rows whose report_id equals
     * the list's key, and loads each wear's measures through fetchMeasuresByWearId. Like the
     * measure loader, it works only by filling the lists the caller passed in.
     */
    private void fetchWearsByReportId(final LongSparseArray<ArrayList<CompleteWear>> _map) {
        // An empty map runs no query.
        if (_map.isEmpty()) {
            return;
        }
        // Split large key sets into chunks that fit SQLite's bind parameter limit
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            LongSparseArray<ArrayList<CompleteWear>> _tmpInnerMap = new LongSparseArray<ArrayList<CompleteWear>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                    fetchWearsByReportId(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<ArrayList<CompleteWear>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
                    _tmpIndex = 0;
                }
            }
            if (_tmpIndex > 0) {
                fetchWearsByReportId(_tmpInnerMap);
            }
            return;
        }
        // One placeholder per report id in the IN list; 2 ids give IN (?,?).
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `id`,`position`,`type`,`wear`,`status`,`date`,`report_id`,`note` FROM `report_wear_table` WHERE `report_id` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int i = 0; i < _map.size(); i++) {
            long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        // Passes true because the wear cursor is walked twice: once to collect wear ids and once
        // to build results.
        final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
        try {
            // Without a report_id column no row could be routed to a list, so the method returns
            // early; the finally still closes the cursor.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "report_id");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfPosition = CursorUtil.getColumnIndex(_cursor, "position");
            final int _cursorIndexOfType = CursorUtil.getColumnIndex(_cursor, "type");
            final int _cursorIndexOfWear = CursorUtil.getColumnIndex(_cursor, "wear");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndex(_cursor, "status");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndex(_cursor, "date");
            final int _cursorIndexOfReportId = CursorUtil.getColumnIndex(_cursor, "report_id");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndex(_cursor, "note");
            // A separate map keyed by wear id, built from every wear row of this batch, so all
            // measures for the batch load in one pass rather than one query per wear.
            final LongSparseArray<ArrayList<MeasureDB>> _collectionMeasures = new LongSparseArray<ArrayList<MeasureDB>>();
            // First pass: records each wear id once with an empty list; it uses the id column
            // index without a -1 check.
            while (_cursor.moveToNext()) {
                final long _tmpKey;
                _tmpKey = _cursor.getLong(_cursorIndexOfId);
                ArrayList<MeasureDB> _tmpRelation = _collectionMeasures.get(_tmpKey);
                if (_tmpRelation == null) {
                    _tmpRelation = new ArrayList<MeasureDB>();
                    _collectionMeasures.put(_tmpKey, _tmpRelation);
                }
            }
            // Rewind so the second loop, which starts with moveToNext, sees every wear row again.
            _cursor.moveToPosition(-1);
            // Loads all measures for this batch's wears before any CompleteWear is built, so each
            // one gets its complete measure list.
            fetchMeasuresByWearId(_collectionMeasures);
            while(_cursor.moveToNext()) {
                final ArrayList<CompleteWear> _tmpRelation_1;
                // Routes the row to the list of the report it belongs to; rows whose report_id is
                // not in this map are skipped.
                _tmpRelation_1 = _map.get(_cursor.getLong(_itemKeyIndex));
                if (_tmpRelation_1 != null) {
                    final ReportWear _tmpReportWear;
                    // A ReportWear is built when at least one column is present and non-NULL; a
                    // row with every column missing or NULL gives a null ReportWear inside its
                    // CompleteWear.
                    if ((_cursorIndexOfId != -1 && !_cursor.isNull(_cursorIndexOfId)) || (_cursorIndexOfPosition != -1 && !_cursor.isNull(_cursorIndexOfPosition)) || (_cursorIndexOfType != -1 && !_cursor.isNull(_cursorIndexOfType)) || (_cursorIndexOfWear != -1 && !_cursor.isNull(_cursorIndexOfWear)) || (_cursorIndexOfStatus != -1 && !_cursor.isNull(_cursorIndexOfStatus)) || (_cursorIndexOfDate != -1 && !_cursor.isNull(_cursorIndexOfDate)) || (_cursorIndexOfReportId != -1 && !_cursor.isNull(_cursorIndexOfReportId)) || (_cursorIndexOfNote != -1 && !_cursor.isNull(_cursorIndexOfNote))) {
                        final WearPosition _tmpPosition;
                        // Each missing column falls back to a default: null for object fields and
                        // 0 for the wear value and report_id.
                        if (_cursorIndexOfPosition == -1) {
                            _tmpPosition = null;
                        } else {
                            final String _tmp;
                            _tmp = _cursor.getString(_cursorIndexOfPosition);
                            _tmpPosition = __converters.wearPositionFromString(_tmp);
                        }
                        final WearType _tmpType;
                        if (_cursorIndexOfType == -1) {
                            _tmpType = null;
                        } else {
                            final String _tmp_1;
                            _tmp_1 = _cursor.getString(_cursorIndexOfType);
                            _tmpType = __converters.wearTypeFromString(_tmp_1);
                        }
                        final double _tmpWear;
                        if (_cursorIndexOfWear == -1) {
                            _tmpWear = 0;
                        } else {
                            _tmpWear = _cursor.getDouble(_cursorIndexOfWear);
                        }
                        final FinalWearResponse.Status _tmpStatus;
                        if (_cursorIndexOfStatus == -1) {
                            _tmpStatus = null;
                        } else {
                            final String _tmp_2;
                            _tmp_2 = _cursor.getString(_cursorIndexOfStatus);
                            _tmpStatus = __converters.statusFromString(_tmp_2);
                        }
                        final Date _tmpDate;
                        if (_cursorIndexOfDate == -1) {
                            _tmpDate = null;
                        } else {
                            final Long _tmp_3;
                            if (_cursor.isNull(_cursorIndexOfDate)) {
                                _tmp_3 = null;
                            } else {
                                _tmp_3 = _cursor.getLong(_cursorIndexOfDate);
                            }
                            _tmpDate = __converters.fromTimestamp(_tmp_3);
                        }
                        final long _tmpReportId;
                        if (_cursorIndexOfReportId == -1) {
                            _tmpReportId = 0;
                        } else {
                            _tmpReportId = _cursor.getLong(_cursorIndexOfReportId);
                        }
                        final String _tmpNote;
                        if (_cursorIndexOfNote == -1) {
                            _tmpNote = null;
                        } else {
                            _tmpNote = _cursor.getString(_cursorIndexOfNote);
                        }
                        _tmpReportWear = new ReportWear(_tmpPosition,_tmpType,_tmpWear,_tmpStatus,_tmpDate,_tmpReportId,_tmpNote);
                        // The id is set only when its column is present; otherwise the object
                        // keeps whatever id its constructor gave it.
                        if (_cursorIndexOfId != -1) {
                            final long _tmpId;
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                            _tmpReportWear.setId(_tmpId);
                        }
                    } else {
                        _tmpReportWear = null;
                    }
                    final ArrayList<MeasureDB> _tmpMeasuresCollection;
                    final long _tmpKey_1;
                    // Measures are matched to this wear by its id, the same key recorded in the
                    // first pass; an id not in the map falls back to a new empty list.
                    _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
                    final ArrayList<MeasureDB> _tmpMeasuresCollection_1 = _collectionMeasures.get(_tmpKey_1);
                    if(_tmpMeasuresCollection_1 == null) {
                        _tmpMeasuresCollection = new ArrayList<MeasureDB>();
                    } else {
                        _tmpMeasuresCollection = _tmpMeasuresCollection_1;
                    }
                    // Appends to the report's list in cursor order; there is no ORDER BY, so the
                    // order of wears within a report is whatever SQLite returns.
                    _tmpRelation_1.add(new CompleteWear(_tmpReportWear,_tmpMeasuresCollection));
                }
            }
        } finally {
            _cursor.close();
        }
    }
}
