/*
 * Reads and writes rows of the attachments table for a SQLiteDatabase handed in by the caller,
 * through the query, insert, delete and raw-query helpers of BaseDao. search turns a free-text
 * filter into a LIKE selection and a matching argument array through two private builders, then
 * maps each row onto an AttachmentRecord. insert flattens a record into ContentValues, and clear
 * empties the table and compacts the database. The cursor and values are instance fields, so each
 * call overwrites what the previous one left there.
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
import nl.melsano.db.columns.AttachmentColumns;
import nl.melsano.models.records2.AttachmentRecord;

public final class AttachmentDao extends BaseDao implements AttachmentColumns {
    private final String tag = getClass().getSimpleName();
    private Cursor cursor;
    private ContentValues values;

    public AttachmentDao(SQLiteDatabase db) {
        super(db);
    }

    public List<AttachmentRecord> search(String queryFilter) {
        final List<AttachmentRecord> records = new ArrayList<>();
        final String selection = generateSearch(queryFilter);
        final String[] args = generateArgs(queryFilter);

        // Rows come back ordered by attachment_seq; a null selection with an empty argument array
        // returns every row.
        cursor = super.query("attachments", columns, selection, args, "attachment_seq");
        if (cursor != null) {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list is returned.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                final Cursor c = cursor;
                final AttachmentRecord a = new AttachmentRecord();

                if (c != null) {
                    // A field is copied only when the projection holds its column, so a column
                    // missing from the projection leaves the record's default value instead of
                    // throwing.
                    if (c.getColumnIndex("project_rmtdbname") != -1)
                        a.projectRmtDbName = c.getString(c.getColumnIndexOrThrow("project_rmtdbname"));

                    if (c.getColumnIndex("project_recordguid") != -1)
                        a.projectRecordGuid = c.getString(c.getColumnIndexOrThrow("project_recordguid"));

                    if (c.getColumnIndex("parent_recordguid") != -1)
                        a.parentRecordGuid = c.getString(c.getColumnIndexOrThrow("parent_recordguid"));

                    if (c.getColumnIndex("recordguid") != -1)
                        a.recordGuid = c.getString(c.getColumnIndexOrThrow("recordguid"));

                    if (c.getColumnIndex("version_num") != -1)
                        a.versionNum = c.getInt(c.getColumnIndexOrThrow("version_num"));

                    if (c.getColumnIndex("attachment_seq") != -1)
                        a.attachmentSeq = c.getInt(c.getColumnIndexOrThrow("attachment_seq"));

                    if (c.getColumnIndex("attachment_num") != -1)
                        a.attachmentNum = c.getInt(c.getColumnIndexOrThrow("attachment_num"));

                    if (c.getColumnIndex("attachment_des") != -1)
                        a.attachmentDes = c.getString(c.getColumnIndexOrThrow("attachment_des"));

                    if (c.getColumnIndex("attachment_type") != -1)
                        a.attachmentType = c.getString(c.getColumnIndexOrThrow("attachment_type"));

                    if (c.getColumnIndex("attachment_filename") != -1)
                        a.attachmentFilename = c.getString(c.getColumnIndexOrThrow("attachment_filename"));

                    if (c.getColumnIndex("attachment_filesize") != -1)
                        a.attachmentFilesize = c.getInt(c.getColumnIndexOrThrow("attachment_filesize"));

                    // Only a stored 1 counts as deleted; 0 or any other value gives false.
                    if (c.getColumnIndex("deleted") != -1) {
                        final int deleted = c.getInt(c.getColumnIndexOrThrow("deleted"));
                        a.deleted = deleted == 1;
                    }
                }
                records.add(a);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return records;
    }

    /**
     * Returns true when the base insert reports a positive value; a constraint violation is logged
     * at debug level and gives false, while any other exception propagates to the caller.
     */
    public boolean insert(AttachmentRecord record) {
        values = new ContentValues();
        values.put("project_rmtdbname", record.projectRmtDbName);
        values.put("project_recordguid", record.projectRecordGuid);
        values.put("parent_recordguid", record.parentRecordGuid);
        values.put("recordguid", record.recordGuid);
        values.put("version_num", record.versionNum);
        values.put("attachment_seq", record.attachmentSeq);
        values.put("attachment_num", record.attachmentNum);
        values.put("attachment_des", record.attachmentDes);
        values.put("attachment_type", record.attachmentType);
        // Unlike the other columns, the filename comes from getTrimmedFilename rather than the raw
        // field.
        values.put("attachment_filename", record.getTrimmedFilename());
        values.put("attachment_filesize", record.attachmentFilesize);
        // ContentValues stores the boolean as 1 or 0, which matches the == 1 test search uses when
        // it reads the flag back.
        values.put("deleted", record.deleted);
        boolean success = false;
        try {
            success = super.insert("attachments", values) > 0;
        } catch(SQLiteConstraintException e) {
            Log.d(tag, e.getMessage());
        }
        return success;
    }

    /**
     * Deletes every row through a null where clause, then runs VACUUM so SQLite rebuilds the file
     * and frees the space those rows used.
     */
    public void clear() {
        super.delete("attachments", null, null);
        super.rawQuery("VACUUM");
    }

    // An empty filter or a lone wildcard selects every row
    private String generateSearch(String query) {
        String selection = null;
        if (!TextUtils.isEmpty(query) && !query.equals("%")) {
            selection = "attachment_filename LIKE ? OR attachment_des LIKE ?";
        }
        return selection;
    }

    /**
     * Uses the same condition as generateSearch, so the number of arguments always matches the two
     * ? placeholders; with no filter it returns an empty array, not null.
     */
    private String[] generateArgs(String query) {
        final List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(query) && !query.equals("%")) {
            // One pattern for each placeholder: the filter "pump" gives "%pump%" for both
            // attachment_filename and attachment_des, which matches rows where either column
            // contains pump; a % or _ typed inside the filter still acts as a LIKE wildcard.
            args.add("%" + query + "%");
            args.add("%" + query + "%");
        }
        return args.toArray(new String[args.size()]);
    }
}
