/*
 * Lists the column names of a finding record, with its project, parent, attachment-list and in and
 * out date fields, as one string array shared by implementers.
 */
package nl.melsano.db.columns;

public interface FindingColumns {
    String[] columns = {
            "project_recordguid",
            "project_rmtdbname",
            "parent_recordguid",
            "recordguid",
            "sort_seq",
            "parent_iso_idt",
            "recordguid",
            "number",
            "description",
            "record_guid_list_attachments",
            "solution",
            "remarks",
            "date_in",
            "date_out"
    };
}
