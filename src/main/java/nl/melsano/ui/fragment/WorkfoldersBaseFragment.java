/*
 * Drives a workfolder screen that shows a list of workfolders beside or in front of a detail area
 * holding either findings or attachments, fed by EventBus events, activity results and a
 * LoaderManager. The load, request and setup methods are empty in this class and do nothing unless
 * overridden; rootView, the four containers, the refresh layouts and the adapters are never
 * assigned here either, so they must be set before the methods that read them run. Navigation
 * methods (openFindings, openAttachments, showWorkfolderList) write the active screen and the
 * selected workfolder into the application session, and onResume reads that screen to choose which
 * container a single-pane layout shows. Loader results reach onLoadFinished keyed by loader id 0,
 * 1, 3 or 4 and go into the matching adapter, while pendingWorkfolder carries a selection across a
 * reload. Event handlers receive events only between onStart and onStop.
 */
package nl.melsano.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.AppState;
import nl.melsano.models.Response2;
import nl.melsano.models.progress.ProgressUpdate;
import nl.melsano.models.records2.ItemRecord;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.models.records2.WorkfolderRecord;
import nl.melsano.models.session.WorkfoldersUpdateEvent;
import nl.melsano.models.session.QueueStatusMessage;
import nl.melsano.models.session.WorkfolderAttachmentsRefreshEvent;
import nl.melsano.models.session.SetPunchItemEvent;
import nl.melsano.models.session.PercentageChangeTickEvent;
import nl.melsano.models.session.ListItemLookup;
import nl.melsano.models.session.DialogMessage;
import nl.melsano.models.session.ResetDataEvent;
import nl.melsano.models.session.ApiUpdateCountdownEvent;
import nl.melsano.models.session.SingleItemLookup;
import nl.melsano.models.session.WorkfolderItemsUpdateEvent;
import nl.melsano.models.session.ProjectUpdateStatus;
import nl.melsano.princetime.R;
import nl.melsano.ui.adapter.WorkfolderAttachmentAdapter;
import nl.melsano.ui.adapter.WorkfolderItemAdapter;
import nl.melsano.ui.adapter.PunchAdapter;
import nl.melsano.ui.adapter.WorkfolderAdapter;
import nl.melsano.ui.activity.AddAttachmentActivity;
import nl.melsano.loaders.ApiRequestLoader;
import nl.melsano.util.NetworkUtils;
import nl.melsano.util.UiHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own loader callback, so any loader started with this fragment as callback ends in
 * onLoadFinished or onLoaderReset, where the loader id picks the adapter that takes the data.
 */
public class WorkfoldersBaseFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Response2> {

    private static final String LOG_TAG = WorkfoldersBaseFragment.class.getSimpleName();

    /**
     * Single-pane layouts show either workfolderListContainer or workfolderDetailContainer, and
     * findingsContainer and attachmentsContainer take turns inside the detail area; none of the
     * four is assigned in this class.
     */
    protected LinearLayout workfolderListContainer;
    protected LinearLayout workfolderDetailContainer;
    protected LinearLayout findingsContainer;
    protected LinearLayout attachmentsContainer;

    /**
     * Filled by ButterKnife from the given ids when a bind call runs on this fragment and its
     * view; until then these fields are null.
     */
    @BindView(R.id.findings_recycler_view)
    RecyclerView mFindingsRecyclerView;
    @BindView(R.id.attachments_recycler_view)
    RecyclerView mAttachmentsRecyclerView;
    @BindView(R.id.workfolder_items_recycler_view)
    RecyclerView mWorkfolderItemsRecyclerView;
    @BindView(R.id.workfolder_recycler_view)
    RecyclerView mWorkfoldersRecyclerView;
    @BindView(R.id.floatActionAddAttachment)
    FloatingActionButton floatingActionAddAttachment;
    @BindView(R.id.btnBackForFindings)
    ImageButton btnBackForFindings;
    @BindView(R.id.txtFindingsTitle)
    TextView mTxtFindingsTitle;
    @BindView(R.id.txtAttachmentsTitle)
    TextView mTxtAttachmentsTitle;
    @BindView(R.id.txtNum)
    TextView mWorkfolderNumberText;
    @BindView(R.id.txtFindingsWorkfolderNumberText)
    TextView mFindingsWorkfolderNumberText;
    @BindView(R.id.txtAttachmentsWorkfolderNumberText)
    TextView mAttachmentsWorkfolderNumberText;

    protected FrameLayout workfolderFrame;
    protected FrameLayout detailFrame;

    /**
     * Root of the inflated layout; the presence of phone_vertical_screen, tab_vertical_screen or
     * tab_horizontal_screen under it tells which layout variant is showing, and several event
     * handlers return early while it is null.
     */
    View rootView;

    /**
     * Each refresh layout's spinner is started by its refresh method when online and stopped in
     * onLoadFinished on success and on error alike.
     */
    protected RecyclerView.LayoutManager workfoldersLayoutManager;
    SwipeRefreshLayout workfoldersRefresh;

    protected RecyclerView.LayoutManager findingsLayoutManager;
    SwipeRefreshLayout workfolderItemsRefresh;

    protected RecyclerView.LayoutManager attachmentsLayoutManager;
    SwipeRefreshLayout attachmentsRefresh;

    protected RecyclerView.LayoutManager workfolderItemsLayoutManager;
    SwipeRefreshLayout findingsRefresh;

    /**
     * The workfolder and workfolder item adapters fill the list and detail panes;
     * attachmentsAdapter and findingsAdapter fill the two detail sub-screens and are emptied when
     * leaving them.
     */
    protected WorkfolderAdapter workfoldersAdapter;
    protected WorkfolderItemAdapter workfolderItemsAdapter;
    protected WorkfolderAttachmentAdapter attachmentsAdapter;
    protected PunchAdapter findingsAdapter;

    TextView titleTextView;
    /**
     * Badges show a pending update count or the ↻ sign from countdown events; the handlers check
     * them for null, so layouts without badges still work.
     */
    Button workfoldersBadgeButton, workfolderItemsBadgeButton;

    /**
     * Workfolder to reselect after the next workfolder list or findings load, whichever comes
     * first; it is cleared there (cases 0 and 4 of onLoadFinished).
     */
    WorkfolderRecord pendingWorkfolder;
    /**
     * Trimmed in onCreate; event handlers compare event keys and project guids against it and skip
     * their work while it is null or empty.
     */
    String projectRecordGuid;
    String selectedItemGuid;
    /**
     * Sent as an extra to AddAttachmentActivity; stays null when the arguments lack
     * PROJECT_RMT_DB_NAME.
     */
    String projectRmtDbName = null;
    int projectNum;


    // Animation for sliding in and out
    Animation slideInFromRight;
    Animation slideOutToLeft;
    Animation slideInFromLeft;
    Animation slideOutToRight;

    /**
     * A single worker thread, so progress updates queued from onActivityResult run one at a time
     * in the order the results came in.
     */
    Executor executor = Executors.newSingleThreadExecutor();

    boolean isRefreshing = false;

    /**
     * Guid of the workfolder opened through openFindings or openAttachments; it keys the
     * item-count lookup in onApiUpdateEventForWorkfolderItems and is the extra handed to
     * AddAttachmentActivity.
     */
    String selectedWorkfolderGuid;
    /**
     * The opened workfolder's isoIdt, shown as the number in the findings and attachments headers;
     * 0 until a workfolder is opened.
     */
    int selectedWorkfolderIso = 0;


    @Override
    public final void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reapplies container visibility from the session's active screen, since this retained
     * fragment can come back with a different layout. On vertical layouts WORKFOLDERS shows only
     * the list and any other screen shows only the detail; the horizontal tablet layout shows both
     * halves.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (rootView.findViewById(R.id.phone_vertical_screen) != null
                || rootView.findViewById(R.id.tab_vertical_screen) != null) {
            //the phone vertical layout and tablet vertical screen contains either a list or the details,
            //so we need to replace the items that were containing before.
            if ( PrinceApplication.getInstance().getSession().activeFragment.equals(AppState.Screen.WORKFOLDERS)) {

                if (workfolderListContainer.getVisibility() == View.GONE)
                    workfolderListContainer.setVisibility(View.VISIBLE);
                if (workfolderDetailContainer.getVisibility() == View.VISIBLE)
                    workfolderDetailContainer.setVisibility(View.GONE);

            } else {
                if (workfolderListContainer.getVisibility() == View.VISIBLE)
                    workfolderListContainer.setVisibility(View.GONE);
                if (workfolderDetailContainer.getVisibility() == View.GONE)
                    workfolderDetailContainer.setVisibility(View.VISIBLE);
            }
        }
        if (rootView.findViewById(R.id.tab_horizontal_screen) != null) {
            //the landscape mode tablet contains the list and details screen on each half side, so both should be visible.
            if (workfolderListContainer.getVisibility() == View.GONE)
                workfolderListContainer.setVisibility(View.VISIBLE);
            if (workfolderDetailContainer.getVisibility() == View.GONE)
                workfolderDetailContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sticky event on the main thread. The message is the dialog text. A status of "success" or
     * "fail" picks the dialog type, and anything else gives DEFAULT. The status must not be null.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(QueueStatusMessage event) {
        String msg = event.message;

        int msgType = DialogMessage.DialogMessageType.DEFAULT;
        if (event.status.equals("success")) {
            msgType = DialogMessage.DialogMessageType.SUCCESS;
        } else if (event.status.equals("fail")) {
            msgType = DialogMessage.DialogMessageType.FAIL;
        }
        // A null or empty message posts no dialog, yet the sticky event is still removed below.
        if (msg != null && !msg.isEmpty()) {
            UiHelper.postMessage(msg, msgType);
        }

        // Removing the sticky event keeps it from being delivered again when a subscriber
        // registers later, for example on the next onStart.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWorkfolderItemPercentageChangeTickEvent(PercentageChangeTickEvent event) {
        Log.d(LOG_TAG, "onWorkfolderItemPercentageChangeTickEvent");
    }


    /**
     * Goes to loadAttachments, which does nothing in this class unless overridden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshAttachmentsEvent(WorkfolderAttachmentsRefreshEvent event) {
        Log.d(LOG_TAG, "WorkfolderAttachmentsRefreshEvent");
        loadAttachments();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApiUpdateEventForWorkfolders(WorkfoldersUpdateEvent batch) {

        if (rootView == null) return;

        int num = batch.size;
        List<String> keys = batch.entries;

        // The badge changes only while the list is visible and the batch names the current
        // project. A size of 0 or less leaves the badge as it was, neither hiding nor updating it;
        // for example size 3 with the project guid in entries shows 3.
        if (workfolderListContainer.getVisibility() == View.VISIBLE
                &&  keys != null && keys.contains(projectRecordGuid)) {
            if (num > 0 && workfoldersBadgeButton != null) {
                workfoldersBadgeButton.setText(String.valueOf(num));
                workfoldersBadgeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApiUpdateEventForWorkfolderItems(WorkfolderItemsUpdateEvent snapshot) {
        Log.d(LOG_TAG, "onApiUpdateEventForWorkfolderItems");

        // Returns early until both a project and a workfolder are chosen, since the count lookup
        // below keys on selectedWorkfolderGuid.
        if (rootView == null || projectRecordGuid == null || projectRecordGuid.isEmpty() || selectedWorkfolderGuid == null) return;

        List<String> keys = snapshot.keys;
        HashMap<String, Integer> values = snapshot.values;

        int num = 0;

        // The lookup uses the trimmed workfolder guid; a missing key leaves num at 0, and a null
        // values map throws into the catch, which also leaves num at 0.
        try {
            if (values.get(selectedWorkfolderGuid.trim()) != null) {
                num = values.get(selectedWorkfolderGuid.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Event keys are compared with the trimmed project guid, which onCreate has already
        // trimmed.
        if ( keys != null && keys.contains( projectRecordGuid.trim() ) ) {

            // Only a positive count while the detail container is visible updates the badge; for
            // example values holding 5 for the selected workfolder, with the project guid in keys,
            // shows 5.
            if (num > 0 && workfolderDetailContainer.getVisibility() == View.VISIBLE) {
                if (workfolderItemsBadgeButton != null) {
                    workfolderItemsBadgeButton.setText( String.valueOf(num) );
                    workfolderItemsBadgeButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApiUpdateStatusEvent(ProjectUpdateStatus event) {

        if (rootView == null || projectRecordGuid == null || projectRecordGuid.isEmpty()) return;

        // If we are currently viewing a totally different project, so nothing to change
        if (!event.projectRecordGuid.equals(projectRecordGuid.trim())) {
            return;
        }

        SpinKitView loaderWorkfolders = rootView.findViewById(R.id.loaderWorkfolders);
        SpinKitView loaderWorkfolderItems = rootView.findViewById(R.id.loaderWorkfolderItems);

        // Only "inprogress" and "finished" act, and any other status leaves the spinners as they
        // are. Finished uses INVISIBLE, so the spinners keep their layout space.
        if (event.status.equals("inprogress")) {
            if (loaderWorkfolders != null) loaderWorkfolders.setVisibility(View.VISIBLE);
            if (loaderWorkfolderItems != null) loaderWorkfolderItems.setVisibility(View.VISIBLE);
        } else if (event.status.equals("finished")) {
            if (loaderWorkfolders != null) loaderWorkfolders.setVisibility(View.INVISIBLE);
            if (loaderWorkfolderItems != null) loaderWorkfolderItems.setVisibility(View.INVISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApiUpdateCountdownEvent(ApiUpdateCountdownEvent event) {

        // Once a project is known, any countdown event sets both badges to ↻, whatever project it
        // concerns and whichever screen is showing.
        if (rootView == null || projectRecordGuid == null || projectRecordGuid.isEmpty()) return;

        if (workfoldersBadgeButton != null) {
            workfoldersBadgeButton.setText("↻");
            workfoldersBadgeButton.setVisibility(View.VISIBLE);
        }
        if (workfolderItemsBadgeButton != null) {
            workfolderItemsBadgeButton.setText("↻");
            workfolderItemsBadgeButton.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWorkfolderItemPercentageChangeEvent(SingleItemLookup devEvent) {
        // The single item and the item list are handled in separate try blocks, so a failure in
        // one still lets the other run.
        try {
            // Items with an empty recordGuid are skipped, and exceptions from the single-item
            // update are swallowed without logging.
            if (devEvent.getItem() != null) {
                String recordGuid = devEvent.getItem().recordGuid;
                if (!TextUtils.isEmpty(recordGuid)) {
                    workfolderItemsAdapter.updateItem( devEvent.getItem() );
                }
            }
        } catch (Exception ignored) {}

        try {
            devEvent.getItems();
            ArrayList<ItemRecord> items = devEvent.getItems();

            // An empty list makes no adapter call; a null list throws into the catch below and is
            // only printed.
            if ( items.size() > 0 ) {
                workfolderItemsAdapter.updateItems(items);
            }

        } catch (Exception er) {
            er.printStackTrace();
        }
    }



    /**
     * Runs on an EventBus background thread. The single-item update at the top is called directly
     * on that thread, while the list update is posted to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onWorkfolderItemPercentageChangeBackgroundEvent(ListItemLookup devEvent) {

        try {
            if (devEvent.getItem() != null) {
                String recordGuid = devEvent.getItem().recordGuid;
                if (!TextUtils.isEmpty(recordGuid)) {
                    workfolderItemsAdapter.updateItem( devEvent.getItem() );
                }
            }
        } catch (Exception ignored) {}

        try {
            devEvent.getItems();
            ArrayList<ItemRecord> items = devEvent.getItems();

            // The adapter is changed on the main thread; this handler runs on a background one.
            if ( items.size() > 0 ) {
                    getActivity().runOnUiThread(() -> workfolderItemsAdapter.updateItems(items));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }






    /**
     * Every reset type first empties workfolderItemsAdapter. ATTACHMENTS then calls
     * reloadWorkfolders, which is empty here. WORKFOLDERS sets the session back to the list screen
     * with no selection, clears the list highlight by setting selectedPosition to -1, and on
     * single-pane layouts slides back to the list, while two-pane layouts keep both halves. Other
     * types only do the clear.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetDataEvent(ResetDataEvent devEvent) {
        workfolderItemsAdapter.clear();
        if (devEvent.type == ResetDataEvent.ResetType.ATTACHMENTS) {
            reloadWorkfolders();
        } else if (devEvent.type == ResetDataEvent.ResetType.WORKFOLDERS) {
            PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.WORKFOLDERS;
            workfoldersAdapter.selectedPosition = -1;
            PrinceApplication.getInstance().getSession().selectedWorkfolder = null;
            workfoldersAdapter.notifyDataSetChanged();
            if (rootView != null) {
                if (rootView.findViewById(R.id.phone_vertical_screen) != null
                        || rootView.findViewById(R.id.tab_vertical_screen) != null) {
                    showWorkfolderList();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetPunchItemEvent(SetPunchItemEvent devEvent) {

        // Ignored before a view exists; otherwise the findings are reloaded through
        // reloadFindings.
        if (rootView == null ) return;
        Log.d(LOG_TAG, "onSetPunchItemEvent");
        reloadFindings();
    }


    /**
     * This method and the hooks below are empty here, so callers such as refreshWorkfolders,
     * openFindings and onRefreshAttachmentsEvent only do their own view work unless the hooks are
     * overridden.
     */
    void setUpWorkfolderList() {

    }

    void reloadWorkfolders() {

    }

    /**
     * Returns null in this class.
     */
    View createContentView(LayoutInflater inflater, ViewGroup container) {return null;}

    public void onWorkfolderSelected(WorkfolderRecord record) {}

    public void onWorkfolderItemSelected(ItemRecord record, WorkfolderRecord workfolderRecord) {}

    void requestAttachments(boolean showProgressbar) {}

    void requestWorkfolders(boolean isHardRefresh, boolean showProgressbar) {}

    void requestFindings(boolean showProgressbar) {}

    void loadWorkfolders() {}

    void loadAttachments() {}

    void loadWorkfolderAttachments() {}

    void reloadFindings() {}

    void loadFindings(){}

    void loadWorkfolderItems(boolean isHardRefresh, boolean showProgressbar){}



    /**
     * Each request code reads its own extras and acts only on RESULT_OK; any other result code or
     * request code does nothing. Status writes run on a background thread through
     * AsyncTask.execute, while the follow-up reloads run right away on the main thread.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(LOG_TAG, "onActivityResult: requestCode = " + requestCode);


        // Hands the item guid and the two code strings to
        // WorkfolderItemAdapter.setToInspectionStatus on AsyncTask's default serial executor.
        if (requestCode == 1933) {

            if (resultCode == Activity.RESULT_OK) {

                Log.d(LOG_TAG, "CONNECTION_ACTIVITY_REQUEST: RESULT_OK");

                // Get the fields that were sent back
                String itemRecordGuid = data.getStringExtra("workfolderItemRecordGuid");
                String wpsCd = data.getStringExtra("wpsCodes");
                String cfmsCd = data.getStringExtra("craftsmanCodes");

                // The extras are read into locals first, so the lambda captures effectively final
                // values instead of reaching back into the Intent later.
                AsyncTask.execute(() -> {

                    updateInspectionStatus(itemRecordGuid, wpsCd, cfmsCd);

                });
            }

        } else if (requestCode == 1538) {

            if (resultCode == Activity.RESULT_OK) {

                // Seven extras go to setToInspectionStatusMain; any extra missing from the Intent
                // arrives as null.
                String workfolderItemRecordGuid = data.getStringExtra("workfolderItemRecordGuid");
                String selectedAction = data.getStringExtra("selected_action");
                String descriptionRemarks = data.getStringExtra("description_remarks");
                String descriptionDeviation = data.getStringExtra("description_deviation");
                String fileStorePath = data.getStringExtra("fileStorePath");
                String tableName = data.getStringExtra("TableName");
                String itemDescription = data.getStringExtra("mItemDescription");

                AsyncTask.execute(() -> {

                    updateInspectionStatusMain(workfolderItemRecordGuid, selectedAction, descriptionRemarks,
                            descriptionDeviation, itemDescription, fileStorePath, tableName);
                });

            }
        } else if (requestCode == 1642) {

            if (resultCode == Activity.RESULT_OK) {

                // The chosen action and the extra field value go to setToCoOrRecorded on the
                // background thread.
                String workfolderItemRecordGuid = data.getStringExtra("workfolderItemRecordGuid");
                String selectedAction = data.getStringExtra("selected_action");
                String coNumberOrComment = data.getStringExtra("valueExtraField");

                AsyncTask.execute(() -> {

                    updateCoOrRecorded(workfolderItemRecordGuid, selectedAction, coNumberOrComment);
                });

            }
        } else if (requestCode == 1268) {

            if (resultCode == Activity.RESULT_OK) {

                String workfolderRecordGuid = data.getStringExtra("selectedWorkfolderGuid");
                // The record found for the returned guid becomes pendingWorkfolder, which the next
                // loader 0 or loader 4 result makes the session's selected workfolder.
                pendingWorkfolder = DatabaseManager.workfolders.findByGuid(workfolderRecordGuid);

                reloadFindings();

            }
        } else if (requestCode == 1358) {

            if (resultCode == Activity.RESULT_OK) {

                String recordGuid = data.getStringExtra("itemRecordGuid");
                String mItemType = data.getStringExtra("itemType");
                // currentPercentage falls back to 0 when the extra is absent.
                int mPercentage = data.getIntExtra("currentPercentage", 0);
                String mProjectRecordGuid = data.getStringExtra("projectRecordGuid");
                String mProjectRmtDbName = data.getStringExtra("projectRmtDbName");
                String description = data.getStringExtra("itemDescription");
                String table = data.getStringExtra("tableName");
                String path = data.getStringExtra("fileStorePath");

                ProgressUpdate progressUpdate = new ProgressUpdate(recordGuid, mItemType, mPercentage,
                        mProjectRecordGuid, mProjectRmtDbName, description, table, path);
                // The progress update is queued on the single-thread executor, so several results
                // enqueue in order, and the findings reload below starts without waiting for it.
                executor.execute(progressUpdate::enqueue);


                String workfolderRecordGuid = data.getStringExtra("selectedWorkfolderGuid");
                // Same pattern as the 1268 result: the returned workfolder is kept for reselection
                // once the reload finishes.
                pendingWorkfolder = DatabaseManager.workfolders.findByGuid(workfolderRecordGuid);

                reloadFindings();


            }
        }
        else if (requestCode == 1427) {

            if (resultCode == Activity.RESULT_OK) {

                // Answers the request started in btnAddAttachment by reloading the attachment
                // list.
                loadAttachments();

            }
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper gets the request code and grant results only after the superclass has handled
        // them.
        WorkfolderPermissionHelper.handlePermissionResult(requestCode, grantResults);
    }

    /**
     * These three wrappers each call a static WorkfolderItemAdapter method and run on the
     * background thread that onActivityResult started.
     */
    private void updateInspectionStatus(String workfolderItemRecordGuid, String wpsCd, String cfmsCd) {
        WorkfolderItemAdapter.setToInspectionStatus(workfolderItemRecordGuid, wpsCd, cfmsCd);
    }

    private void updateInspectionStatusMain(String workfolderItemRecordGuid, String selectedAction,
                          String descriptionRemarks, String descriptionDeviation,
                          String itemDescription, String fileStorePath, String tableName) {
        WorkfolderItemAdapter.setToInspectionStatusMain(workfolderItemRecordGuid, selectedAction,
                descriptionRemarks, descriptionDeviation, itemDescription, fileStorePath, tableName);
    }

    private void updateCoOrRecorded(String workfolderItemRecordGuid, String selectedAction, String coNumberOrComment) {
        WorkfolderItemAdapter.setToCoOrRecorded(workfolderItemRecordGuid, selectedAction, coNumberOrComment);
    }


    /**
     * Called to do initial creation of the fragment. This is called after
     * onAttach(Activity) and before onCreateView(LayoutInflater, ViewGroup,
     * Bundle). Note that this can be called while the fragment's activity is
     * still in the process of being created.
     *
     * @param savedInstanceState Saved data if fragment reloaded from state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps this instance and its fields, including adapters, guids and
        // pendingWorkfolder, across configuration changes, while the view hierarchy is rebuilt.
        setRetainInstance(true);

        if (getArguments() != null) {
            // The three project values are read only when PROJECT_RMT_DB_NAME is present; without
            // it projectRecordGuid stays null and the handlers that need it return early.
            if ( getArguments().containsKey ( "PROJECT_RMT_DB_NAME" ) ) {
                projectRmtDbName = getArguments().getString(
                        "PROJECT_RMT_DB_NAME");
                projectRecordGuid = getArguments().getString(
                        "PROJECT_RECORD_GUID");
                projectNum = getArguments().getInt("PROJECT_NUM");

                if (projectRecordGuid != null) {
                    // Trimmed once here, so the later comparisons with event keys and status guids
                    // can trim without surprises.
                    projectRecordGuid = projectRecordGuid.trim();
                }
            }
        }

        // Create animations and cache them for sliding in and out pages
        slideInFromRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_right);
        slideOutToLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_left);
        slideInFromLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_left);
        slideOutToRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_right);

        Log.d(LOG_TAG, "onCreate");
    }

    /**
     * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle)
     * has returned, but before any saved state has been restored in to the
     * view. This gives subclasses a chance to initialize themselves once they
     * know their view hierarchy has been completely created. The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view The View returned by onCreateView(LayoutInflater,
     *             ViewGroup, Bundle).
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *            from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The project is looked up by the guid from the arguments, and its stored updateStatus
        // decides whether the spinners start visible.
        ProjectRecord projectRecord = DatabaseManager.projects.getByGuid(projectRecordGuid);

        // Show the loading indicators while the project is being updated
        SpinKitView loaderWorkfolders = rootView.findViewById(R.id.loaderWorkfolders);
        SpinKitView loaderWorkfolderItems = rootView.findViewById(R.id.loaderWorkfolderItems);

        String projectUpdateStatusLabel = projectRecord.updateStatus;

        // The loaders are shown only when the stored update status is "inprogress" and a network
        // is available. Otherwise they keep their layout visibility until a ProjectUpdateStatus event
        // changes it.
        if (projectUpdateStatusLabel != null
                && !TextUtils.isEmpty(projectUpdateStatusLabel)
                && projectUpdateStatusLabel.equals("inprogress")) {
            if (loaderWorkfolders != null && NetworkUtils.isNetworkAvailable()) {
                loaderWorkfolders.setVisibility(View.VISIBLE);
            }
            if (loaderWorkfolderItems != null && NetworkUtils.isNetworkAvailable()) {
                loaderWorkfolderItems.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Offline, the spinner is stopped and workfoldersAdapter, which holds the workfolder list, is
     * emptied instead of loading.
     */
    void refreshWorkfolders() {
        // Online, the spinner is started here and stopped again in onLoadFinished when the load
        // answers.
        if (NetworkUtils.isNetworkAvailable()) {
            workfoldersRefresh.setRefreshing( true );
            loadWorkfolders();
        } else {
            workfoldersRefresh.setRefreshing(false);
            workfoldersAdapter.clear();
        }
    }

    /**
     * Offline, only the spinner stops, and the findings already shown stay.
     */
    void refreshFindings() {
        if (NetworkUtils.isNetworkAvailable()) {
            findingsRefresh.setRefreshing( true );
            loadFindings();
        } else {
            findingsRefresh.setRefreshing(false);
        }
    }

    /**
     * Same pattern as refreshFindings: offline only stops the spinner, online starts it and calls
     * loadWorkfolderAttachments.
     */
    void refreshWorkfolderAttachments() {
        if (NetworkUtils.isNetworkAvailable()) {
            attachmentsRefresh.setRefreshing(true);
            loadWorkfolderAttachments();
        } else {
            attachmentsRefresh.setRefreshing(false);
        }
    }


    void refreshWorkfolderItems() {
        // Online it asks for a hard refresh without a progress bar, loadWorkfolderItems(true,
        // false), relying on the swipe spinner instead.
        if (NetworkUtils.isNetworkAvailable()) {
            workfolderItemsRefresh.setRefreshing( true );
            loadWorkfolderItems(true, false);
        } else {
            workfolderItemsRefresh.setRefreshing(false);
        }
    }

    /**
     * selectedWorkfolderGuid is assigned before the empty check, so a record without a guid still
     * overwrites it, although nothing else happens. The flag picks between the two attachment
     * screens and whether the findings back button shows.
     */
    public final void openAttachments(WorkfolderRecord record, Boolean isForFindings) {
        selectedWorkfolderGuid = record.recordGuid;
        if (selectedWorkfolderGuid == null || selectedWorkfolderGuid.isEmpty()) {
            return;
        }

        int workfolderIso = record.isoIdt;

        // The session is updated before the views change, so onResume and other readers of the
        // session see the attachment screen from now on.
        PrinceApplication.getInstance().getSession().selectedWorkfolder = record;
        // Any screen other than WORKFOLDERS makes onResume show the detail container on
        // single-pane layouts.
        PrinceApplication.getInstance().getSession().activeFragment = isForFindings ?
                AppState.Screen.WORKFOLDER_ATTACHMENTS_FOR_FINDINGS : AppState.Screen.WORKFOLDER_ATTACHMENTS;

        UiHelper.postSync();

        selectedWorkfolderIso = workfolderIso;

        // Set workfolder iso for attachments list
        if (rootView.findViewById(R.id.frameLytWorkfolder) != null) {
            mAttachmentsWorkfolderNumberText.setText(String.valueOf(selectedWorkfolderIso));
        }

        // Show the back button only when coming from the findings
        btnBackForFindings.setVisibility(isForFindings ? View.VISIBLE : View.GONE);

        findingsContainer.setVisibility(View.GONE);

        // Two-pane layouts just show the attachments; single-pane layouts also slide the list out
        // and hide it.
        if (rootView.findViewById(R.id.phone_vertical_screen) == null
                && rootView.findViewById(R.id.tab_vertical_screen) == null) {
            // Screen with two container frames
            attachmentsContainer.setVisibility(View.VISIBLE);
        }
        else {
            attachmentsContainer.setVisibility(View.VISIBLE);
            // Load the next page in front
            attachmentsContainer.startAnimation( slideInFromRight );
            workfolderListContainer.startAnimation( slideOutToLeft);

            // Hide the previous page
            workfolderListContainer.setVisibility(View.GONE);
        }

        // Show button for adding attachments
        floatingActionAddAttachment.setVisibility(View.VISIBLE);

        // Load the attachments
        loadAttachments();
    }

    /**
     * Mirrors openAttachments for findings: sets the WORKFOLDER_FINDINGS screen, hides the
     * attachments pane and the add button, and reloads through reloadFindings.
     */
    public final void openFindings(WorkfolderRecord record) {
        selectedWorkfolderGuid = record.recordGuid;
        if (selectedWorkfolderGuid == null || selectedWorkfolderGuid.isEmpty()) {
            return;
        }

        int workfolderIso = record.isoIdt;

        PrinceApplication.getInstance().getSession().selectedWorkfolder = record;
        PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.WORKFOLDER_FINDINGS;

        UiHelper.postSync();

        selectedWorkfolderIso = workfolderIso;

        // Set workfolder iso for finding list
        if (rootView.findViewById(R.id.frameLytWorkfolder) != null) {
            mFindingsWorkfolderNumberText.setText(String.valueOf(selectedWorkfolderIso));
        }

        attachmentsContainer.setVisibility(View.GONE);

        if (rootView.findViewById(R.id.phone_vertical_screen) == null
                && rootView.findViewById(R.id.tab_vertical_screen) == null) {
            // Screen with two container frames
            findingsContainer.setVisibility(View.VISIBLE);
        }
        else {
            findingsContainer.setVisibility(View.VISIBLE);
            // Load the next page in front
            findingsContainer.startAnimation( slideInFromRight );
            workfolderListContainer.startAnimation( slideOutToLeft);

            // Hide the previous page
            workfolderListContainer.setVisibility(View.GONE);
        }

        // Hide button for adding attachments
        floatingActionAddAttachment.setVisibility(View.GONE);

        reloadFindings();
    }

    /**
     * Leaves either detail screen: the session returns to WORKFOLDERS with no selection, the item
     * and attachment adapters are emptied, the list slides in and every detail view is hidden.
     * findingsAdapter keeps its rows.
     */
    public final void showWorkfolderList() {
        UiHelper.postSync();

        PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.WORKFOLDERS;
        PrinceApplication.getInstance().getSession().selectedWorkfolder = null;

        workfolderItemsAdapter.clear();
        attachmentsAdapter.clear();

        // Load the next page in front
        workfolderListContainer.setVisibility(View.VISIBLE);
        workfolderListContainer.startAnimation( slideInFromLeft );
        workfolderDetailContainer.startAnimation( slideOutToRight );

        // Hide the previous page
        workfolderDetailContainer.setVisibility(View.GONE);
        attachmentsContainer.setVisibility(View.GONE);
        floatingActionAddAttachment.setVisibility(View.GONE);

        findingsContainer.setVisibility(View.GONE);

    }

    @OnClick(R.id.btnBackForFindings)
    public void btnBackForFindings() {
        // Returns from attachments opened with isForFindings true to the findings already loaded,
        // without reloading them and without changing the session's active screen.
        attachmentsAdapter.clear();
        attachmentsContainer.setVisibility(View.GONE);
        findingsContainer.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.floatActionAddAttachment)
    public void btnAddAttachment() {
        // Without an opened workfolder no activity starts, since the guid is the extra the
        // activity gets.
        if (selectedWorkfolderGuid == null || selectedWorkfolderGuid.isEmpty()) {
            return;
        }
        Intent intent = new Intent(getActivity(), AddAttachmentActivity.class);
        Log.d(LOG_TAG + ":", "btnAddAttachment: recordGuidIso = " + selectedWorkfolderGuid);
        intent.putExtra("recordGuidIso", selectedWorkfolderGuid);
        intent.putExtra("projectRmtdbname", projectRmtDbName);
        // Uses 1427, the code that onActivityResult answers by reloading the attachments; the
        // activity hands its results on to this fragment.
        getActivity().startActivityForResult(intent, 1427);
    }

    private void scrollWorkfoldersToLast() {
        RecyclerView.LayoutManager layoutManager = mWorkfoldersRecyclerView.getLayoutManager();
        // The target is workfoldersAdapter's count minus one, the last workfolder row. For example,
        // 12 rows scroll to position 11, and an empty adapter gives -1.
        layoutManager.smoothScrollToPosition(mWorkfoldersRecyclerView, null, workfoldersAdapter.getItemCount()-1);
    }

    public final void scheduleWorkfoldersScroll() {
        // Posting defers the scroll to a later UI-thread turn, after the current layout work, so
        // the adapter's new count is laid out first.
        mWorkfolderItemsRecyclerView.post(this::scrollWorkfoldersToLast);
    }

    private void scrollWorkfolderItemsToLast() {
        RecyclerView.LayoutManager layoutManager = mWorkfolderItemsRecyclerView.getLayoutManager();
        // For example 5 items scroll to position 4; an empty adapter passes -1.
        layoutManager.smoothScrollToPosition(mWorkfolderItemsRecyclerView, null, workfolderItemsAdapter.getItemCount()-1); // last position is the item count minus 1
    }

    public final void scheduleWorkfolderItemsScroll() {
        // Deferred by post for the same reason as scheduleWorkfoldersScroll.
        mWorkfolderItemsRecyclerView.post(this::scrollWorkfolderItemsToLast);
    }

    // Load the data in the background for the RecycleView
    @Override
    public final Loader<Response2> onCreateLoader(int id, Bundle args) {
        // Every loader id gets the same ApiRequestLoader; args decide the request, and the id only
        // chooses the branch in onLoadFinished and onLoaderReset.
        return new ApiRequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Response2> loader, Response2 response) {
        // On error all four spinners and the timer stop and no adapter changes, so each pane keeps
        // its previous data.
        if (response.error != null) {
            response.error.printStackTrace();
            UiHelper.stopTimer();
            workfoldersRefresh.setRefreshing(false);
            attachmentsRefresh.setRefreshing(false);
            workfolderItemsRefresh.setRefreshing(false);
            findingsRefresh.setRefreshing(false);
            return;
        }


        // On success all four spinners stop, whichever loader answered.
        workfoldersRefresh.setRefreshing(false);
        attachmentsRefresh.setRefreshing(false);
        workfolderItemsRefresh.setRefreshing(false);
        findingsRefresh.setRefreshing(false);


        // Process the results
        switch (loader.getId()) {
            case 0:
                List<WorkfolderRecord> workfolderRecords = (List) response.data;
                workfoldersAdapter.setItems(workfolderRecords);
                PrinceApplication.getInstance().getSession().selectedWorkfolder = null;
                // pendingWorkfolder is set by the 1268 and 1358 results just before reloadFindings
                // and is used once, here or in case 4. Without it, the selection cleared above stays
                // null after the list reloads.
                selectPendingWorkfolder();
                break;
            case 1:
                // Loader 1 replaces the workfolder items: clear first, then add, so a shorter
                // result leaves no old rows behind.
                List<ItemRecord> attachments = (List) response.data;
                workfolderItemsAdapter.clear();
                workfolderItemsAdapter.updateItems(attachments);
                break;
            case 3:
                // Loader 3 fills attachmentsAdapter, the list under attachmentsContainer.
                List attachmentRecords = (List) response.data;
                attachmentsAdapter.setItems(attachmentRecords);
                break;
            case 4:
                List punches = (List) response.data;
                findingsAdapter.setItems(punches);
                // The workfolder list (case 0) may have come again before the result and cleared the
                // selection.
                selectPendingWorkfolder();
                break;
        }
        UiHelper.stopTimer();
    }

    /**
     * Uses pendingWorkfolder at most once and then clears it; with none pending the session
     * selection stays as it is, which after case 0 means null.
     */
    private void selectPendingWorkfolder() {
        if ( pendingWorkfolder != null ) {
            PrinceApplication.getInstance().getSession().selectedWorkfolder = pendingWorkfolder;
            pendingWorkfolder = null;
        }
    }

    /**
     * Clears the adapter that the reset loader fed, matching the cases in onLoadFinished.
     * Case 0 also empties both attachment adapters, since they belong to a workfolder from the old
     * list.
     */
    @Override
    public final void onLoaderReset(Loader<Response2> loader) {
        switch (loader.getId()) {
            case 0:
                workfoldersAdapter.clear();
                workfolderItemsAdapter.clear();
                attachmentsAdapter.clear();
                break;
            case 1:
                workfolderItemsAdapter.clear();
                break;
            case 3:
                attachmentsAdapter.clear();
                break;
            case 4:
                // Case 4 resets the findings highlight to -1, empties the list in place and then
                // redraws the view.
                findingsAdapter.selectedPosition = -1;
                findingsAdapter.items.clear();
                findingsAdapter.notifyDataSetChanged();
                break;
        }
    }
}
