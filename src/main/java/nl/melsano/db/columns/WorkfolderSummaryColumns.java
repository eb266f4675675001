/*
 * Lists the 19 column names of a workfolder summary row, including progress percentage, attachment
 * details, online and update fields, and finding and attachment counts.
 */
package nl.melsano.db.columns;

public interface WorkfolderSummaryColumns {
    /**
     * The trailing markers give zero-based positions every fifth entry, so the last entry,
     * number_of_attachments, sits at 18.
     */
    String[] columns = {
            "rowid", //0
            "iso_idt",
            "project_record_guid",
            "project_rmt_rb_name",
            "record_guid",
            "workfolder_description", //5
            "extra_search",
            "percentage",
            "sort_seq",
            "attachment_label",
            "attachment_recordguid", //10
            "attachment_version",
            "attachment_status",
            "deleted",
            "is_always_online",
            "self_updated_at", //15
            "items_updated_at_datetime",
            "number_of_findings",
            "number_of_attachments"
    };
}
