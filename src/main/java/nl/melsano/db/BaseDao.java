/*
 * Gives table-level helpers that work on one open SQLiteDatabase supplied at construction. Each
 * helper checks isUnavailable, which returns false, and then delegates to the matching
 * SQLiteDatabase call. updateStatusById suits tables with id, status and updated_at columns, such
 * as the queue tables DatabaseManager creates.
 */
package nl.melsano.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public abstract class BaseDao {

    /**
     * Public and set once by the constructor; every helper uses it directly.
     */
    public SQLiteDatabase database;

    public BaseDao(SQLiteDatabase database) {
        this.database = database;
    }

    public final int delete(String table, String whereClause, String[] whereArgs) {
        if (this.isUnavailable()) {
            return 0;
        } else {
            return this.database.delete(table, whereClause, whereArgs);
        }
    }

    /**
     * SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails, instead of
     * throwing.
     */
    public final long insert(String table, ContentValues value) {
        if (this.isUnavailable()) {
            return 0;
        } else {
            return this.database.insert(table, null, value);
        }
    }

    /**
     * Runs INSERT OR REPLACE: a row that clashes on a primary or unique key is deleted and the new
     * row inserted. Failures throw SQLException instead of returning -1.
     */
    public final long replace(String table, ContentValues value) {
        if (this.isUnavailable()) {
            return 0;
        } else {
            return this.database.replaceOrThrow(table, null, value);
        }
    }

    /**
     * Passes no grouping or having clause. The caller owns the returned Cursor and must close it.
     */
    public final Cursor query(String table, String[] columns, String whereClause, String[] whereArgs, String orderBy) {
        if (this.isUnavailable()) {
            return null;
        } else {
            return this.database.query(table, columns, whereClause, whereArgs, null, null, orderBy);
        }
    }

    public final int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (this.isUnavailable()) {
            return 0;
        } else {
            return this.database.update(table, values, whereClause, whereArgs);
        }
    }

    /**
     * Runs the SQL text with no bind arguments, so any values must already be written into the
     * string.
     */
    public final Cursor rawQuery(String sqlQuery) {
        if (this.isUnavailable()) {
            return null;
        } else {
            return this.database.rawQuery(sqlQuery, null);
        }
    }

    /**
     * Writes only status and updated_at of the row with this id; an unknown id changes nothing.
     */
    protected final void updateStatusById(String table, long id, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("updated_at", System.currentTimeMillis());
        try {
            // The id is bound as a string, and SQLite's INTEGER affinity on the id column still
            // makes it match. A constraint failure is logged under the concrete class name and not
            // rethrown.
            update(table, values, "id = ?", new String[] {String.valueOf(id)});
        } catch (SQLiteConstraintException e) {
            Log.w(getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Unlike the other helpers, it does not check isUnavailable and runs the statement as given.
     */
    public final void execSql(String sql) {
        this.database.execSQL(sql);
    }

    /**
     * A null whereClause counts every row of the table.
     */
    public final long count(String table, String whereClause) {
        if (this.isUnavailable()) {
            return 0;
        } else {
            return DatabaseUtils.queryNumEntries(this.database, table, whereClause);
        }
    }

    // the open state is queried but never blocks an operation
    protected final boolean isUnavailable() {
        this.database.isOpen();
        return false;
    }

}
