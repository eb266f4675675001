package nl.melsano.workfolder.db;

import android.database.sqlite.SQLiteDatabase;

import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.KeyValueColumns;

/**
 * The settings table of pp-shared.db, the same key/value shape as SettingsTable. It holds no
 * values of its own: the logged-in user is kept only in DatabaseManager.settings (read it with
 * DatabaseManager.settings.getUsername()).
 */
public final class SharedSettingsTable extends BaseDao implements KeyValueColumns {

    /**
     * Only hands the database to BaseDao; this class adds no reads or writes of its own.
     */
    public SharedSettingsTable(SQLiteDatabase db) {
        super(db);
    }
}
