/*
 * Checks that the Robolectric application is a PrinceApplication and has a job manager. It also
 * checks that the application opened both databases with exactly the expected tables. tables()
 * reads the table names from sqlite_master.
 */
package nl.melsano.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nl.melsano.PrinceApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void startOpensBothDatabasesWithEveryTable() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PrinceApplication);
        // Exact set equality: any table added to or dropped from the main database must be
        // reflected here.
        assertEquals(new HashSet<>(Arrays.asList("projects", "settings", "queue_ask_question", "attachments",
                        "contexts", "context_items", "workfolders", "workfolder_items",
                        "queue_workfolder_items_percentage", "workfolder_findings", "item_types",
                        "queue_user_statistics", "queue_punchitem_upload", "queue_setpunchitem_upload",
                        "queue_attachment_upload", "workfolder_filters")),
                tables(DatabaseManager.settings.database));
        // The second database is reached through the handle that
        // SharedDatabase.sharedAttachmentVersions holds.
        assertEquals(new HashSet<>(Arrays.asList("settings", "attachment_versions")),
                tables(SharedDatabase.sharedAttachmentVersions.database));
        assertTrue(PrinceApplication.getInstance().getJobManager() != null);
    }

    private static Set<String> tables(SQLiteDatabase database) {
        Set<String> names = new HashSet<>();
        // android_metadata and sqlite_sequence are left out because Android and SQLite create them
        // themselves, not the app's schema.
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }
}
