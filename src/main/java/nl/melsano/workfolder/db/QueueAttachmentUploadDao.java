/*
 * Holds a queue of attachment uploads in queue_attachment_upload. Each row carries the project and
 * parent it belongs to, an attachment key, type and description, an image name and an image_base64
 * text column, a status, and creation and update times. insert stamps both times and adds a row,
 * findById reads a row back by id, and updateStatus rewrites the row with a new status and update
 * time. toContentValues fills the shared values field that insert and updateStatus then pass to
 * the base class, so it has to run first in both.
 */
package nl.melsano.workfolder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.PunchItemAttachmentColumns;
import nl.melsano.models.records.Attachment;

public final class QueueAttachmentUploadDao extends BaseDao implements PunchItemAttachmentColumns {
    private final String tag = getClass().getSimpleName();
    private Cursor cursor;
    private ContentValues values;

    public QueueAttachmentUploadDao(SQLiteDatabase db) {
        super(db);
    }

    public long insert(Attachment record) {
        // The timestamps are set on the caller's Attachment itself, so the object passed in
        // carries them after the call.
        record.createdAt = System.currentTimeMillis();
        record.updatedAt = System.currentTimeMillis();
        toContentValues(record);
        long rowId = -1;
        try {
            // Stays -1 when a constraint violation is caught and printed; otherwise it holds the
            // base insert's result.
            rowId = super.insert("queue_attachment_upload", values);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
        return rowId;
    }

    public Attachment findById(final long id) {
        final String[] args = {};
        // The id is inlined into the selection, so no arguments are bound.
        final String selection = "id = " + String.valueOf(id);

        // A missing row yields this empty Attachment instead of null; when rows are found, the
        // last one read replaces it.
        Attachment record = new Attachment();
        cursor = super.query("queue_attachment_upload", columns, selection, args, "id");
        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                final Cursor c = cursor;
                final Attachment e = new Attachment();

                if (c != null) {
                    if (c.getColumnIndex("id") != -1)
                        e.id = c.getLong(c.getColumnIndexOrThrow("id"));

                    if (c.getColumnIndex("project_record_guid") != -1)
                        e.projectRecordGuid = c.getString(c.getColumnIndexOrThrow("project_record_guid"));

                    if (c.getColumnIndex("project_rmt_db_name") != -1)
                        e.projectRmtDbName = c.getString(c.getColumnIndexOrThrow("project_rmt_db_name"));

                    if (c.getColumnIndex("parent_type") != -1)
                        e.parentType = c.getString(c.getColumnIndexOrThrow("parent_type"));

                    if (c.getColumnIndex("parent_record_guid") != -1)
                        e.parentRecordGuid = c.getString(c.getColumnIndexOrThrow("parent_record_guid"));

                    // parent_iso_idt is read as an int, and toContentValues writes it back from
                    // the same field.
                    if (c.getColumnIndex("parent_iso_idt") != -1)
                        e.parentIsoIdt = c.getInt(c.getColumnIndexOrThrow("parent_iso_idt"));

                    // The column and field names differ here: punchitem_attachment_key maps to
                    // attachmentKey and punchitem_description maps to description, and
                    // toContentValues uses the same pairs.
                    if (c.getColumnIndex("punchitem_attachment_key") != -1)
                        e.attachmentKey = c.getString(c.getColumnIndexOrThrow("punchitem_attachment_key"));

                    if (c.getColumnIndex("attachment_type") != -1)
                        e.attachmentType = c.getString(c.getColumnIndexOrThrow("attachment_type"));

                    if (c.getColumnIndex("punchitem_description") != -1)
                        e.description = c.getString(c.getColumnIndexOrThrow("punchitem_description"));

                    if (c.getColumnIndex("image_name") != -1)
                        e.imageName = c.getString(c.getColumnIndexOrThrow("image_name"));

                    if (c.getColumnIndex("image_base64") != -1)
                        e.imageBase64 = c.getString(c.getColumnIndexOrThrow("image_base64"));

                    if (c.getColumnIndex("status") != -1)
                        e.status = c.getString(c.getColumnIndexOrThrow("status"));

                    if (c.getColumnIndex("created_at") != -1)
                        e.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));

                    if (c.getColumnIndex("updated_at") != -1)
                        e.updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"));
                }
                record = e;
                cursor.moveToNext();
            }
            cursor.close();
        }
        return record;
    }

    public void updateStatus(long id, String status) {
        // The row is read first so that every column except status and updated_at is written back
        // with its stored value.
        Attachment r = findById(id);
        r.status = status;
        r.updatedAt = System.currentTimeMillis();
        toContentValues(r);

        final String[] args = {};
        // Matches on the id read back from the row rather than on the argument.
        final String whereClause = "id = " + r.id;

        try {
            super.update("queue_attachment_upload", values, whereClause, args);
        } catch(SQLiteConstraintException e) {
            Log.w(tag, e.getMessage());
        }
    }

    /**
     * Writes into the values field instead of returning; id is left out, so neither an insert nor
     * an update sets it.
     */
    private void toContentValues(Attachment record) {
        values = new ContentValues();
        values.put("project_record_guid", record.projectRecordGuid);
        values.put("project_rmt_db_name", record.projectRmtDbName);
        values.put("parent_type", record.parentType);
        values.put("parent_record_guid", record.parentRecordGuid);
        values.put("parent_iso_idt", record.parentIsoIdt);
        values.put("punchitem_attachment_key", record.attachmentKey);
        values.put("attachment_type", record.attachmentType);
        values.put("punchitem_description", record.description);
        values.put("image_name", record.imageName);
        // Because the row is rewritten in full, the whole image_base64 string goes into the values
        // on every status update as well.
        values.put("image_base64", record.imageBase64);
        values.put("status", record.status);
        values.put("created_at", record.createdAt);
        values.put("updated_at", record.updatedAt);
    }
}
