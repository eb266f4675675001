/*
 * Uploads one queued attachment row, found by its queue ID, through AddAttachmentApi and records
 * the outcome in the row's status. onAdded marks the row INQUEUE. onRun reads the row again, marks
 * it INPROGRESS and ends at SUCCESS or FAIL. onCancel marks it FAIL and files a failure report
 * into the ask-question queue, which a PercentageUpdateJob then sends. Only a successful upload
 * posts WorkfolderAttachmentsRefreshEvent on the default EventBus.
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
import nl.melsano.models.records.Attachment;
import nl.melsano.models.records.ProjectRecord;
import nl.melsano.models.session.WorkfolderAttachmentsRefreshEvent;
import nl.melsano.api.AddAttachmentApi;

public class AddAttachmentJob extends Job {
    private static final String LOG_TAG = "a";

    private Attachment mAttachmentQueueItem;
    /**
     * Queue row ID; -1 means no row, and each callback then logs and returns.
     */
    private long mRecordID = -1;

    public AddAttachmentJob(long queueID) {
        super(buildParams(queueID));
        mRecordID = queueID;
    }

    private static Params buildParams(final long queueID) {
        Params job = new Params(200).requireNetwork();
        // Jobs in the same group run one after another, so attachment uploads never overlap.
        job.groupBy("instance-add-attachment");
        job.delayInMs(1000);
        // A per-row tag such as add-attachment-42 lets a caller cancel just this upload by tag.
        job = job.addTags("add-attachment-" + queueID);

        // A persisted job survives a process restart and is run again from the stored queue.
        job.persist();

        return job;
    }

    @Override
    public void onAdded() {
        if (mRecordID == -1) {
            Log.d(LOG_TAG, "onAdded():mQueueID is null");
            return;
        }
        if (mRecordID > 0l) {
            Log.d(LOG_TAG, "onAdded():mQueueID is: " + mRecordID);
        }

        // The row is loaded here only to mark it waiting. onRun loads it again, so a row edited in
        // between is sent as it stands at run time.
        mAttachmentQueueItem = DatabaseManager.queueAttachmentUpload.findById(mRecordID);
        if (mAttachmentQueueItem != null) {
            Log.d(LOG_TAG, "Item added with ID: " + mAttachmentQueueItem.id);
            DatabaseManager.queueAttachmentUpload.updateStatus(mRecordID, "INQUEUE");
        } else {
            Log.d(LOG_TAG, "onAdded():mAttachmentQueueItem is null");
        }
    }

    @Override
    public void onRun() {
        if (mRecordID == -1) {
            Log.d(LOG_TAG, "onRun():mQueueID is -1");
            return;
        }

        // If the row was removed since onAdded, the job ends quietly and changes no status.
        mAttachmentQueueItem = DatabaseManager.queueAttachmentUpload.findById(mRecordID);
        if (mAttachmentQueueItem == null) {
            Log.d(LOG_TAG, "onRun():mAttachmentQueueItem is null");
            return;
        }

        DatabaseManager.queueAttachmentUpload.updateStatus(mRecordID, "INPROGRESS");

        String attachmentType = mAttachmentQueueItem.attachmentType;
        // A row with a null or empty type is uploaded as a punch item attachment.
        if (attachmentType == null || attachmentType.isEmpty()) {
            attachmentType = "punchitem";
        }

        Bundle bundle = new Bundle();
        bundle.putString("paramRmtDbName", mAttachmentQueueItem.projectRmtDbName);
        bundle.putString("paramAttachmentType", attachmentType);
        bundle.putString("paramAttachmentKey", mAttachmentQueueItem.attachmentKey);
        bundle.putString("paramDescription", mAttachmentQueueItem.description);
        bundle.putString("paramImageName", mAttachmentQueueItem.imageName);
        bundle.putString("paramImageBase64", mAttachmentQueueItem.imageBase64);

        AddAttachmentApi api = new AddAttachmentApi();
        Response2 response = api.execute(bundle);
        // Failures are recorded, not thrown, so shouldReRunOnThrowable never sees them and the row
        // stays FAIL with no retry.
        if (response == null) {
            DatabaseManager.queueAttachmentUpload.updateStatus(mRecordID, "FAIL");
        }
        else if (response.error != null) {
            DatabaseManager.queueAttachmentUpload.updateStatus(mRecordID, "FAIL");
            Log.d(LOG_TAG, "onRun():addAttachmentRequest failed");
        }
        else {
            Log.d(LOG_TAG, "onRun():addAttachmentRequest success");
            DatabaseManager.queueAttachmentUpload.updateStatus(mRecordID, "SUCCESS");

            EventBus.getDefault().post(new WorkfolderAttachmentsRefreshEvent());
        }
    }

    /**
     * Only a throwable escaping onRun is retried. The delay doubles on each run, so runs 1, 2 and
     * 3 wait 5000, 10000 and 20000 ms. onCancel follows once the job is cancelled or its runs are
     * used up.
     */
    @Override
    public RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // The retry delay grows with the run count, from a 5000 ms base.
        return RetryConstraint.createExponentialBackoff(runCount, 5000);
    }

    @Override
    public void onCancel(int cancelReason, Throwable throwable) {
        // The status is set only if a row was loaded in this job instance; otherwise no row
        // changes, but a report is still queued.
        if (mAttachmentQueueItem != null) {
            DatabaseManager.queueAttachmentUpload.updateStatus(mRecordID, "FAIL");
        }

        String description = "Add Findings Queue Fail";
        if (mAttachmentQueueItem != null) {
            description += "\n" + "ParentType: " + mAttachmentQueueItem.parentType;
            description += "\n" + "ParentRecordGuid: " + mAttachmentQueueItem.parentRecordGuid;
        }

        // create new questionItem
        ProjectRecord questionItem = new ProjectRecord();
        // The report text joins the failure summary, the parent fields when they are known, and
        // the build time from BuildDate.
        questionItem.questionText = description + " (Version: 1.3.6.7, Build Time : " + BuildDate.buildDate.toString() + ")";
        questionItem.user = DatabaseManager.settings.getUsername();
        questionItem.projectNumber = mAttachmentQueueItem != null ? mAttachmentQueueItem.projectRecordGuid : null;
        questionItem.projectURL = mAttachmentQueueItem != null ? mAttachmentQueueItem.projectRmtDbName : null;

        // insert item into AskQuestion queue
        long queueID = -1;
        // If insert throws, setTransactionSuccessful is skipped, queueID stays -1 and no report
        // job is started.
        DatabaseManager.queueAskQuestion.database.beginTransaction();
        try {
            queueID = DatabaseManager.queueAskQuestion.insert(questionItem);
            DatabaseManager.queueAskQuestion.database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.queueAskQuestion.database.endTransaction();
        }

        // if succeeded to insert queue item, then start the job
        if (queueID > 0) {
            Log.d(LOG_TAG, "JobManager triggered with: " + String.valueOf(queueID));
            // PercentageUpdateJob sends the inserted report row through AddQuestionApi.
            PrinceApplication.getInstance().getJobManager().addJobInBackground(new PercentageUpdateJob(queueID));
        }
    }
}
