/*
 * Keeps a queue of question submissions in queue_ask_question, where each row holds a project
 * reference, the question text, a status, a user, and creation and update times. insert stamps
 * both times and adds a row, and findById reads a row back by id. updateStatus reads the row,
 * changes its status and update time, and writes every column back. Both write paths first fill
 * the shared values field through toContentValues and then hand it to the base class, so that call
 * has to come before each insert or update.
 */
package nl.melsano.workfolder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import nl.melsano.db.BaseDao;
import nl.melsano.db.columns.QueueAskQuestionColumns;
import nl.melsano.models.records.ProjectRecord;

public final class QueueAskQuestionDao extends BaseDao implements QueueAskQuestionColumns {
    private final String tag = getClass().getSimpleName();
    private Cursor cursor;
    private ContentValues values;

    public QueueAskQuestionDao(SQLiteDatabase db) {
        super(db);
    }

    public long insert(ProjectRecord record) {
        // Both stamps are written onto the caller's record, so the object passed in keeps them
        // after the call; the two clock reads are separate and can differ by a millisecond.
        record.createdAt = System.currentTimeMillis();
        record.updatedAt = System.currentTimeMillis();
        toContentValues(record);
        long rowId = -1;
        try {
            // Keeps -1 when a constraint violation is caught and printed; otherwise it returns
            // whatever the base insert returns.
            rowId = super.insert("queue_ask_question", values);
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
        return rowId;
    }

    public ProjectRecord findById(Long id) {
        final String[] args = {};
        // The id goes straight into the where clause, which is why args stays empty.
        final String selection = "id = " + String.valueOf(id);

        // When no row matches, this newly built record is returned instead of null; when rows
        // exist, the last one read replaces it.
        ProjectRecord record = new ProjectRecord();
        cursor = super.query("queue_ask_question", columns, selection, args, "id");
        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                final Cursor c = cursor;
                final ProjectRecord e = new ProjectRecord();

                if (c != null) {
                    if (c.getColumnIndex("id") != -1)
                        e.id = c.getLong(c.getColumnIndexOrThrow("id"));

                    if (c.getColumnIndex("project_number") != -1)
                        e.projectNumber = c.getString(c.getColumnIndexOrThrow("project_number"));

                    if (c.getColumnIndex("project_rmtdbname") != -1)
                        e.projectRmtDbName = c.getString(c.getColumnIndexOrThrow("project_rmtdbname"));

                    if (c.getColumnIndex("project_url") != -1)
                        e.projectURL = c.getString(c.getColumnIndexOrThrow("project_url"));

                    if (c.getColumnIndex("question_text") != -1)
                        e.questionText = c.getString(c.getColumnIndexOrThrow("question_text"));

                    if (c.getColumnIndex("status") != -1)
                        e.status = c.getString(c.getColumnIndexOrThrow("status"));

                    if (c.getColumnIndex("created_at") != -1)
                        e.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));

                    if (c.getColumnIndex("updated_at") != -1)
                        e.updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"));

                    if (c.getColumnIndex("user") != -1)
                        e.user = c.getString(c.getColumnIndexOrThrow("user"));
                }
                record = e;
                cursor.moveToNext();
            }
            cursor.close();
        }

        return record;
    }

    public void updateStatus(long id, String status) {
        // Reading the row first means created_at and the other columns are written back with their
        // stored values, because toContentValues sets every column.
        ProjectRecord r = findById(id);
        r.status = status;
        r.updatedAt = System.currentTimeMillis();
        toContentValues(r);

        final String[] args = {};
        // Matches on the id read back from the row rather than on the id argument.
        final String whereClause = "id = " + r.id;

        try {
            super.update("queue_ask_question", values, whereClause, args);
        } catch(SQLiteConstraintException e) {
            Log.w(tag, e.getMessage());
        }
    }

    /**
     * Leaves its result in the values field instead of returning it; id is not included, so
     * neither an insert nor an update sets it.
     */
    private void toContentValues(ProjectRecord record) {
        values = new ContentValues();
        values.put("project_number", record.projectNumber);
        values.put("project_rmtdbname", record.projectRmtDbName);
        values.put("project_url", record.projectURL);
        values.put("question_text", record.questionText);
        values.put("status", record.status);
        values.put("user", record.user);
        values.put("created_at", record.createdAt);
        values.put("updated_at", record.updatedAt);
    }
}
