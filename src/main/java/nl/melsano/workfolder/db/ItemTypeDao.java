/*
 * Stores and reads per-project item type entries in the item_types table, mapped to ActionLog
 * objects. insertItemTypes stamps every entry with the owning project's guid and remote database
 * name, then writes the entries one by one through the private insert inside a transaction. getAll
 * and getByProject read rows back ordered by the action column and convert each one through
 * fromCursor. deleteByProject removes one project's entries and clear empties the table.
 */
package nl.melsano.workfolder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.models.records2.ActionLog;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.ItemTypeColumns;

public final class ItemTypeDao extends BaseDao implements ItemTypeColumns {
    private final String tag = getClass().getSimpleName();

    public ItemTypeDao(SQLiteDatabase database) {
        super(database);
    }

    public final List<ActionLog> getAll() {
        final List<ActionLog> itemTypes = new ArrayList<ActionLog>();
        String orderBy = "action";
        // A cursor with no rows yields an empty list, never null. Each row is converted on its own
        // by fromCursor.
        Cursor cursor =  super.query("item_types", columns, null, null, orderBy);
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                itemTypes.add(fromCursor(cursor));
            }
            cursor.close();
        }
        return itemTypes;
    }

    public final List<ActionLog> getByProject(String projectRecordGuid) {
        final List<ActionLog> itemTypes = new ArrayList<ActionLog>();
        // Only exact matches on project_record_guid are returned, so the entries insertItemTypes
        // stamped for this project come back here, sorted by action.
        String selectString = "project_record_guid = ?";
        String selectArgs[] = { projectRecordGuid };
        String orderBy = "action";
        Cursor cursor =  super.query("item_types", columns, selectString, selectArgs, orderBy);
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                itemTypes.add(fromCursor(cursor));
            }
            cursor.close();
        }
        return itemTypes;
    }

    /**
     * Only insertItemTypes calls this, and it sets the project fields first. The row is written
     * through the base replace helper, and the method returns true for a positive row id.
     * Constraint violations are logged and reported as false, so they never reach the caller's
     * transaction.
     */
    private boolean insert(ActionLog itemType) {
        try {
            ContentValues values = new ContentValues();
            values.put("project_record_guid", itemType.projectRecordGuid);
            values.put("project_rmt_rb_name", itemType.projectRmtDbName);
            values.put("item_type", itemType.itemType);
            values.put("item_type_des", itemType.itemTypeDes);
            values.put("item_type_des_short", itemType.itemTypeDesShort);
            values.put("action", itemType.action);
            values.put("action_details", itemType.actionDetails);
            values.put("TableName", itemType.tableName);

            long id = super.replace("item_types", values);
            return (id > 0);
        }
        catch (SQLiteConstraintException e) {
            Log.w(tag, e.getMessage());
        }
        return false;
    }

    /**
     * Returns the number of entries processed, not the number written: counter grows for every
     * item even when insert returns false. Each ActionLog in the list is changed in place to carry
     * the project's recordGuid and rmtDbName.
     */
    public final int insertItemTypes(List<ActionLog> itemTypes, ProjectRecord project) {
        int counter = 0;
        database.beginTransaction();
        try {
            for (ActionLog itemType : itemTypes) {
                itemType.projectRecordGuid = project.recordGuid;
                itemType.projectRmtDbName = project.rmtDbName;
                insert(itemType);
                counter++;
                // Lets other threads use the database between rows when it is contended. On
                // Android this commits the work done so far and opens a new transaction, so a
                // later failure rolls back only the rows written after the last yield.
                database.yieldIfContendedSafely();
            }
            // Reached only when the loop finishes. If anything escapes the loop, endTransaction in
            // the finally block closes the transaction without this mark, and the uncommitted
            // writes are discarded.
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

    public final boolean deleteByProject(String projectRecordGuid) {
        String selectString = "project_record_guid = ?";
        String selectArgs[] = { projectRecordGuid };
        int rows =  super.delete("item_types", selectString, selectArgs);
        // True when at least one row matched the guid. False for an unknown guid or for a project
        // with no entries.
        return (rows > 0);
    }

    public final void clear() {
        // All rows are deleted first, then VACUUM runs so SQLite can give back the file space they
        // occupied.
        super.delete("item_types", null, null);
        super.rawQuery("VACUUM");
    }

    private static ActionLog fromCursor(final Cursor cursor) {
        final ActionLog itemType = new ActionLog();

        if (cursor == null) {
            return itemType;
        }

        if (cursor.getColumnIndex("project_record_guid") != -1) {
            itemType.projectRecordGuid = cursor.getString(cursor.getColumnIndexOrThrow("project_record_guid"));
        }
        // This is the same column key that insert writes, so projectRmtDbName round-trips.
        if (cursor.getColumnIndex("project_rmt_rb_name") != -1) {
            itemType.projectRmtDbName = cursor.getString(cursor.getColumnIndexOrThrow("project_rmt_rb_name"));
        }
        if (cursor.getColumnIndex("item_type") != -1) {
            itemType.itemType = cursor.getString(cursor.getColumnIndexOrThrow("item_type"));
        }
        if (cursor.getColumnIndex("item_type_des") != -1) {
            itemType.itemTypeDes = cursor.getString(cursor.getColumnIndexOrThrow("item_type_des"));
        }
        if (cursor.getColumnIndex("item_type_des_short") != -1) {
            itemType.itemTypeDesShort = cursor.getString(cursor.getColumnIndexOrThrow("item_type_des_short"));
        }
        if (cursor.getColumnIndex("action") != -1) {
            itemType.action = cursor.getString(cursor.getColumnIndexOrThrow("action"));
        }
        if (cursor.getColumnIndex("action_details") != -1) {
            itemType.actionDetails = cursor.getString(cursor.getColumnIndexOrThrow("action_details"));
        }
        if (cursor.getColumnIndex("TableName") != -1) {
            itemType.tableName = cursor.getString(cursor.getColumnIndexOrThrow("TableName"));
        }

        return itemType;
    }
}
