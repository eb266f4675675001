/*
 * Stores and reads queued percentage changes for work items in the
 * queue_workfolder_items_percentage table, turning rows into WorkItem objects through fromCursor
 * and back through toContentValues. A caller inserts a WorkItem, which stamps its created and
 * updated times. Rows are then picked up by status: INQUEUE, one of FAIL, FATAL or RETRY, or
 * anything other than SUCCESS. Progress is written back through update or updateStatus, both keyed
 * by row id, and deleteById removes a row. Every list query sorts by ascending id.
 */
package nl.melsano.workfolder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.QueueItemPercentageColumns;
import nl.melsano.models.records.WorkItem;

/**
 * Implementing QueueItemPercentageColumns makes the inherited columns array the projection for
 * every query here.
 */
public final class QueueWorkfolderItemsPercentageDao extends BaseDao implements QueueItemPercentageColumns {

    private static final String TABLE = "queue_workfolder_items_percentage";
    private final String tag = this.getClass().getSimpleName();

    public QueueWorkfolderItemsPercentageDao(final SQLiteDatabase db) {
        super(db);
    }

    /**
     * Returns all rows whose status is not SUCCESS, queued and failed alike. Rows with a NULL
     * status are left out too, because SQL evaluates NULL != 'SUCCESS' as unknown.
     */
    public final List<WorkItem> getUnfinishedItems() {
        final List<WorkItem> items = new ArrayList<>();
        final Cursor c = super.query(TABLE, columns, "status != ?", new String[] {"SUCCESS"}, "id");
        if (c != null) {
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop
            // adds nothing and an empty list is returned.
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                items.add(fromCursor(c));
            }
            c.close();
        }
        return items;
    }

    /**
     * Returns rows whose status is FAIL, FATAL or RETRY, sorted by id.
     */
    public final List<WorkItem> getFailedItems() {
        final List<WorkItem> items = new ArrayList<>();
        final Cursor c = super.query(TABLE, columns, "status = ? OR status = ? OR status = ?", new String[] {"FAIL", "FATAL", "RETRY"}, "id");
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                items.add(fromCursor(c));
            }
            c.close();
        }
        return items;
    }

    /**
     * Returns only rows whose status is INQUEUE, sorted by id.
     */
    public final List<WorkItem> getQueuedItems() {
        final List<WorkItem> items = new ArrayList<>();
        final Cursor c = super.query(TABLE, columns, "status = ?", new String[] {"INQUEUE", }, "id");
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                items.add(fromCursor(c));
            }
            c.close();
        }
        return items;
    }

    /**
     * Stamps createdAt and updatedAt on the caller's own record before writing it, using two
     * separate clock reads that may differ by a millisecond. Returns the result of BaseDao.insert,
     * or -1 after logging a SQLite constraint violation.
     */
    @SuppressWarnings("ConstantConditions")
    public final long insert(final WorkItem record) {
        record.createdAt = System.currentTimeMillis();
        record.updatedAt = System.currentTimeMillis();
        try {
            return super.insert(TABLE, toContentValues(record));
        } catch (SQLiteConstraintException ex) {
            Log.w(tag, ex.getMessage());
            return -1;
        }
    }

    /**
     * Returns the row with the given id, or null when none matches. A null id builds the clause
     * "id = null", which matches no row in SQL.
     */
    @SuppressWarnings("ConstantConditions")
    public final WorkItem findById(Long id) {
        WorkItem result = null;
        final Cursor c = super.query(TABLE, columns, "id = " + id, new String[] {}, "id");
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                result = fromCursor(c);
            }
            c.close();
        }
        return result;
    }

    /**
     * Overwrites every mapped column of the row whose id equals record.id, after stamping
     * updatedAt. Returns true only if at least one row changed; on a constraint failure num stays
     * 0, so the result is false.
     */
    public final boolean update(final WorkItem record) {
        long num = 0; // number of rows affected
        record.updatedAt = System.currentTimeMillis();
        try {
            num = super.update(TABLE, toContentValues(record), "id = " + record.id, new String[] {});
        } catch (SQLiteConstraintException ex) {
            Log.w(tag, ex.getMessage());
        }
        return num > 0;
    }

    /**
     * Re-reads the stored row, changes only its status and time, and writes all of its columns
     * back. Constraint failures are logged and dropped, and because the method returns void the
     * caller cannot tell whether a row changed.
     */
    @SuppressWarnings("ConstantConditions")
    public final void updateStatus(long id, String status) {
        WorkItem workItemRecord = findById(id);
        workItemRecord.status = status;
        workItemRecord.updatedAt = System.currentTimeMillis();
        try {
            super.update(TABLE, toContentValues(workItemRecord), "id = " + workItemRecord.id, new String[] {});
        } catch (SQLiteConstraintException ex) {
            Log.w(tag, ex.getMessage());
        }
    }

    public final boolean deleteById(Long id) {
        return super.delete(TABLE, "id = " + id, null) > 0;
    }

    /**
     * Builds a WorkItem from the cursor's current row and sets only those fields whose column is
     * in the projection. A null cursor yields a WorkItem with nothing set.
     */
    private static WorkItem fromCursor(final Cursor c) {
        final WorkItem result = new WorkItem();
        if (c == null) return result;
        // getColumnIndex returns -1 for an absent column, so each guard runs before the throwing
        // lookup.
        if (c.getColumnIndex("id") != -1) result.id = c.getLong(c.getColumnIndexOrThrow("id"));
        if (c.getColumnIndex("project_record_guid") != -1)
            result.projectRecordGuid = c.getString(c.getColumnIndexOrThrow("project_record_guid"));
        if (c.getColumnIndex("project_rmt_db_name") != -1)
            result.projectRmtDbName = c.getString(c.getColumnIndexOrThrow("project_rmt_db_name"));
        if (c.getColumnIndex("record_guid") != -1)
            result.recordGuid = c.getString(c.getColumnIndexOrThrow("record_guid"));
        if (c.getColumnIndex("old_percentage") != -1)
            result.oldPercentage = c.getInt(c.getColumnIndexOrThrow("old_percentage"));
        if (c.getColumnIndex("new_percentage") != -1)
            result.newPercentage = c.getInt(c.getColumnIndexOrThrow("new_percentage"));
        if (c.getColumnIndex("item_type") != -1)
            result.itemType = c.getString(c.getColumnIndexOrThrow("item_type"));
        if (c.getColumnIndex("connections") != -1)
            result.connections = c.getString(c.getColumnIndexOrThrow("connections"));
        if (c.getColumnIndex("status") != -1)
            result.status = c.getString(c.getColumnIndexOrThrow("status"));
        if (c.getColumnIndex("created_at") != -1)
            result.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
        if (c.getColumnIndex("updated_at") != -1)
            result.updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"));
        if (c.getColumnIndex("tableName") != -1)
            result.tableName = c.getString(c.getColumnIndexOrThrow("tableName"));
        if (c.getColumnIndex("filePath") != -1)
            result.filePath = c.getString(c.getColumnIndexOrThrow("filePath"));
        if (c.getColumnIndex("itemDescription") != -1)
            result.itemDescription = c.getString(c.getColumnIndexOrThrow("itemDescription"));
        return result;
    }

    /**
     * Maps every WorkItem field except id to its column. Inserts therefore do not set id, and
     * updates leave it unchanged because the row is chosen by the where clause.
     */
    private static ContentValues toContentValues(final WorkItem record) {
        final ContentValues cv = new ContentValues();
        cv.put("project_record_guid", record.projectRecordGuid);
        cv.put("project_rmt_db_name", record.projectRmtDbName);
        cv.put("record_guid", record.recordGuid);
        cv.put("old_percentage", record.oldPercentage);
        cv.put("new_percentage", record.newPercentage);
        cv.put("item_type", record.itemType);
        cv.put("connections", record.connections);
        cv.put("status", record.status);
        cv.put("created_at", record.createdAt);
        cv.put("updated_at", record.updatedAt);
        cv.put("tableName", record.tableName);
        cv.put("filePath", record.filePath);
        cv.put("itemDescription", record.itemDescription);
        return cv;
    }

}
