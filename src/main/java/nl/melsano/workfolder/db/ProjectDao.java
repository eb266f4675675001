/*
 * Keeps the local projects table in step with ProjectRecord objects, with rows identified by
 * record_guid. searchProjects and getByGuid read rows through fromCursor, and insert and the bulk
 * insertAll write full rows built by fillValues. The updateX methods change one or a few columns
 * of the row with a given guid, and each returns whether any row matched. Rows carry a deleted
 * flag that searchProjects filters out and purgeDeleted removes for good. fillValues shares the
 * values field with the two write paths, so it must run right before the base insert or replace
 * that reads it.
 */
package nl.melsano.workfolder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.ProjectSyncColumns;

public final class ProjectDao extends BaseDao implements ProjectSyncColumns {
    private final String tag = getClass().getSimpleName();
    /**
     * Built by fillValues and read by insert and upsert straight after; each new fill replaces the
     * previous ContentValues.
     */
    private ContentValues values;
    /**
     * Holds the cursor of the latest query. Each search or lookup reassigns it and closes it
     * before returning.
     */
    private Cursor cursor;

    public ProjectDao(SQLiteDatabase database) {
        super(database);
    }

    public final List<ProjectRecord> searchProjects(String textInput, String user) {
        final List<ProjectRecord> projectRecordList = new ArrayList<ProjectRecord>();

        List<String> whereArgs = new ArrayList<String>();
        // Rows flagged deleted are always excluded. A null user skips the users filter, while an
        // empty user becomes "%%" and matches every non-null users value.
        String selectString = "deleted = 0";
        if (user != null) {
            whereArgs.add("%" + user + "%");
            selectString += " AND users LIKE ?";
        }
        if (textInput != null && !textInput.isEmpty()) {
            // Three copies of the pattern fill the placeholders for num, name and rmt_db_name,
            // after the user argument when present. SQLite binds arguments by position, so the
            // order of adds must match the order of the clauses. For input "12", a row whose num
            // is 112 also matches, because LIKE compares the number's text.
            whereArgs.add("%" + textInput + "%");
            whereArgs.add("%" + textInput + "%");
            whereArgs.add("%" + textInput + "%");

            selectString += " AND (num LIKE ? OR name LIKE ? OR rmt_db_name LIKE ?) ";
        }

        String[] selectArgs = whereArgs.toArray(new String[whereArgs.size()]);
        cursor = super.query("projects", columns, selectString, selectArgs, "sort_seq ASC");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        projectRecordList.add(fromCursor(cursor));
                        cursor.moveToNext();
                    }
                }
            }
            cursor.close();
        }

        return projectRecordList;
    }

    public final ProjectRecord getByGuid(String recordGuid) {
        String[] selectArgs = { recordGuid };
        // When no row matches, this fresh ProjectRecord is returned, so callers get default fields
        // rather than null. If several rows share the guid, the loop keeps the last one in
        // sort_seq order.
        ProjectRecord projectRecord = new ProjectRecord();

        cursor =  super.query("projects", columns, "record_guid = ?", selectArgs, "sort_seq ASC");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        projectRecord = fromCursor(cursor);
                        cursor.moveToNext();
                    }
                }
            }
            cursor.close();
        }

        return projectRecord;
    }

    public final boolean insert(ProjectRecord record) {
        // Must run first, because the base insert reads the values field it fills.
        fillValues(record);

        try {
            long id = super.insert("projects", values);
            return (id > 0);
        }
        catch (SQLiteConstraintException e) {
            // A constraint violation is logged at debug level and returned as false rather than
            // thrown.
            Log.d(tag, e.getMessage());
        }
        return false;
    }

    /**
     * Writes the full row through the base replace helper instead of insert. insertAll calls it
     * for every record.
     */
    private boolean upsert(ProjectRecord record) {
        fillValues(record);
        try {
            long id = super.replace("projects", values);
            return (id > 0);
        }
        catch (SQLiteConstraintException e) {
            Log.w(tag, e.getMessage());
        }
        return false;
    }

    public final boolean updateName(String recordGuid, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);

        String whereClause = "record_guid = ?";
        String[] whereArgs = { recordGuid };

        int counter = 0;
        try {
            // A constraint violation returns false at once. Otherwise the result is true when at
            // least one row with the guid was renamed.
            counter = super.update("projects", values, whereClause, whereArgs);
        }
        catch (SQLiteConstraintException e) {
            Log.w(tag, e.getMessage());
            return false;
        }
        return (counter > 0);
    }

    /**
     * Returns how many records went through upsert, failures included, because upsert's result is
     * ignored. yieldIfContendedSafely commits the work done so far whenever it yields. If an
     * exception later ends the loop, only the rows written since the last yield are rolled back.
     */
    public final int insertAll(List<ProjectRecord> records) {
        int counter = 0;
        database.beginTransaction();
        try {
            for (ProjectRecord record : records) {
                upsert(record);
                counter++;
                database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();
        }
        catch (SQLiteConstraintException e) {
            Log.w("Database", e.getMessage());
        }
        finally {
            database.endTransaction();
        }
        return counter;
    }

    public final void clear() {
        super.delete("projects", null, null);
        super.rawQuery("VACUUM");
    }

    public final boolean updateUsers(String recordGuid, String users) {
        ContentValues values = new ContentValues();
        // Stored as given. searchProjects later matches this text by substring, so any fragment of
        // it selects the project.
        values.put("users", users);

        String whereClause = "record_guid = ?";
        String[] whereArgs = { recordGuid };

        int counter = 0;
        try {
            counter = super.update("projects", values, whereClause, whereArgs);
        }
        catch (SQLiteConstraintException e) {
            Log.w(tag, e.getMessage());
            return false;
        }
        return (counter > 0);
    }

    public final boolean markActivated(String recordGuid) {
        String whereClause = "record_guid = ?";
        String[] whereArgs = { recordGuid };

        ContentValues values = new ContentValues();
        // Sets the flag to 1, which is the only value fromCursor reads back as activated.
        values.put("is_activated", 1);
        int rows = super.update("projects", values, whereClause, whereArgs);

        return (rows > 0);
    }

    public final boolean updateWorkfoldersUpdatedAt(String recordGuid, String datetime) {
        String whereClause = "record_guid = ?";
        String[] whereArgs = { recordGuid };

        ContentValues values = new ContentValues();
        // String.valueOf turns a null datetime into the text "null", not a SQL NULL, and that text
        // is what gets stored.
        values.put("workfolders_updated_at_datetime", String.valueOf(datetime));
        int rows = super.update("projects", values, whereClause, whereArgs);

        return (rows > 0);
    }

    public final boolean updateItemsUpdatedAt(String recordGuid, String datetime) {
        String whereClause = "record_guid = ?";
        String[] whereArgs = { recordGuid };

        ContentValues values = new ContentValues();
        values.put("items_updated_at_datetime", String.valueOf(datetime));
        int rows = super.update("projects", values, whereClause, whereArgs);

        return (rows > 0);
    }

    public final boolean updateStatus(String recordGuid, String status) {
        String whereClause = "record_guid = ?";
        String[] whereArgs = { recordGuid };

        ContentValues values = new ContentValues();
        values.put("update_status", status);
        int rows = super.update("projects", values, whereClause, whereArgs);

        return (rows > 0);
    }

    public final boolean updateAttachmentDownloadStatus(String recordGuid, int status) {
        String whereClause = "record_guid = ?";
        String[] whereArgs = { recordGuid };

        ContentValues values = new ContentValues();
        values.put("attachment_download_status", status);
        int rows = super.update("projects", values, whereClause, whereArgs);

        return (rows > 0);
    }

    public final boolean updateAttachmentDownload(String recordGuid, int status, HashMap<String,Number> data) {
        // data must hold "percentage" as a Double and "total", "completed" and "failed" as Long
        // values. A missing key fails on unboxing with a NullPointerException, and an Integer or
        // other Number subtype fails the cast.
        double percentage = (Double) data.get("percentage");
        long total = (Long) data.get("total");
        long completed = (Long) data.get("completed");
        long failed = (Long) data.get("failed");

        String whereClause = "record_guid = ?";
        String[] whereArgs = { recordGuid };

        ContentValues values = new ContentValues();
        values.put("attachment_download_status", status);
        values.put("attachment_download_percentage", percentage);
        values.put("attachment_download_total", total);
        values.put("attachment_download_completed", completed);
        values.put("attachment_download_failed", failed);
        // All five progress columns change in one UPDATE statement, so a reader never sees the
        // status and counts from different calls.
        int rows = super.update("projects", values, whereClause, whereArgs);

        return (rows > 0);
    }

    public final boolean purgeDeleted() {
        // Only rows whose deleted column equals 1 are removed. Returns false when none were
        // flagged.
        String whereClause = "deleted = 1";
        int rows = super.delete("projects", whereClause, null);
        return (rows > 0);
    }

    private static ProjectRecord fromCursor(final Cursor cursor) {
        final ProjectRecord record = new ProjectRecord();

        // An empty cursor returns a record with default fields before any column is looked up.
        if (cursor == null || cursor.getCount() <= 0)
            return record;

        int colCount = cursor.getColumnCount();
        int colIndex;

        colIndex = cursor.getColumnIndex("rowid");
        // A column is copied only when its index lies within the cursor's columns. A missing
        // column gives -1, which takes the empty branch and leaves the field at its default.
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.rowId = cursor.getLong(colIndex);
        }

        colIndex = cursor.getColumnIndex("record_guid");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.recordGuid = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("num");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.num = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("name");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.name = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("rmt_db_name");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.rmtDbName = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("sort_seq");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.sortSeq = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("deleted");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            // Only 1 reads as true; 0 or any other number reads as false.
            record.deleted = cursor.getInt(colIndex) == 1 ? true : false;
        }

        colIndex = cursor.getColumnIndex("is_activated");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.isActivated = cursor.getInt(colIndex) == 1 ? true : false;
        }

        colIndex = cursor.getColumnIndex("attachment_download_status");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.attachmentDownloadStatus = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("attachment_download_percentage");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.attachmentDownloadPercentage = cursor.getDouble(colIndex);
        }

        colIndex = cursor.getColumnIndex("attachment_download_total");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.attachmentDownloadTotal = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("attachment_download_completed");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.attachmentDownloadCompleted = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("attachment_download_failed");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.attachmentDownloadFailed = cursor.getInt(colIndex);
        }

        colIndex = cursor.getColumnIndex("workfolders_updated_at_datetime");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.workfoldersUpdatedAt = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("items_updated_at_datetime");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.itemsUpdatedAt = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("update_status");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.updateStatus = cursor.getString(colIndex);
        }

        colIndex = cursor.getColumnIndex("users");
        if (colIndex < 0 || colIndex >= colCount) {}
        else {
            record.user = cursor.getString(colIndex);
        }

        return record;
    }

    private void fillValues(ProjectRecord record) {
        values = new ContentValues();
        values.put("record_guid", record.recordGuid);
        values.put("num", record.num);
        values.put("name", record.name);
        values.put("rmt_db_name", record.rmtDbName);
        values.put("sort_seq", record.sortSeq);
        // A true boolean is stored as 1, which fromCursor reads back as true.
        values.put("deleted", record.deleted);
        values.put("is_activated", record.isActivated);
        values.put("attachment_download_status", record.attachmentDownloadStatus);
        values.put("attachment_download_percentage", record.attachmentDownloadPercentage);
        values.put("attachment_download_total", record.attachmentDownloadTotal);
        values.put("attachment_download_completed", record.attachmentDownloadCompleted);
        values.put("attachment_download_failed", record.attachmentDownloadFailed);
        // Both timestamps are written as this fixed epoch text whatever the record holds, so every
        // insert or upsert resets them. updateWorkfoldersUpdatedAt and updateItemsUpdatedAt set
        // other values afterwards.
        values.put("workfolders_updated_at_datetime", "1970-01-01T00:00:00.000");
        values.put("items_updated_at_datetime", "1970-01-01T00:00:00.000");
        values.put("update_status", record.updateStatus);
        values.put("users", record.user);
    }

    /**
     * Returns the number of records in the projects database table.
     *
     * @return the number of entries or 0 if the database is unavailable
     */
    public final long count() {
        if (super.isUnavailable()) {
            return 0;
        }
        // Counts every row, including those still flagged deleted, because no selection is given.
        return DatabaseUtils.queryNumEntries(database, "projects");
    }
}
