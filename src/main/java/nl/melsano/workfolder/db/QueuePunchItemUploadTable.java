package nl.melsano.workfolder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.QueuePunchItemUploadColumns;
import nl.melsano.models.records.FileAttachment;

/**
 * Same queue pattern as QueueAttachmentUploadDao, over queue_punchitem_upload: new punch items
 * (FileAttachment rows without a record guid), sent by PunchItemsUploadJob. QueueSetPunchItemUploadTable
 * is the same queue over another table.
 */
public class QueuePunchItemUploadTable extends BaseDao {

    private final String table;
    private final String[] columns;
    /**
     * This is the runtime class name, so the subclass logs under its own name.
     */
    private final String tag = getClass().getSimpleName();

    public QueuePunchItemUploadTable(SQLiteDatabase db) {
        this(db, "queue_punchitem_upload", QueuePunchItemUploadColumns.columns);
    }

    /**
     * Lets a subclass reuse every query on another table. columns decides which fields fromCursor
     * fills and whether record_guid is written.
     */
    protected QueuePunchItemUploadTable(SQLiteDatabase db, String table, String[] columns) {
        super(db);
        this.table = table;
        this.columns = columns;
    }

    /**
     * Stamps both timestamps on the passed record. Returns the new row id, or -1 when the row was
     * not written.
     */
    public long insert(FileAttachment record) {
        // The stamps land on the caller's object even when the insert then fails.
        record.createdAt = System.currentTimeMillis();
        record.updatedAt = record.createdAt;
        long rowId = -1;
        try {
            rowId = super.insert(table, toContentValues(record));
        } catch (SQLiteConstraintException e) {
            Log.w(tag, e.getMessage());
        }
        return rowId;
    }

    /**
     * Every row of the queue, in id order. Empty, never null, when the queue is empty.
     */
    public List<FileAttachment> getAll() {
        final List<FileAttachment> records = new ArrayList<>();
        final Cursor c = super.query(table, columns, null, null, "id");
        if (c != null) {
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
            // runs.
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                records.add(fromCursor(c));
            }
            c.close();
        }
        return records;
    }

    /**
     * Returns null when no row has this id.
     */
    public FileAttachment getById(long id) {
        FileAttachment record = null;
        final Cursor c = super.query(table, columns, "id = ?", new String[] {String.valueOf(id)}, "id");
        if (c != null) {
            if (c.moveToFirst()) {
                record = fromCursor(c);
            }
            c.close();
        }
        return record;
    }

    /**
     * Writes every mapped column of the record back to its row and stamps updatedAt on it. False
     * when no row has its id.
     */
    public boolean update(FileAttachment record) {
        int num = 0;
        // Stamped on the caller's object before the write, even if no row matches.
        record.updatedAt = System.currentTimeMillis();
        try {
            // Every mapped column is overwritten, created_at included. The record must carry the
            // row's own createdAt to keep it.
            num = super.update(table, toContentValues(record), "id = ?", new String[] {String.valueOf(record.id)});
        } catch (SQLiteConstraintException e) {
            Log.w(tag, e.getMessage());
        }
        // A constraint failure also returns false, just like an unknown id.
        return num > 0;
    }

    /**
     * Writes only status and updated_at. An unknown id changes nothing.
     */
    public void updateStatus(long id, String status) {
        super.updateStatusById(table, id, status);
    }

    /**
     * Removes the record's row. True when a row was removed.
     */
    public boolean delete(FileAttachment record) {
        return super.delete(table, "id = ?", new String[] {String.valueOf(record.id)}) > 0;
    }

    private static FileAttachment fromCursor(Cursor c) {
        final FileAttachment e = new FileAttachment();
        // Each read is guarded so that a column missing from this table's list leaves the field at
        // its default instead of throwing.
        if (c.getColumnIndex("id") != -1)
            e.id = c.getLong(c.getColumnIndexOrThrow("id"));

        if (c.getColumnIndex("project_rmt_db_name") != -1)
            e.projectRmtDbName = c.getString(c.getColumnIndexOrThrow("project_rmt_db_name"));

        if (c.getColumnIndex("project_record_guid") != -1)
            e.projectRecordGuid = c.getString(c.getColumnIndexOrThrow("project_record_guid"));

        if (c.getColumnIndex("punchitem_attachment_key") != -1)
            e.attachmentKey = c.getString(c.getColumnIndexOrThrow("punchitem_attachment_key"));

        if (c.getColumnIndex("punchitem_description") != -1)
            e.description = c.getString(c.getColumnIndexOrThrow("punchitem_description"));

        if (c.getColumnIndex("parent_type") != -1)
            e.parentType = c.getString(c.getColumnIndexOrThrow("parent_type"));

        if (c.getColumnIndex("parent_iso_idt") != -1)
            e.parentIsoIdt = c.getInt(c.getColumnIndexOrThrow("parent_iso_idt"));

        if (c.getColumnIndex("parent_record_guid") != -1)
            e.parentRecordGuid = c.getString(c.getColumnIndexOrThrow("parent_record_guid"));

        if (c.getColumnIndex("record_guid") != -1)
            e.recordGuid = c.getString(c.getColumnIndexOrThrow("record_guid"));

        if (c.getColumnIndex("file_store_path") != -1)
            e.fileStorePath = c.getString(c.getColumnIndexOrThrow("file_store_path"));

        if (c.getColumnIndex("status") != -1)
            e.status = c.getString(c.getColumnIndexOrThrow("status"));

        if (c.getColumnIndex("created_at") != -1)
            e.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));

        if (c.getColumnIndex("updated_at") != -1)
            e.updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"));
        return e;
    }

    /**
     * id is not written, so the table assigns it on insert and an update never moves a row.
     * FileAttachment.recordGuid is stored only where the table has a record_guid column.
     */
    private ContentValues toContentValues(FileAttachment record) {
        final ContentValues values = new ContentValues();
        values.put("project_rmt_db_name", record.projectRmtDbName);
        values.put("project_record_guid", record.projectRecordGuid);
        values.put("punchitem_attachment_key", record.attachmentKey);
        values.put("punchitem_description", record.description);
        values.put("parent_type", record.parentType);
        values.put("parent_iso_idt", record.parentIsoIdt);
        values.put("parent_record_guid", record.parentRecordGuid);
        // The written values name only columns in this table's list, so record_guid is left out
        // where the list lacks it.
        if (Arrays.asList(columns).contains("record_guid"))
            values.put("record_guid", record.recordGuid);
        values.put("file_store_path", record.fileStorePath);
        values.put("status", record.status);
        values.put("created_at", record.createdAt);
        values.put("updated_at", record.updatedAt);
        return values;
    }
}
