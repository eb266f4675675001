/*
 * Keeps the workfolders of each project in the workfolders table, mapped to WorkfolderRecord, and
 * serves searches, lookups, counts and timestamp updates on them. Reads go through BaseDao query
 * and end in fromCursor; writes go through the private insert, which insertAll calls inside one
 * transaction. Rows carry a deleted flag: search hides flagged rows and purgeDeleted removes them.
 * items_updated_at_datetime holds a per-folder timestamp string whose reset value is also the
 * default getItemsUpdatedAt returns when no row matches. The cursor and values fields are shared
 * by the methods of one instance.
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

import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.WorkfolderSummaryColumns;
import nl.melsano.models.records2.WorkfolderRecord;

public final class WorkfolderDao extends BaseDao implements WorkfolderSummaryColumns {
    //region Class Variables
    private final String logTag = getClass().getSimpleName();
    /**
     * Cursor of the latest query, reassigned by each read method.
     */
    private Cursor cursor;
    /**
     * Row buffer rebuilt by each insert call.
     */
    private ContentValues values;
    //endregion

    //region Constructors
    public WorkfolderDao(SQLiteDatabase database) {
        super(database);
    }
    //endregion

    //region Public Methods
    public final List<WorkfolderRecord> search(final String projectRecordGuid,
                                               final String dict,
                                               final List<String> filters) {
        final List<WorkfolderRecord> items = new ArrayList<>();
        final List<String> args = new ArrayList<>();
        // The project guid goes first because project_record_guid = ? is the first placeholder;
        // every later args.add must follow the order in which placeholders are appended.
        args.add(projectRecordGuid);
        final StringBuilder selection = new StringBuilder();
        selection.append("deleted").append(" = 0");
        selection.append(" AND ").append("project_record_guid").append(" = ?");
        // filters must not be null. "SOU" and "UNCOMPLETE" each add percentage < 100, and any
        // other value must occur inside extra_search. For filters ["UNCOMPLETE", "A"] and dict "x"
        // the selection becomes "deleted = 0 AND project_record_guid = ? AND percentage < ? AND
        // extra_search LIKE ? AND (workfolder_description LIKE ? OR extra_search LIKE ?)" with
        // args [guid, "100", "%A%", "%x%", "%x%"].
        if (filters.size() > 0) {
            for (String filter : filters) {
                if (filter.equals("SOU") || filter.equals("UNCOMPLETE")) {
                    args.add("100");
                    selection.append(" AND ").append("percentage").append(" < ?");
                } else {
                    args.add("%".concat(filter).concat("%"));
                    selection.append(" AND ").append("extra_search").append(" LIKE ?");
                }
            }
        }
        if (!(dict == null || dict.isEmpty())) {
            args.add("%".concat(dict).concat("%"));
            args.add("%".concat(dict).concat("%"));
            // The parentheses keep the OR inside the text search, so it cannot sidestep the
            // deleted and project conditions joined by AND.
            selection.append(" AND (").append("workfolder_description").append(" LIKE ?");
            selection.append(" OR ").append("extra_search").append(" LIKE ?").append(")");
        }
        final String[] parameters = args.toArray(new String[args.size()]);
        cursor = super.query("workfolders", columns, selection.toString(), parameters, "sort_seq ASC");
        if (cursor != null) {
            // Rows are mapped only from an open cursor holding at least one row; otherwise the
            // empty list is returned after the cursor is closed.
            if (cursor.getCount() > 0 && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        try {
                            items.add(fromCursor(cursor));
                            if (cursor != null) {
                                cursor.moveToNext();
                            } else {
                                break;
                            }
                        } catch (IllegalStateException e) {
                            cursor.moveToNext();
                        }
                    }
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Returns the last matching row in sort_seq order, or null when none match.
     */
    public final WorkfolderRecord findByGuid(final String recordGuid) {
        WorkfolderRecord item = null;
        final String[] args = {recordGuid};
        cursor = super.query("workfolders", columns, "record_guid = ?", args, "sort_seq ASC");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                item = fromCursor(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return item;
    }

    public final WorkfolderRecord findByIsoAndProject(final int isoIdt, final String projectRecordGuid) {
        WorkfolderRecord item = null;
        // isoIdt is turned into text so both values can be bound; as in findByGuid, the last match
        // by sort_seq wins and no match gives null.
        final String[] args = {isoIdt + "", projectRecordGuid};
        final StringBuilder selection = new StringBuilder();
        selection.append("iso_idt").append(" = ?");
        selection.append(" AND ").append("project_record_guid").append(" = ?");
        cursor = super.query("workfolders", columns, selection.toString(), args, "sort_seq ASC");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                item = fromCursor(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return item;
    }

    /**
     * All inserts run in one transaction and the count rises once for each item handed to insert.
     * If a SQLiteConstraintException escapes, setTransactionSuccessful is skipped and
     * endTransaction in finally rolls back. yieldIfContendedSafely lets other threads use the
     * database between items, committing the rows written so far when it yields.
     */
    public final int insertAll(final List<WorkfolderRecord> items) {
        int numberOfRowsInserted = 0;
        database.beginTransaction();
        try {
            for (WorkfolderRecord item : items) {
                insert(item);
                numberOfRowsInserted++;
                database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            Log.w("Database", e.getMessage());
        } finally {
            database.endTransaction();
        }
        return numberOfRowsInserted;
    }

    /**
     * Returns true when at least one row with this guid was updated.
     */
    public final boolean updateAttachmentStatus(final String recordGuid, final int status) {
        final String[] args = {recordGuid};
        final ContentValues values = new ContentValues();
        values.put("attachment_status", status);
        return super.update("workfolders", values, "record_guid = ?", args) > 0;
    }

    public final boolean updateItemsUpdatedAt(final String projectRecordGuid,
                                              final int isoIdt,
                                              final String itemsUpdatedAt) {
        // isoIdt is an int, so writing it straight into the where text needs no quoting; the
        // project guid stays a bound argument.
        final String where = "iso_idt = " + isoIdt + " AND project_record_guid = ?";
        final String[] args = {projectRecordGuid};
        final ContentValues values = new ContentValues();
        values.put("items_updated_at_datetime", itemsUpdatedAt);
        return super.update("workfolders", values, where, args) > 0;
    }

    /**
     * Sets every folder of the project back to the same epoch string that getItemsUpdatedAt
     * returns when no row matches, so a reset folder and an unknown folder read alike.
     */
    public final boolean resetItemsUpdatedAt(final String projectRecordGuid) {
        final String[] args = {projectRecordGuid};
        final ContentValues values = new ContentValues();
        values.put("items_updated_at_datetime", "1970-01-01T00:00:00.000");
        return super.update("workfolders", values, "project_record_guid = ?", args) > 0;
    }

    /**
     * Starts from the epoch string and replaces it with the stored value of each matching row, so
     * the last row wins; a stored SQL NULL comes back as null.
     */
    public final String getItemsUpdatedAt(final String projectRecordGuid, final int isoIdt) {
        String itemsUpdatedAt = "1970-01-01T00:00:00.000";
        final String where = "iso_idt = " + isoIdt + " AND project_record_guid = ?";
        final String[] args = {projectRecordGuid};
        // This local array hides the interface's columns, so only these two columns are fetched.
        final String[] columns = {"iso_idt", "items_updated_at_datetime"};
        cursor = super.query("workfolders", columns, where, args, "iso_idt");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor.getColumnIndex("items_updated_at_datetime") != -1) {
                    final int index = cursor.getColumnIndexOrThrow("items_updated_at_datetime");
                    itemsUpdatedAt = cursor.getString(index);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return itemsUpdatedAt;
    }

    public final HashMap<String, Number> getCompletionStats(final String projectRecordGuid) {
        final HashMap<String, Number> stats = new HashMap<>();
        // The guid is written into the selection as an escaped SQL string literal
        final String quotedGuid = DatabaseUtils.sqlEscapeString(String.valueOf(projectRecordGuid));
        // The total counts rows with status 1, 2, 3 or 5; completed counts status 3 and failed
        // counts status 5.
        long numberOfItems = super.count("workfolders", "project_record_guid = " + quotedGuid
                + " AND (attachment_status = 1 OR attachment_status = 2 OR attachment_status = 5 OR attachment_status = 3)");
        long numberOfCompletedItems = super.count("workfolders", "project_record_guid = " + quotedGuid
                + " AND attachment_status = 3");
        long numberOfFailedItems = super.count("workfolders", "project_record_guid = " + quotedGuid
                + " AND attachment_status = 5");
        double completePercentage;
        // Example: total 10, completed 6 and failed 2 give (6 + 2) / 10 * 100 = 80. With total 0
        // this branch gives 0, but the check below sees 0 == 0 and sets 100.
        if (numberOfItems > 0) {
            completePercentage = ((double) (numberOfCompletedItems + numberOfFailedItems) / (double) numberOfItems) * 100;
        } else {
            completePercentage = 0;
        }
        if (numberOfItems == (numberOfCompletedItems + numberOfFailedItems)) {
            completePercentage = 100;
        }
        // Caps the result at 100.
        if (completePercentage > 100) {
            completePercentage = 100;
        }
        Log.d(logTag, "total: ".concat(String.valueOf(numberOfItems)));
        Log.d(logTag, "completed: ".concat(String.valueOf(numberOfCompletedItems)));
        Log.d(logTag, "failed: ".concat(String.valueOf(numberOfFailedItems)));
        Log.d(logTag, "percentage: %" + String.format("%.2f", completePercentage));
        // Counts are stored as Long and the percentage as Double, all under Number values keyed
        // "total", "completed", "failed" and "percentage".
        stats.put("total", numberOfItems);
        stats.put("completed", numberOfCompletedItems);
        stats.put("failed", numberOfFailedItems);
        stats.put("percentage", completePercentage);
        return stats;
    }

    /**
     * Removes every row flagged deleted = 1 and returns true only if at least one row was removed.
     */
    public final boolean purgeDeleted() {
        final String where = "deleted = 1";
        return super.delete("workfolders", where, null) > 0;
    }

    /**
     * Deletes every row, then passes VACUUM to rawQuery to reclaim the freed space.
     */
    public final void clearAll() {
        super.delete("workfolders", null, null);
        super.rawQuery("VACUUM");
    }

    /**
     * Removes all rows of one project, flagged deleted or not, then passes VACUUM to rawQuery.
     */
    public final void deleteByProject(final String projectRecordGuid) {
        final String where = "project_record_guid = ?";
        final String[] whereArgs = {projectRecordGuid};
        super.delete("workfolders", where, whereArgs);
        super.rawQuery("VACUUM");
    }
    //endregion

    //region Private Methods
    private boolean insert(final WorkfolderRecord item) {
        boolean isInserted;
        item.selfUpdatedAt = System.currentTimeMillis();
        values = new ContentValues();
        values.put("project_record_guid", item.projectRecordGuid);
        values.put("project_rmt_rb_name", item.projectRmtDbName);
        values.put("record_guid", item.recordGuid);
        values.put("iso_idt", item.isoIdt);
        values.put("workfolder_description", item.workfolderDes);
        values.put("extra_search", item.extraSearch);
        values.put("percentage", item.percentage);
        values.put("sort_seq", item.sortSeq);
        values.put("is_always_online", item.alwaysGetItemsOnline);
        values.put("deleted", item.deleted);
        values.put("attachment_version", item.attachmentVersion);
        values.put("attachment_label", item.attachmentLabel);
        values.put("attachment_recordguid", item.attachmentRecordGuid);
        values.put("attachment_status", item.attachmentDownloadStatus);
        values.put("self_updated_at", item.selfUpdatedAt);
        values.put("items_updated_at_datetime", item.itemsUpdatedAt);
        values.put("number_of_findings", item.numberOfFindings);
        values.put("number_of_attachments", item.numberOfAttachments);
        try {
            isInserted = super.replace("workfolders", values) > 0;
        } catch (SQLiteConstraintException e) {
            Log.w(logTag, e.getMessage());
            isInserted = false;
        }
        return isInserted;
    }

    /**
     * Maps the current row; each column is read only when its index lies in 0..count-1, so columns
     * absent from the projection leave defaults. is_always_online and deleted become true only for
     * the value 1. number_of_findings is read as a string, number_of_attachments as an int. A null
     * or empty cursor gives a blank record.
     */
    private static WorkfolderRecord fromCursor(final Cursor cursor) {
        final WorkfolderRecord item = new WorkfolderRecord();
        if (cursor != null && cursor.getCount() > 0) {
            final int count = cursor.getColumnCount();
            int i;
            i = cursor.getColumnIndex("rowid");
            if (i >= 0 && i < count) item.rowId = cursor.getLong(i);
            i = cursor.getColumnIndex("project_record_guid");
            if (i >= 0 && i < count) item.projectRecordGuid = cursor.getString(i);
            i = cursor.getColumnIndex("project_rmt_rb_name");
            if (i >= 0 && i < count) item.projectRmtDbName = cursor.getString(i);
            i = cursor.getColumnIndex("record_guid");
            if (i >= 0 && i < count) item.recordGuid = cursor.getString(i);
            i = cursor.getColumnIndex("iso_idt");
            if (i >= 0 && i < count) item.isoIdt = cursor.getInt(i);
            i = cursor.getColumnIndex("workfolder_description");
            if (i >= 0 && i < count) item.workfolderDes = cursor.getString(i);
            i = cursor.getColumnIndex("extra_search");
            if (i >= 0 && i < count) item.extraSearch = cursor.getString(i);
            i = cursor.getColumnIndex("percentage");
            if (i >= 0 && i < count) item.percentage = cursor.getDouble(i);
            i = cursor.getColumnIndex("sort_seq");
            if (i >= 0 && i < count) item.sortSeq = cursor.getInt(i);
            i = cursor.getColumnIndex("is_always_online");
            if (i >= 0 && i < count) item.alwaysGetItemsOnline = cursor.getInt(i) == 1;
            // Attachment
            i = cursor.getColumnIndex("attachment_label");
            if (i >= 0 && i < count) item.attachmentLabel = cursor.getString(i);
            i = cursor.getColumnIndex("attachment_recordguid");
            if (i >= 0 && i < count) item.attachmentRecordGuid = cursor.getString(i);
            i = cursor.getColumnIndex("attachment_version");
            if (i >= 0 && i < count) item.attachmentVersion = cursor.getInt(i);
            i = cursor.getColumnIndex("attachment_status");
            if (i >= 0 && i < count) item.attachmentDownloadStatus = cursor.getInt(i);
            // Status
            i = cursor.getColumnIndex("deleted");
            if (i >= 0 && i < count) item.deleted = cursor.getInt(i) == 1;
            i = cursor.getColumnIndex("self_updated_at");
            if (i >= 0 && i < count) item.selfUpdatedAt = cursor.getLong(i);
            i = cursor.getColumnIndex("items_updated_at_datetime");
            if (i >= 0 && i < count) item.itemsUpdatedAt = cursor.getString(i);
            // Summary
            i = cursor.getColumnIndex("number_of_findings");
            if (i >= 0 && i < count) item.numberOfFindings = cursor.getString(i);
            i = cursor.getColumnIndex("number_of_attachments");
            if (i >= 0 && i < count) item.numberOfAttachments = cursor.getInt(i);
        }
        return item;
    }
    //endregion
}
