/*
 * Sends one queued user-statistics row, found by its queue ID, through StatisticsApi and tracks
 * INQUEUE, INPROGRESS and SUCCESS in its status. The jobs share one group, so statistics reports
 * go out one at a time after a 1 s delay.
 */
package nl.melsano.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import nl.melsano.db.DatabaseManager;
import nl.melsano.models.records.TimeEntry;
import nl.melsano.api.StatisticsApi;

public class ProgramStatisticsJob extends Job {
    private static final String LOG_TAG = "e";

    private TimeEntry mUserStatisticQueueItem;
    private long mRecordID = -1;

    public ProgramStatisticsJob(long queueID) {
        super(buildParams(queueID));
        mRecordID = queueID;
    }

    private static Params buildParams(final long queueID) {
        Params job = new Params(200).requireNetwork();
        job.groupBy("instance-program-statistics");
        job.delayInMs(1000);
        job = job.addTags("program-statistics-" + queueID);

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

        // The row is loaded here only to mark it waiting; onRun loads it again before sending.
        mUserStatisticQueueItem = DatabaseManager.queueUserStatistics.getById(mRecordID);
        if (mUserStatisticQueueItem != null) {
            Log.d(LOG_TAG, "Item added with ID: " + mUserStatisticQueueItem.id);
            DatabaseManager.queueUserStatistics.updateStatus(mRecordID, "INQUEUE");
        } else {
            Log.d(LOG_TAG, "onAdded():mUserStatisticQueueItem is null");
        }
    }

    @Override
    public void onRun() {
        if (mRecordID == -1) {
            Log.d(LOG_TAG, "onRun():mQueueID is -1");
            return;
        }

        mUserStatisticQueueItem = DatabaseManager.queueUserStatistics.getById(mRecordID);
        if (mUserStatisticQueueItem == null) {
            Log.d(LOG_TAG, "onRun():mUserStatisticQueueItem is null");
            return;
        }

        DatabaseManager.queueUserStatistics.updateStatus(mRecordID, "INPROGRESS");

        StatisticsApi api = new StatisticsApi();
        // Only the username, project number and remote database name from the row are sent.
        api.setUserStatistics(mUserStatisticQueueItem.username,
                mUserStatisticQueueItem.projectNum, mUserStatisticQueueItem.projectRmtDbName);

        // SUCCESS is written whenever setUserStatistics returns. Only a throwable skips this step
        // and leads to a retry.
        DatabaseManager.queueUserStatistics.updateStatus(mRecordID, "SUCCESS");
    }

    @Override
    public RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // The delay doubles on each run from 5000 ms. Because onCancel is empty, a job that gives
        // up leaves the row at INPROGRESS.
        return RetryConstraint.createExponentialBackoff(runCount, 5000);
    }

    @Override
    public void onCancel(int cancelReason, Throwable throwable) {
    }
}
