package nl.melsano.workfolder.db;

import android.database.sqlite.SQLiteDatabase;

import nl.melsano.db.columns.QueueSetPunchItemUploadColumns;
import nl.melsano.models.records.FileAttachment;

/**
 * The queue of QueuePunchItemUploadTable over queue_setpunchitem_upload: edits of an existing
 * punch item (FileAttachment rows that carry its record guid), sent by SetPunchItemJob.
 */
public final class QueueSetPunchItemUploadTable extends QueuePunchItemUploadTable {

    public QueueSetPunchItemUploadTable(SQLiteDatabase db) {
        // The same DAO over another table. Its column list decides whether record_guid is read and
        // written.
        super(db, "queue_setpunchitem_upload", QueueSetPunchItemUploadColumns.columns);
    }

    /**
     * Returns null when no row has this id.
     */
    public FileAttachment findById(long id) {
        // The same lookup as getById under another name.
        return getById(id);
    }
}
