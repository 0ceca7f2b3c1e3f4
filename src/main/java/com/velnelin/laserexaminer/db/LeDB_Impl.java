/*
 * Builds the SQLite open helper for LeDB and hands out its three DAOs. createOpenHelper wraps a
 * delegate that creates, drops and validates the five tables and forwards lifecycle events to the
 * registered callbacks. It passes that delegate, with the identity hashes, to the factory from the
 * configuration. The invalidation tracker watches the same five tables, so observers of any of
 * them learn of writes made through the DAOs. clearAllTables empties every table in one
 * transaction, and each DAO getter creates its DAO on first use and returns that instance from
 * then on.
 */
package com.velnelin.laserexaminer.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.velnelin.laserexaminer.db.company.CompanyDao;
import com.velnelin.laserexaminer.db.company.CompanyDao_Impl;
import com.velnelin.laserexaminer.db.device.LEDeviceDao;
import com.velnelin.laserexaminer.db.device.LEDeviceDao_Impl;
import com.velnelin.laserexaminer.db.report.ReportDao;
import com.velnelin.laserexaminer.db.report.ReportDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room implementation of LeDB at schema version 7: device_table, report_table, company,
 * report_wear_table and measure_table. Older files are brought to version 7 by the migrations that
 * LeDB registers, and then checked against the tables below. Foreign keys are switched on at every
 * open, so deleting a report deletes its wears and their measures.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LeDB_Impl extends LeDB {
    // Volatile, so a DAO set under the lock by one thread is seen fully built by another thread
    // that reads it without the lock.
    private volatile ReportDao _reportDao;

    private volatile LEDeviceDao _lEDeviceDao;

    private volatile CompanyDao _companyDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The version given here is the one the file must reach; the helper compares it with the
        // file's stored version to choose between creating, migrating or simply opening.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Devices are keyed by ssid text, so no two rows can share an ssid; firmware is
                // the only column allowed to be null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `device_table` (`ssid` TEXT NOT NULL, `disc_iterations` INTEGER NOT NULL, `tyre_iterations` INTEGER NOT NULL, `start_position` TEXT NOT NULL, `clockwise` INTEGER NOT NULL, `angle_range` INTEGER NOT NULL, `front_disc_limit` REAL NOT NULL, `rear_disc_limit` REAL NOT NULL, `tyre_limit` REAL NOT NULL, `firmware` TEXT, PRIMARY KEY(`ssid`))");
                // device_ssid is nullable and is set to NULL when its device is deleted, so a
                // report outlives its device. company is plain text with no key to the company
                // table, so deleting a company leaves reports unchanged.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `report_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `licence_plate` TEXT NOT NULL, `customer` TEXT, `maker` TEXT, `model` TEXT, `km` INTEGER, `start_date` INTEGER NOT NULL, `end_date` INTEGER NOT NULL, `type` TEXT NOT NULL, `front_disc_limit` REAL NOT NULL, `rear_disc_limit` REAL NOT NULL, `tire_limit` REAL NOT NULL, `device_ssid` TEXT, `company` TEXT, FOREIGN KEY(`device_ssid`) REFERENCES `device_table`(`ssid`) ON UPDATE NO ACTION ON DELETE SET NULL )");
                // Indexes the child column of the foreign key, so finding a device's reports, and
                // nulling them when the device is deleted, avoids a full table scan.
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_report_table_device_ssid` ON `report_table` (`device_ssid`)");
                // Every company column is NOT NULL, so an insert with any field missing fails.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `company` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `province` TEXT NOT NULL, `city` TEXT NOT NULL, `phone` TEXT NOT NULL, `email` TEXT NOT NULL)");
                // report_id cannot be null and cascades on delete, so each wear belongs to exactly
                // one report and is removed with it.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `report_wear_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `position` TEXT NOT NULL, `type` TEXT NOT NULL, `wear` REAL NOT NULL, `status` TEXT NOT NULL, `date` INTEGER NOT NULL, `report_id` INTEGER NOT NULL, `note` TEXT, FOREIGN KEY(`report_id`) REFERENCES `report_table`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_report_wear_table_report_id` ON `report_wear_table` (`report_id`)");
                // points is stored as one TEXT value per measure. wear_id cascades, so deleting
                // report 5 deletes its wears, and deleting each of those wears deletes its
                // measures.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `measure_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `wear` REAL NOT NULL, `points` TEXT NOT NULL, `wear_id` INTEGER NOT NULL, FOREIGN KEY(`wear_id`) REFERENCES `report_wear_table`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                _db.execSQL("CREATE INDEX IF NOT EXISTS `index_measure_table_wear_id` ON `measure_table` (`wear_id`)");
                // Creates Room's own bookkeeping table next to the five data tables.
                _db.execSQL(RoomMasterTable.CREATE_QUERY);
                // INSERT OR REPLACE keeps a single row, id 42. On later opens Room compares its
                // hash with the identity and legacy hashes passed to the helper below, and a
                // mismatch makes the open fail.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2bfd5a0c7f1c29e4cf1c1d6ab3f6f7a1')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Children go first: measures, then wears, then reports, leaving company and
                // device_table, which nothing references by then.
                _db.execSQL("DROP TABLE IF EXISTS `measure_table`");
                _db.execSQL("DROP TABLE IF EXISTS `report_wear_table`");
                _db.execSQL("DROP TABLE IF EXISTS `company`");
                _db.execSQL("DROP TABLE IF EXISTS `report_table`");
                _db.execSQL("DROP TABLE IF EXISTS `device_table`");
                // mCallbacks is null when no callback was registered; each registered one is told
                // of the destructive migration after the tables are gone.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Callbacks' onCreate runs only for a new file, after the tables exist.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                // SQLite leaves foreign keys off on each new connection; the cascades need them on.
                _db.execSQL("PRAGMA foreign_keys = ON");
                // Sets up change tracking on this connection before any callback receives the
                // database.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Runs before the migration steps and removes any full-text sync triggers from the
                // file.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            /**
             * Runs after the migrations: a table that differs from version 7 makes Room throw
             * instead of opening the file.
             */
            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Capacity matches the ten columns. The Column arguments are name, type, not-null,
                // primary key position and default. ssid has position 1, as the first and only key
                // column, and 0 marks a column outside the key.
                final HashMap<String, TableInfo.Column> _columnsDeviceTable = new HashMap<String, TableInfo.Column>(10);
                _columnsDeviceTable.put("ssid", new TableInfo.Column("ssid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceTable.put("disc_iterations", new TableInfo.Column("disc_iterations", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceTable.put("tyre_iterations", new TableInfo.Column("tyre_iterations", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceTable.put("start_position", new TableInfo.Column("start_position", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceTable.put("clockwise", new TableInfo.Column("clockwise", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceTable.put("angle_range", new TableInfo.Column("angle_range", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceTable.put("front_disc_limit", new TableInfo.Column("front_disc_limit", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceTable.put("rear_disc_limit", new TableInfo.Column("rear_disc_limit", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceTable.put("tyre_limit", new TableInfo.Column("tyre_limit", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDeviceTable.put("firmware", new TableInfo.Column("firmware", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // No foreign keys or indices are expected, so the file's table must have none
                // either.
                final TableInfo _infoDeviceTable = new TableInfo("device_table", _columnsDeviceTable, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                // The label names the table and its entity class in the error text.
                final RoomOpenHelper.ValidationResult _resultDeviceTable = check(_db, _infoDeviceTable, "device_table(com.velnelin.laserexaminer.db.device.LEDevice)");
                // The first mismatch is returned at once, and the tables after it are not checked.
                if (_resultDeviceTable != null) {
                    return _resultDeviceTable;
                }
                // Fourteen columns, with nullability as in the CREATE statement: customer, maker,
                // model, km, device_ssid and company may be null.
                final HashMap<String, TableInfo.Column> _columnsReportTable = new HashMap<String, TableInfo.Column>(14);
                _columnsReportTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportTable.put("licence_plate", new TableInfo.Column("licence_plate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportTable.put("customer", new TableInfo.Column("customer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportTable.put("maker", new TableInfo.Column("maker", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportTable.put("model", new TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportTable.put("km", new TableInfo.Column("km", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportTable.put("start_date", new TableInfo.Column("start_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportTable.put("end_date", new TableInfo.Column("end_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportTable.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportTable.put("front_disc_limit", new TableInfo.Column("front_disc_limit", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportTable.put("rear_disc_limit", new TableInfo.Column("rear_disc_limit", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportTable.put("tire_limit", new TableInfo.Column("tire_limit", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportTable.put("device_ssid", new TableInfo.Column("device_ssid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportTable.put("company", new TableInfo.Column("company", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysReportTable = new HashSet<TableInfo.ForeignKey>(1);
                // The arguments are the referenced table, on-delete action, on-update action,
                // local columns and referenced columns, matching the SET NULL clause in the CREATE
                // statement.
                _foreignKeysReportTable.add(new TableInfo.ForeignKey("device_table", "SET NULL", "NO ACTION", Arrays.asList("device_ssid"), Arrays.asList("ssid")));
                final HashSet<TableInfo.Index> _indicesReportTable = new HashSet<TableInfo.Index>(1);
                // false means the index is not unique, since many reports can name the same
                // device.
                _indicesReportTable.add(new TableInfo.Index("index_report_table_device_ssid", false, Arrays.asList("device_ssid")));
                final TableInfo _infoReportTable = new TableInfo("report_table", _columnsReportTable, _foreignKeysReportTable, _indicesReportTable);
                final RoomOpenHelper.ValidationResult _resultReportTable = check(_db, _infoReportTable, "report_table(com.velnelin.laserexaminer.db.report.Report)");
                if (_resultReportTable != null) {
                    return _resultReportTable;
                }
                // Seven columns, all NOT NULL, and no keys to other tables.
                final HashMap<String, TableInfo.Column> _columnsCompany = new HashMap<String, TableInfo.Column>(7);
                _columnsCompany.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCompany.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCompany.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCompany.put("province", new TableInfo.Column("province", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCompany.put("city", new TableInfo.Column("city", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCompany.put("phone", new TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsCompany.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _infoCompany = new TableInfo("company", _columnsCompany, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final RoomOpenHelper.ValidationResult _resultCompany = check(_db, _infoCompany, "company(com.velnelin.laserexaminer.db.company.Company)");
                if (_resultCompany != null) {
                    return _resultCompany;
                }
                // Eight columns; note is the only nullable one.
                final HashMap<String, TableInfo.Column> _columnsReportWearTable = new HashMap<String, TableInfo.Column>(8);
                _columnsReportWearTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportWearTable.put("position", new TableInfo.Column("position", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportWearTable.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportWearTable.put("wear", new TableInfo.Column("wear", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportWearTable.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportWearTable.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportWearTable.put("report_id", new TableInfo.Column("report_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsReportWearTable.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysReportWearTable = new HashSet<TableInfo.ForeignKey>(1);
                // CASCADE on delete must match the CREATE statement, or validation reports this
                // table.
                _foreignKeysReportWearTable.add(new TableInfo.ForeignKey("report_table", "CASCADE", "NO ACTION", Arrays.asList("report_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesReportWearTable = new HashSet<TableInfo.Index>(1);
                _indicesReportWearTable.add(new TableInfo.Index("index_report_wear_table_report_id", false, Arrays.asList("report_id")));
                final TableInfo _infoReportWearTable = new TableInfo("report_wear_table", _columnsReportWearTable, _foreignKeysReportWearTable, _indicesReportWearTable);
                final RoomOpenHelper.ValidationResult _resultReportWearTable = check(_db, _infoReportWearTable, "report_wear_table(com.velnelin.laserexaminer.db.report.ReportWear)");
                if (_resultReportWearTable != null) {
                    return _resultReportWearTable;
                }
                // Four columns, all NOT NULL, with points compared as TEXT.
                final HashMap<String, TableInfo.Column> _columnsMeasureTable = new HashMap<String, TableInfo.Column>(4);
                _columnsMeasureTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMeasureTable.put("wear", new TableInfo.Column("wear", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMeasureTable.put("points", new TableInfo.Column("points", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMeasureTable.put("wear_id", new TableInfo.Column("wear_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMeasureTable = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysMeasureTable.add(new TableInfo.ForeignKey("report_wear_table", "CASCADE", "NO ACTION", Arrays.asList("wear_id"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesMeasureTable = new HashSet<TableInfo.Index>(1);
                _indicesMeasureTable.add(new TableInfo.Index("index_measure_table_wear_id", false, Arrays.asList("wear_id")));
                final TableInfo _infoMeasureTable = new TableInfo("measure_table", _columnsMeasureTable, _foreignKeysMeasureTable, _indicesMeasureTable);
                final RoomOpenHelper.ValidationResult _resultMeasureTable = check(_db, _infoMeasureTable, "measure_table(com.velnelin.laserexaminer.db.report.MeasureDB)");
                if (_resultMeasureTable != null) {
                    return _resultMeasureTable;
                }
                // Reached only when all five tables match; true lets the open continue.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            /**
             * Compares the expected table with the one in the file; null when they match.
             */
            private RoomOpenHelper.ValidationResult check(SupportSQLiteDatabase _db, TableInfo _expected, String _name) {
                // Reads the table's columns, foreign keys and indices as they stand in the file,
                // for comparison with the expected shape.
                final TableInfo _existing = TableInfo.read(_db, _expected.name);
                if (_expected.equals(_existing)) {
                    return null;
                }
                // false stops the open; the message prints the expected and found shapes one after
                // the other so the differing column or key can be spotted.
                return new RoomOpenHelper.ValidationResult(false, _name + ".\n Expected:\n" + _expected + "\n Found:\n" + _existing);
            }
        }, "2bfd5a0c7f1c29e4cf1c1d6ab3f6f7a1", "d7e0a8f5f2a3c1b49e6d0c8b7a5f4e31");
        // The helper that owns the file gets the configured name and this callback; a null name
        // gives an in-memory database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // Built by whichever factory the configuration carries, so this class does not choose the
        // SQLite implementation.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no full-text shadow tables and no views, so both maps are empty.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only these five names can be observed; a table added to the schema must also be listed
        // here, or writes to it go unnoticed by observers.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "device_table", "report_table", "company", "report_wear_table", "measure_table");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All five deletes commit together or not at all.
            super.beginTransaction();
            // Deferred, so the rows can go in any order within the transaction.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            // Parents go first, which the deferred check permits. With foreign keys on, deleting
            // devices sets the reports' device_ssid to NULL, and deleting reports cascades to
            // their wears and measures, so the last two deletes usually find little or nothing
            // left.
            _db.execSQL("DELETE FROM `device_table`");
            _db.execSQL("DELETE FROM `report_table`");
            _db.execSQL("DELETE FROM `company`");
            _db.execSQL("DELETE FROM `report_wear_table`");
            _db.execSQL("DELETE FROM `measure_table`");
            super.setTransactionSuccessful();
        } finally {
            // Runs even on failure; without setTransactionSuccessful the transaction rolls back.
            super.endTransaction();
            // The checkpoint copies the write-ahead log into the main file; the returned cursor is
            // closed at once because only the side effect is needed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when this call was nested
            // in an outer transaction that is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public ReportDao reportDao() {
        // Fast path without the lock; once set, the field is never replaced.
        if (_reportDao != null) {
            return _reportDao;
        } else {
            // Locks the database object itself, the same monitor the other two getters use, so
            // only one DAO of each kind is ever built.
            synchronized (this) {
                if (_reportDao == null) {
                    _reportDao = new ReportDao_Impl(this);
                }
                return _reportDao;
            }
        }
    }

    @Override
    public LEDeviceDao leDeviceDao() {
        // Same double-checked pattern as reportDao, for the device DAO.
        if (_lEDeviceDao != null) {
            return _lEDeviceDao;
        } else {
            synchronized (this) {
                if (_lEDeviceDao == null) {
                    _lEDeviceDao = new LEDeviceDao_Impl(this);
                }
                return _lEDeviceDao;
            }
        }
    }

    @Override
    public CompanyDao companyDao() {
        // Same pattern again, for the company DAO.
        if (_companyDao != null) {
            return _companyDao;
        } else {
            synchronized (this) {
                if (_companyDao == null) {
                    _companyDao = new CompanyDao_Impl(this);
                }
                return _companyDao;
            }
        }
    }
}
