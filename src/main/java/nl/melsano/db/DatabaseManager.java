/*
 * Opens one SQLite file per DatabaseManager and binds every table DAO to it as a static field. The
 * constructor only stores the context and file name. open() builds a SchemaHelper, asks it for a
 * writable database, which creates or upgrades the schema, and then constructs each DAO on that
 * database. Because the DAOs are static, the most recent open() wins for all code in the process,
 * and settings stays null until some open() has run. SchemaHelper holds the full schema of sixteen
 * tables and drops and recreates all of them on any version increase.
 */
package nl.melsano.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import nl.melsano.AppConstants;
import nl.melsano.workfolder.db.AttachmentDao;
import nl.melsano.workfolder.db.ContextDao;
import nl.melsano.workfolder.db.ContextItemDao;
import nl.melsano.workfolder.db.FindingDao;
import nl.melsano.workfolder.db.ItemTypeDao;
import nl.melsano.workfolder.db.ProjectDao;
import nl.melsano.workfolder.db.QueueAskQuestionDao;
import nl.melsano.workfolder.db.QueueAttachmentUploadDao;
import nl.melsano.workfolder.db.QueuePunchItemUploadTable;
import nl.melsano.workfolder.db.QueueSetPunchItemUploadTable;
import nl.melsano.workfolder.db.QueueUserStatisticsTable;
import nl.melsano.workfolder.db.QueueWorkfolderItemsPercentageDao;
import nl.melsano.workfolder.db.SettingsTable;
import nl.melsano.workfolder.db.WorkfolderDao;
import nl.melsano.workfolder.db.WorkfolderFilterDao;
import nl.melsano.workfolder.db.WorkfolderItemStore;

public class DatabaseManager {

    /**
     * Replaced on each open(); the application's openDatabase closes it before switching files.
     */
    public SchemaHelper openHelper;
    /**
     * These DAOs are static, so every DatabaseManager shares them. Each call to open() rebinds all
     * of them to its own database, so the last opened file serves every caller.
     */
    public static ProjectDao projects;
    public static SettingsTable settings;
    public static QueueAskQuestionDao queueAskQuestion;
    public static AttachmentDao attachments;
    public static ContextDao contexts;
    public static ContextItemDao contextItems;
    public static WorkfolderDao workfolders;
    public static WorkfolderItemStore workfolderItems;
    public static ItemTypeDao itemTypes;
    public static QueueWorkfolderItemsPercentageDao queueWorkfolderItemsPercentage;
    public static QueueUserStatisticsTable queueUserStatistics;
    public static QueuePunchItemUploadTable queuePunchItemUpload;
    public static QueueSetPunchItemUploadTable queueSetPunchItemUpload;
    public static QueueAttachmentUploadDao queueAttachmentUpload;
    public static FindingDao workfolderFindings;
    public static WorkfolderFilterDao workfolderFilters;

    private final Context context;
    private final String databaseName;
    private static final String TAG = "a";

    /**
     * Nothing is opened here; open() must run before the DAOs point at this file.
     */
    public DatabaseManager(Context context, String dbName) {
        this.context = context;
        this.databaseName = dbName;
    }

    /**
     * getWritableDatabase creates the file if needed and runs onCreate or onUpgrade against
     * AppConstants.dbVersion before any DAO is built, so the DAOs always see the current schema.
     * Returns this for chaining.
     */
    public final DatabaseManager open() {
        this.openHelper = new SchemaHelper(this.context, this.databaseName);
        SQLiteDatabase database = this.openHelper.getWritableDatabase();
        projects                    = new ProjectDao(database);
        settings                    = new SettingsTable(database);
        queueAskQuestion            = new QueueAskQuestionDao(database);
        attachments                 = new AttachmentDao(database);
        contexts                    = new ContextDao(database);
        contextItems                = new ContextItemDao(database);
        workfolders                 = new WorkfolderDao(database);
        workfolderItems             = new WorkfolderItemStore(database);
        queueWorkfolderItemsPercentage = new QueueWorkfolderItemsPercentageDao(database);
        workfolderFindings          = new FindingDao(database);
        itemTypes                   = new ItemTypeDao(database);
        queueUserStatistics         = new QueueUserStatisticsTable(database);
        queuePunchItemUpload        = new QueuePunchItemUploadTable(database);
        queueSetPunchItemUpload     = new QueueSetPunchItemUploadTable(database);
        queueAttachmentUpload       = new QueueAttachmentUploadDao(database);
        workfolderFilters           = new WorkfolderFilterDao(database);
        return this;
    }

    /**
     * Defines the schema and the upgrade rule for every file opened through DatabaseManager; only
     * the file name varies between files.
     */
    public static final class SchemaHelper extends SQLiteOpenHelper {

        /**
         * The version is AppConstants.dbVersion, which is 2 with the current switch.
         * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is
         * lower. By default it throws when the stored version is higher.
         */
        public SchemaHelper(Context context, String name) {
            super(context, name, null, AppConstants.dbVersion);
        }

        /**
         * Runs once for a fresh file, and again after onUpgrade has dropped everything. IF NOT
         * EXISTS makes each statement do nothing when its table is already there.
         */
        @Override
        public final void onCreate(SQLiteDatabase database) {
            // One row per project, keyed by record_guid, so replace on a known guid overwrites
            // that row. Both timestamp columns default to the epoch start, written in the same
            // pattern as AppConstants.isoDateFormat, so a project not yet synced still holds a
            // value in that format. The download counters and the percentage start at zero.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS projects (" +
                    "record_guid TEXT, " +
                    "num INTEGER, " +
                    "name TEXT, " +
                    "rmt_db_name TEXT, " +
                    "sort_seq INTEGER, " +
                    "workfolders_updated_at_datetime TEXT DEFAULT \"1970-01-01T00:00:00.000\", " +
                    "items_updated_at_datetime TEXT DEFAULT \"1970-01-01T00:00:00.000\", " +
                    "attachment_download_status INTEGER DEFAULT 0, " +
                    "attachment_download_percentage REAL DEFAULT 0, " +
                    "attachment_download_total INTEGER DEFAULT 0, " +
                    "attachment_download_completed INTEGER DEFAULT 0, " +
                    "attachment_download_failed INTEGER DEFAULT 0, " +
                    "is_activated INTEGER DEFAULT 0, " +
                    "update_status TEXT DEFAULT \"never\", " +
                    "deleted INTEGER DEFAULT 0, " +
                    "users TEXT, " +
                    "PRIMARY KEY (record_guid) " +
                    ")");

            // Key-value rows: key is the primary key, so replace on an existing key overwrites its
            // value and updated_at.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS settings (" +
                    "key TEXT PRIMARY KEY, " +
                    "value TEXT, " +
                    "updated_at INTEGER" +
                    ")"
            );

            // Queue table. AUTOINCREMENT ids are never reused, and the status, created_at and
            // updated_at columns match what BaseDao.updateStatusById writes.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS queue_ask_question (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "project_number INTEGER, " +
                    "project_rmtdbname TEXT, " +
                    "project_url TEXT, " +
                    "question_text TEXT, " +
                    "user TEXT, " +
                    "status TEXT, " +
                    "created_at INTEGER, " +
                    "updated_at INTEGER " +
                    ")"
            );

            // One row per attachment recordguid, linked by guid to a parent and a project; deleted
            // defaults to 0.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS attachments (" +
                    "project_recordguid TEXT, " +
                    "project_rmtdbname TEXT, " +
                    "parent_recordguid TEXT, " +
                    "recordguid TEXT, " +
                    "version_num INTEGER, " +
                    "attachment_seq INTEGER, " +
                    "attachment_num INTEGER, " +
                    "attachment_des TEXT, " +
                    "attachment_type TEXT, " +
                    "attachment_filename TEXT, " +
                    "attachment_filesize INTEGER, " +
                    "deleted INTEGER DEFAULT 0, " +
                    "PRIMARY KEY ( recordguid ) " +
                    ")"
            );

            // No primary key or unique constraint, so duplicate rows can exist and replace behaves
            // like a plain insert.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS contexts (" +
                    "project_recordguid INTEGER, " +
                    "project_rmtdbname TEXT, " +
                    "code TEXT, " +
                    "description TEXT, " +
                    "get_api_procedure TEXT, " +
                    "fl2_show TEXT, " +
                    "fl2_column_headers TEXT, " +
                    "fl2_width_percentage TEXT, " +
                    "read_only TEXT " +
                    ")"
            );

            // Also has no key; data_row and extra_search are plain TEXT, so their layout is set
            // entirely by the code that writes them.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS context_items (" +
                    "project_rmtdbname TEXT, " +
                    "recordguid TEXT, " +
                    "data_row TEXT, " +
                    "extra_search TEXT " +
                    ")"
            );

            // Keyed by project guid and workfolder guid together, so the same record_guid may
            // exist under two projects. percentage is REAL here, while workfolder_items stores it
            // as TEXT. items_updated_at_datetime has the same epoch-start default as projects.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS workfolders (" +
                    "iso_idt INTEGER, " +
                    "record_guid TEXT, " +
                    "project_record_guid INTEGER, " +
                    "project_rmt_rb_name TEXT, " +
                    "workfolder_description TEXT, " +
                    "extra_search TEXT, " +
                    "percentage REAL DEFAULT 0, " +
                    "sort_seq INTEGER, " +
                    "attachment_label TEXT, " +
                    "attachment_recordguid TEXT DEFAULT NULL, " +
                    "attachment_version INTEGER DEFAULT 0, " +
                    "attachment_status INTEGER DEFAULT 0, " +
                    "deleted INTEGER DEFAULT 0, " +
                    "is_always_online INTEGER DEFAULT 0, " +
                    "self_updated_at INTEGER DEFAULT 0, " +
                    "items_updated_at_datetime TEXT DEFAULT \"1970-01-01T00:00:00.000\", " +
                    "number_of_findings INTEGER DEFAULT 0, " +
                    "number_of_attachments INTEGER DEFAULT 0, " +
                    "PRIMARY KEY ( project_record_guid, record_guid ) " +
                    ")"
            );

            // Keyed by project, workfolder and item guid, so one item guid can appear in several
            // workfolders. Most numeric columns default to 0, and percentage_switch_status
            // defaults to 'default'.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS workfolder_items (" +
                    "project_record_guid TEXT, " +
                    "project_rmt_db_name TEXT, " +
                    "workfolder_record_guid TEXT, " +
                    "record_guid_subassembly TEXT, " +
                    "record_guid TEXT, " +
                    "iso_idt INTEGER, " +
                    "item_code TEXT, " +
                    "item_description TEXT, " +
                    "item_type TEXT, " +
                    "item1_des TEXT, " +
                    "item2_des TEXT, " +
                    "group_item_code TEXT, " +
                    "icon_file_name TEXT, " +
                    "percentage TEXT, " +
                    "hide_percentage INTEGER DEFAULT 0, " +
                    "hour TEXT, " +
                    "wps TEXT, " +
                    "craftsman TEXT, " +
                    "spool_cde TEXT, " +
                    "conn_num TEXT, " +
                    "tst_stat TEXT, " +
                    "label_extra_field TEXT, " +
                    "value_extra_field TEXT, " +
                    "attachment_label TEXT, " +
                    "attachment_recordguid TEXT DEFAULT NULL, " +
                    "attachment_version INTEGER DEFAULT 0, " +
                    "attachment_status INTEGER DEFAULT 0, " +
                    "extra_search TEXT, " +
                    "sort_seq INTEGER, " +
                    "deleted INTEGER DEFAULT 0, " +
                    "wrksht_num TEXT, " +
                    "tag_nr TEXT, " +
                    "subassembly_cde TEXT, " +
                    "quant INTEGER DEFAULT 0, " +
                    "color100 TEXT, " +
                    "color_not100 TEXT, " +
                    "color_alert TEXT, " +
                    "color_pending TEXT, " +
                    "record_guid_parent TEXT, " +
                    "has_child INTEGER DEFAULT 0, " +
                    "level TEXT, " +
                    "PhotoMandatory INTEGER DEFAULT 0, " +
                    "percentage_switch_status TEXT DEFAULT 'default', " +
                    "PRIMARY KEY (project_record_guid, workfolder_record_guid, record_guid) " +
                    ")"
            );

            // Queue of percentage changes. Each row holds the old and new values as INTEGER plus
            // the target record_guid, and uses the same id, status and timestamp columns as the
            // other queues.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS queue_workfolder_items_percentage (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "project_record_guid TEXT, " +
                    "project_rmt_db_name TEXT, " +
                    "record_guid TEXT, " +
                    "old_percentage INTEGER DEFAULT 0, " +
                    "new_percentage INTEGER DEFAULT 0, " +
                    "item_type TEXT, " +
                    "connections TEXT, " +
                    "status TEXT, " +
                    "created_at INTEGER, " +
                    "updated_at INTEGER, " +
                    "itemDescription TEXT, " +
                    "filePath TEXT, " +
                    "tableName TEXT " +
                    ")"
            );

            // Keyed by finding guid and parent guid together, so one finding guid may be stored
            // under more than one parent.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS workfolder_findings (" +
                    "project_recordguid TEXT, " +
                    "project_rmtdbname TEXT, " +
                    "parent_recordguid TEXT, " +
                    "parent_iso_idt INTEGER, " +
                    "recordguid TEXT, " +
                    "sort_seq INTEGER, " +
                    "number INTEGER, " +
                    "description TEXT, " +
                    "record_guid_list_attachments TEXT, " +
                    "solution TEXT, " +
                    "remarks TEXT, " +
                    "date_in TEXT, " +
                    "date_out TEXT, " +
                    "PRIMARY KEY ( recordguid, parent_recordguid ) " +
                    ")"
            );

            // One row per item_type within a project, so the same item_type in two projects gives
            // two rows.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS item_types (" +
                    "item_type TEXT, " +
                    "project_record_guid TEXT, " +
                    "project_rmt_rb_name TEXT, " +
                    "item_type_des TEXT, " +
                    "item_type_des_short TEXT, " +
                    "action TEXT, " +
                    "action_details TEXT, " +
                    "TableName TEXT, " +
                    "PRIMARY KEY (project_record_guid, item_type) " +
                    ")"
            );

            // Same queue pattern as the other queue tables, with a username and a project
            // reference per row.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS queue_user_statistics (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "username TEXT, " +
                    "project_rmt_db_name TEXT, " +
                    "project_record_guid TEXT, " +
                    "project_record_num INTEGER, " +
                    "project_date TEXT, " +
                    "status TEXT, " +
                    "created_at INTEGER, " +
                    "updated_at INTEGER " +
                    ")"
            );

            // Shares its columns with queue_setpunchitem_upload, except that the latter adds
            // record_guid. Both keep a file_store_path rather than file content.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS queue_punchitem_upload (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "project_rmt_db_name TEXT, " +
                    "project_record_guid TEXT, " +
                    "punchitem_attachment_key TEXT, " +
                    "punchitem_description TEXT, " +
                    "parent_type TEXT, " +
                    "parent_iso_idt INTEGER, " +
                    "parent_record_guid TEXT, " +
                    "file_store_path TEXT, " +
                    "status TEXT, " +
                    "created_at INTEGER, " +
                    "updated_at INTEGER " +
                    ")"
            );

            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS queue_setpunchitem_upload (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "project_rmt_db_name TEXT, " +
                    "project_record_guid TEXT, " +
                    "punchitem_attachment_key TEXT, " +
                    "punchitem_description TEXT, " +
                    "parent_type TEXT, " +
                    "parent_iso_idt INTEGER, " +
                    "parent_record_guid TEXT, " +
                    "record_guid TEXT, " +
                    "file_store_path TEXT, " +
                    "status TEXT, " +
                    "created_at INTEGER, " +
                    "updated_at INTEGER " +
                    ")"
            );

            // Keeps image_base64 as TEXT in the row, next to image_name, instead of a file path as
            // in the punch item queues.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS queue_attachment_upload (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "project_rmt_db_name TEXT, " +
                    "project_record_guid TEXT, " +
                    "punchitem_attachment_key TEXT, " +
                    "attachment_type TEXT, " +
                    "punchitem_description TEXT, " +
                    "parent_type TEXT, " +
                    "parent_iso_idt INTEGER, " +
                    "parent_record_guid TEXT, " +
                    "image_name TEXT, " +
                    "image_base64 TEXT, " +
                    "status TEXT, " +
                    "created_at INTEGER, " +
                    "updated_at INTEGER " +
                    ")"
            );

            // Only value is the key, so two filters with the same value but a different label or
            // type conflict.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS workfolder_filters (" +
                    "label TEXT, " +
                    "type TEXT, " +
                    "value TEXT, " +
                    "PRIMARY KEY (value) " +
                    ")"
            );
        }

        /**
         * Any version increase, for example stored 1 and dbVersion 2, wipes every row in all
         * sixteen tables, including settings and pending queue rows. It then recreates the empty
         * schema through onCreate. A new table must be added both to this drop list and to
         * onCreate; otherwise it survives upgrades with its old layout.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Log.w(DatabaseManager.TAG, ("Upgrading database from version " + oldVersion + " to " + newVersion + " which destroys all old data"));
            database.execSQL("DROP TABLE IF EXISTS projects");
            database.execSQL("DROP TABLE IF EXISTS settings");
            database.execSQL("DROP TABLE IF EXISTS queue_ask_question");
            database.execSQL("DROP TABLE IF EXISTS attachments");
            database.execSQL("DROP TABLE IF EXISTS contexts");
            database.execSQL("DROP TABLE IF EXISTS context_items");
            database.execSQL("DROP TABLE IF EXISTS workfolders");
            database.execSQL("DROP TABLE IF EXISTS workfolder_items");
            database.execSQL("DROP TABLE IF EXISTS queue_workfolder_items_percentage");
            database.execSQL("DROP TABLE IF EXISTS workfolder_findings");
            database.execSQL("DROP TABLE IF EXISTS item_types");
            database.execSQL("DROP TABLE IF EXISTS queue_user_statistics");
            database.execSQL("DROP TABLE IF EXISTS queue_punchitem_upload");
            database.execSQL("DROP TABLE IF EXISTS queue_setpunchitem_upload");
            database.execSQL("DROP TABLE IF EXISTS queue_attachment_upload");
            database.execSQL("DROP TABLE IF EXISTS workfolder_filters");
            this.onCreate(database);
        }
    }
}
