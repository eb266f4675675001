/*
 * Downloads one workfolder's attachment in the background and tracks it through the workfolders
 * attachment status: 1 when queued, 2 when the download starts, 3 on success, 5 on failure or
 * cancel. After a success it recomputes the project's completion stats, stores them on the
 * project, and posts a Progress event. A failed download throws, and shouldReRunOnThrowable()
 * cancels instead of retrying, so onCancel() runs and writes 5 again.
 */
package nl.melsano.jobs;

import android.text.TextUtils;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

import nl.melsano.db.DatabaseManager;
import nl.melsano.models.records2.WorkfolderRecord;
import nl.melsano.models.session.Progress;
import nl.melsano.api.AttachmentDownloader;

public class WorkfolderAttachmentJob extends Job {

    private static final String TAG = "g";

    /**
     * The only state the job keeps, so onRun() reads the workfolder row fresh each time.
     */
    private String mWorkfolderRecordGuid;

    public WorkfolderAttachmentJob(String recordGuid, String rmtDBName) {
        // The tag is "p-a-" plus the remote database name, so every workfolder job for one
        // database shares it; the shared group keeps these downloads one at a time.
        super(createParams(1000, "instance-wf-attachment-download", "p-a-".concat(rmtDBName)));
        mWorkfolderRecordGuid = recordGuid;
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
        if (mWorkfolderRecordGuid == null || TextUtils.isEmpty(mWorkfolderRecordGuid)) {
            Log.d(TAG, "onAdded():mRecordID is null");
            return;
        }

        Log.d(TAG, "onAdded():mRecordID is: " + mWorkfolderRecordGuid);

        DatabaseManager.workfolders.updateAttachmentStatus(mWorkfolderRecordGuid, 1);
    }

    @Override
    public final void onRun() throws Exception {
        if (mWorkfolderRecordGuid == null || TextUtils.isEmpty(mWorkfolderRecordGuid)) {
            Log.d(TAG, "onRun():mWorkfolderRecordGuid is not available");
            return;
        }

        final WorkfolderRecord mWorkfolder = DatabaseManager.workfolders.findByGuid(mWorkfolderRecordGuid);
        if (mWorkfolder == null) {
            Log.d(TAG, "onRun():mWorkfolder is not available");
            return;
        }

        // With no attachmentRecordGuid the job ends without error and the status stays at 1.
        if (mWorkfolder.attachmentRecordGuid != null && !TextUtils.isEmpty(mWorkfolder.attachmentRecordGuid)) {
            DatabaseManager.workfolders.updateAttachmentStatus(mWorkfolderRecordGuid, 2);

            AttachmentDownloader downloader = new AttachmentDownloader();

            String uri = downloader.downloadWorkfolderAttachment(mWorkfolderRecordGuid);
            // An empty result and the literal "fail" both count as failure.
            if (!TextUtils.isEmpty(uri) && !uri.equals("fail")) {

                Log.e(TAG, "downloaded | workfolder: " + mWorkfolderRecordGuid + " attachmentUri: " + uri);

                DatabaseManager.workfolders.updateAttachmentStatus(mWorkfolderRecordGuid, 3);

                HashMap<String, Number> map = DatabaseManager.workfolders.getCompletionStats(mWorkfolder.projectRecordGuid);
                // percentage must be stored as a Double; a missing key fails on unboxing. Only
                // values above 99.9 give 3, so 99.95 gives 3 while 99.9 gives 2.
                double ratio = (Double) map.get("percentage");

                int scope = (ratio > 99.9) ? 3 : 2;

                DatabaseManager.projects.updateAttachmentDownload(mWorkfolder.projectRecordGuid, scope, map);

                // The map must hold the completed, total and failed counts as Long.
                Progress progress = new Progress();
                progress.projectRecordGuid = mWorkfolder.projectRecordGuid;
                progress.percentage = ratio;
                progress.downloadStatus = scope;

                progress.completed = (Long) map.get("completed");
                progress.total = (Long) map.get("total");
                progress.failed = (Long) map.get("failed");

                EventBus.getDefault().post(progress);

            } else {
                Log.e(TAG, "onRun():File download failed");

                DatabaseManager.workfolders.updateAttachmentStatus(mWorkfolderRecordGuid, 5);

                throw new Exception("File download failed");
            }
        } else {
            Log.d(TAG, "onRun():Workfolder FormsRecordGuid is not available");
        }
    }

    @Override
    public final void onCancel(int cancelReason, Throwable throwable) {
        // Sets status 5 without the guid checks done in onAdded() and onRun().
        DatabaseManager.workfolders.updateAttachmentStatus(mWorkfolderRecordGuid, 5);
    }

    @Override
    public final RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // No retry for any throwable; the job is cancelled at once, which calls onCancel().
        return RetryConstraint.CANCEL;
    }
}
