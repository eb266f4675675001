package nl.melsano.workfolder.db;

import android.database.sqlite.SQLiteDatabase;

import nl.melsano.db.columns.PunchItemPhotoColumns;
import nl.melsano.models.records.FileAttachment;

/**
 * The queue of QueueSetPunchItemUploadTable over queue_setpunchitem_upload: edits of an existing
 * punch item (FileAttachment rows that carry its record guid), sent by SetPunchItemJob.
 */
public final class QueueAttachmentUploadTable extends QueueSetPunchItemUploadTable {

    public QueueAttachmentUploadTable(SQLiteDatabase db) {
        super(db, "queue_setpunchitem_upload", PunchItemPhotoColumns.columns);
    }

    /**
     * Returns null when no row has this id.
     */
    public FileAttachment findById(long id) {
        return getById(id);
    }
}
