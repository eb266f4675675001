/*
 * Sends one queued item change in the background. First, each regular file in the row's filePath
 * directory goes up through AddAttachmentApi, oldest first. Then the row itself is posted through
 * WorkfolderItemApi. Status in queueWorkfolderItemsPercentage moves to INQUEUE in onAdded() and
 * INPROGRESS in onRun(), then to SUCCESS, or to RETRY with an exception that triggers backoff. A
 * PercentageChangeTickEvent carrying isShowProgress is posted at each of these steps. When the job
 * is cancelled, onCancel() marks FAIL, flags the item's percentage switch and files a failure
 * report through queueAskQuestion and PercentageUpdateJob.
 */
package nl.melsano.jobs;

import android.os.Bundle;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import nl.melsano.BuildDate;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.exception.NetworkApiRequestFailException;
import nl.melsano.models.records.ProjectRecord;
import nl.melsano.models.records.WorkItem;
import nl.melsano.models.session.PercentageChangeTickEvent;
import nl.melsano.api.AddAttachmentApi;
import nl.melsano.api.WorkfolderItemApi;
import nl.melsano.util.StorageUtils;

/**
 * Uploads an item's pending image files, then posts the queued item itself, recording INQUEUE,
 * INPROGRESS, SUCCESS, RETRY or FAIL in queueWorkfolderItemsPercentage.
 */
public class WorkfolderItemsPercentageJob extends Job {

    private static final String TAG = "h";

    private long mRecordID;
    /**
     * Row loaded in onAdded() or onRun(); onCancel() marks FAIL and adds row details only when it
     * is non-null.
     */
    private WorkItem mWorkfolderItemsPercentageQueueItem;

    private boolean isShowProgress = true;

    public WorkfolderItemsPercentageJob(long recordID) {
        // All items share one group, so they run one at a time; the tag names one record's job,
        // e.g. id 7 gives "wf-items-percentage-update-7".
        super(createParams(100, "instance-wf-item-percentage", "wf-items-percentage-update-" + recordID));

        mRecordID = recordID;
    }

    /**
     * The byte's value is never read: calling this overload at all, with 0 or 1, turns
     * isShowProgress off.
     */
    public WorkfolderItemsPercentageJob(long recordID, byte isPassive) {
        super(createParams(100, "instance-wf-item-percentage", "wf-items-percentage-update-" + recordID));

        mRecordID = recordID;

        isShowProgress = false;
    }

    private static Params createParams(int priority, String groupId, String id) {
        Params builder = new Params(priority).requireNetwork();
        builder.groupBy(groupId);
        builder.delayInMs(1000L);
        builder = builder.addTags(id);
        builder.persist();
        return builder;
    }

    @Override
    public final void onAdded() {
        // -1 marks a job with no record. onRun() skips anything below 1, so an id of 0 is looked up
        // here but never run.
        if (mRecordID == -1) {
            Log.d(TAG, "onAdded():mRecordID is null");
            return;
        }
        if (mRecordID > 0) {
            Log.d(TAG, "onAdded():mRecordID is: " + mRecordID);
        }

        mWorkfolderItemsPercentageQueueItem = DatabaseManager.queueWorkfolderItemsPercentage.findById(mRecordID);
        if (mWorkfolderItemsPercentageQueueItem == null) {
            Log.d(TAG, "onAdded():mWorkfolderItemsPercentageQueueItem is null");
            return;
        }

        Log.d(TAG, "Item added with mRecordID: " + mWorkfolderItemsPercentageQueueItem.id);

        DatabaseManager.queueWorkfolderItemsPercentage.updateStatus(mRecordID, "INQUEUE");

        // Each PercentageChangeTickEvent carries isShowProgress, so a job built with the byte overload posts false
        // here, at start and on success.
        EventBus.getDefault().post(new PercentageChangeTickEvent(isShowProgress));
    }

    @Override
    public final void onRun() throws NetworkApiRequestFailException {
        // Every id below 1 stops here, before any lookup or status change.
        if (mRecordID < 1) {
            Log.d(TAG, "onRun():mQueueID is not available");
            return;
        }

        mWorkfolderItemsPercentageQueueItem = DatabaseManager.queueWorkfolderItemsPercentage.findById(mRecordID);
        if (mWorkfolderItemsPercentageQueueItem == null) {
            Log.d(TAG, "onRun():mWorkfolderItemsPercentageQueueItem is null");
            return;
        }

        // If an upload or the post throws an unchecked exception, the row stays INPROGRESS until a
        // retry or onCancel() changes it.
        DatabaseManager.queueWorkfolderItemsPercentage.updateStatus(mRecordID, "INPROGRESS");

        EventBus.getDefault().post(new PercentageChangeTickEvent(isShowProgress));

        // Upload attachment images - First
        if (mWorkfolderItemsPercentageQueueItem.filePath != null) {

            // A null filePath skips straight to posting the item.
            File mFDir = new File(mWorkfolderItemsPercentageQueueItem.filePath);
            File[] mImages = null;

            try {
                // listFiles() gives null when filePath is not a readable directory, and a thrown
                // exception leaves mImages null, so uploads are skipped and the item is still
                // posted.
                mImages = mFDir.listFiles();
            } catch (Exception ioe) {
            }

            if (mImages != null && mImages.length > 0) {

                // Long.compare orders by timestamp without the overflow that subtracting two longs
                // and casting to int could cause.
                Arrays.sort(mImages, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        long lastMod1 = object1.lastModified();
                        long lastMod2 = object2.lastModified();

                        return Long.compare(lastMod1, lastMod2);
                    }
                });

                // imageIndex counts regular files only, so names run "NDE-attachment-1.jpg",
                // "NDE-attachment-2.jpg" with no gaps for subdirectories, oldest first.
                int imageIndex = 0;
                for (File file : mImages) {
                    if (file.isFile()) {

                        imageIndex++;

                        // The whole file is held in memory as one Base64 string before sending.
                        String strBase64 = StorageUtils.readFileAsBase64(file.getAbsolutePath());

                        Bundle data = new Bundle();
                        data.putString("paramRmtDbName", mWorkfolderItemsPercentageQueueItem.projectRmtDbName);
                        data.putString("paramAttachmentType", mWorkfolderItemsPercentageQueueItem.tableName);
                        data.putString("paramAttachmentKey", mWorkfolderItemsPercentageQueueItem.recordGuid);
                        data.putString("paramDescription", mWorkfolderItemsPercentageQueueItem.itemDescription);
                        data.putString("paramImageName", "NDE-attachment-" + imageIndex + ".jpg");
                        data.putString("paramImageBase64", strBase64);

                        // A file is deleted only after an error-free upload, so failed images stay
                        // and are sent again on a retry, where numbering restarts at 1 over the
                        // files still present; the delete result is not checked, and upload errors
                        // do not stop the item being posted.
                        Response2 attachmentResponse = new AddAttachmentApi().execute(data);

                        if (attachmentResponse.error == null) {
                            file.delete();
                        }
                    }
                }
            }
        }

        // Any non-empty list counts as success; an empty one sets RETRY and throws, so the job
        // runs again with backoff.
        List<?> responses = new WorkfolderItemApi().postQueueItem(mRecordID);
        if (responses.size() > 0) {
            DatabaseManager.queueWorkfolderItemsPercentage.updateStatus(mRecordID, "SUCCESS");
            Log.d(TAG, "mRecordID: " + mRecordID + " processed successfully");

            EventBus.getDefault().post(new PercentageChangeTickEvent(isShowProgress));

        } else {
            DatabaseManager.queueWorkfolderItemsPercentage.updateStatus(mRecordID, "RETRY");
            Log.d(TAG, "mRecordID: " + mRecordID + " failed");
            throw new NetworkApiRequestFailException();
        }
    }

    @Override
    public final RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Backoff starts at 5000 ms and doubles per run, e.g. 5 s, 10 s and 20 s after runs 1 to
        // 3.
        return RetryConstraint.createExponentialBackoff(runCount, 5000L);
    }

    @Override
    public final void onCancel(int cancelReason, Throwable throwable) {
        // The findings row gets lower-case "fail", unlike the upper-case item status, and
        // PercentageChangeTickEvent(true) is posted even for a job built with the byte overload.
        if (mWorkfolderItemsPercentageQueueItem != null) {
            DatabaseManager.queueWorkfolderItemsPercentage.updateStatus(mRecordID, "FAIL");
            DatabaseManager.workfolderItems.updatePercentageSwitchStatus(mWorkfolderItemsPercentageQueueItem.recordGuid, "fail");

            EventBus.getDefault().post(new PercentageChangeTickEvent(true));
        }

        // The text reads, e.g., "Item Percentage Change Queue Fail\nRecordGuid: G\nNewPercentage:
        // N\nOldPercentage: O (Version: ..., Build Time : ...)".
        StringBuilder questionText = new StringBuilder("Item Percentage Change Queue Fail");
        if (mWorkfolderItemsPercentageQueueItem != null) {
            questionText.append("\n");
            questionText.append("RecordGuid: ");
            questionText.append(mWorkfolderItemsPercentageQueueItem.recordGuid);

            questionText.append("\n");
            questionText.append("NewPercentage: ");
            questionText.append(mWorkfolderItemsPercentageQueueItem.newPercentage);

            questionText.append("\n");
            questionText.append("OldPercentage: ");
            questionText.append(mWorkfolderItemsPercentageQueueItem.oldPercentage);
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
        question.projectNumber = mWorkfolderItemsPercentageQueueItem != null ? mWorkfolderItemsPercentageQueueItem.projectRecordGuid : null;
        question.projectURL = mWorkfolderItemsPercentageQueueItem != null ? mWorkfolderItemsPercentageQueueItem.projectRmtDbName : null;

        long lastID = -1;
        // If insert throws, the transaction rolls back, lastID stays -1 and no PercentageUpdateJob
        // is queued.
        DatabaseManager.queueAskQuestion.database.beginTransaction();
        try {
            lastID = DatabaseManager.queueAskQuestion.insert(question);
            DatabaseManager.queueAskQuestion.database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.queueAskQuestion.database.endTransaction();
        }

        if (lastID > 0) {
            Log.d(TAG, "JobManager triggered with: " + String.valueOf(lastID));

            PrinceApplication ap = PrinceApplication.getInstance();
            ap.getJobManager().addJobInBackground(new PercentageUpdateJob(lastID));
        }
    }
}
