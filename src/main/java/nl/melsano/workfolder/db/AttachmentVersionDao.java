/*
 * Stores and looks up rows of the attachment_versions table, which link an attachment record guid
 * and version number to a parent, a project, and a local file path and URI. findByRecordGuid maps
 * the matching rows onto an AttachmentLink. insert writes a link through the base class's replace
 * call, and clear empties the table and compacts the database.
 */
package nl.melsano.workfolder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.AttachmentFileColumns;
import nl.melsano.models.records2.AttachmentLink;

public final class AttachmentVersionDao extends BaseDao implements AttachmentFileColumns {
    private final String tag = getClass().getSimpleName();
    private Cursor cursor;
    private ContentValues values;

    public AttachmentVersionDao(final SQLiteDatabase db) {
        super(db);
    }

    public AttachmentLink findByRecordGuid(String recordGuid) {
        // A null or empty guid returns null without querying, which is the same result as a guid
        // that has no rows.
        if (TextUtils.isEmpty(recordGuid)) return null;
        AttachmentLink result = null;
        final String selection = "attachment_record_guid = ?";
        final String[] args = {recordGuid};
        final String orderBy = "attachment_record_guid";
        cursor = super.query("attachment_versions", columns, selection, args, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
            // Every matching row is mapped, but each one overwrites result, so when several rows
            // share the guid the last one in cursor order wins; sorting on the filtered column
            // puts no order among those rows.
            while (!cursor.isAfterLast()) {
                final Cursor c = cursor;
                final AttachmentLink r = new AttachmentLink();

                if (c != null) {
                    if (c.getColumnIndex("parent_type") != -1)
                        r.parentType = c.getString(c.getColumnIndexOrThrow("parent_type"));

                    if (c.getColumnIndex("parent_recordguid") != -1)
                        r.parentRecordGuid = c.getString(c.getColumnIndexOrThrow("parent_recordguid"));

                    if (c.getColumnIndex("project_record_guid") != -1)
                        r.projectRecordGuid = c.getString(c.getColumnIndexOrThrow("project_record_guid"));

                    if (c.getColumnIndex("attachment_record_guid") != -1)
                        r.attachmentRecordGuid = c.getString(c.getColumnIndexOrThrow("attachment_record_guid"));

                    if (c.getColumnIndex("version_num") != -1)
                        r.versionNum = c.getInt(c.getColumnIndexOrThrow("version_num"));

                    if (c.getColumnIndex("file_path") != -1)
                        r.filePath = c.getString(c.getColumnIndexOrThrow("file_path"));

                    if (c.getColumnIndex("file_uri") != -1)
                        r.fileUri = c.getString(c.getColumnIndexOrThrow("file_uri"));

                    // A stored 1 gives true, and any other value gives false.
                    if (c.getColumnIndex("deleted") != -1)
                        r.deleted = c.getInt(c.getColumnIndexOrThrow("deleted")) == 1;
                }
                result = r;
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Although it is named insert, it calls replace; a positive return counts as success, and a
     * constraint violation is logged as a warning and reported as false.
     */
    public boolean insert(AttachmentLink record) {
        values = new ContentValues();
        values.put("project_record_guid", record.projectRecordGuid);
        values.put("parent_type", record.parentType);
        values.put("parent_recordguid", record.parentRecordGuid);
        values.put("attachment_record_guid", record.attachmentRecordGuid);
        values.put("version_num", record.versionNum);
        values.put("file_path", record.filePath);
        values.put("file_uri", record.fileUri);
        // The boolean is stored as 1 or 0, which findByRecordGuid turns back into a boolean with
        // its == 1 test.
        values.put("deleted", record.deleted);
        boolean success = false;
        try {
            success = super.replace("attachment_versions", values) > 0;
        } catch(SQLiteConstraintException e) {
            Log.w(tag, e.getMessage());
        }
        return success;
    }

    /**
     * Removes every row, then runs VACUUM so the database file is rebuilt without the freed space.
     */
    public void clear() {
        super.delete("attachment_versions", null, null);
        super.rawQuery("VACUUM");
    }
}
