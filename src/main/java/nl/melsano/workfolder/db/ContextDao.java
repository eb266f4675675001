/*
 * Keeps the contexts table of lookup codes, where each row pairs a project with a code, a
 * description, an API procedure name, three field-list settings and a read-only flag, all as text.
 * search filters on code or description with LIKE and maps each row to a LookupCode. insert trims
 * the key fields before writing, and clear empties the table and compacts the database. The
 * selection and argument builders test the same condition, so their placeholder counts match.
 */
package nl.melsano.workfolder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.ContextColumns;
import nl.melsano.models.records2.LookupCode;

public final class ContextDao extends BaseDao implements ContextColumns {
    private final String tag = getClass().getSimpleName();
    private Cursor cursor;
    private ContentValues values;

    public ContextDao(SQLiteDatabase db) {
        super(db);
    }

    public List<LookupCode> search(String queryFilter) {
        final List<LookupCode> records = new ArrayList<>();
        final String selection = generateSearch(queryFilter);
        final String[] args = generateArgs(queryFilter);
        // No ordering is requested, so rows come back in whatever order SQLite produces.
        final String orderBy = null;
        cursor = super.query("contexts", columns, selection, args, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                final Cursor c = cursor;
                final LookupCode r = new LookupCode();
                if (c != null) {
                    // A column is copied only when the projection holds it; every value, read_only
                    // included, is read as a string.
                    if (c.getColumnIndex("project_recordguid") != -1)
                        r.projectRecordGuid = c.getString(c.getColumnIndexOrThrow("project_recordguid"));

                    if (c.getColumnIndex("project_rmtdbname") != -1)
                        r.projectRmtDbName = c.getString(c.getColumnIndexOrThrow("project_rmtdbname"));

                    if (c.getColumnIndex("code") != -1)
                        r.code = c.getString(c.getColumnIndexOrThrow("code"));

                    if (c.getColumnIndex("description") != -1)
                        r.description = c.getString(c.getColumnIndexOrThrow("description"));

                    if (c.getColumnIndex("get_api_procedure") != -1)
                        r.apiProcedure = c.getString(c.getColumnIndexOrThrow("get_api_procedure"));

                    if (c.getColumnIndex("fl2_show") != -1)
                        r.fieldListToShow = c.getString(c.getColumnIndexOrThrow("fl2_show"));

                    if (c.getColumnIndex("fl2_column_headers") != -1)
                        r.fieldListToShowColumnHeaders = c.getString(c.getColumnIndexOrThrow("fl2_column_headers"));

                    if (c.getColumnIndex("fl2_width_percentage") != -1)
                        r.fieldListToShowWidthPercentage = c.getString(c.getColumnIndexOrThrow("fl2_width_percentage"));

                    if (c.getColumnIndex("read_only") != -1)
                        r.readOnly = c.getString(c.getColumnIndexOrThrow("read_only"));
                }
                records.add(r);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return records;
    }

    public boolean insert(LookupCode record) {
        values = new ContentValues();
        // The project guid is trimmed here and a null stays null; code and description come
        // through the record's trimmed accessors, and the other columns are written as given.
        values.put("project_recordguid", record.projectRecordGuid != null ? record.projectRecordGuid.trim() : null);
        values.put("project_rmtdbname", record.projectRmtDbName);
        values.put("code", record.getTrimmedCode());
        values.put("description", record.getTrimmedDescription());
        values.put("get_api_procedure", record.apiProcedure);
        values.put("fl2_show", record.fieldListToShow);
        values.put("fl2_column_headers", record.fieldListToShowColumnHeaders);
        values.put("fl2_width_percentage", record.fieldListToShowWidthPercentage);
        values.put("read_only", record.readOnly);
        boolean success = false;
        try {
            // A positive result from the base insert gives true; a constraint violation is logged
            // at debug level and gives false.
            success = super.insert("contexts", values) > 0;
        } catch(SQLiteConstraintException e) {
            Log.d(tag, e.getMessage());
        }
        return success;
    }

    public void clear() {
        // Deletes all rows with a null where clause, then VACUUM compacts the file.
        super.delete("contexts", null, null);
        super.rawQuery("VACUUM");
    }

    /**
     * With no filter this returns an empty string rather than null. A lone "%" gets no special
     * case here and becomes the pattern "%%%", which still matches any non-null code or
     * description.
     */
    private String generateSearch(String query) {
        String selection  = "";
        if (query != null && !query.isEmpty()) {
            selection += "code LIKE ? OR description LIKE ?";
        }
        return selection;
    }

    private String[] generateArgs(String query) {
        final List<String> args = new ArrayList<>();
        if (query != null && !query.isEmpty()) {
            // One argument for each placeholder: the filter "AB" gives "%AB%" twice, which matches
            // rows whose code or description contains AB.
            args.add("%" + query + "%");
            args.add("%" + query + "%");
        }
        return args.toArray(new String[args.size()]);
    }
}
