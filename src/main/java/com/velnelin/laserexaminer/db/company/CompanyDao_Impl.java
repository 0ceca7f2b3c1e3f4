/*
 * Stores and reads the company record in the company table of a Room database. Inserts and updates
 * fill the same seven columns through bindCompany, and both reads build their result through
 * readCompany. Each write first asserts it is not inside a suspending transaction, then runs one
 * statement between beginTransaction and endTransaction. getCompany blocks and returns a value,
 * while loadCompany returns LiveData that re-runs the same query.
 */
package com.velnelin.laserexaminer.db.company;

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

import java.util.concurrent.Callable;

/**
 * Room-backed implementation of CompanyDao over the company table. Each write runs in its own
 * transaction; the LiveData read is recomputed whenever company changes.
 */
public final class CompanyDao_Impl implements CompanyDao {
    /**
     * Every statement, transaction and invalidation observer in this class goes through this
     * database.
     */
    private final RoomDatabase __db;

    /**
     * Built once in the constructor and reused by every insertCompany call.
     */
    private final EntityInsertionAdapter<Company> __insertionAdapterOfCompany;

    /**
     * The update statement keys on id, so it can only rewrite a row whose key already exists.
     */
    private final EntityDeletionOrUpdateAdapter<Company> __updateAdapterOfCompany;

    /**
     * Shared delete statement. Each acquire must be matched by a release, as removeCurrentCompany
     * does in its finally block.
     */
    private final SharedSQLiteStatement __preparedStmtOfRemoveCurrentCompany;

    public CompanyDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCompany = new EntityInsertionAdapter<Company>(__db) {
            @Override
            public String createQuery() {
                // A zero id is sent as NULL through nullif, so SQLite assigns a fresh key.
                return "INSERT OR ABORT INTO `company` (`id`,`name`,`address`,`province`,`city`,`phone`,`email`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Company value) {
                bindCompany(stmt, value);
            }
        };
        // The id is bound as parameter 1 (SET) and parameter 8 (WHERE) with the same value, so a
        // row keeps its key. For example, id 3 binds 3 twice and rewrites row 3 in place.
        this.__updateAdapterOfCompany = new EntityDeletionOrUpdateAdapter<Company>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `company` SET `id` = ?,`name` = ?,`address` = ?,`province` = ?,`city` = ?,`phone` = ?,`email` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Company value) {
                bindCompany(stmt, value);
                // Selects the row to update; an id that no row has writes nothing.
                stmt.bindLong(8, value.getId());
            }
        };
        this.__preparedStmtOfRemoveCurrentCompany = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes every row, not one. Afterwards getCompany returns null and loadCompany
                // observers receive null.
                final String _query = "DELETE FROM company";
                return _query;
            }
        };
    }

    /**
     * Binds the 7 columns in the order of the insert and update column lists.
     */
    private static void bindCompany(SupportSQLiteStatement stmt, Company value) {
        // The same id binding serves both statements. Only the insert turns 0 into NULL. In the
        // update, an id of 0 matches only a row whose stored id is 0.
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getName());
        stmt.bindString(3, value.getAddress());
        stmt.bindString(4, value.getProvince());
        stmt.bindString(5, value.getCity());
        stmt.bindString(6, value.getPhone());
        stmt.bindString(7, value.getEmail());
    }

    @Override
    public void insertCompany(Company company) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // With OR ABORT, inserting a nonzero id that is already stored throws.
            // setTransactionSuccessful is then skipped, so endTransaction rolls the insert back.
            __insertionAdapterOfCompany.insert(company);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateCompany(Company company) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle returns the number of rows changed. That count is dropped here, so a caller
            // cannot tell an update that matched nothing from one that succeeded.
            __updateAdapterOfCompany.handle(company);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void removeCurrentCompany() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction starts. It is released only after
        // endTransaction, and in finally, so it goes back even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveCurrentCompany.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfRemoveCurrentCompany.release(_stmt);
        }
    }

    @Override
    public Company getCompany() {
        final String _sql = "SELECT * FROM company";
        // The 0 is the number of bind arguments, because the query has no parameters.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // Reads the cursor directly, without copying it and without a cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // An empty table gives null; otherwise the first row.
            return _cursor.moveToFirst() ? readCompany(_cursor) : null;
        } finally {
            _cursor.close();
            // Returns the query object to Room's pool, so it must not be used after this point.
            _statement.release();
        }
    }

    @Override
    public LiveData<Company> loadCompany() {
        final String _sql = "SELECT * from company";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The callable runs again whenever the company table is invalidated while the LiveData is
        // observed. It reuses one query object across runs, which is why the object is not
        // released after each call.
        return __db.getInvalidationTracker().createLiveData(new String[]{"company"}, false, new Callable<Company>() {
            @Override
            public Company call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return _cursor.moveToFirst() ? readCompany(_cursor) : null;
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

    /**
     * Builds the company from the cursor's current row.
     */
    private static Company readCompany(Cursor _cursor) {
        // Columns are found by name, so a result set missing any of these seven columns throws
        // instead of giving a partial company.
        return new Company(
                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "address")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "province")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "city")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "phone")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "email")));
    }
}
