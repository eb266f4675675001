/*
 * Turns one queued punch-item row into a punch item on the server, then uploads the photos stored
 * for it. onRun first creates the item through AddPunchItemApi and saves the returned attachment
 * key on the row. It then sends each file in the row's folder through AddAttachmentApi under that
 * key and deletes each file the server accepts. The row moves from INQUEUE to INPROGRESS, then to
 * SUCCESS only if every file was accepted, else FAIL. onCancel marks the row FAIL and queues a
 * failure report for PercentageUpdateJob, as AddAttachmentJob does.
 */
package nl.melsano.jobs;

import android.os.Bundle;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import nl.melsano.BuildDate;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.records.FileAttachment;
import nl.melsano.models.records.ProjectRecord;
import nl.melsano.models.value.ValueHolder;
import nl.melsano.api.AddAttachmentApi;
import nl.melsano.api.AddPunchItemApi;
import nl.melsano.util.StorageUtils;

public class PunchItemsUploadJob extends Job {
    private static final String LOG_TAG = "d";

    private FileAttachment mPunchQueueItem;
    private long mRecordID = -1;

    public PunchItemsUploadJob(long queueID) {
        super(buildParams(queueID));
        mRecordID = queueID;
    }

    private static Params buildParams(final long queueID) {
        Params job = new Params(200).requireNetwork();
        // The shared group runs queued punch-item uploads one at a time.
        job.groupBy("instance-punchitems-upload");
        job.delayInMs(1000);
        job = job.addTags("punchitems-upload-" + queueID);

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

        // The row is loaded here only to mark it INQUEUE; onRun reads it again.
        mPunchQueueItem = DatabaseManager.queuePunchItemUpload.getById(mRecordID);
        if (mPunchQueueItem != null) {
            Log.d(LOG_TAG, "Item added with ID: " + mPunchQueueItem.id);
            DatabaseManager.queuePunchItemUpload.updateStatus(mRecordID, "INQUEUE");
        } else {
            Log.d(LOG_TAG, "onAdded():mPunchQueueItem is null");
        }
    }

    @Override
    public void onRun() {
        if (mRecordID == -1) {
            Log.d(LOG_TAG, "onRun():mQueueID is -1");
            return;
        }

        mPunchQueueItem = DatabaseManager.queuePunchItemUpload.getById(mRecordID);
        if (mPunchQueueItem == null) {
            Log.d(LOG_TAG, "onRun():mPunchQueueItem is null");
            return;
        }

        DatabaseManager.queuePunchItemUpload.updateStatus(mRecordID, "INPROGRESS");

        // Add PunchItem api
        Bundle bundle = new Bundle();
        // The new punch item is built from the row's remote database name, parent record GUID and
        // description.
        bundle.putString("paramProjectRmtDbName", mPunchQueueItem.projectRmtDbName);
        bundle.putString("paramRecordGuid", mPunchQueueItem.parentRecordGuid);
        bundle.putString("paramDescription", mPunchQueueItem.description);

        AddPunchItemApi addFindingItem = new AddPunchItemApi();
        Response2 response = addFindingItem.execute(bundle);
        // An API error ends the run as FAIL without throwing, so no retry follows and no files are
        // sent.
        if (response.error != null) {
            // API could not create a new punch item
            DatabaseManager.queuePunchItemUpload.updateStatus(mRecordID, "FAIL");
            Log.d(LOG_TAG, "onRun():addPunchItemRequest failed");
        } else {
            Log.d(LOG_TAG, "onRun():addPunchItemRequest success");

            // response.data is cast to ValueHolder. Its value is the key that every attachment
            // below is linked to.
            ValueHolder valueHolder = (ValueHolder) response.data;
            if (valueHolder == null) {
                DatabaseManager.queuePunchItemUpload.updateStatus(mRecordID, "FAIL");
                return;
            }
            String attachmentKey = valueHolder.value;
            if (attachmentKey == null || attachmentKey.isEmpty()) {
                Log.d(LOG_TAG, "attachmentKey is empty");
                DatabaseManager.queuePunchItemUpload.updateStatus(mRecordID, "FAIL");
                return;
            }

            // save attachmentKey at mPunchQueueItem
            mPunchQueueItem.attachmentKey = attachmentKey;
            // The key is written back to the row before any upload, so the row keeps it even if
            // later uploads fail.
            DatabaseManager.queuePunchItemUpload.update(mPunchQueueItem);
            Log.d(LOG_TAG, "onRun():attachmentKey: " + String.valueOf(attachmentKey));

            // upload each file that is in the fileStorePath dir
            File[] files = null;
            boolean isUploaded = true;
            File filesdir = new File(mPunchQueueItem.fileStorePath);
            // get files from fileStorePath
            try {
                // listFiles returns null when the path is not a readable directory. Then no file
                // is sent, isUploaded stays true and the row ends SUCCESS.
                files = filesdir.listFiles();
            } catch (Exception ignored) {
            }

            // first sort the file objects by timestamp
            if (files != null && files.length > 0) {
                // Files are sorted oldest first by last-modified time, so the attachment numbers
                // follow the order in which the files were written.
                Arrays.sort(files, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return Long.compare(((File) o1).lastModified(), ((File) o2).lastModified());
                    }
                });

                int index = 0;
                for (File file : files) {
                    if (file.isFile()) {
                        // index counts only regular files, so subfolders leave no gaps. A folder
                        // with an older photo, a subfolder and a newer photo yields
                        // PI-attachment-1.jpg and PI-attachment-2.jpg.
                        ++index;
                        // Each file is read whole into one Base64 string and sent in a single
                        // request.
                        final String base64Image = StorageUtils.readFileAsBase64(file.getAbsolutePath());

                        Bundle aBundle = new Bundle();
                        aBundle.putString("paramRmtDbName", mPunchQueueItem.projectRmtDbName);
                        aBundle.putString("paramAttachmentType", "punchitem");
                        aBundle.putString("paramAttachmentKey", attachmentKey);
                        // Every attachment reuses the punch item's description; only the image
                        // name differs.
                        aBundle.putString("paramDescription", mPunchQueueItem.description);
                        aBundle.putString("paramImageName", "PI-attachment-" + index + ".jpg");
                        aBundle.putString("paramImageBase64", base64Image);

                        AddAttachmentApi api = new AddAttachmentApi();
                        Response2 attachmentResponse = api.execute(aBundle);

                        // Only accepted files are deleted; any others stay in the folder and the row
                        // ends as FAIL.
                        if (attachmentResponse.error == null) {
                            file.delete();
                        } else {
                            isUploaded = false;
                        }
                    }
                }
            }

            // One rejected file is enough for FAIL. Accepted files were already deleted, so the
            // folder then holds only the rejected ones.
            DatabaseManager.queuePunchItemUpload.updateStatus(mRecordID, isUploaded ? "SUCCESS" : "FAIL");
        }
    }

    @Override
    public RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // The delay doubles on each run from 5000 ms (5000, 10000, 20000 ms for runs 1 to 3). It
        // applies only to throwables, since API errors are recorded without throwing.
        return RetryConstraint.createExponentialBackoff(runCount, 5000);
    }

    @Override
    public void onCancel(int cancelReason, Throwable throwable) {
        if (mPunchQueueItem != null) {
            DatabaseManager.queuePunchItemUpload.updateStatus(mRecordID, "FAIL");
        }

        String description = "Add Findings Queue Fail";
        if (mPunchQueueItem != null) {
            description += "\n" + "ParentType: " + mPunchQueueItem.parentType;
            description += "\n" + "ParentRecordGuid: " + mPunchQueueItem.parentRecordGuid;
        }

        // create new questionItem
        ProjectRecord questionItem = new ProjectRecord();
        // Same report format as AddAttachmentJob: the summary, the parent fields when known, and
        // the build time.
        questionItem.questionText = description + " (Version: 1.3.6.7, Build Time : " + BuildDate.buildDate.toString() + ")";
        questionItem.user = DatabaseManager.settings.getUsername();
        questionItem.projectNumber = mPunchQueueItem != null ? mPunchQueueItem.projectRecordGuid : null;
        questionItem.projectURL = mPunchQueueItem != null ? mPunchQueueItem.projectRmtDbName : null;

        // insert item into AskQuestion queue
        long queueID = -1;
        // If insert throws, the transaction is not marked successful, queueID stays -1 and no
        // report job starts.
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
            // PercentageUpdateJob sends the report row later and retries it on failure.
            PrinceApplication.getInstance().getJobManager().addJobInBackground(new PercentageUpdateJob(queueID));
        }
    }
}
