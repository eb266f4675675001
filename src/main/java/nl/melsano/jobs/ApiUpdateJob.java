/*
 * Runs a self-rescheduling background sync that pulls projects, their workfolders and workfolder
 * items from the server, paced by two stored settings. Each run is one 30-second tick:
 * schedulerCurrentPeriod counts the time waited in 30000 ms steps, and a sync happens only once it
 * reaches schedulerPeriod. A tick that ends normally queues the next job with a 30 s delay. After
 * a sync, schedulerPeriod drops to 60000 ms if anything changed, or steps up 60000 → 300000 →
 * 1200000 ms if nothing did. reschedule and haltApiUpdateJobs cancel queued runs by the api-update
 * tag, and progress is reported through EventBus events.
 */
package nl.melsano.jobs;

import android.os.Bundle;
import android.util.Log;

import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.birbit.android.jobqueue.TagConstraint;

import org.greenrobot.eventbus.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.models.session.WorkfoldersUpdateEvent;
import nl.melsano.models.session.ApiUpdateCountdownEvent;
import nl.melsano.models.session.WorkfolderItemsUpdateEvent;
import nl.melsano.models.session.ProjectUpdateStatus;
import nl.melsano.api.ItemsLoader;
import nl.melsano.api.ProjectFetcher;
import nl.melsano.api.WorkfolderApi;
import nl.melsano.util.StorageUtils;

public class ApiUpdateJob extends Job {
    private static final String LOG_TAG = "b";

    /**
     * Params for a quick start with a 1 s delay; reschedule uses them to begin a fresh chain of
     * ticks.
     */
    public static final Params API_UPDATE_JOB;

    /**
     * Params for the next tick, queued at the end of each run. The 30000 ms delay matches the
     * 30000 ms added to schedulerCurrentPeriod on every tick.
     */
    private static final Params DELAYED_API_UPDATE_JOB;

    static {
        Params params = new Params(1000).requireNetwork();
        // Both Params share this single-instance ID, so repeated scheduling keeps at most one
        // waiting api-update job instead of piling up ticks.
        params.singleInstanceBy("instance-api-update");
        params.persist();
        params.delayInMs(1000);
        API_UPDATE_JOB = params.addTags("api-update");

        Params delayedParams = new Params(1000).requireNetwork();
        delayedParams.singleInstanceBy("instance-api-update");
        delayedParams.persist();
        delayedParams.delayInMs(30000);
        DELAYED_API_UPDATE_JOB = delayedParams.addTags("api-update");
    }

    public ApiUpdateJob(Params params) {
        super(params);
    }

    @Override
    public void onAdded() {
        Log.d(LOG_TAG, "Job added to queue...");
    }

    @Override
    public void onRun() {
        long schedulerPeriod = DatabaseManager.settings.getSchedulerPeriod();
        // A stored 0 is treated as unset. schedulerCurrentPeriod is also reset to 0 after every
        // sync, so the first tick after a sync always falls back to the 30000 default below.
        if (schedulerPeriod == 0) {
            // a really strange thing, set a default and call it a day...
            Log.d(LOG_TAG, "schedulerPeriod not found, setting manually...");
            schedulerPeriod = 60000L;
            DatabaseManager.settings.setSchedulerPeriod(schedulerPeriod);
        }

        long schedulerCurrentPeriod = DatabaseManager.settings.getSchedulerCurrentPeriod();
        if (schedulerCurrentPeriod == 0) {
            // a really strange thing, set a default and call it a day...
            Log.d(LOG_TAG, "schedulerCurrentPeriod not found, setting manually...");
            schedulerCurrentPeriod = 30000L;
            DatabaseManager.settings.setSchedulerCurrentPeriod(schedulerCurrentPeriod);
        }

        Log.d(LOG_TAG, "schedulerCurrentPeriod: " + String.valueOf(schedulerCurrentPeriod));
        Log.d(LOG_TAG, "schedulerPeriod: " + String.valueOf(schedulerPeriod));

        // Posts a countdown event every 300000 ms of waiting. With a 1200000 ms period it fires at
        // 300000, 600000, 900000 and 1200000 ms. This check runs on the value from before the
        // reset below.
        if (schedulerCurrentPeriod >= 300000L &&
                (schedulerCurrentPeriod % 300000L) == 0) {
            Log.d(LOG_TAG, "Scheduler current period bigger than PERIOD_NORMAL, notify user for manual trigger...");
            EventBus.getDefault().post(new ApiUpdateCountdownEvent());
        }

        // if the current period is bigger than the long period, maybe something is wrong:
        // reset current and scheduler periods and try again later...
        if (schedulerCurrentPeriod > 1200000L) {
            // After this reset the wait branch below always follows, because 30000 < 60000.
            Log.d(LOG_TAG, "Scheduler current period bigger than PERIOD_LONG, resetting timers...");
            DatabaseManager.settings.setSchedulerCurrentPeriod(30000L);
            DatabaseManager.settings.setSchedulerPeriod(60000L);
            schedulerPeriod = 60000L;
            schedulerCurrentPeriod = 30000L;
        }
        // if current period is smaller than the scheduler period, then skip for this time and wait until the period is reached..
        if (schedulerCurrentPeriod < schedulerPeriod) {
            // Trace with a 60000 ms period: after a sync the current period is 0. The next tick
            // stores 30000 and then 60000 here, and the tick after that syncs, so syncs come every
            // second tick.
            DatabaseManager.settings.setSchedulerCurrentPeriod(schedulerCurrentPeriod + 30000L);
            Log.d(LOG_TAG, "Sorry, schedulerCurrentPeriod: " + String.valueOf(schedulerCurrentPeriod)
                    + " smaller than schedulerPeriod: " + String.valueOf(schedulerPeriod) + " , maybe next time...");

            // reschedule this job with the delayed params for this specific run
            PrinceApplication.getInstance().getJobManager().addJobInBackground(new ApiUpdateJob(DELAYED_API_UPDATE_JOB));
            return;
        }
        // if current period is not smaller than scheduler period, then the time is reached, run!
        else {
            // Locale.ENGLISH keeps the month names in this log line the same on any device locale.
            DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy, HH:mm:ss.SSS", Locale.ENGLISH);
            Calendar calendar = Calendar.getInstance();
            Log.d(LOG_TAG, "ApiUpdateJob Started: " + dateFormat.format(calendar.getTime()));

            // increase current period before the real reschedule ...
            DatabaseManager.settings.setSchedulerCurrentPeriod(schedulerCurrentPeriod + 30000L);

            // remove stale records
            DatabaseManager.projects.purgeDeleted();
            DatabaseManager.workfolders.purgeDeleted();
            DatabaseManager.workfolderItems.deleteMarkedItems();

            // Get list of projects to synchro through API ..
            Bundle bundle = new Bundle();
            // With low storage this tick skips the sync and only queues the next one. The current
            // period has already been advanced, so the next tick tries the sync again.
            boolean hasEnoughInternalSpace = StorageUtils.hasEnoughInternalSpace();
            if (!hasEnoughInternalSpace) {
                Log.d(LOG_TAG, "Sorry, insufficient storage available, maybe next time...");
                PrinceApplication.getInstance().getJobManager().addJobInBackground(new ApiUpdateJob(DELAYED_API_UPDATE_JOB));
                return;
            }

            ProjectFetcher projectsService = new ProjectFetcher();
            List<ProjectRecord> projects = projectsService.loadProjects(bundle).data;
            if (projects == null) {
                // unable to get project list, maybe next time...
                return;
            }

            int recordsUpdated = 0;
            for (ProjectRecord project : projects) {
                // Projects that are not activated get no status events and no sync.
                if (!project.isActivated) {
                    continue;
                }

                // report the workfolder sync of this project as in progress
                postWorkfolderStatus(project.recordGuid, "inprogress");

                WorkfolderApi wfApi = new WorkfolderApi();
                // affected is the number of workfolders changed by this sync. Each positive count
                // adds to recordsUpdated, which decides the period after the loop.
                int affected = wfApi.syncWorkfolders(project.recordGuid);
                Log.d(LOG_TAG, affected + " workfolder/s updated");
                if (affected > 0) {
                    recordsUpdated += affected;
                    WorkfoldersUpdateEvent batch = new WorkfoldersUpdateEvent();
                    batch.entries.add(project.recordGuid);
                    batch.size = affected;
                    EventBus.getDefault().post(batch);
                }

                ItemsLoader wfItemService = new ItemsLoader();
                // The returned Bundle carries the item count under "count" and a serializable map
                // under "updatedWorkfolders", which is copied into the event's values.
                Bundle wfItemsResponse = wfItemService.syncProject(project.recordGuid);
                Log.d(LOG_TAG, wfItemsResponse.getInt("count") + " workfolder item/s updated");
                if (wfItemsResponse.getInt("count") > 0) {
                    recordsUpdated += wfItemsResponse.getInt("count");
                    WorkfolderItemsUpdateEvent snapshot = new WorkfolderItemsUpdateEvent();
                    snapshot.count = wfItemsResponse.getInt("count");
                    snapshot.keys.add(project.recordGuid);
                    snapshot.values = (HashMap) wfItemsResponse.getSerializable("updatedWorkfolders");
                    EventBus.getDefault().post(snapshot);
                }

                // if neither workfolders nor workfolder items were updated, then report status as "finished"
                // which means, finished everything from our side...
                if (affected == 0 && wfItemsResponse.getInt("count") == 0) {
                    // A project with changes gets no finished status from this loop; only its
                    // update events are posted.
                    postWorkfolderStatus(project.recordGuid, "finished");
                }
            }

            // reset current period
            DatabaseManager.settings.setSchedulerCurrentPeriod(0l);

            // Any update sets the period back to 60000 ms, so projects with changes are polled
            // more often.
            if (recordsUpdated > 0) {
                DatabaseManager.settings.setSchedulerPeriod(60000L);

            } else {

                // Both checks compare the period read at the start of this run, so it steps up one
                // level per idle sync. 60000 becomes 300000; 300000 passes both checks and ends at
                // 1200000; 1200000 stays there.
                if( schedulerPeriod >= 60000L )
                {
                    Log.d( LOG_TAG, "Scheduler period increased to PERIOD_NORMAL" );
                    DatabaseManager.settings.setSchedulerPeriod( 300000L );
                }

                if( schedulerPeriod >= 300000L )
                {
                    Log.d( LOG_TAG, "Scheduler period increased to PERIOD_LONG" );
                    DatabaseManager.settings.setSchedulerPeriod( 1200000L );
                }
            }

            // reschedule this job with the delayed params
            PrinceApplication.getInstance().getJobManager().addJobInBackground(new ApiUpdateJob(DELAYED_API_UPDATE_JOB));
        }
    }

    @Override
    public RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Any throwable cancels the job without a retry. onCancel queues nothing, so the tick
        // chain stops until reschedule adds a new job.
        return RetryConstraint.CANCEL;
    }

    @Override
    public void onCancel(int cancelReason, Throwable throwable) {

    }

    /**
     * The same ProjectUpdateStatus object is passed to the event bus and then submitted itself.
     */
    private static void postWorkfolderStatus(String workfolderGuid, String status) {
        ProjectUpdateStatus updateStatus = new ProjectUpdateStatus();
        updateStatus.projectRecordGuid = workfolderGuid;
        updateStatus.status = status;
        EventBus.getDefault().post(updateStatus);
        updateStatus.submit();
    }

    /**
     * Cancels every queued api-update job and waits for the result, unlike reschedule, which
     * cancels in the background. It queues no new job. With clearFsm, both periods become 60000,
     * so the next job to run syncs on its first tick.
     */
    public static void haltApiUpdateJobs(boolean clearFsm) {
        CancelResult cancelResult = PrinceApplication.getInstance().getJobManager().cancelJobs(TagConstraint.ANY,
                "api-update");

        Collection cancels = cancelResult.getCancelledJobs();
        Collection fails = cancelResult.getFailedToCancel();

        if (clearFsm) {
            // restart fsm
            DatabaseManager.settings.setSchedulerPeriod(60000L);
            DatabaseManager.settings.setSchedulerCurrentPeriod(60000L);
        }

        Log.d(LOG_TAG, "halt|cancelled jobs: " + cancels.size());
        Log.d(LOG_TAG, "halt|failed to cancel jobs: " + fails.size());
    }

    /**
     * Cancels queued api-update jobs in the background. The callback always resets both periods
     * and then starts a new chain with API_UPDATE_JOB.
     */
    public static void reschedule() {
        PrinceApplication.getInstance().getJobManager().cancelJobsInBackground(
                (CancelResult res) -> onRescheduleCancelled(true, res),
                TagConstraint.ANY, "api-update");
    }

    /**
     * Both periods are set to 60000 before the new job is added, so its first run finds current >=
     * period and syncs after its 1 s delay.
     */
    private static void onRescheduleCancelled(boolean clearFsm, CancelResult res) {
        Collection cancels = res.getCancelledJobs();
        Collection fails = res.getFailedToCancel();

        Log.d(LOG_TAG, "reschedule|cancelled jobs: " + cancels.size());
        Log.d(LOG_TAG, "reschedule|failed to cancel jobs: " + fails.size());

        if (clearFsm) {
            // restart fsm
            DatabaseManager.settings.setSchedulerPeriod(60000L);
            DatabaseManager.settings.setSchedulerCurrentPeriod(60000L);
        }

        // schedule a new job
        PrinceApplication.getInstance().getJobManager().addJobInBackground(new ApiUpdateJob(API_UPDATE_JOB));
    }

    /**
     * True once the wait since the last sync has reached 300000 ms, the same threshold at which
     * countdown events start.
     */
    public static boolean isPeriodAtLeastNormal() {
        long schedulerCurrentPeriod = DatabaseManager.settings.getSchedulerCurrentPeriod();
        if (schedulerCurrentPeriod >= 300000L) {
            return true;
        }
        return false;
    }
}
