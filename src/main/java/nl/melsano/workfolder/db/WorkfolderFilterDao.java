/*
 * Saves and lists filter criteria, each a label, type and value, in the workfolder_filters table.
 * getAll maps every row into a FilterCriterion in table order. insertAll writes a list through
 * replace inside a transaction and returns how many writes gave a positive result.
 */
package nl.melsano.workfolder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.LabelValueColumns;
import nl.melsano.models.records2.FilterCriterion;

public final class WorkfolderFilterDao extends BaseDao implements LabelValueColumns {
    public WorkfolderFilterDao(SQLiteDatabase database) {
        super(database);
    }

    public final List<FilterCriterion> getAll() {
        final List<FilterCriterion> items = new ArrayList<>();
        final Cursor cursor = query("workfolder_filters", columns, null, null, null);
        // A null or empty cursor returns the empty list; a non-null cursor is closed below either
        // way.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final FilterCriterion item = new FilterCriterion();
                    int i;
                    final int count = cursor.getColumnCount();
                    // A column is read only when its index lies in 0..count-1, so one missing from
                    // the projection leaves the field null.
                    i = cursor.getColumnIndex("label");
                    if (i >= 0 && i < count) item.label = cursor.getString(i);
                    i = cursor.getColumnIndex("type");
                    if (i >= 0 && i < count) item.type = cursor.getString(i);
                    i = cursor.getColumnIndex("value");
                    if (i >= 0 && i < count) item.value = cursor.getString(i);
                    items.add(item);
                    cursor.moveToNext();
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }

    public final int insertAll(final List<FilterCriterion> items) {
        int numberOfRowsInserted = 0;
        // yieldIfContendedSafely may commit the rows written so far when another thread is
        // waiting, so the list is not stored as one atomic unit.
        database.beginTransaction();
        for (FilterCriterion item : items) {
            final ContentValues values = new ContentValues();
            values.put("label", item.label);
            values.put("type", item.type);
            values.put("value", item.value);
            final boolean isInserted = replace("workfolder_filters", values) > 0;
            if (isInserted) {
                numberOfRowsInserted++;
            }
            database.yieldIfContendedSafely();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return numberOfRowsInserted;
    }
}
