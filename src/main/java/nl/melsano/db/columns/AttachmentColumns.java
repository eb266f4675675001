/*
 * Declares the column names of an attachment record as one string array, which any implementing
 * class inherits under the name columns.
 */
package nl.melsano.db.columns;

public interface AttachmentColumns {
    String[] columns = {
            "project_recordguid",
            "project_rmtdbname",
            "parent_recordguid",
            "recordguid",
            "version_num",
            "attachment_seq",
            "attachment_num",
            "attachment_des",
            "attachment_type",
            "attachment_filename",
            "attachment_filesize",
            "deleted"
    };
}
