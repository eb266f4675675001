/*
 * Lists the 44 column names of a workfolder item row, covering identity, descriptions, progress
 * percentage, attachment, colour settings and tree fields such as record_guid_parent, has_child
 * and level.
 */
package nl.melsano.db.columns;

public interface WorkfolderItemColumns{
    /**
     * The trailing numbers are zero-based array positions. Adding or removing an entry shifts
     * every later position and leaves those markers stale, so new columns appended at the end keep
     * the existing positions intact.
     */
    String[] columns = {
            "rowid", // 0
            "project_record_guid",
            "project_rmt_db_name",
            "workfolder_record_guid",
            "record_guid_subassembly",
            "record_guid", // 5
            "iso_idt",
            "item_code",
            "item_description",
            "item_type",
            "item1_des", // 10
            "item2_des",
            "group_item_code",
            "icon_file_name",
            "hide_percentage",
            "percentage", // 15
            "hour",
            "wps",
            "craftsman",
            "spool_cde",
            "conn_num", // 20
            "tst_stat",
            "label_extra_field",
            "value_extra_field",
            "attachment_label", // 24
            "attachment_recordguid", // 25
            "attachment_version",
            "attachment_status",
            "extra_search",
            "sort_seq",
            "deleted", // 30
            "wrksht_num", // 31
            "tag_nr", // 32
            "subassembly_cde",
            "quant",
            "color100", // 35
            "color_not100",
            "color_alert",
            "color_pending",
            "record_guid_parent",
            "has_child", // 40
            "PhotoMandatory",
            "level",
            "percentage_switch_status" // 43
    };
}
