/*
 * Lists the column names of a punch item attachment row, which carries image_name and image_base64
 * columns alongside its status and created and updated times.
 */
package nl.melsano.db.columns;

public interface PunchItemAttachmentColumns {
    String[] columns = {
            "id",
            "project_rmt_db_name",
            "project_record_guid",
            "punchitem_attachment_key",
            "attachment_type",
            "punchitem_description",
            "parent_type",
            "parent_iso_idt",
            "parent_record_guid",
            "image_name",
            "image_base64",
            "status",
            "created_at",
            "updated_at"
    };

}
