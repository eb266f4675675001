/*
 * Opens the shared SQLite file pp-shared.db and binds its two DAOs as static fields, one for
 * settings and one for attachment versions. The file name is fixed, so all callers share one file
 * no matter which DatabaseManager file is open. open() must run before sharedSettings or
 * sharedAttachmentVersions is used; each call builds a new helper and rebinds both fields.
 */
package nl.melsano.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

import nl.melsano.AppConstants;
import nl.melsano.workfolder.db.AttachmentVersionDao;
import nl.melsano.workfolder.db.SharedSettingsTable;

public final class SharedDatabase {

    public SharedHelper sharedHelper;
    public static SharedSettingsTable sharedSettings;
    public static AttachmentVersionDao sharedAttachmentVersions;

    public final Context context;

    public SharedDatabase(Context context) {
        this.context = context;
    }

    public final SharedDatabase open() throws SQLException {
        this.sharedHelper = new SharedHelper(this.context);
        SQLiteDatabase database = this.sharedHelper.getWritableDatabase();
        sharedSettings = new SharedSettingsTable(database);
        sharedAttachmentVersions = new AttachmentVersionDao(database);

        return this;
    }

    public static final class SharedHelper extends SQLiteOpenHelper {

        public SharedHelper(Context context) {
            // Uses the same AppConstants.dbVersion as DatabaseManager, so raising it also wipes
            // this file.
            super(context, "pp-shared.db", null, AppConstants.dbVersion);
        }

        @Override
        public final void onCreate(SQLiteDatabase database) {
            // Same key-value layout as the settings table in DatabaseManager, but stored in this
            // separate file.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS settings (" +
                    "key TEXT PRIMARY KEY, " +
                    "value TEXT, " +
                    "updated_at INTEGER" +
                    ")"
            );

            // Keyed by attachment_record_guid alone, so each attachment has one row holding its
            // version number, local file path and URI.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS attachment_versions (" +
                    "parent_type TEXT, " +
                    "parent_recordguid TEXT, " +
                    "project_record_guid TEXT, " +
                    "attachment_record_guid TEXT, " +
                    "version_num INTEGER, " +
                    "file_path TEXT, " +
                    "file_uri TEXT, " +
                    "deleted INTEGER DEFAULT 0, " +
                    "PRIMARY KEY (attachment_record_guid) " +
                    ")"
            );
        }

        /**
         * Drops both tables and recreates them, so any version increase loses the shared settings
         * and every stored attachment version.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            database.execSQL("DROP TABLE IF EXISTS settings");
            database.execSQL("DROP TABLE IF EXISTS attachment_versions");
            onCreate(database);
        }
    }

}
