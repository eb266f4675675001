/*
 * Lists the column names of a queued question row, from id through status and timestamps.
 */
package nl.melsano.db.columns;

public interface QueueAskQuestionColumns {
    String[] columns = {"id",
            "project_number",
            "project_rmtdbname",
            "project_url",
            "question_text",
            "user",
            "status",
            "created_at",
            "updated_at"};
}
