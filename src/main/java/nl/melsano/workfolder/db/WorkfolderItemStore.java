/*
 * Reads and writes rows of the workfolder_items SQLite table as ItemRecord objects. The finder
 * methods build a WHERE clause and a matching argument list step by step, run them through the
 * query helper of BaseDao, and turn each cursor row into an ItemRecord with cursorToItem; writes
 * go the other way through toContentValues. Updates and inserts each run in their own transaction
 * on the shared database handle, and insertItems wraps many single inserts in one outer
 * transaction. Each single insert also reports a change for the item's project to
 * DatabaseManager.workfolders, passing along the caller's change source.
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
import nl.melsano.db.DatabaseManager;
import nl.melsano.db.columns.WorkfolderItemColumns;
import nl.melsano.models.records2.ItemRecord;

public final class WorkfolderItemStore extends BaseDao implements WorkfolderItemColumns {

    /**
     * Tag for the warnings logged when a write hits a constraint; it holds the simple class name.
     */
    private final String logTag = this.getClass().getSimpleName();

    /**
     * Hands the open database to BaseDao, whose query, update, replace, delete and execSql helpers
     * every method here goes through.
     */
    public WorkfolderItemStore(final SQLiteDatabase database) {
        super(database);
    }

    /**
     * Returns the items of one project and iso_idt, filtered by type and by a text search, sorted
     * by sort_seq. An empty type list keeps only type S rows, and one non-blank entry keeps that
     * type. A single blank entry adds no type filter, and two or more entries become an OR group.
     * Each SOU entry also drops rows whose percentage is 100. A non-empty query matches
     * item_description or extra_search anywhere in the text.
     */
    public final List<ItemRecord> findItems(final String projectRecordGuid, final int isoIdt, final String query, final List<String> lstTypes) {

        List<ItemRecord> lstItems = new ArrayList<ItemRecord>();

        List<String> lstParams = new ArrayList<String>();

        // isoIdt is an int, so it is joined into the SQL as its decimal text; every other value
        // goes through a ? placeholder, and each step below appends its argument together with its
        // placeholder so the two stay in the same order.
        String sqlClauses = "iso_idt = " + isoIdt
                + " AND project_record_guid = ?";

        lstParams.add(projectRecordGuid);

        // An empty type list falls back to type S rows only.
        if (lstTypes.size() == 0) {
            lstParams.add("S");
            sqlClauses += " AND item_type = ?";

        } else if (lstTypes.size() == 1) {
            // A single blank entry (an empty filter) gives every type.
            if (!lstTypes.get(0).isEmpty()) {
                lstParams.add(lstTypes.get(0));
                sqlClauses += " AND item_type = ?";
            }
        } else if (lstTypes.size() > 1) {
            // The first entry opens the OR group. The loop then skips null or blank entries and
            // any entry equal to the first, so a repeat of the first entry adds no term, while
            // each repeat of a later entry adds one more OR term.
            lstParams.add(lstTypes.get(0));
            sqlClauses += " AND (item_type = ?";
            for (final String type : lstTypes) {
                if (!(type == null || type.isEmpty()) && !type.equals(lstTypes.get(0))) {
                    lstParams.add(type);
                    sqlClauses += " OR item_type = ?";
                }
            }
            sqlClauses += ")";
        }
        // Each occurrence of SOU in the list appends one more percentage != 100 condition, so
        // listing it twice repeats the same test.
        if (lstTypes.size() > 0) {
            for (final String type : lstTypes) {
                if (type.equals("SOU")) {
                    lstParams.add("100");
                    sqlClauses += " AND percentage != ?";
                }
            }
        }

        // A null or empty query adds no search filter; otherwise the same %query% pattern is bound
        // twice, once per LIKE, so it matches a substring of either column.
        if (query != null && !query.isEmpty()) {
            lstParams.add("%" + query + "%");
            lstParams.add("%" + query + "%");
            sqlClauses += " AND (item_description LIKE ?"
                    + " OR extra_search LIKE ?)"; }

        // Example: types [X, SOU], isoIdt 3 and query ab give iso_idt = 3 AND project_record_guid
        // = ? AND (item_type = ? OR item_type = ?) AND percentage != ? AND (item_description LIKE
        // ? OR extra_search LIKE ?), with arguments guid, X, SOU, 100, %ab%, %ab%.
        final String[] arrParams = lstParams.toArray(new String[lstParams.size()]);

        final Cursor cursor = super.query("workfolder_items", columns,
                sqlClauses, arrParams, "sort_seq ASC");

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop adds
        // nothing and an empty list is returned; a null cursor also yields an empty list.
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                lstItems.add(cursorToItem(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }

        return lstItems;
    }

    /**
     * Returns one project's items in one workfolder in sort_seq order, with no type or iso_idt
     * filter. Rows whose item_description is null or empty are read but left out of the list, so
     * the result can be shorter than the number of matching rows.
     */
    public final List<ItemRecord> findItemsByWorkfolder(final String projectRecordGuid, final String workfolderRecordGuid) {
        List<ItemRecord> lstItems = new ArrayList<ItemRecord>();
        String whereClause = "workfolder_record_guid = ?"
                + " AND project_record_guid = ?";

        List<String> lstParams = new ArrayList<String>();
        // Argument order must follow the clause: workfolder guid first, then project guid.
        lstParams.add(workfolderRecordGuid);
        lstParams.add(projectRecordGuid);

        final String[] arrParams = lstParams.toArray(new String[lstParams.size()]);

        final Cursor cursor = super.query("workfolder_items", columns, whereClause, arrParams, "sort_seq ASC");

        if (cursor != null) {
            ItemRecord item;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                item = cursorToItem(cursor);
                if (!(item.itemDescription == null || item.itemDescription.isEmpty())) {
                    lstItems.add(item);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        return lstItems;
    }

    /**
     * Filters the same way as findItems, limited to rows whose record_guid_parent equals
     * recordGuidParent. Here query must be non-null, because it is checked only for emptiness
     * before the LIKE terms are built; an empty string adds no search filter.
     */
    public final List<ItemRecord> findChildItems(final String projectRecordGuid, final String recordGuidParent, final int isoIdt, final String query, final List<String> lstTypes) {
        List<ItemRecord> lstItems = new ArrayList<ItemRecord>();
        List<String> lstParams = new ArrayList<String>();

        String sqlClauses = "iso_idt = " + isoIdt
                + " AND project_record_guid = ?"
                + " AND record_guid_parent = ?";

        // Project guid, then parent guid, matching the two placeholders that follow iso_idt.
        lstParams.add(projectRecordGuid);
        lstParams.add(recordGuidParent);

        // The type filtering and the SOU percentage rule follow the same steps as in findItems.
        if (lstTypes.size() == 0) {
            lstParams.add("S");
            sqlClauses += " AND item_type = ?";
        } else if (lstTypes.size() == 1) {
            // A single blank entry (an empty filter) gives every type.
            if (!lstTypes.get(0).isEmpty()) {
                lstParams.add(lstTypes.get(0));
                sqlClauses += " AND item_type = ?";
            }
        } else if (lstTypes.size() > 1) {
            lstParams.add(lstTypes.get(0));
            sqlClauses += " AND (item_type = ?";
            for (String type : lstTypes) {
                if (!(type == null || type.isEmpty()) && !type.equals(lstTypes.get(0))) {
                    lstParams.add(type);
                    sqlClauses += " OR item_type = ?";
                }
            }
            sqlClauses += ")";
        }

        if (lstTypes.size() > 0) {
            for (final String type : lstTypes) {
                if (type.equals("SOU")) {
                    lstParams.add("100");
                    sqlClauses += " AND percentage != ?";
                }
            }
        }

        if (!query.isEmpty()) {
            lstParams.add("%" + query + "%");
            lstParams.add("%" + query + "%");
            sqlClauses += " AND (item_description LIKE ?"
                    + " OR extra_search LIKE ?)"; }

        final String[] arrParams = lstParams.toArray(new String[lstParams.size()]);

        final Cursor cursor = super.query("workfolder_items", columns, sqlClauses, arrParams, "sort_seq ASC");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                lstItems.add(cursorToItem(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return lstItems;
    }

    /**
     * Finds the type S row linked to a subassembly. If several rows match, the loop overwrites
     * item on each row, so the last one in sort_seq order is returned; with no match, or a null
     * cursor, the result is null.
     */
    public final ItemRecord findSubassemblyItem(final String subassemblyGuid) {

        String sql = "record_guid_subassembly = ? AND item_type = ?";
        String[] params = {subassemblyGuid, "S"};

        final Cursor cursor = super.query("workfolder_items", columns, sql, params, "sort_seq ASC");

        ItemRecord item = null;

        if (cursor != null) {

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                item = cursorToItem(cursor);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return item;
    }

    public final List<ItemRecord> findItemsBySubassembly(final String subassemblyGuid) {
        List<ItemRecord> lstItems = new ArrayList<ItemRecord>();
        String sql = "record_guid_subassembly = ? AND item_type = ?";
        String[] params = {subassemblyGuid, "I"};

        final Cursor cursor = super.query("workfolder_items", columns, sql, params, "item_code");

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                lstItems.add(cursorToItem(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }

        return lstItems;
    }

    /**
     * Looks up a row by record_guid; like findSubassemblyItem it keeps the last row read and
     * returns null when none matches.
     */
    public final ItemRecord findItemByGuid(final String recordGuid) {

        String sql = "record_guid = ?";
        String[] params = {recordGuid};

        final Cursor cursor = super.query("workfolder_items", columns, sql, params, "sort_seq");

        ItemRecord item = null;

        if (cursor != null) {

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                item = cursorToItem(cursor);

                cursor.moveToNext();
            }

            cursor.close();
        }

        return item;
    }

    /**
     * Sets percentage and percentage_switch_status on the row with this record_guid. Returns true
     * only when the update touched at least one row; on a constraint failure the warning is
     * logged, the transaction ends without being marked successful so the change is rolled back,
     * and false is returned.
     */
    public final boolean updatePercentage(final String recordGuid, final int percentage, final String percentageSwitchStatus) {
        boolean success = false;
        String whereClause = "record_guid = ?";
        String[] params = {recordGuid};

        ContentValues values = new ContentValues();
        // Both values are put as strings; a percentage of 75 is stored as the text 75.
        values.put("percentage", String.valueOf(percentage));
        values.put("percentage_switch_status", String.valueOf(percentageSwitchStatus));
        database.beginTransaction();

        try {
            success = (super.update("workfolder_items", values, whereClause, params) > 0);
            database.setTransactionSuccessful();
        } catch (SQLiteConstraintException sqle) {
            Log.w(logTag, sqle.getMessage());
            success = false;
        } finally {
            database.endTransaction();
        }

        return success;
    }

    /**
     * Works like updatePercentage but changes only percentage_switch_status, leaving percentage as
     * it is.
     */
    public final boolean updatePercentageSwitchStatus(final String recordGuid, final String percentageSwitchStatus) {
        boolean success = false;
        String whereClause = "record_guid = ?";
        String[] params = {recordGuid};

        ContentValues values = new ContentValues();
        values.put("percentage_switch_status", String.valueOf(percentageSwitchStatus));
        database.beginTransaction();

        try {
            success = (super.update("workfolder_items", values, whereClause, params) > 0);
            database.setTransactionSuccessful();
        } catch (SQLiteConstraintException sqle) {
            Log.w(logTag, sqle.getMessage());
            success = false;
        } finally {
            database.endTransaction();
        }

        return success;
    }

    /**
     * Inserts or replaces one row and registers a change for its project with the given source. Returns false
     * when nothing was inserted.
     */
    private boolean insertItem(final ItemRecord item, final String changesSource) {
        boolean success = false;
        final ContentValues values = toContentValues(item);
        database.beginTransaction();
        try {
            // replace inserts the row, or replaces the existing row when a unique constraint
            // clashes; a helper result above 0 counts as success.
            success = (super.replace("workfolder_items", values) > 0);
            database.setTransactionSuccessful();
        } catch (SQLiteConstraintException sqle) {
            Log.w(logTag, sqle.getMessage());
            // The finally block still runs before this return, so the transaction ends unmarked
            // and its change is rolled back, and the project change below is reported on this path
            // too.
            return false;
        } finally {
            database.endTransaction();
            // Runs after the transaction has ended, on every attempt whether it succeeded or not,
            // keyed by the item's project guid and isoIdt.
            DatabaseManager.workfolders.updateItemsUpdatedAt(item.projectRecordGuid, item.isoIdt, changesSource);
        }
        return success;
    }

    /**
     * Rewrites every column of the row that matches item.recordGuid from the record's fields.
     * Unlike insertItem it reports no project change. Returns false when no row matched, or when a
     * constraint failed, in which case the transaction rolls back.
     */
    public final boolean updateItem(final ItemRecord item) {
        boolean success = false;
        final String whereClause = "record_guid = ?";
        final String[] arrParams = {item.recordGuid};
        final ContentValues values = toContentValues(item);
        database.beginTransaction();
        try {
            success = (super.update("workfolder_items", values, whereClause, arrParams) > 0);
            database.setTransactionSuccessful();
        } catch (final SQLiteConstraintException sqle) {
            Log.w(logTag, sqle.getMessage());
            return false;
        } finally {
            database.endTransaction();
        }
        return success;
    }

    /**
     * Inserts a batch inside one outer transaction, and each insertItem call opens a nested
     * transaction within it. affected counts every item handed to insertItem, because the boolean
     * that insertItem returns is not checked.
     */
    public final int insertItems(final List<ItemRecord> items, final String changesSource) {
        int affected = 0;
        database.beginTransaction();
        try {
            for (final ItemRecord item : items) {
                insertItem(item, changesSource);
                affected++;
                // Between items this lets another thread that is waiting for the database take its
                // turn; if one is waiting, the work so far is committed and a new transaction
                // begins.
                database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();

        } catch (final SQLiteConstraintException sqle) {
            // If a constraint exception reaches here the loop stops early,
            // setTransactionSuccessful is skipped, and the count reached so far is returned.
            Log.w("Database", sqle.getMessage());

        } finally {
            database.endTransaction();
        }
        return affected;
    }

    /**
     * Removes every row flagged deleted = 1 in one call, without a transaction wrapper; returns
     * true when at least one row was removed.
     */
    public final boolean deleteMarkedItems() {
        final String whereClause = "deleted = 1";
        return super.delete("workfolder_items", whereClause, null) > 0;
    }

    /**
     * Empties the table, then runs VACUUM so SQLite rebuilds the file and releases the freed
     * space; SQLite rejects VACUUM inside an open transaction, so this has to be called outside
     * one.
     */
    public final void clearItems() {
        super.delete("workfolder_items", null, null);
        super.execSql("VACUUM");
    }
    /**
     * Deletes every row of one project, then vacuums as clearItems does, under the same rule that
     * no transaction may be open.
     */
    public final void deleteItemsByProject(final String projectGuid) {
        final String whereClause = "project_record_guid = ?";
        String[] whereArgs = {projectGuid};
        super.delete("workfolder_items", whereClause, whereArgs);
        super.execSql("VACUUM");
    }

    /**
     * Copies the cursor's current row into a new ItemRecord. Each column is read only when the
     * cursor has it, that is when getColumnIndex is not -1, so a narrower projection leaves the
     * missing fields at their ItemRecord defaults instead of throwing. A null cursor returns a
     * blank record. The cursor is neither moved nor closed here; the caller owns it.
     */
    private static ItemRecord cursorToItem(final Cursor cursor) {
        final ItemRecord item = new ItemRecord();

        if (cursor == null) {
            return item;
        }

        if (cursor.getColumnIndex("rowid") != -1) {
            item.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("rowid"));
        }
        if (cursor.getColumnIndex("project_record_guid") != -1) {
            item.projectRecordGuid = cursor.getString(cursor.getColumnIndexOrThrow("project_record_guid"));
        }
        if (cursor.getColumnIndex("project_rmt_db_name") != -1) {
            item.projectRmtDbName = cursor.getString(cursor.getColumnIndexOrThrow("project_rmt_db_name"));
        }
        if (cursor.getColumnIndex("record_guid") != -1) {
            item.recordGuid = cursor.getString(cursor.getColumnIndexOrThrow("record_guid"));
        }
        if (cursor.getColumnIndex("workfolder_record_guid") != -1) {
            item.workfolderRecordGuid = cursor.getString(cursor.getColumnIndexOrThrow("workfolder_record_guid"));
        }
        if (cursor.getColumnIndex("record_guid_subassembly") != -1) {
            item.recordGuidSubassembly = cursor.getString(cursor.getColumnIndexOrThrow("record_guid_subassembly"));
        }
        if (cursor.getColumnIndex("iso_idt") != -1) {
            item.isoIdt = cursor.getInt(cursor.getColumnIndexOrThrow("iso_idt"));
        }
        if (cursor.getColumnIndex("item_code") != -1) {
            item.itemCde = cursor.getString(cursor.getColumnIndexOrThrow("item_code"));
        }
        if (cursor.getColumnIndex("item_description") != -1) {
            item.itemDescription = cursor.getString(cursor.getColumnIndexOrThrow("item_description"));
        }
        if (cursor.getColumnIndex("extra_search") != -1) {
            item.extraSearch = cursor.getString(cursor.getColumnIndexOrThrow("extra_search"));
        }
        if (cursor.getColumnIndex("item_type") != -1) {
            item.itemType = cursor.getString(cursor.getColumnIndexOrThrow("item_type"));
        }
        if (cursor.getColumnIndex("item1_des") != -1) {
            item.item1Description = cursor.getString(cursor.getColumnIndexOrThrow("item1_des"));
        }
        if (cursor.getColumnIndex("item2_des") != -1) {
            item.item2Description = cursor.getString(cursor.getColumnIndexOrThrow("item2_des"));
        }
        if (cursor.getColumnIndex("group_item_code") != -1) {
            item.grpItemCde = cursor.getString(cursor.getColumnIndexOrThrow("group_item_code"));
        }
        if (cursor.getColumnIndex("icon_file_name") != -1) {
            item.iconFileName = cursor.getString(cursor.getColumnIndexOrThrow("icon_file_name"));
        }
        if (cursor.getColumnIndex("hide_percentage") != -1) {
            // Integer flags become true only for exactly 1, so 0, 2 or NULL, which getInt reads
            // back as 0, all give false; the same rule holds for deleted, has_child and
            // PhotoMandatory.
            item.hidePercentage = cursor.getInt(cursor.getColumnIndexOrThrow("hide_percentage")) == 1;
        }
        if (cursor.getColumnIndex("percentage") != -1) {
            item.percentage = cursor.getInt(cursor.getColumnIndexOrThrow("percentage"));
        }
        if (cursor.getColumnIndex("hour") != -1) {
            item.hours = cursor.getString(cursor.getColumnIndexOrThrow("hour"));
        }
        if (cursor.getColumnIndex("wps") != -1) {
            item.wps = cursor.getString(cursor.getColumnIndexOrThrow("wps"));
        }
        if (cursor.getColumnIndex("craftsman") != -1) {
            item.craftsman = cursor.getString(cursor.getColumnIndexOrThrow("craftsman"));
        }
        if (cursor.getColumnIndex("spool_cde") != -1) {
            item.spoolCde = cursor.getString(cursor.getColumnIndexOrThrow("spool_cde"));
        }
        if (cursor.getColumnIndex("conn_num") != -1) {
            item.connNum = cursor.getString(cursor.getColumnIndexOrThrow("conn_num"));
        }
        if (cursor.getColumnIndex("tst_stat") != -1) {
            item.tstStat = cursor.getString(cursor.getColumnIndexOrThrow("tst_stat"));
        }
        if (cursor.getColumnIndex("label_extra_field") != -1) {
            item.labelExtraField = cursor.getString(cursor.getColumnIndexOrThrow("label_extra_field"));
        }
        if (cursor.getColumnIndex("value_extra_field") != -1) {
            item.valueExtraField = cursor.getString(cursor.getColumnIndexOrThrow("value_extra_field"));
        }
        if (cursor.getColumnIndex("attachment_label") != -1) {
            item.attachmentLabel = cursor.getString(cursor.getColumnIndexOrThrow("attachment_label"));
        }
        if (cursor.getColumnIndex("attachment_recordguid") != -1) {
            item.attachmentRecordGuid = cursor.getString(cursor.getColumnIndexOrThrow("attachment_recordguid"));
        }
        if (cursor.getColumnIndex("attachment_version") != -1) {
            item.attachmentVersion = cursor.getInt(cursor.getColumnIndexOrThrow("attachment_version"));
        }
        if (cursor.getColumnIndex("attachment_status") != -1) {
            item.attachmentDownloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("attachment_status"));
        }
        if (cursor.getColumnIndex("sort_seq") != -1) {
            item.sortSeq = cursor.getInt(cursor.getColumnIndexOrThrow("sort_seq"));
        }
        if (cursor.getColumnIndex("deleted") != -1) {
            item.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) == 1;
        }
        if (cursor.getColumnIndex("wrksht_num") != -1) {
            item.wrkshtNum = cursor.getString(cursor.getColumnIndexOrThrow("wrksht_num"));
        }
        if (cursor.getColumnIndex("tag_nr") != -1) {
            item.tagNum = cursor.getString(cursor.getColumnIndexOrThrow("tag_nr"));
        }
        if (cursor.getColumnIndex("subassembly_cde") != -1) {
            item.subassemblyCde = cursor.getString(cursor.getColumnIndexOrThrow("subassembly_cde"));
        }
        if (cursor.getColumnIndex("quant") != -1) {
            item.quant = cursor.getString(cursor.getColumnIndexOrThrow("quant"));
        }
        if (cursor.getColumnIndex("color100") != -1) {
            item.color100 = cursor.getString(cursor.getColumnIndexOrThrow("color100"));
        }
        if (cursor.getColumnIndex("color_not100") != -1) {
            item.colorNot100 = cursor.getString(cursor.getColumnIndexOrThrow("color_not100"));
        }
        if (cursor.getColumnIndex("color_alert") != -1) {
            item.colorAlert = cursor.getString(cursor.getColumnIndexOrThrow("color_alert"));
        }
        if (cursor.getColumnIndex("color_pending") != -1) {
            item.colorPending = cursor.getString(cursor.getColumnIndexOrThrow("color_pending"));
        }
        if (cursor.getColumnIndex("record_guid_parent") != -1) {
            item.recordGuidParent = cursor.getString(cursor.getColumnIndexOrThrow("record_guid_parent"));
        }
        if (cursor.getColumnIndex("has_child") != -1) {
            item.hasChild = cursor.getInt(cursor.getColumnIndexOrThrow("has_child")) == 1;
        }
        if (cursor.getColumnIndex("level") != -1) {
            item.level = cursor.getString(cursor.getColumnIndexOrThrow("level"));
        }
        // Read under exactly the name that toContentValues writes.
        if (cursor.getColumnIndex("PhotoMandatory") != -1) {
            item.photoMandatory = cursor.getInt(cursor.getColumnIndexOrThrow("PhotoMandatory")) == 1;
        }
        if (cursor.getColumnIndex("percentage_switch_status") != -1) {
            item.switchPercentageStatus = cursor.getString(cursor.getColumnIndexOrThrow("percentage_switch_status"));
        }
        return item;
    }

    /**
     * Builds the column map used by the replace in insertItem and the update in updateItem. rowid
     * is read in cursorToItem but never written, so writes leave row identity to SQLite. Boolean
     * fields are put as Boolean values, which Android binds as 1 or 0, matching the == 1 test used
     * when reading.
     */
    private static ContentValues toContentValues(final ItemRecord item) {
        final ContentValues values = new ContentValues();
        values.put("project_record_guid", item.projectRecordGuid);
        values.put("project_rmt_db_name", item.projectRmtDbName);
        // record_guid is included, so updateItem also writes it back over the value it matched on.
        values.put("record_guid", item.recordGuid);
        values.put("workfolder_record_guid", item.workfolderRecordGuid);
        values.put("record_guid_subassembly", item.recordGuidSubassembly);
        values.put("iso_idt", item.isoIdt);
        values.put("item_code", item.itemCde);
        values.put("item_description", item.itemDescription);
        values.put("item1_des", item.item1Description);
        values.put("item2_des", item.item2Description);
        values.put("extra_search", item.extraSearch);
        values.put("item_type", item.itemType);
        values.put("group_item_code", item.grpItemCde);
        values.put("icon_file_name", item.iconFileName);
        values.put("hide_percentage", item.hidePercentage);
        values.put("percentage", item.percentage);
        values.put("hour", item.hours);
        values.put("wps", item.wps);
        values.put("craftsman", item.craftsman);
        values.put("spool_cde", item.spoolCde);
        values.put("conn_num", item.connNum);
        values.put("tst_stat", item.tstStat);
        values.put("label_extra_field", item.labelExtraField);
        values.put("value_extra_field", item.valueExtraField);
        values.put("attachment_version", item.attachmentVersion);
        values.put("attachment_label", item.attachmentLabel);
        values.put("attachment_recordguid", item.attachmentRecordGuid);
        values.put("attachment_status", item.attachmentDownloadStatus);
        values.put("sort_seq", item.sortSeq);
        values.put("deleted", item.deleted);
        values.put("wrksht_num", item.wrkshtNum);
        values.put("tag_nr", item.tagNum);
        values.put("subassembly_cde", item.subassemblyCde);
        values.put("quant", item.quant);
        values.put("color100", item.color100);
        values.put("color_not100", item.colorNot100);
        values.put("color_alert", item.colorAlert);
        values.put("color_pending", item.colorPending);
        values.put("record_guid_parent", item.recordGuidParent);
        values.put("level", item.level);
        values.put("has_child", item.hasChild);
        values.put("PhotoMandatory", item.photoMandatory);
        values.put("percentage_switch_status", item.switchPercentageStatus);
        return values;
    }
}
