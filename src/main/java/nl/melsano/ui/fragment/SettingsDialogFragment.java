/*
 * Shows a settings dialog with reset buttons for cached data. When the view is built, it reads the
 * selected project, the selected workfolder and the active screen from the session, and highlights
 * and enables the one screen-specific button that fits that combination. Each click runs a clear
 * method inside a Completable on the io scheduler and shows a "Deleting..." timer. Back on the
 * main thread it either posts a ResetDataEvent of a matching type and dismisses the dialog, or
 * posts an error message. Every clear method halts ApiUpdateJob first; all except the full reset
 * reschedule it at the end.
 */
package nl.melsano.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.db.SharedDatabase;
import nl.melsano.jobs.ApiUpdateJob;
import nl.melsano.models.AppState;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.models.records2.WorkfolderRecord;
import nl.melsano.models.session.DialogMessage;
import nl.melsano.models.session.ResetDataEvent;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.util.StorageUtils;
import nl.melsano.util.UiHelper;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

public class SettingsDialogFragment extends DialogFragment {

    private static final String logTag = SettingsDialogFragment.class.getSimpleName();

    /**
     * Empty Constructor
     */
    public SettingsDialogFragment() {
    }

    /**
     * Creates a new instance of this class
     * @return Instance of the created fragment
     */
    public static SettingsDialogFragment newInstance() { return new SettingsDialogFragment(); }

    /**
     * Create and defines the layout to use for this fragment's UI
     * @param inflater            LayoutInflater to inflate the layout
     * @param container           ViewGroup to attach the UI to
     * @param savedInstanceState  Fragment state if re-created
     * @return                    The UI view for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Buttons
        Button resetProjectButton = view.findViewById(R.id.btnResetProject);
        Button resetWorkfolderButton = view.findViewById(R.id.btnResetWorkfolder);
        Button resetWorkfolderItemButton = view.findViewById(R.id.btnResetWorkfolderItem);
        Button resetAllButton = view.findViewById(R.id.btnResetAll);

        // Data
        ProjectRecord selectedProject = PrinceApplication.getInstance()
                .getSession().selectedProject;
        // The selection is read once here. The click lambdas below capture these values, so a
        // reset acts on what was selected when the dialog was built, even if the session changes
        // later.
        WorkfolderRecord selectedWorkfolder = PrinceApplication.getInstance()
                .getSession().selectedWorkfolder;
        AppState.Screen activeFragment = PrinceApplication.getInstance()
                .getSession().activeFragment;

        Log.d(logTag, "selectedProject: " +
                ( selectedProject==null? "" : selectedProject.name ));
        Log.d(logTag, "selectedWorkfolder: " +
                ( selectedWorkfolder==null? "" : selectedWorkfolder.workfolderDes ));
        Log.d(logTag, "activeFragment: " + activeFragment.toString() );

        // Reset Buttons styles
        resetProjectButton.setBackgroundColor(Color.parseColor("#f9f9f9"));
        // The three screen-specific buttons start in a neutral grey style, while the reset-all
        // button keeps its layout style. This method only ever enables buttons, so any disabled
        // state comes from the layout.
        resetProjectButton.setTextColor(requireContext().getResources().getColor(R.color.iron));
        resetWorkfolderButton.setBackgroundColor(Color.parseColor("#f9f9f9"));
        resetWorkfolderButton.setTextColor(requireContext().getResources().getColor(R.color.iron));
        resetWorkfolderItemButton.setBackgroundColor(Color.parseColor("#f9f9f9"));
        resetWorkfolderItemButton.setTextColor(requireContext().getResources().getColor(R.color.iron));

        // Enable the button that matches the current selection and screen
        if (selectedProject == null && activeFragment.equals(AppState.Screen.PROJECTS)) {
            // The three checks are mutually exclusive because each needs a different screen. For
            // example, with a project chosen, no workfolder and the WORKFOLDERS screen, only the
            // workfolder button turns dark. On PROJECTS with a project chosen, none of the three
            // does.
            resetProjectButton.setBackgroundColor(requireContext().getResources()
                    .getColor(R.color.colorPrimaryDark));
            resetProjectButton.setTextColor(requireContext().getResources().getColor(R.color.white));

            resetProjectButton.setEnabled(true);
            resetProjectButton.setClickable(true);
        }
        if (selectedProject != null && selectedWorkfolder == null &&
                activeFragment.equals(AppState.Screen.WORKFOLDERS)) {
            resetWorkfolderButton.setBackgroundColor(requireContext().getResources()
                    .getColor(R.color.colorPrimaryDark));
            resetWorkfolderButton.setTextColor(requireContext().getResources().getColor(R.color.white));

            resetWorkfolderButton.setEnabled(true);
            resetWorkfolderButton.setClickable(true);
        }
        if (selectedProject != null && selectedWorkfolder != null &&
                activeFragment.equals(AppState.Screen.WORKFOLDER_ITEMS)) {
            resetWorkfolderItemButton.setBackgroundColor(requireContext().getResources()
                    .getColor(R.color.colorPrimaryDark));
            resetWorkfolderItemButton.setTextColor(requireContext().getResources().getColor(R.color.white));

            resetWorkfolderItemButton.setEnabled(true);
            resetWorkfolderItemButton.setClickable(true);
        }

        // Activity
        MainActivity activity = (MainActivity) getActivity();

        // Set up on-click listeners
        resetProjectButton.setOnClickListener((v) -> this.resetAllData(activity, v));
        // The mapping goes by the code: the project button runs resetAllData, the workfolder
        // button runs resetProjectData, and the item button runs resetWorkfolderData.
        resetWorkfolderButton.setOnClickListener((v)
                -> this.resetProjectData(activity, selectedProject, v));
        resetWorkfolderItemButton.setOnClickListener((v)
                -> this.resetWorkfolderData(activity, selectedProject, selectedWorkfolder, v));
        // Reset-all needs no selection and is wired regardless of the screen.
        resetAllButton.setOnClickListener((v) -> this.resetEverything(v));

        return view;
    }

    /**
     * On-clicks
     */
    private void resetAllData(AppCompatActivity activity, View view) {
        // activity is the host captured when the view was built; if it was null, the click does
        // nothing.
        if (activity == null) { return; }
        // The delete runs inside the Completable. The timer is stopped on both outcomes. Only
        // success posts a ResetDataEvent and dismisses the dialog; on failure an error message is
        // posted instead.
        Completable // chained calls
                .fromAction(() -> clearAllData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.CompletableObserver() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        // Runs on subscription, before the io work starts, so the timer covers the
                        // whole delete.
                        UiHelper.startTimer("Deleting...");
                    }

                    @Override
                    public void onComplete() {
                        UiHelper.stopTimer();
                        EventBus.getDefault().post(new ResetDataEvent(ResetDataEvent.ResetType.PROJECTS));
                        // observeOn puts this callback on the main thread, so dismissing the
                        // dialog here touches the UI from the right thread.
                        SettingsDialogFragment.this.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiHelper.stopTimer();
                        // The dialog stays open on failure, so the same button can be pressed
                        // again.
                        UiHelper.postMessage("Reset data not completed", DialogMessage.DialogMessageType.ERROR);
                    }
                });

    }

    /**
     * If any clear throws, reschedule is skipped and the exception reaches the observer's onError.
     * Update jobs stay halted in that case.
     */
    private static void clearAllData() {
        ApiUpdateJob.haltApiUpdateJobs(false);

        DatabaseManager.projects.clear();
        DatabaseManager.workfolders.clearAll();
        DatabaseManager.workfolderItems.clearItems();

        ApiUpdateJob.reschedule();
    }

    private void resetProjectData(AppCompatActivity activity,
                                  ProjectRecord selectedRecord, View view) {
        if (activity == null) { return; }

        // Guards a dialog built with no project selected, where this button was not enabled by
        // onCreateView.
        if (selectedRecord == null) {
            Log.d(logTag, "selectedProject is null");
            return;
        }

        Completable
                .fromAction(() -> clearProjectData(selectedRecord))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.CompletableObserver() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        UiHelper.startTimer("Deleting...");
                    }

                    @Override
                    public void onComplete() {
                        UiHelper.stopTimer();
                        EventBus.getDefault().post(new ResetDataEvent(ResetDataEvent.ResetType.WORKFOLDERS));
                        SettingsDialogFragment.this.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiHelper.stopTimer();
                        UiHelper.postMessage("Reset data not completed", DialogMessage.DialogMessageType.ERROR);
                    }
                });
    }

    /**
     * Removes the project's workfolders and items but keeps the project row itself.
     */
    private static void clearProjectData(ProjectRecord p) {
        ApiUpdateJob.haltApiUpdateJobs(false);

        DatabaseManager.workfolders.deleteByProject(p.recordGuid);
        DatabaseManager.workfolderItems.deleteItemsByProject(p.recordGuid);
        // Both of the project's updated-at markers are set to the Unix epoch, earlier than any
        // real update time.
        DatabaseManager.projects.updateWorkfoldersUpdatedAt(p.recordGuid, "1970-01-01T00:00:00.000");
        DatabaseManager.projects.updateItemsUpdatedAt(p.recordGuid, "1970-01-01T00:00:00.000");

        ApiUpdateJob.reschedule();
    }

    private void resetWorkfolderData(AppCompatActivity activity,
                                     ProjectRecord selectedProject,
                                     WorkfolderRecord selectedWorkfolder, View view) {
        if (activity == null) { return; }

        // Both values must be present, although the clear below uses only the project.
        if (selectedProject == null || selectedWorkfolder == null) {
            Log.d(logTag, "selectedProject or selectedWorkfolder is null");
            return;
        }

        Completable
                .fromAction(() -> clearWorkfolderData(selectedProject))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.CompletableObserver() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        UiHelper.startTimer("Deleting...");
                    }

                    @Override
                    public void onComplete() {
                        UiHelper.stopTimer();
                        EventBus.getDefault().post(new ResetDataEvent(ResetDataEvent.ResetType.WORKFOLDER_ITEMS));
                        SettingsDialogFragment.this.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiHelper.stopTimer();
                        UiHelper.postMessage("Reset data not completed", DialogMessage.DialogMessageType.ERROR);
                    }
                });
    }

    /**
     * Items are deleted for the whole project, keyed by its recordGuid, and not just for one
     * workfolder.
     */
    private static void clearWorkfolderData(ProjectRecord selectedRecord) {
        ApiUpdateJob.haltApiUpdateJobs(false);

        DatabaseManager.workfolderItems.deleteItemsByProject(selectedRecord.recordGuid);
        DatabaseManager.projects.updateItemsUpdatedAt(selectedRecord.recordGuid,
                "1970-01-01T00:00:00.000");
        // Resets the items markers on the project's workfolders too, alongside the project-level
        // marker set above.
        DatabaseManager.workfolders.resetItemsUpdatedAt(selectedRecord.recordGuid);

        ApiUpdateJob.reschedule();
    }

    /**
     * Unlike the other handlers, this one takes no activity and checks no selection.
     */
    private void resetEverything(View view) {
        Completable // chained calls
                .fromAction(this::clearEverything)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.CompletableObserver() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        UiHelper.startTimer("Deleting...");
                    }

                    @Override
                    public void onComplete() {
                        UiHelper.stopTimer();
                        EventBus.getDefault().post(new ResetDataEvent(ResetDataEvent.ResetType.ALL));
                        SettingsDialogFragment.this.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiHelper.stopTimer();
                        UiHelper.postMessage("Reset data not completed", DialogMessage.DialogMessageType.ERROR);
                    }
                });
    }

    private void clearEverything() {
        // Passes true here, where the partial resets pass false, and nothing reschedules the jobs
        // afterwards.
        ApiUpdateJob.haltApiUpdateJobs(true);

        // Besides the three tables cleared by clearAllData, this also empties item types and
        // shared attachment versions.
        DatabaseManager.projects.clear();
        DatabaseManager.workfolders.clearAll();
        DatabaseManager.workfolderItems.clearItems();
        DatabaseManager.itemTypes.clear();
        SharedDatabase.sharedAttachmentVersions.clear();
        // Needs the fragment's context, which is why this clear method is an instance method while
        // the others are static.
        StorageUtils.deleteAttachments(getContext());
    }

}
