/*
 * Sends one ask-question queue row, found by its queue ID, through AddQuestionApi and tracks
 * INQUEUE, INPROGRESS, RETRY, SUCCESS and FAIL in the row's status. Unlike the upload jobs, a
 * refused request is thrown as NetworkApiRequestFailException, so the job queue retries it with
 * backoff. onCancel marks the row FAIL once the queue gives up.
 */
package nl.melsano.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import nl.melsano.db.DatabaseManager;
import nl.melsano.models.exception.NetworkApiRequestFailException;
import nl.melsano.models.records.ProjectRecord;
import nl.melsano.api.AddQuestionApi;

public class PercentageUpdateJob extends Job {
    private static final String LOG_TAG = "c";

    private ProjectRecord mAskQuestionQueueItem;
    private long mRecordID = -1;

    public PercentageUpdateJob(long queueID) {
        super(buildParams(queueID));
        mRecordID = queueID;
    }

    private static Params buildParams(final long queueID) {
        // Priority 300 with no group and no delay. The tag includes the queue ID, so a single
        // report job can be cancelled by tag.
        Params job = new Params(300).requireNetwork();

        job.persist();

        return job.addTags("wf-items-percentage-update-" + String.valueOf(queueID));
    }

    @Override
    public void onAdded() {
        if (mRecordID == -1) {
            Log.d(LOG_TAG, "onAdded():mRecordID is null");
            return;
        }
        if (mRecordID > 0l) {
            Log.d(LOG_TAG, "onAdded():mRecordID is: " + mRecordID);
        }

        mAskQuestionQueueItem = DatabaseManager.queueAskQuestion.findById(mRecordID);
        if (mAskQuestionQueueItem != null) {
            Log.d(LOG_TAG, "Item added with mRecordID: " + mAskQuestionQueueItem.id);
            DatabaseManager.queueAskQuestion.updateStatus(mRecordID, "INQUEUE");
        } else {
            Log.d(LOG_TAG, "onAdded():mAskQuestionQueueItem is null");
        }
    }

    @Override
    public void onRun() throws NetworkApiRequestFailException {
        // Rejects 0 and negative IDs, a stricter test than the -1 check in onAdded.
        if (mRecordID < 1) {
            Log.d(LOG_TAG, "onRun():mQueueID is not available");
            return;
        }

        mAskQuestionQueueItem = DatabaseManager.queueAskQuestion.findById(mRecordID);
        if (mAskQuestionQueueItem == null) {
            Log.d(LOG_TAG, "onRun()mAskQuestionQueueItem is null");
            return;
        }

        DatabaseManager.queueAskQuestion.updateStatus(mRecordID, "INPROGRESS");

        // add the user question through the API
        AddQuestionApi service = new AddQuestionApi();
        // addQuestion receives only the row ID, not the row loaded above.
        boolean postStatus = service.addQuestion(mRecordID);
        Log.d(LOG_TAG, "postStatus: " + (postStatus ? "true" : "false"));
        if (postStatus == false) {
            // mark update status of queue item
            DatabaseManager.queueAskQuestion.updateStatus(mRecordID, "RETRY");

            // Throwing hands the retry to shouldReRunOnThrowable. The row stays RETRY until a
            // later run succeeds or the job is cancelled.
            throw new NetworkApiRequestFailException();
        } else {
            DatabaseManager.queueAskQuestion.updateStatus(mRecordID, "SUCCESS");
            Log.d(LOG_TAG, "mRecordID: " + String.valueOf(mRecordID) + " processed successfully");
        }
    }

    @Override
    public RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int maxRunCount) {
        // The delay doubles on each run from 2000 ms, so runs 1, 2 and 3 wait 2000, 4000 and 8000
        // ms.
        return RetryConstraint.createExponentialBackoff(i, 2000);
    }

    @Override
    public void onCancel(int cancelReason, Throwable throwable) {
        // mAskQuestionQueueItem is set only when a row was found, so a job for a missing row
        // changes no status.
        if (mAskQuestionQueueItem != null) {
            DatabaseManager.queueAskQuestion.updateStatus(mRecordID, "FAIL");
        }
    }
}
