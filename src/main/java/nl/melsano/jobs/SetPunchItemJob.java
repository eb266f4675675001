/*
 * Uploads one queued punch item in the background and records its progress in
 * queueSetPunchItemUpload. The constructor keeps only the row id. onAdded() marks the row INQUEUE.
 * onRun() reads the row again, marks it INPROGRESS, sends its project database name, record guid
 * and description through PunchItemApi, and stores the returned value as attachmentKey. A request
 * error or an empty returned value sets FAIL without throwing, so only thrown exceptions reach the
 * backoff retry. On cancel, onCancel() marks a loaded row FAIL and files a failure report through
 * queueAskQuestion and PercentageUpdateJob.
 */
package nl.melsano.jobs;

import android.os.Bundle;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import org.greenrobot.eventbus.EventBus;

import nl.melsano.BuildDate;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.records.FileAttachment;
import nl.melsano.models.records.ProjectRecord;
import nl.melsano.models.value.ValueHolder;
import nl.melsano.models.session.SetPunchItemEvent;
import nl.melsano.api.PunchItemApi;

/**
 * Sends one queued attachment row's punch item through PunchItemApi and tracks it in
 * queueSetPunchItemUpload as INQUEUE, INPROGRESS, then SUCCESS or FAIL.
 */
public class SetPunchItemJob extends Job {

    private static final String TAG = "f";

    /**
     * Row loaded by onAdded() or onRun() in this instance; onCancel() sees null if neither loaded
     * a row, and then writes no status and leaves the row details out of the report.
     */
    private FileAttachment mPunchQueueItem;

    private long mRecordID;

    public SetPunchItemJob(long recordID) {
        // Priority 200 with one shared group, so these uploads run one at a time; the tag names a
        // single record's job, e.g. id 42 gives "setpunchitem-upload-42".
        super(createParams(200, "instance-setpunchitem-upload", "setpunchitem-upload-" + recordID));

        mRecordID = recordID;
    }

    private static Params createParams(int priority, String groupId, String id) {
        // The job needs network, starts no sooner than one second after being added, and is
        // persisted so it survives an app restart.
        Params builder = new Params(priority).requireNetwork();
        builder.groupBy(groupId);
        builder.delayInMs(1000L);
        builder = builder.addTags(id);
        builder.persist();
        return builder;
    }

    @Override
    public final void onAdded() {
        // -1 is the only id rejected here; 0 and other negatives still reach findById, and only
        // ids above 0 are logged.
        if (mRecordID == -1) {
            Log.d(TAG, "onAdded():mQueueID is null");
            return;
        }
        if (mRecordID > 0) {
            Log.d(TAG, "onAdded():mQueueID is: " + mRecordID);
        }

        mPunchQueueItem = DatabaseManager.queueSetPunchItemUpload.findById(mRecordID);

        if (mPunchQueueItem != null) {
            Log.d(TAG, "Item added with ID: " + mPunchQueueItem.id);
            DatabaseManager.queueSetPunchItemUpload.updateStatus(mRecordID, "INQUEUE");
        } else {
            Log.d(TAG, "onAdded():mPunchQueueItem is null");
        }
    }

    @Override
    public final void onRun() {
        if (mRecordID == -1) {
            Log.d(TAG, "onRun():mQueueID is -1");
            return;
        }

        // The row is read again here, so the request uses its values at run time rather than those
        // seen by onAdded().
        mPunchQueueItem = DatabaseManager.queueSetPunchItemUpload.findById(mRecordID);
        if (mPunchQueueItem == null) {
            Log.d(TAG, "onRun():mPunchQueueItem is null");
            return;
        }

        // If PunchItemApi or a later step throws, the row stays INPROGRESS until a retry or
        // onCancel() changes it.
        DatabaseManager.queueSetPunchItemUpload.updateStatus(mRecordID, "INPROGRESS");

        Bundle data = new Bundle();
        data.putString("paramProjectRmtDbName", mPunchQueueItem.projectRmtDbName);
        data.putString("paramRecordGuid", mPunchQueueItem.recordGuid);
        data.putString("paramDescription", mPunchQueueItem.description);

        final Response2 response = new PunchItemApi().setPunchItem(data);
        // An error response marks FAIL and returns normally, so the job counts as finished: no
        // retry and no onCancel().
        if (response.error != null) {
            DatabaseManager.queueSetPunchItemUpload.updateStatus(mRecordID, "FAIL");
            Log.d(TAG, "onRun():setPunchItemRequest failed");
            return;
        } else {
            Log.d(TAG, "onRun():setPunchItemRequest success");
        }

        // Posted on every error-free response, before the returned value is checked, so
        // subscribers get it even when the row ends FAIL below.
        final SetPunchItemEvent event = new SetPunchItemEvent();
        final EventBus eventBus = EventBus.getDefault();
        eventBus.postSticky(event);

        // response.data must be a ValueHolder or null; any other type throws ClassCastException,
        // which goes to shouldReRunOnThrowable().
        final ValueHolder valueHolder = (ValueHolder) response.data;
        if (valueHolder != null) {
            String token = valueHolder.value;
            if (token != null && !token.isEmpty()) {
                mPunchQueueItem.attachmentKey = token;
                // The key is saved before SUCCESS is set, so a row this job marks SUCCESS carries
                // a non-empty attachmentKey.
                DatabaseManager.queueSetPunchItemUpload.update(mPunchQueueItem);

                Log.d(TAG, "onRun():attachmentKey: " + token);

                DatabaseManager.queueSetPunchItemUpload.updateStatus(mRecordID, "SUCCESS");
            } else {
                Log.d(TAG, "attachmentKey is empty");
                DatabaseManager.queueSetPunchItemUpload.updateStatus(mRecordID, "FAIL");
            }
        } else {
            DatabaseManager.queueSetPunchItemUpload.updateStatus(mRecordID, "FAIL");
        }
    }

    @Override
    public final RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Every throwable is retried with backoff from 5000 ms, doubling per run: 5 s after run 1,
        // 10 s after run 2, 20 s after run 3.
        return RetryConstraint.createExponentialBackoff(runCount, 5000L);
    }

    @Override
    public final void onCancel(int cancelReason, Throwable throwable) {
        if (mPunchQueueItem != null) {
            DatabaseManager.queueSetPunchItemUpload.updateStatus(mRecordID, "FAIL");
        }

        // The text reads, e.g., "Add Findings Queue Fail\nParentType: T\nParentRecordGuid: G
        // (Version: ..., Build Time : ...)", with the suffix on the last line; with no loaded row
        // only the first line and the suffix remain.
        StringBuilder questionText = new StringBuilder("Add Findings Queue Fail");
        if (mPunchQueueItem != null) {
            questionText.append("\n");
            questionText.append("ParentType: ");
            questionText.append(mPunchQueueItem.parentType);

            questionText.append("\n");
            questionText.append("ParentRecordGuid: ");
            questionText.append(mPunchQueueItem.parentRecordGuid);
        }

        questionText.append(" (");
        questionText.append("Version: ");
        questionText.append("1.3.6.7");
        questionText.append(", Build Time : ");
        questionText.append(BuildDate.buildDate.toString());
        questionText.append(")");

        ProjectRecord question = new ProjectRecord();
        question.questionText = questionText.toString();
        question.user = DatabaseManager.settings.getUsername();
        question.projectNumber = mPunchQueueItem != null ? mPunchQueueItem.projectRecordGuid : null;
        question.projectURL = mPunchQueueItem != null ? mPunchQueueItem.projectRmtDbName : null;

        // lastID stays -1 when insert throws; the exception is only printed, endTransaction()
        // rolls the insert back, and cancellation goes on.
        long lastID = -1;
        DatabaseManager.queueAskQuestion.database.beginTransaction();
        try {
            lastID = DatabaseManager.queueAskQuestion.insert(question);
            DatabaseManager.queueAskQuestion.database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.queueAskQuestion.database.endTransaction();
        }

        // Only a positive row id from insert queues the PercentageUpdateJob.
        if (lastID > 0) {
            Log.d(TAG, "JobManager triggered with: " + String.valueOf(lastID));

            PrinceApplication ap = PrinceApplication.getInstance();
            ap.getJobManager().addJobInBackground(new PercentageUpdateJob(lastID));
        }
    }
}
