/*
 * Lists the column names of an attachment file record, including a deleted flag, as one inherited
 * string array.
 */
package nl.melsano.db.columns;

public interface AttachmentFileColumns {
    String[] columns = {
            "parent_type",
            "parent_recordguid",
            "project_record_guid",
            "attachment_record_guid",
            "version_num",
            "file_path",
            "file_uri",
            "deleted"
    };
}
