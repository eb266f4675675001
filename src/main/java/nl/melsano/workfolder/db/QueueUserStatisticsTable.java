/*
 * Writes TimeEntry records into a queue table, reads one back by id, and changes only a row's
 * status. Every statement goes through the BaseDao helpers, using the fixed table name.
 * toContentValues turns a record into column values for insert, and fromCursor turns a result row
 * back into a record. Insert stamps the record's timestamps first, so a new row always leaves with
 * both set.
 */
package nl.melsano.workfolder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.QueueUserStatisticsColumns;
import nl.melsano.models.records.TimeEntry;

/**
 * Same queue pattern as QueueAttachmentUploadDao, over queue_user_statistics with TimeEntry rows
 * (one row per project opened, sent by ProgramStatisticsJob).
 */
public final class QueueUserStatisticsTable extends BaseDao implements QueueUserStatisticsColumns {

    private static final String TABLE = "queue_user_statistics";
    /**
     * Since the class is final, this is always "QueueUserStatisticsTable", the tag of every
     * warning it logs.
     */
    private final String tag = getClass().getSimpleName();

    public QueueUserStatisticsTable(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Stamps both timestamps on the passed record. Returns the new row id, or -1 when the row was
     * not written.
     */
    public long insert(TimeEntry record) {
        // Any createdAt or updatedAt the caller set is overwritten; equal stamps mark a row that
        // has not yet been updated.
        record.createdAt = System.currentTimeMillis();
        record.updatedAt = record.createdAt;
        long rowId = -1;
        // Only a constraint failure is caught and logged, leaving rowId at -1; any other exception
        // reaches the caller.
        try {
            rowId = super.insert(TABLE, toContentValues(record));
        } catch (SQLiteConstraintException e) {
            Log.w(tag, e.getMessage());
        }
        return rowId;
    }

    /**
     * Returns null when no row has this id.
     */
    public TimeEntry getById(long id) {
        TimeEntry record = null;
        // The id is passed as a bound string argument; with at most one matching row, the "id"
        // ordering changes nothing.
        final Cursor c = super.query(TABLE, columns, "id = ?", new String[] {String.valueOf(id)}, "id");
        if (c != null) {
            // An empty cursor makes moveToFirst false, so record stays null.
            if (c.moveToFirst()) {
                record = fromCursor(c);
            }
            c.close();
        }
        return record;
    }

    /**
     * Writes only status and updated_at. An unknown id changes nothing.
     */
    public void updateStatus(long id, String status) {
        super.updateStatusById(TABLE, id, status);
    }

    private static TimeEntry fromCursor(Cursor c) {
        final TimeEntry e = new TimeEntry();
        // Each field is read only when the cursor has that column; fields whose columns are
        // missing keep TimeEntry's defaults.
        if (c.getColumnIndex("id") != -1)
            e.id = c.getLong(c.getColumnIndexOrThrow("id"));

        if (c.getColumnIndex("username") != -1)
            e.username = c.getString(c.getColumnIndexOrThrow("username"));

        if (c.getColumnIndex("project_rmt_db_name") != -1)
            e.projectRmtDbName = c.getString(c.getColumnIndexOrThrow("project_rmt_db_name"));

        if (c.getColumnIndex("project_record_guid") != -1)
            e.projectRecordGuid = c.getString(c.getColumnIndexOrThrow("project_record_guid"));

        if (c.getColumnIndex("project_record_num") != -1)
            e.projectNum = c.getInt(c.getColumnIndexOrThrow("project_record_num"));

        if (c.getColumnIndex("project_date") != -1)
            e.date = c.getString(c.getColumnIndexOrThrow("project_date"));

        if (c.getColumnIndex("status") != -1)
            e.status = c.getString(c.getColumnIndexOrThrow("status"));

        if (c.getColumnIndex("created_at") != -1)
            e.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));

        if (c.getColumnIndex("updated_at") != -1)
            e.updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"));
        return e;
    }

    /**
     * id is not written, so the table assigns it on insert.
     */
    private static ContentValues toContentValues(TimeEntry record) {
        final ContentValues values = new ContentValues();
        values.put("username", record.username);
        values.put("project_rmt_db_name", record.projectRmtDbName);
        values.put("project_record_guid", record.projectRecordGuid);
        // The record's projectNum field is stored in the project_record_num column, matching
        // fromCursor.
        values.put("project_record_num", record.projectNum);
        values.put("project_date", record.date);
        // A null status is stored as SQL NULL rather than skipped.
        values.put("status", record.status);
        values.put("created_at", record.createdAt);
        values.put("updated_at", record.updatedAt);
        return values;
    }
}
