package nl.melsano.workfolder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.KeyValueColumns;

/**
 * Key/value store over the settings table (key is the primary key, so each write replaces the one
 * row for its key). Every value is kept as text; the typed getters parse it and fall back to a
 * default when the key is missing or unparsable. Keys and values always go in as bind arguments.
 */
public final class SettingsTable extends BaseDao implements KeyValueColumns {

    private static final String TABLE = "settings";

    /**
     * These strings are the stored keys; changing one leaves the rows written under the old text
     * unread.
     */
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_PROJECTS_FETCHED = "projects_fetched";
    private static final String KEY_SCHEDULER_PERIOD = "scheduler_period";
    private static final String KEY_SCHEDULER_CURRENT_PERIOD = "scheduler_current_period";
    /**
     * The key text differs from the constant's name; existing counts are found only under this
     * exact text.
     */
    private static final String KEY_SERVER_ERROR_COUNT = "server_error_code";
    private static final String KEY_SERVER_ERROR_CODES = "server_error_codes_string";
    private static final String KEY_SERVER_ERROR_MESSAGES = "server_error_messages_string";
    private static final String KEY_SERVER_ERROR_REQUESTS = "server_error_requests_string";
    private static final String KEY_WORKFOLDER_ITEMS_FILTER = "workfolder_items_filter";
    /**
     * Followed by the project's rmt_db_name, so each project database keeps its own selection.
     */
    private static final String KEY_WORKFOLDER_FILTERS_PREFIX = "workfolder_filters_";

    /**
     * Gives "SettingsTable", the log tag for every warning below.
     */
    private final String tag = getClass().getSimpleName();

    public SettingsTable(SQLiteDatabase db) {
        super(db);
    }

    // Credentials ---------------------------------------------------------------------------------

    /**
     * Stores the login credentials. clearAll passes ("", "") to blank them.
     */
    public final void setCredentials(String username, String password) {
        // Two separate writes: if one fails it is only logged, and the other is still stored.
        putString(KEY_USERNAME, username);
        putString(KEY_PASSWORD, password);
    }

    /**
     * Stores the logged-in flag; null counts as false.
     */
    public final void setLoggedIn(Boolean loggedIn) {
        // Always stores "true" or "false"; null becomes "false".
        putString(KEY_LOGGED_IN, String.valueOf(Boolean.TRUE.equals(loggedIn)));
    }

    /**
     * The logged-in user's name, sent as the first parameter of every request. Null when nothing
     * was ever stored; "" after a logout.
     */
    public final String getUsername() {
        return getValue(KEY_USERNAME);
    }

    /**
     * The stored password, used to log in again when a session has expired. Null when nothing was
     * ever stored; "" after a logout.
     */
    public final String getPassword() {
        return getValue(KEY_PASSWORD);
    }

    /**
     * False until setLoggedIn(TRUE) has been stored.
     */
    public final boolean isLoggedIn() {
        // parseBoolean gives false for a missing row (null) and for any text other than "true",
        // ignoring case.
        return Boolean.parseBoolean(getValue(KEY_LOGGED_IN));
    }

    /**
     * Notes that the project list has been fetched at least once.
     */
    public final void markProjectsFetched() {
        putString(KEY_PROJECTS_FETCHED, String.valueOf(true));
    }

    // Scheduler -------------------------------------------------------------------------------------

    /**
     * In milliseconds; 0 means unset.
     */
    public final long getSchedulerPeriod() {
        return getLong(KEY_SCHEDULER_PERIOD, 0L);
    }

    public final void setSchedulerPeriod(long period) {
        putString(KEY_SCHEDULER_PERIOD, String.valueOf(period));
    }

    /**
     * In milliseconds; 0 means unset.
     */
    public final long getSchedulerCurrentPeriod() {
        return getLong(KEY_SCHEDULER_CURRENT_PERIOD, 0L);
    }

    public final void setSchedulerCurrentPeriod(long period) {
        putString(KEY_SCHEDULER_CURRENT_PERIOD, String.valueOf(period));
    }

    // Plain values ----------------------------------------------------------------------------------

    /**
     * Inserts or replaces the row for key and stamps updated_at. A failed write is only logged.
     */
    public final void putString(String key, String value) {
        // A null key is dropped without a write or a log line.
        if (key == null) {
            return;
        }
        final ContentValues values = new ContentValues();
        values.put("key", key);
        // A null value is stored as SQL NULL, which the getters treat like a missing row.
        values.put("value", value);
        // Wall-clock milliseconds of the write.
        values.put("updated_at", System.currentTimeMillis());
        try {
            super.replace(TABLE, values);
        } catch (SQLException e) {
            Log.w(tag, e.getMessage());
        }
    }

    // Server errors ---------------------------------------------------------------------------------

    /**
     * The number of 5XX answers since the last 200 (ItemsLoader writes "0" on a 200).
     */
    public final int getServerErrorCount() {
        // Missing or unparsable text counts as 0.
        return (int) getLong(KEY_SERVER_ERROR_COUNT, 0L);
    }

    /**
     * Adds one to the server error count.
     */
    public final void registerServerError() {
        // Read, then write: stored "4" becomes "5"; a missing or unparsable count becomes "1".
        putString(KEY_SERVER_ERROR_COUNT, String.valueOf(getServerErrorCount() + 1));
    }

    /**
     * The collected error codes; "" when none.
     */
    public final String getServerErrorCodes() {
        return getString(KEY_SERVER_ERROR_CODES);
    }

    /**
     * The collected error messages; "" when none.
     */
    public final String getServerErrorMessages() {
        return getString(KEY_SERVER_ERROR_MESSAGES);
    }

    /**
     * The collected request bodies; "" when none.
     */
    public final String getServerErrorRequests() {
        return getString(KEY_SERVER_ERROR_REQUESTS);
    }

    // Filters ---------------------------------------------------------------------------------------

    /**
     * The item types chosen in the item filter, stored comma-joined by WorkfoldersFragment. When
     * nothing is stored yet the list is ["S"], the same fallback the fragment saves for an empty
     * selection.
     */
    public final List<String> getWorkfolderItemsFilter() {
        final List<String> result = new ArrayList<>();
        // Example: " A, ,B" gives ["A", "B"]; "" or ", ," gives nothing here and so ends as ["S"].
        final String stored = getValue(KEY_WORKFOLDER_ITEMS_FILTER);
        if (stored != null) {
            for (String part : stored.split(",")) {
                final String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
        }
        // Also catches a stored value made only of commas and blanks.
        if (result.isEmpty()) {
            result.add("S");
        }
        return result;
    }

    /**
     * The workfolder filter values chosen for one project database; empty when none.
     */
    public final List<String> getWorkfolderFilters(String rmtDbName) {
        // A null database name and "" share the key "workfolder_filters_"; "prj101" uses
        // "workfolder_filters_prj101".
        return getStringList(KEY_WORKFOLDER_FILTERS_PREFIX + (rmtDbName == null ? "" : rmtDbName));
    }

    /**
     * Replaces the workfolder filter values of one project database; null or empty clears them.
     */
    public final void saveWorkfolderFilters(List<String> filters, String rmtDbName) {
        putStringList(KEY_WORKFOLDER_FILTERS_PREFIX + (rmtDbName == null ? "" : rmtDbName), filters);
    }

    // Search history --------------------------------------------------------------------------------

    /**
     * The terms stored under a history key (e.g. "search_history_projects"), newest first. Empty,
     * never null, when there are none.
     */
    public final Collection<String> getSearchHistory(String historyKey) {
        if (historyKey == null) {
            // A new, changeable list, like the one getStringList returns.
            return new ArrayList<>();
        }
        return getStringList(historyKey);
    }

    /**
     * Puts term first in the history of historyKey. An earlier equal term is moved rather than
     * repeated. Blank terms are ignored.
     */
    public final void addSearchHistory(String historyKey, String term) {
        // A term that is blank after trimming is never stored.
        if (historyKey == null || term == null || term.trim().isEmpty()) {
            return;
        }
        final String trimmed = term.trim();
        final List<String> history = getStringList(historyKey);
        // Matching is exact and case-sensitive, so "Pipe" and "pipe" are both kept. Example: ["b",
        // "a"] with " a " gives ["a", "b"].
        history.remove(trimmed);
        history.add(0, trimmed);
        putStringList(historyKey, history);
    }

    // Helpers ---------------------------------------------------------------------------------------

    /**
     * The stored value, or null when the key has no row.
     */
    private String getValue(String key) {
        String value = null;
        // The key is a bind argument, so quotes or percent signs in it are matched as plain text.
        final Cursor cursor = super.query(TABLE, columns, "key = ?", new String[] {key}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Takes only the first row; the primary key allows no more.
                value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
            }
            cursor.close();
        }
        return value;
    }

    /**
     * The stored value, or "" when the key has no row or a null value.
     */
    private String getString(String key) {
        final String value = getValue(key);
        return value == null ? "" : value;
    }

    private long getLong(String key, long fallback) {
        final String value = getValue(key);
        // Null (no row) and "" both give the fallback without a parse.
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        try {
            // Surrounding blanks are trimmed: " 42 " gives 42; "4.2" or "abc" gives the fallback.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            Log.w(tag, "not a number under " + key + ": " + value);
            return fallback;
        }
    }

    /**
     * Lists are stored as a JSON array of strings, so a value may itself contain commas.
     */
    private List<String> getStringList(String key) {
        final List<String> result = new ArrayList<>();
        final String stored = getValue(key);
        // A missing row or "" gives an empty list without parsing.
        if (TextUtils.isEmpty(stored)) {
            return result;
        }
        try {
            final JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                // JSON nulls are skipped, matching putStringList, which never writes them.
                if (!array.isNull(i)) {
                    result.add(array.getString(i));
                }
            }
        } catch (JSONException e) {
            // Returns the items read so far, which is none when the text is not a JSON array.
            Log.w(tag, "unreadable list under " + key + ": " + e.getMessage());
        }
        return result;
    }

    private void putStringList(String key, List<String> list) {
        final JSONArray array = new JSONArray();
        // A null list is stored as "[]", which reads back as an empty list.
        if (list != null) {
            for (String item : list) {
                if (item != null) {
                    array.put(item);
                }
            }
        }
        // Example: ["a,b", null, "c"] is stored as ["a,b","c"], so the comma inside the first item
        // survives.
        putString(key, array.toString());
    }
}
