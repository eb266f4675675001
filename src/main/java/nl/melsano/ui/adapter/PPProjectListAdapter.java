/*
 * Shows projects from a static shared list as rows that expand on tap, and drives per-project
 * attachment downloads and project opening. Download state lives on each ProjectRecord as
 * attachmentDownloadStatus plus its percentage and counts, and the code handles the values 0, 2, 3
 * and 4. onDownloadClick picks a confirm dialog by that status, and the confirm handlers start
 * DownloadProjectTask, write status 2 to the database and the in-memory record, and redraw the
 * row. DownloadProjectTask queues one WorkfolderAttachmentJob per workfolder with an attachment
 * and stores the totals, and updateDownloadProgress copies database progress back onto the listed
 * records. The workfolders button activates the project, stores it in the session and runs
 * OpenProjectTask, which loads filters and queues statistics off the UI thread and then switches
 * MainActivity to the workfolders screen.
 */
package nl.melsano.ui.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;
import com.github.ybq.android.spinkit.SpinKitView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.jobs.ApiUpdateJob;
import nl.melsano.jobs.ProgramStatisticsJob;
import nl.melsano.jobs.WorkfolderAttachmentJob;
import nl.melsano.models.AppState;
import nl.melsano.models.records.TimeEntry;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.models.records2.WorkfolderRecord;
import nl.melsano.princetime.R;
import nl.melsano.api.FilterLoader;
import nl.melsano.api.StatisticsApi;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.fragment.PPProjectsFragment;
import nl.melsano.ui.fragment.WorkfoldersFragment;
import nl.melsano.util.NetworkUtils;
import nl.melsano.util.UiHelper;

public class PPProjectListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Public and static, so every instance of this adapter shares one list; callers fill it and
     * must notify, while this class only clears it and updates download fields on its elements.
     */
    public static final List<ProjectRecord> projects = new ArrayList<ProjectRecord>();
    private static final String TAG = "e";
    private final Activity activity;
    private final PPProjectsFragment fragment;
    /**
     * Index of the single expanded row, or NO_POSITION when none is expanded; every holder
     * compares its own position against it in bind and onClick.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public PPProjectListAdapter(Activity activity, PPProjectsFragment fragment) {
        super();
        setHasStableIds(true);
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return projects.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so the third row has id 2.
        return position;
    }

    /**
     * Besides emptying the list and redrawing, this drops the expanded row and clears the
     * session's selected project, so no project stays selected after the list is emptied.
     */
    public void clearProjects() {
        projects.clear();
        selectedPosition = RecyclerView.NO_POSITION;
        PPProjectListAdapter.this.notifyDataSetChanged();
        PrinceApplication.getInstance().getSession().selectedProject = null;
    }

    /**
     * Reloads the project by guid and copies its five download fields onto each listed record with
     * the same guid, then redraws all rows. DownloadProjectTask calls this from its worker thread
     * and from onPostExecute.
     */
    public void updateDownloadProgress(final String projectRecordGuid) {

        Log.d(TAG, "reloadDownloadPercentage");

        // A null or empty guid returns before any database lookup or redraw.
        if (projectRecordGuid == null || TextUtils.isEmpty(projectRecordGuid)) {
            return;
        }

        ProjectRecord project = DatabaseManager.projects.getByGuid(projectRecordGuid);

        // The loop does not stop at the first match, so every listed copy of the same guid is
        // updated.
        for (ProjectRecord listedProject : projects) {
            if (projectRecordGuid.equals(listedProject.recordGuid)) {
                listedProject.attachmentDownloadStatus = project.attachmentDownloadStatus;
                listedProject.attachmentDownloadPercentage = project.attachmentDownloadPercentage;
                listedProject.attachmentDownloadCompleted = project.attachmentDownloadCompleted;
                listedProject.attachmentDownloadFailed = project.attachmentDownloadFailed;
                listedProject.attachmentDownloadTotal = project.attachmentDownloadTotal;
            }
        }

        // notifyDataSetChanged must run on the main thread, and posting it here lets this method
        // be called from doInBackground.
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View cell = inflater.inflate(R.layout.cell_project_pp, parent, false);

        return new PPProjectViewHolder(cell);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only creates PPProjectViewHolder.
        PPProjectViewHolder projectViewHolder = (PPProjectViewHolder) holder;

        ProjectRecord project = projects.get(position);

        projectViewHolder.bind(project, position);
    }

    /**
     * Queues attachment downloads for one project off the UI thread and records the starting
     * totals; the UI thread callbacks show and hide a busy timer and refresh the list.
     */
    final class DownloadProjectTask extends AsyncTask {
        private String projectGuid = null;

        private DownloadProjectTask(String projectGuid) {
            this.projectGuid = projectGuid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The timer started here is stopped in both onPostExecute and onCancelled, so either
            // way the task ends it is hidden.
            UiHelper.startTimer("Download task starting...");
        }

        @Override
        protected void onCancelled() {
            UiHelper.stopTimer();
        }

        @Override
        protected void onPostExecute(Object result) {
            UiHelper.stopTimer();
            // refresh data
            updateDownloadProgress(projectGuid);
            // onPostExecute runs on the UI thread, so the adapter is notified directly here.
            PPProjectListAdapter.this.notifyDataSetChanged();
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // Fetches the project's workfolders; only those carrying an attachment guid lead to a
            // job.
            List<WorkfolderRecord> workfolderRecords = DatabaseManager.workfolders.search(projectGuid, null, new ArrayList<>());
            long attachmentTotal = 0;

            if (workfolderRecords.size() > 0) {
                for (WorkfolderRecord workfolder : workfolderRecords) {
                    // Each workfolder with a non-empty attachment guid adds one to attachmentTotal
                    // and one job, so five workfolders of which three have attachments give
                    // attachmentTotal 3 and three jobs.
                    if (workfolder.attachmentRecordGuid != null && !TextUtils.isEmpty(workfolder.attachmentRecordGuid)) {
                        attachmentTotal++;
                        // addJob, unlike the addJobInBackground used in OpenProjectTask, adds the
                        // job from the calling thread, which here is the worker thread.
                        PrinceApplication.getInstance().getJobManager().addJob(
                                new WorkfolderAttachmentJob(workfolder.recordGuid, workfolder.projectRecordGuid)
                        );
                    }
                }
            }

            // With no attachments the status goes straight to 3, which bind shows as 100%
            // Downloaded, and the list is refreshed at once; otherwise status 2 is stored with the
            // total and zeroed progress.
            if (attachmentTotal == 0) {
                DatabaseManager.projects.updateAttachmentDownloadStatus(projectGuid, 3);
                updateDownloadProgress(projectGuid);
            } else {
                // The values are Number because the counts are Long and the percentage is a
                // Double.
                HashMap<String, Number> downloadData = new HashMap<String, Number>();
                downloadData.put("total", attachmentTotal);
                downloadData.put("completed", 0L);
                downloadData.put("failed", 0L);
                downloadData.put("percentage", 0.0);
                DatabaseManager.projects.updateAttachmentDownload(projectGuid, 2, downloadData);
            }

            // onPostExecute does not read this result.
            return true;

        }
    }

    /**
     * When the network is available, refreshes the project's item-type filters from the server,
     * sets program statistics and queues a statistics record; onPostExecute then opens the
     * workfolders screen whether or not that work ran.
     */
    final class OpenProjectTask extends AsyncTask {
        private ProjectRecord project = null;

        public OpenProjectTask(ProjectRecord project) {
            this.project = project;
        }

        @Override
        protected void onPreExecute() {
            UiHelper.startTimer("Available filters loading...");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFiltersAndQueue();
        }

        /**
         * Does nothing without a network connection and returns null in every case.
         */
        private Boolean loadFiltersAndQueue() {
            if (NetworkUtils.isNetworkAvailable()) {
                String username = DatabaseManager.settings.getUsername();
                // One day-only string in the default locale is built once, so the statistics call
                // and the queued entry carry the same day.
                String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

                // query the server, saving new filters to db
                FilterLoader filterLoader = new FilterLoader();
                String recordGuid = this.project.recordGuid;
                // The stored record supplies rmtDbName for the filter request, while num and
                // rmtDbName for statistics come from the in-memory project passed to the
                // constructor.
                ProjectRecord storedProject = DatabaseManager.projects.getByGuid(recordGuid);
                Bundle bundle = new Bundle();
                bundle.putString("paramRmtDbName", storedProject.rmtDbName);
                // The result's data list is read at once, so this worker thread waits for the
                // server reply.
                List filters = filterLoader.load(bundle).data;
                // Stored item types are replaced only when the server returns at least one
                // filter. A null or empty result keeps the existing ones.
                if (filters != null && filters.size() > 0) {
                    // Deleting the project's item types before inserting keeps them from being
                    // duplicated on each open.
                    DatabaseManager.itemTypes.deleteByProject(recordGuid);
                    int totalAdded = DatabaseManager.itemTypes.insertItemTypes(filters, storedProject);
                    Log.d(filterLoader.TAG, (String.valueOf(totalAdded) + " itemType added to db"));
                }

                // set status of program and project
                new StatisticsApi().setProgramStatistics(username, this.project.num, this.project.rmtDbName, dateStr);

                // queue the selected project for the statistics job
                TimeEntry item = new TimeEntry();
                // The queued entry carries the project guid, number and remote database name plus
                // the user and day.
                item.projectRecordGuid = this.project.recordGuid;
                item.projectNum = this.project.num;
                item.projectRmtDbName = this.project.rmtDbName;
                item.username = username;
                item.date = dateStr;
                // Stays -1 if the insert throws, so no job is queued in that case.
                long queueRecordID = -1;
                // The insert commits only if setTransactionSuccessful is reached; endTransaction
                // in finally always closes the transaction and rolls it back after an exception.
                DatabaseManager.queueUserStatistics.database.beginTransaction();
                try {
                    queueRecordID = DatabaseManager.queueUserStatistics.insert(item);
                    DatabaseManager.queueUserStatistics.database.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DatabaseManager.queueUserStatistics.database.endTransaction();
                }
                Log.d(TAG, "queueRecordID: " + String.valueOf(queueRecordID));
                // Only a positive row id starts ProgramStatisticsJob, which receives that queue
                // row id; addJobInBackground returns without waiting.
                if (queueRecordID > 0) {
                    Log.d(TAG, "JobManager triggered with: " + String.valueOf(queueRecordID));
                    PrinceApplication.getInstance().getJobManager().addJobInBackground(
                            new ProgramStatisticsJob(queueRecordID)
                    );
                }
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            UiHelper.stopTimer();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs even when the device was offline, so the project opens with whatever filters
            // are already stored.
            UiHelper.stopTimer();

            // This intent is handed straight to MainActivity.switchFragment; its extras name the
            // target fragment and the project.
            Intent intent = new Intent("container-switch-fragment");
            intent.putExtra("targetFragmentName", WorkfoldersFragment.class.getSimpleName());
            intent.putExtra("PROJECT_RMT_DB_NAME", this.project.rmtDbName);
            intent.putExtra("PROJECT_RECORD_GUID", this.project.recordGuid);
            intent.putExtra("PROJECT_NUM", this.project.num);
            // set selected project number
            ((MainActivity) activity).setCurrentProject(String.valueOf(this.project.num), String.valueOf(this.project.rmtDbName));
            // The project name is set through a static method, not on this activity instance.
            MainActivity.setProjectName(this.project.name);
            ((MainActivity) activity).switchFragment(intent);
        }
    }

    /**
     * Binds one expandable row and handles its clicks; it keeps the bound record and position so
     * dialog and job callbacks act on that row.
     */
    protected final class PPProjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView numText;
        private final TextView nameText;
        private final Button workfoldersButton;
        private final ImageView downloadIcon;
        private final Button downloadButton;
        private final SpinKitView progressView;
        private final LinearLayout detailLayout;
        private final ImageView rightIcon;
        private ProjectRecord project = null;
        private Drawable icon;
        /**
         * The position given to bind, used for selection checks and notifyItemChanged.
         */
        private int position;

        private PPProjectViewHolder(View itemView) {
            super(itemView);
            numText = itemView.findViewById(R.id.txtNumLeft);
            nameText = itemView.findViewById(R.id.txtName);
            workfoldersButton = itemView.findViewById(R.id.btnWorkfolders);
            downloadIcon = itemView.findViewById(R.id.imgDownloadIcon);
            downloadButton = itemView.findViewById(R.id.btnDownload);
            progressView = itemView.findViewById(R.id.spinDownloadProgress);
            detailLayout = itemView.findViewById(R.id.projectDetail);
            rightIcon = itemView.findViewById(R.id.rightIcon);
            project = null;

            // A tap anywhere on the row toggles its expansion through onClick.
            itemView.setOnClickListener(this);
        }

        public void bind(ProjectRecord project, int position) {
            this.position = position;
            // A row counts as selected exactly when its position equals selectedPosition, and the
            // rest of bind reads isSelected back.
            this.itemView.setSelected(selectedPosition == position);
            this.project = project;
            numText.setText(String.valueOf(project.num));
            nameText.setText(project.name);

            if (this.itemView.isSelected()) {
                detailLayout.setVisibility(View.VISIBLE);
                this.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.recyclerview_item_background_selected));
                rightIcon.setRotation(90);
            } else {
                detailLayout.setVisibility(View.GONE);
                this.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.recyclerview_item_background));
                rightIcon.setRotation(0);
            }

            // Each branch casts this drawable to GradientDrawable, so the download icon must
            // supply one or binding throws ClassCastException.
            icon = downloadIcon.getDrawable();
            // Status 2 shows the spinner and the percentage to two decimals, so 42.5 reads
            // "Downloading: 42.50%"; 4 shows "Cancelled" with the percentage, 3 shows "100%
            // Downloaded", and any other value shows "DOWNLOAD FORMS". Locale.ENGLISH keeps a dot
            // as the decimal separator.
            if (this.project.attachmentDownloadStatus == 2) {
                progressView.setVisibility(View.VISIBLE);
                ((GradientDrawable) icon).setColor(ContextCompat.getColor(activity, R.color.download_inprogress));
                downloadButton.setText(
                        "Downloading: " + String.format(Locale.ENGLISH, "%.2f", this.project.attachmentDownloadPercentage) + "%" + ""
                );
            } else if (this.project.attachmentDownloadStatus == 4) {
                progressView.setVisibility(View.GONE);
                ((GradientDrawable) icon).setColor(ContextCompat.getColor(activity, R.color.download_cancelled));
                downloadButton.setText(
                        "Cancelled: " + String.format(Locale.ENGLISH, "%.2f", this.project.attachmentDownloadPercentage) + "%" + ""
                );
            } else if (this.project.attachmentDownloadStatus == 3) {
                progressView.setVisibility(View.GONE);
                ((GradientDrawable) icon).setColor(ContextCompat.getColor(activity, R.color.download_finish));
                downloadButton.setText("100% Downloaded" + "");
            } else {
                progressView.setVisibility(View.GONE);
                ((GradientDrawable) icon).setColor(ContextCompat.getColor(activity, R.color.download_default));
                downloadButton.setText("DOWNLOAD FORMS");
            }

            // Listeners are set again on every bind, so the lambdas act on the project and
            // position just bound.
            downloadButton.setOnClickListener(v -> onDownloadClick(v));
            workfoldersButton.setOnClickListener(v -> onWorkfoldersClick(v));
        }

        /**
         * Offline shows a toast. Otherwise status 3 or 4 asks to update, 2 asks to cancel, and 0
         * asks to download only for an activated project; any other status does nothing.
         */
        private void onDownloadClick(View view) {
            if (!NetworkUtils.isNetworkAvailable()) {
                Toast.makeText(activity, "Internet connection required", Toast.LENGTH_LONG).show();
            } else {
                if (this.project.attachmentDownloadStatus == 3
                        || this.project.attachmentDownloadStatus == 4) {
                    // update confirm
                    new AlertDialog.Builder(activity)
                            .setTitle("Update Workfolder Forms")
                            .setMessage("Are you sure to start update forms for workfolders? \n" +
                                    "\n" +
                                    "Please be sure that your device connected to power source before download starts.")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("Start Update", (dialog, whichButton) -> onUpdateConfirmed(dialog, whichButton))
                            .setNegativeButton(android.R.string.no, null).show();
                } else if (this.project.attachmentDownloadStatus == 2) {
                    // cancel confirm
                    new AlertDialog.Builder(activity)
                            .setTitle("Download Workfolder Forms")
                            .setMessage("Are you sure to cancel downloading?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("Cancel Downloading", (dialog, whichButton) -> onCancelConfirmed(dialog, whichButton))
                            .setNegativeButton("No, Continue", null)
                            .show();
                } else if (this.project.attachmentDownloadStatus == 0) {
                    // download confirm
                    if (project.isActivated) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Download Workfolder Forms")
                                .setMessage("Are you sure to start downloading all forms for workfolders? \n" +
                                        "\n" +
                                        "Please be sure that your device connected to power source before download starts.")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton("Start Downloading", (dialog, whichButton) -> onDownloadConfirmed(dialog, whichButton))
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                    } else {
                        // Activation happens only through the workfolders button, in
                        // onWorkfoldersClick.
                        Toast.makeText(activity, "You need to activate project first",Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        /**
         * Starts the task, then stores status 2 and sets the in-memory status and percentage, so
         * the redrawn row shows "Downloading: 0.00%" at once; the task later overwrites the status
         * with 3, or with 2 plus the totals.
         */
        private void onUpdateConfirmed(DialogInterface dialog, int whichButton) {
            new DownloadProjectTask(project.recordGuid).execute(new Void[0]);
            DatabaseManager.projects.updateAttachmentDownloadStatus(project.recordGuid, 2);
            project.attachmentDownloadStatus = 2;
            project.attachmentDownloadPercentage = 0;
            PPProjectListAdapter.this.notifyItemChanged(position);
        }

        /**
         * Cancels every queued job tagged with "p-a-" plus the project guid; the callback then
         * stores status 4, redraws the row and hides the timer shown during the wait.
         */
        private void onCancelConfirmed(DialogInterface dialog, int whichButton) {
            UiHelper.startTimer("Cancelling, please wait...");
            PrinceApplication.getInstance().getJobManager().cancelJobsInBackground(
                    new CancelResult.AsyncCancelCallback() {
                        @Override
                        public void onCancelled(CancelResult result) {
                            DatabaseManager.projects.updateAttachmentDownloadStatus(project.recordGuid, 4);
                            project.attachmentDownloadStatus = 4;
                            PPProjectListAdapter.this.notifyItemChanged(position);
                            UiHelper.stopTimer();
                        }
                    },
                    TagConstraint.ALL,
                    "p-a-".concat(project.recordGuid)
            );
        }

        /**
         * Same steps as onUpdateConfirmed, used for a project whose status is 0.
         */
        private void onDownloadConfirmed(DialogInterface dialog, int whichButton) {
            new DownloadProjectTask(this.project.recordGuid).execute(new Void[0]);
            DatabaseManager.projects.updateAttachmentDownloadStatus(project.recordGuid, 2);
            project.attachmentDownloadStatus = 2;
            project.attachmentDownloadPercentage = 0;
            PPProjectListAdapter.this.notifyItemChanged(position);
        }

        /**
         * Activation is written to the database and the record before the project opens, and
         * ApiUpdateJob is rescheduled only on that first activation.
         */
        private void onWorkfoldersClick(View view) {
            // activate project if not yet activated
            if (!project.isActivated) {
                DatabaseManager.projects.markActivated(project.recordGuid);
                project.isActivated = true;
                PPProjectListAdapter.this.notifyItemChanged(selectedPosition);
                ApiUpdateJob.reschedule();
            }
            // The session gets the screen and project before the task starts, so code running
            // during or after the switch sees them.
            PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.WORKFOLDERS;
            PrinceApplication.getInstance().getSession().selectedProject = this.project;
            new OpenProjectTask(this.project).execute(new Void[0]);
        }

        /**
         * Tapping the expanded row collapses it and clears the selection; tapping another row
         * redraws the old selection collapsed and the new one expanded.
         */
        @Override
        public void onClick(View view) {
            if (selectedPosition == position) {
                detailLayout.setVisibility(View.GONE);
                selectedPosition = RecyclerView.NO_POSITION;
                this.itemView.setSelected(false);
                this.itemView.setActivated(false);
                this.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.recyclerview_item_background));
                PPProjectListAdapter.this.notifyItemChanged(selectedPosition);
            } else {
                // The old row is notified before selectedPosition changes, so its rebind sees it
                // is no longer selected and collapses.
                PPProjectListAdapter.this.notifyItemChanged(selectedPosition);
                selectedPosition = position;

                this.itemView.setActivated(true);
                PPProjectListAdapter.this.notifyItemChanged(selectedPosition);

                UiHelper.postSync();

                // scroll to last item if need
                if (selectedPosition == projects.size() - 1) {
                    fragment.postScrollToLastItem();
                }
            }
        }
    }
}
