/*
 * Reads and writes rows of the context_items table as SearchIndex objects through the BaseDao
 * helpers. searchItems turns free-text input into a substring match over the data_row and
 * extra_search columns and maps each returned row with fromCursor. insert stores one item and
 * clear empties the table. Each call overwrites the values and cursor fields; nothing in them is
 * kept between calls.
 */
package nl.melsano.workfolder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.models.records2.SearchIndex;
import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.SearchDataColumns;

public final class ContextItemDao extends BaseDao implements SearchDataColumns {
    private final String tag = getClass().getSimpleName();
    private ContentValues values;
    private Cursor cursor;

    public ContextItemDao(SQLiteDatabase database) {
        super(database);
    }

    public final List<SearchIndex> searchItems(String textInput) {
        String selectString = null;
        final List<SearchIndex> searchIndexList = new ArrayList<SearchIndex>();

        List<String> whereArgs = new ArrayList<String>();
        // A null or empty input, or a lone "%", sets no selection, so query gets a null selection
        // and an empty argument array. Otherwise the same pattern fills both placeholders. For
        // input "ab" each argument is "%ab%", which matches any row whose data_row or extra_search
        // contains "ab". A "%" or "_" inside longer input still acts as a LIKE wildcard.
        if (!TextUtils.isEmpty(textInput) && !textInput.equals("%")) {
            whereArgs.add("%" + textInput + "%");
            whereArgs.add("%" + textInput + "%");
            selectString = "data_row LIKE ? OR extra_search LIKE ?";
        }

        String[] selectArgs = whereArgs.toArray(new String[whereArgs.size()]);
        cursor = super.query("context_items", columns, selectString, selectArgs, null);

        if (cursor != null) {
            // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop body
            // never runs and an empty list is returned.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                searchIndexList.add(fromCursor(cursor));
            }
            cursor.close();
        }

        return searchIndexList;
    }

    public final boolean insert(SearchIndex item) {
        values = new ContentValues();

        values.put("project_rmtdbname", item.projectRmtDbName);
        values.put("recordguid", item.recordGuid);
        values.put("data_row", item.data);
        values.put("extra_search", item.search);

        try {
            long id = super.insert("context_items", values);
            // Returns true only for a positive row id. A constraint violation is logged at debug
            // level and yields false instead of propagating.
            return (id > 0);
        }
        catch (SQLiteConstraintException e) {
            Log.d(tag, e.getMessage());
        }
        return false;
    }

    public final void clear() {
        super.delete("context_items", null, null);
        super.rawQuery("VACUUM");
    }

    private static SearchIndex fromCursor(final Cursor cursor) {
        final SearchIndex item = new SearchIndex();

        if (cursor == null) {
            return item;
        }

        // A column is read only if the cursor includes it, so a projection without some column
        // leaves that field at its SearchIndex default.
        if (cursor.getColumnIndex("rowid") != -1) {
            item.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("rowid"));
        }
        if (cursor.getColumnIndex("project_rmtdbname") != -1) {
            item.projectRmtDbName = cursor.getString(cursor.getColumnIndexOrThrow("project_rmtdbname"));
        }
        if (cursor.getColumnIndex("recordguid") != -1) {
            item.recordGuid = cursor.getString(cursor.getColumnIndexOrThrow("recordguid"));
        }
        if (cursor.getColumnIndex("data_row") != -1) {
            item.data = cursor.getString(cursor.getColumnIndexOrThrow("data_row"));
        }
        if (cursor.getColumnIndex("extra_search") != -1) {
            item.search = cursor.getString(cursor.getColumnIndexOrThrow("extra_search"));
        }

        return item;
    }
}
