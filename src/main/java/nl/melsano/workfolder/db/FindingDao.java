/*
 * Stores and reads findings, mapped to PunchRecord, in the workfolder_findings table through the
 * query, replace, delete and rawQuery helpers of BaseDao. search and findByGuid build a selection
 * with bound ? arguments and walk the returned cursor. They turn each row into a PunchRecord with
 * fromCursor and close the cursor before returning. insert writes the same column names that
 * fromCursor reads back, so a column added to one must be added to the other. The cursor and
 * values fields are shared by every call on an instance.
 */
package nl.melsano.workfolder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.FindingColumns;
import nl.melsano.models.records2.PunchRecord;

public final class FindingDao extends BaseDao implements FindingColumns {
    private final String logTag = getClass().getSimpleName();
    /**
     * Holds the cursor of the latest query; each read method reassigns it and closes it before
     * returning.
     */
    private Cursor cursor;
    private ContentValues values;

    public FindingDao(SQLiteDatabase database) {
        super(database);
    }

    public final List<PunchRecord> search(final String dict) {
        final List<PunchRecord> items = new ArrayList<>();
        final List<String> args = new ArrayList<>();
        String selection = null;
        // A null, empty or lone "%" term means no filter: selection stays null and parameters is
        // an empty array, so every row is returned.
        if (!(TextUtils.isEmpty(dict) || dict.equals("%"))) {
            // Two copies are added because the selection has two placeholders, bound in order,
            // number then description. For dict "12" this gives "number LIKE ? OR description LIKE
            // ?" with ["%12%", "%12%"]; a % or _ inside dict still acts as a LIKE wildcard.
            args.add("%" + dict + "%");
            args.add("%" + dict + "%");
            selection = "number".concat(" LIKE ?");
            selection = selection.concat(" OR ");
            selection = selection.concat("description").concat(" LIKE ?");
        }
        final String[] parameters = args.toArray(new String[args.size()]);
        // No order argument is passed, so rows come back in the order SQLite yields them.
        cursor = super.query("workfolder_findings", columns, selection, parameters, null);
        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop runs zero
            // times and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                items.add(fromCursor(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return items;
    }

    public final PunchRecord findByGuid(final String recordGuid) {
        PunchRecord item = null;
        final String[] args = {recordGuid};
        // Each matching row overwrites item, so with several matches the one sorted last by
        // sort_seq is returned; with none the result is null.
        cursor = super.query("workfolder_findings", columns, "recordguid = ?", args, "sort_seq ASC");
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
     * Returns true when replace gives a positive result; a SQLiteConstraintException is logged as
     * a warning and turned into false instead of being thrown.
     */
    public final boolean insert(final PunchRecord item) {
        boolean isInserted;
        values = new ContentValues();
        values.put("project_rmtdbname", item.projectRmtDbName);
        values.put("project_recordguid", item.projectRecordGuid);
        values.put("parent_recordguid", item.parentRecordGuid);
        values.put("parent_iso_idt", item.parentIsoIdt);
        values.put("recordguid", item.recordGuid);
        values.put("number", item.punchNum);
        values.put("description", item.punchDes);
        values.put("record_guid_list_attachments", item.recordGuidListAttachments);
        values.put("solution", item.solution);
        values.put("remarks", item.remarks);
        values.put("date_in", item.dateIn);
        values.put("date_out", item.dateOut);
        try {
            isInserted = super.replace("workfolder_findings", values) > 0;
        } catch (SQLiteConstraintException e) {
            Log.w(logTag, e.getMessage());
            isInserted = false;
        }
        return isInserted;
    }

    /**
     * Deletes every row, then passes VACUUM to rawQuery so SQLite can rebuild the file and reclaim
     * the freed pages.
     */
    public final void clearAll() {
        super.delete("workfolder_findings", null, null);
        super.rawQuery("VACUUM");
    }

    /**
     * Copies each column the cursor carries into a new PunchRecord; a column missing from the
     * projection has index -1 and its field keeps its default. parent_iso_idt and number are read
     * as ints, the rest as strings. A null cursor yields an empty record, not null.
     */
    private static PunchRecord fromCursor(final Cursor cursor) {
        final PunchRecord item = new PunchRecord();
        if (cursor != null) {
            if (cursor.getColumnIndex("project_rmtdbname") != -1) {
                item.projectRmtDbName = cursor.getString(cursor.getColumnIndexOrThrow("project_rmtdbname"));
            }
            if (cursor.getColumnIndex("project_recordguid") != -1) {
                item.projectRecordGuid = cursor.getString(cursor.getColumnIndexOrThrow("project_recordguid"));
            }
            if (cursor.getColumnIndex("parent_recordguid") != -1) {
                item.parentRecordGuid = cursor.getString(cursor.getColumnIndexOrThrow("parent_recordguid"));
            }
            if (cursor.getColumnIndex("parent_iso_idt") != -1) {
                item.parentIsoIdt = cursor.getInt(cursor.getColumnIndexOrThrow("parent_iso_idt"));
            }
            if (cursor.getColumnIndex("recordguid") != -1) {
                item.recordGuid = cursor.getString(cursor.getColumnIndexOrThrow("recordguid"));
            }
            if (cursor.getColumnIndex("number") != -1) {
                item.punchNum = cursor.getInt(cursor.getColumnIndexOrThrow("number"));
            }
            if (cursor.getColumnIndex("description") != -1) {
                item.punchDes = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            }
            if (cursor.getColumnIndex("record_guid_list_attachments") != -1) {
                item.recordGuidListAttachments = cursor.getString(cursor.getColumnIndexOrThrow("record_guid_list_attachments"));
            }
            if (cursor.getColumnIndex("solution") != -1) {
                item.solution = cursor.getString(cursor.getColumnIndexOrThrow("solution"));
            }
            if (cursor.getColumnIndex("remarks") != -1) {
                item.remarks = cursor.getString(cursor.getColumnIndexOrThrow("remarks"));
            }
            if (cursor.getColumnIndex("date_in") != -1) {
                item.dateIn = cursor.getString(cursor.getColumnIndexOrThrow("date_in"));
            }
            if (cursor.getColumnIndex("date_out") != -1) {
                item.dateOut = cursor.getString(cursor.getColumnIndexOrThrow("date_out"));
            }
        }
        return item;
    }
}
