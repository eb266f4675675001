/*
 * Shows the outcome of a scan: the scan code from the fragment arguments becomes one ActionCommand
 * or, when several results are flagged, a list split on "::", and the workfolder and item lists
 * are narrowed to the scanned isoIdt and itemCode values. onCreate parses the arguments and builds
 * the four adapters, createContentView inflates the layout and attaches them to their recycler
 * views, and onViewCreated wires the swipe containers and starts the first workfolders request.
 * Each request method packs its parameters into a Bundle and restarts a loader under its own id (0
 * workfolders, 1 items, 3 attachments, 4 findings). onLoadFinished filters the result by that id
 * and, when the scan names an item, selects the workfolder itself, which in turn starts loader 1.
 * Selection state is shared through inherited fields such as selectedWorkfolderIso and
 * selectedWorkfolderGuid and through the application session.
 */
package nl.melsano.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.jobs.ApiUpdateJob;
import nl.melsano.models.ActionCommand;
import nl.melsano.models.AppState;
import nl.melsano.models.Response2;
import nl.melsano.models.records2.ItemRecord;
import nl.melsano.models.records2.ProjectRecord;
import nl.melsano.models.records2.WorkfolderRecord;
import nl.melsano.princetime.R;
import nl.melsano.ui.adapter.WorkfolderAttachmentAdapter;
import nl.melsano.ui.adapter.WorkfolderItemAdapter;
import nl.melsano.ui.adapter.PunchAdapter;
import nl.melsano.ui.adapter.WorkfolderAdapter;
import nl.melsano.util.UiHelper;

/**
 * The adapters, recycler views, containers, swipe layouts and selection fields filled here come
 * from WorkfoldersBaseFragment; most overrides call the parent method first and then add the
 * scan-specific behavior.
 */
public class WorkfoldersScanResultFragment extends WorkfoldersBaseFragment {

    private static final String TAG = "WorkfoldersScanResultFragment";

    /**
     * Set the first time case 1 of onLoadFinished schedules applyScannedPercentage, so later item
     * loads in the same fragment do not apply the scanned percentage again.
     */
    private boolean percentageSwitchInitialized = false;

    /**
     * Only set when hasMultipleResults is false; the single-scan branches in the filters, back
     * handlers and applyScannedPercentage read its isoIdt, itemCode and kind.
     */
    private ActionCommand scanResult;
    /**
     * Taken from the moreThanOneResult argument and false when there are no arguments; it picks
     * between scanResult and scanResults wherever scans are compared.
     */
    private boolean hasMultipleResults;
    /**
     * One entry per "::"-separated part of the scan code, in scan order; case 0 of onLoadFinished
     * uses the first entry's isoIdt as the reference for a direct jump into the items.
     */
    private List<ActionCommand> scanResults;

    /**
     * Parses the scan arguments and creates the adapters; without arguments neither scanResult nor
     * scanResults is set and hasMultipleResults stays false.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String scanCode = "";

        if (getArguments() != null) {
            // Bundle.getString returns null for a missing key; the multiple-result branch checks
            // for that, while the single branch hands the value straight to ActionCommand.
            scanCode = getArguments().getString("scanCodeResult");
            hasMultipleResults = getArguments().getBoolean("moreThanOneResult");

            // When several results are expected but no code came with them, the activity is closed
            // and the adapters below are never created; createContentView then builds no lists.
            if (hasMultipleResults) {
                if (scanCode == null) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return;
                }

                // "::" contains no regular-expression metacharacters, so split cuts on the literal
                // pair; "a::b" gives two entries, and trailing empty parts are dropped by
                // String.split.
                String[] multipleScans = scanCode.split("::");
                scanResults = new ArrayList<>();
                for (String entry : multipleScans) {
                    scanResults.add(new ActionCommand(entry));
                }
            } else {
                // A single scan keeps one ActionCommand built from the whole code, without
                // splitting.
                scanResult = new ActionCommand(scanCode);
            }
        }


        // Each adapter is named by the list it feeds. They are created here, before any view
        // exists, and createContentView attaches them again after every rebuild.
        workfoldersAdapter = new WorkfolderAdapter(getActivity(), this, projectRmtDbName, projectRecordGuid);

        workfolderItemsAdapter = new WorkfolderItemAdapter(getActivity(), this, projectRmtDbName, projectRecordGuid);

        attachmentsAdapter = new WorkfolderAttachmentAdapter(getActivity(), this, projectRmtDbName, projectRecordGuid);

        // PunchAdapter is built without the database name and project guid that the other three
        // adapters receive.
        findingsAdapter = new PunchAdapter(getActivity(), this);
    }

    /**
     * Builds the view through createContentView, after detaching a rootView left over from an
     * earlier pass so it is not still held by its old parent.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs the parent's onCreate again before the view is built
        super.onCreate(savedInstanceState);

        if (rootView != null) {
            try {
                // getParent is null for a rootView that is already detached; the cast then yields
                // null and removeView throws, which the empty catch absorbs.
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            } catch (NullPointerException ignored) {}
        }

        Log.d(TAG, "onCreateView");
        // Can return null when the activity is gone or finishing, because createContentView stops
        // early in that case.
        return createContentView(inflater, container);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // The lookups below read rootView, which is the view createContentView just returned and
        // onCreateView handed back.
        super.onViewCreated(view, savedInstanceState);

        // Each swipe container is named by the list it holds. Case 1 of onLoadFinished stops
        // workfolderItemsRefresh.
        workfoldersRefresh = rootView.findViewById(R.id.workfolder_recycler_swipe_container);
        workfoldersRefresh.setOnRefreshListener(this::refreshWorkfolders);
        findingsRefresh = rootView.findViewById(R.id.workfolder_findings_recycler_swipe_container);
        findingsRefresh.setOnRefreshListener(this::refreshFindings);
        workfolderItemsRefresh = rootView.findViewById(R.id.workfolder_items_recycler_swipe_container);
        workfolderItemsRefresh.setOnRefreshListener(this::refreshWorkfolderItems);
        attachmentsRefresh = rootView.findViewById(R.id.workfolder_attachments_recycler_swipe_container);
        attachmentsRefresh.setOnRefreshListener(this::refreshWorkfolderAttachments);

        // This spinner stays on until onLoadFinished handles the workfolders result.
        // reloadWorkfolders below starts that request through requestWorkfolders(false, true).
        workfoldersRefresh.setRefreshing(true);

        reloadWorkfolders();

        Log.d(TAG, "onViewCreated");
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged");

        // isRefreshing stays true while the layout is rebuilt, so the setUpWorkfolderList call inside
        // createContentView skips notifyDataSetChanged. It is reset at the end of this method.
        isRefreshing = true;

        ViewGroup root = (ViewGroup) getView();
        if (root != null) {
            try {
                // removeAllViewsInLayout drops the old children without requesting a layout pass;
                // the replacement view is added right after.
                root.removeAllViewsInLayout();
            } catch (IllegalStateException | NullPointerException e) {
                Log.e(TAG, "IllegalStateException from onConfigurationChanged");
            }
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        try {
            if (root != null) {
                // createContentView replaces rootView and every view field it assigns, so all
                // lookups after this point use the new layout while the adapters keep their data.
                View view = createContentView(inflater, root);
                root.addView(view);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException from onConfigurationChanged");
        }
        // scrollPosition is kept in the adapters, which survive the rebuild; a negative value is
        // skipped, and refreshWorkfolders and onLoadFinished reset it to 0.
        if(workfoldersAdapter.scrollPosition >=0 )
            workfoldersLayoutManager.scrollToPosition(workfoldersAdapter.scrollPosition);
        if(workfolderItemsAdapter.scrollPosition >=0 )
            workfolderItemsLayoutManager.scrollToPosition(workfolderItemsAdapter.scrollPosition);
        // Portrait layouts show one pane at a time: the session screen WORKFOLDERS shows the list,
        // any other screen shows the detail pane.
        if(rootView.findViewById(R.id.phone_vertical_screen)!=null ||
                rootView.findViewById(R.id.tab_vertical_screen)!=null){
            if(PrinceApplication.getInstance().getSession().activeFragment.equals(AppState.Screen.WORKFOLDERS)) {
                workfolderListContainer.setVisibility(View.VISIBLE);
                workfolderDetailContainer.setVisibility(View.GONE);
            }else{
                workfolderListContainer.setVisibility(View.GONE);
                workfolderDetailContainer.setVisibility(View.VISIBLE);
            }
        }
        // The landscape tablet layout always shows list and detail panes side by side.
        if(rootView.findViewById(R.id.tab_horizontal_screen)!=null){
            workfolderListContainer.setVisibility(View.VISIBLE);
            workfolderDetailContainer.setVisibility(View.VISIBLE);
        }
        // Repeats the txtHours choice that createContentView made from the resources'
        // configuration, this time from the new configuration; an undefined orientation leaves it
        // as inflated.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            if(rootView.findViewById(R.id.txtHours)!=null){
                TextView txtHours = rootView.findViewById(R.id.txtHours);
                txtHours.setVisibility(View.VISIBLE);
            }
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){

            if(rootView.findViewById(R.id.txtHours)!=null){
                TextView txtHours = rootView.findViewById(R.id.txtHours);
                txtHours.setVisibility(View.GONE);
            }
        }

        // projectNum goes into the left header frame only when the current layout has that frame.
        if(rootView.findViewById(R.id.frameLytWorkfolderLeft)!=null){
            titleTextView.setText(String.valueOf(projectNum));
            detailFrame.setVisibility(View.VISIBLE);
        }
        // A selectedWorkfolderIso of 0 is treated as no selection, so the workfolder number frame
        // stays as inflated.
        if(selectedWorkfolderIso !=0 && rootView.findViewById(R.id.frameLytWorkfolder)!=null){
            // Restore the workfolder number
            mWorkfolderNumberText.setText(String.valueOf(selectedWorkfolderIso));
            workfolderFrame.setVisibility(View.VISIBLE);
        }

        // The swipe containers are new objects after the rebuild, so their refresh listeners have
        // to be set again; those from onViewCreated belonged to the discarded views.
        workfoldersRefresh = rootView.findViewById(R.id.workfolder_recycler_swipe_container);
        workfoldersRefresh.setOnRefreshListener(this::refreshWorkfolders);
        findingsRefresh = rootView.findViewById(R.id.workfolder_findings_recycler_swipe_container);
        findingsRefresh.setOnRefreshListener(this::refreshFindings);
        workfolderItemsRefresh = rootView.findViewById(R.id.workfolder_items_recycler_swipe_container);
        workfolderItemsRefresh.setOnRefreshListener(this::refreshWorkfolderItems);
        attachmentsRefresh = rootView.findViewById(R.id.workfolder_attachments_recycler_swipe_container);
        attachmentsRefresh.setOnRefreshListener(this::refreshWorkfolderAttachments);

        isRefreshing = false;
    }

    /**
     * Pull-to-refresh handler for the workfolders list: it searches the local database rather than
     * going through a loader, and keeps only workfolders whose isoIdt matches a scan.
     */
    @Override
    void refreshWorkfolders() {
        super.refreshWorkfolders();
        List<String> filter = new ArrayList<>();
        String workfolderFilterState = "";
        if (!TextUtils.isEmpty(workfolderFilterState)) {
            try {
                String[] split = workfolderFilterState.split("\\s*,\\s*");
                filter = Arrays.asList(split);
            } catch (Exception ignored) {
            }
        }
        String qry = "";
        // Candidates are all workfolders of the project found with an empty query and the filter
        // list.
        List<WorkfolderRecord> items = DatabaseManager.workfolders.search(projectRecordGuid, qry, filter);
        List<WorkfolderRecord> onlyTheItemnrs = new ArrayList<>();
        for (WorkfolderRecord workfolderRecord : items) {
            // With several scans a workfolder is added once even if two scans share its isoIdt;
            // for scans with isoIdt 5, 5 and 7 the list holds the 5 and 7 workfolders. With one
            // scan the loop stops at the first match, so at most one workfolder is shown.
            if (hasMultipleResults) {
                // We scanned multiple, so show all of them
                for (ActionCommand entry : scanResults) {
                    if (workfolderRecord.isoIdt == entry.isoIdt) {
                        if (!containsWorkfolder(workfolderRecord, onlyTheItemnrs)) {
                            onlyTheItemnrs.add(workfolderRecord);
                        }
                    }
                }
            } else {
                if (workfolderRecord.isoIdt == scanResult.isoIdt) {
                    onlyTheItemnrs.add(workfolderRecord);
                    break;
                }
            }
        }
        // Resetting the saved position makes a rebuild in onConfigurationChanged scroll back to
        // the first row.
        workfoldersAdapter.scrollPosition = (0);
        workfoldersAdapter.setItems(onlyTheItemnrs);
    }


    @Override
    public final void onWorkfolderSelected(WorkfolderRecord item) {
        super.onWorkfolderSelected(item);
        selectedWorkfolderGuid = item.recordGuid;
        if (selectedWorkfolderGuid != null && !selectedWorkfolderGuid.isEmpty()) {
            int isoIdt = item.isoIdt;
            PrinceApplication.getInstance().getSession().selectedWorkfolder = item;
            PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.WORKFOLDER_ITEMS;
            List<String> filter = new ArrayList<>();
            // The item filter is reset to a list holding one empty string before the items are
            // loaded.
            filter.add("");
            workfolderItemsAdapter.setFilter(filter);
            UiHelper.postSync();
            // selectedWorkfolderIso has to be set before loadWorkfolderItems, which sends it as
            // paramIsoIdt.
            selectedWorkfolderIso = isoIdt;

            // On vertical layouts, slide over to the detail view
            if(rootView.findViewById(R.id.phone_vertical_screen)!=null ||
                    rootView.findViewById(R.id.tab_vertical_screen)!=null) {
                workfolderDetailContainer.setVisibility(View.VISIBLE);
                workfolderDetailContainer.startAnimation(slideInFromRight);
                workfolderListContainer.startAnimation(slideOutToLeft);
                workfolderListContainer.setVisibility(View.GONE);
            }
            if(rootView.findViewById(R.id.tab_horizontal_screen)!=null){
                workfolderListContainer.setVisibility(View.VISIBLE);
                workfolderDetailContainer.setVisibility(View.VISIBLE);
            }
            // The add-attachment button is hidden whenever the items pane is opened from here.
            floatingActionAddAttachment.setVisibility(View.GONE);

            // Restore the workfolder number
            if(rootView.findViewById(R.id.frameLytWorkfolder)!=null){
                mWorkfolderNumberText.setText(String.valueOf(selectedWorkfolderIso));
                workfolderFrame.setVisibility(View.VISIBLE);
            }


            // Within the detail area only the items list stays visible; the attachments and
            // findings panes are hidden.
            attachmentsContainer.setVisibility(View.GONE);
            findingsContainer.setVisibility(View.GONE);

            if(workfolderDetailContainer.findViewById(R.id.btnWorkfolderItemsBack)!=null){
                ImageButton btnBack = workfolderDetailContainer.findViewById(R.id.btnWorkfolderItemsBack);
                // This replaces the onItemsBackPressed listener set in createContentView with
                // onItemsBackClick, which runs the same checks.
                btnBack.setOnClickListener(view -> onItemsBackClick(view));
            }

            Log.d(TAG, "refreshWorkfolderItems 1");
            // Not a hard refresh, with the progress timer started; case 1 of onLoadFinished fills
            // the items list and stops the spinner.
            loadWorkfolderItems(false, true);
        }
    }

    /**
     * Decides where back leads from the items pane. If any scan has an empty itemCode, it returns
     * to the workfolder list; otherwise the session screen is set to WORKFOLDERS, the selected
     * workfolder cleared and the activity finished. For example, scans with codes "" and "X"
     * return to the list, while "X" and "Y" close the activity.
     */
    private void onItemsBackClick(View view) {

        // Find out which items from this workfolder were scanned
        if(hasMultipleResults){
            boolean wasScanned = false;
            for (ActionCommand entry : scanResults) {
                if (entry.itemCode.equals("")) {
                    wasScanned = true;
                }
            }
            if(wasScanned){
                showWorkfolderList();
            }
            else{
                if (getActivity() != null) {
                    PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.WORKFOLDERS;
                    PrinceApplication.getInstance().getSession().selectedWorkfolder = null;
                    getActivity().finish();
                } else {
                    Log.d("::ff", "showWorkfolderItem: couldn't go back");
                }
            }
        }else {
            // We scanned a workfolder solely
            if (scanResult.itemCode.equals("")) {
                showWorkfolderList();
            } else {
                if (getActivity() != null) {
                    PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.WORKFOLDERS;
                    PrinceApplication.getInstance().getSession().selectedWorkfolder = null;
                    getActivity().finish();
                } else {
                    Log.d("::ff", "showWorkfolderItem: couldn't go back");
                }
            }
        }
    }

    @Override
    public final void onWorkfolderItemSelected(ItemRecord item, WorkfolderRecord workfolder) {
        super.onWorkfolderItemSelected(item, workfolder);
        // The workfolder guid comes from the item, so the check below depends on the item's
        // workfolderRecordGuid and not on the workfolder argument.
        selectedWorkfolderGuid = item.workfolderRecordGuid;
        // selectedItemGuid takes the item's recordGuid here and is passed as the second search argument
        // below.
        selectedItemGuid = item.recordGuid;
        if (selectedWorkfolderGuid != null && !selectedWorkfolderGuid.isEmpty()) {
            int isoIdt = item.isoIdt;
            PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.WORKFOLDER_ITEMS;
            List<String> filter = new ArrayList<>();
            filter.add("");
            workfolderItemsAdapter.setFilter(filter);
            UiHelper.postSync();
            selectedWorkfolderIso = isoIdt;

            // On vertical layouts, slide over to the detail view
            if(rootView.findViewById(R.id.phone_vertical_screen)!=null ||
                    rootView.findViewById(R.id.tab_vertical_screen)!=null) {
                workfolderDetailContainer.setVisibility(View.VISIBLE);
                workfolderDetailContainer.startAnimation(slideInFromRight);
                workfolderListContainer.startAnimation(slideOutToLeft);
                workfolderListContainer.setVisibility(View.GONE);
            }
            if(rootView.findViewById(R.id.tab_horizontal_screen)!=null){
                workfolderListContainer.setVisibility(View.VISIBLE);
                workfolderDetailContainer.setVisibility(View.VISIBLE);
            }
            if(workfolderDetailContainer.findViewById(R.id.btnWorkfolderItemsBack)!=null){
                ImageButton btnBack = workfolderDetailContainer.findViewById(R.id.btnWorkfolderItemsBack);
                btnBack.setVisibility(View.VISIBLE);
                // Back reselects the parent workfolder through selectWorkfolderFromBack, which
                // reloads its items with loader 1.
                btnBack.setOnClickListener(view -> selectWorkfolderFromBack(workfolder, btnBack,view));
            }
            floatingActionAddAttachment.setVisibility(View.GONE);
            if(rootView.findViewById(R.id.frameLytWorkfolder)!=null){
                mWorkfolderNumberText.setText(String.valueOf(selectedWorkfolderIso));
                workfolderFrame.setVisibility(View.VISIBLE);
            }

            attachmentsContainer.setVisibility(View.GONE);
            findingsContainer.setVisibility(View.GONE);

            // clear, setItems and notifyDataSetChanged redraw the list at once with the children
            // found for this item, isoIdt and project.
            workfolderItemsAdapter.clear();
            List<ItemRecord> workfolderFindings = DatabaseManager.workfolderItems.findChildItems(projectRecordGuid, selectedItemGuid, isoIdt, "", filter);
            workfolderItemsAdapter.setItems(workfolderFindings);
            workfolderItemsAdapter.notifyDataSetChanged();
            // Show correct icon
            btnBackForFindings.setVisibility(View.VISIBLE);
        }
    }


    /**
     * On the landscape tablet layout both panes stay visible, so after reselecting the workfolder
     * the back button is hidden there. onWorkfolderSelected has also rebound this button to
     * onItemsBackClick, so the next press follows the scan-based back rules.
     */
    private void selectWorkfolderFromBack(WorkfolderRecord workfolder, ImageButton btnBack ,View view) {
        onWorkfolderSelected(workfolder);

        if(rootView.findViewById(R.id.tab_horizontal_screen)!=null){
            // hide the back if we are on the tablet version
            btnBack.setVisibility(View.GONE);
        }
    }


    @Override
    final View createContentView(LayoutInflater inflater, ViewGroup container) {

        rootView = inflater.inflate(R.layout.fragment_workfolder, container, false);
        ButterKnife.bind(this, rootView);


        // The views
        workfolderListContainer = rootView.findViewById(R.id.workfolders_container);
        workfolderDetailContainer = rootView.findViewById(R.id.workfolder_items_container);
        attachmentsContainer = rootView.findViewById(R.id.attachments_container);
        findingsContainer = rootView.findViewById(R.id.findings_container);

        // Activity can be null if the fragment is detached from the activity, and finishing when
        // onCreate closed it
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }

        // Set up an adapter linked to the recycler view for the workfolders
        Context context = mWorkfoldersRecyclerView.getContext();
        workfoldersLayoutManager = new LinearLayoutManager(context);
        mWorkfoldersRecyclerView.setLayoutManager(workfoldersLayoutManager);
        mWorkfoldersRecyclerView.setNestedScrollingEnabled(false);
        mWorkfoldersRecyclerView.setHasFixedSize(true);

        // Adding decorations to workfolders and workfolder items
        mWorkfoldersRecyclerView.addItemDecoration(new DividerItemDecoration(mWorkfoldersRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
        // The workfolders list is fed by workfoldersAdapter, and the same pattern follows for the
        // other three lists.
        mWorkfoldersRecyclerView.setAdapter(workfoldersAdapter); // Sets up the adapter for the workfolders list

        if(rootView.findViewById(R.id.btnWorkfoldersBack)!=null){
            ImageButton btnBack = rootView.findViewById(R.id.btnWorkfoldersBack);
            // The workfolders back button hands control to the activity's own back handling.
            btnBack.setOnClickListener(view -> onBackPressedClick(view));
        }

        // Clear the workfolders list
        setUpWorkfolderList();
        // Uses the resources' current configuration; onConfigurationChanged makes the same choice
        // again from the configuration it receives.
        if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            if(rootView.findViewById(R.id.txtHours)!=null){
                TextView txtHours = rootView.findViewById(R.id.txtHours);
                txtHours.setVisibility(View.VISIBLE);
            }
        }else{
            if(rootView.findViewById(R.id.txtHours)!=null) {
                TextView txtHours = rootView.findViewById(R.id.txtHours);
                txtHours.setVisibility(View.GONE);
            }
        }

        // Set up an adapter linked to the recycler view for items within the workfolder selected
        context = mWorkfolderItemsRecyclerView.getContext();
        workfolderItemsLayoutManager = new LinearLayoutManager(context);
        mWorkfolderItemsRecyclerView.setLayoutManager(workfolderItemsLayoutManager);
        mWorkfolderItemsRecyclerView.setNestedScrollingEnabled(false);
        mWorkfolderItemsRecyclerView.addItemDecoration(new DividerItemDecoration(mWorkfolderItemsRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
        mWorkfolderItemsRecyclerView.setAdapter(workfolderItemsAdapter); // Sets up the adapter for the workfolder items list
        if(rootView.findViewById(R.id.btnWorkfolderItemsBack)!=null){
            ImageButton btnBack = rootView.findViewById(R.id.btnWorkfolderItemsBack);
            // createContentView binds onItemsBackPressed here; onWorkfolderSelected later swaps in
            // onItemsBackClick and onWorkfolderItemSelected swaps in selectWorkfolderFromBack.
            btnBack.setOnClickListener(view -> onItemsBackPressed(view));
        }


        // Set up an adapter linked to the recycler view for the attachments
        context = mAttachmentsRecyclerView.getContext();
        attachmentsLayoutManager = new LinearLayoutManager(context);
        mAttachmentsRecyclerView.setLayoutManager(attachmentsLayoutManager);
        mAttachmentsRecyclerView.setNestedScrollingEnabled(false);
        mAttachmentsRecyclerView.setHasFixedSize(true);
        mAttachmentsRecyclerView.addItemDecoration(new DividerItemDecoration(mAttachmentsRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
        mAttachmentsRecyclerView.setAdapter(attachmentsAdapter); // Sets up the adapter for the attachments list
        if(rootView.findViewById(R.id.btnWorkfolderAttachmentsBack)!=null){
            ImageButton btnBack = rootView.findViewById(R.id.btnWorkfolderAttachmentsBack);
            btnBack.setOnClickListener(view -> onAttachmentsBackClick(view));
        }

        // Set up an adapter linked to the recycler view for the findings
        context = mFindingsRecyclerView.getContext();
        findingsLayoutManager = new LinearLayoutManager(context);
        mFindingsRecyclerView.setLayoutManager(findingsLayoutManager);
        mFindingsRecyclerView.setNestedScrollingEnabled(false);
        mFindingsRecyclerView.setHasFixedSize(true);
        mFindingsRecyclerView.addItemDecoration(new DividerItemDecoration(mFindingsRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
        mFindingsRecyclerView.setAdapter(findingsAdapter); // Sets up the adapter for the findings list
        if(rootView.findViewById(R.id.btnWorkfolderFindingsBack)!=null){
            ImageButton btnBack = rootView.findViewById(R.id.btnWorkfolderFindingsBack);
            btnBack.setOnClickListener(view -> onFindingsBackClick(view));
        }

        // The update workfolders button
        workfoldersBadgeButton = rootView.findViewById(R.id.btnWorkfoldersUpdateBadge);

        // Some layouts lack the badge buttons, so both are null-checked here and in their click
        // handlers.
        if (workfoldersBadgeButton != null) {
            workfoldersBadgeButton.setOnClickListener(view -> onUpdateWorkfoldersClick(view));
        }

        // The update items button
        workfolderItemsBadgeButton = rootView.findViewById(R.id.btnWorkfolderItemsUpdateBadge);

        if (workfolderItemsBadgeButton != null) {
            workfolderItemsBadgeButton.setOnClickListener(view -> onUpdateItemsClick(view));
        }

        if (ApiUpdateJob.isPeriodAtLeastNormal()) {
            if (workfoldersBadgeButton != null) {
                workfoldersBadgeButton.setText("\u21bb");
                workfoldersBadgeButton.setVisibility(View.VISIBLE);
            }

            if (workfolderItemsBadgeButton != null) {
                workfolderItemsBadgeButton.setText("\u21bb");
                workfolderItemsBadgeButton.setVisibility(View.VISIBLE);
            }
        }

        workfolderFrame = rootView.findViewById(R.id.frameLytWorkfolder);
        mWorkfolderNumberText = rootView.findViewById(R.id.txtNum);
        detailFrame = rootView.findViewById(R.id.frameLytWorkfolderLeft);
        titleTextView = rootView.findViewById(R.id.txtNumLeft);
        if(rootView.findViewById(R.id.frameLytWorkfolderLeft)!=null){
            titleTextView.setText(String.valueOf(projectNum));
            detailFrame.setVisibility(View.VISIBLE);
        }
        // Also hide the other views for search etc...
        // disable search
        rootView.findViewById(R.id.btnWorkfoldersSearch).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.txtWorkfoldersSearch).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.btnWorkfoldersSearchClose).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.workfolderFilterMultiSpinner).setVisibility(View.INVISIBLE);
        // and the drawer
        if(rootView.findViewById(R.id.btnWorkfoldersDrawer)!=null){
            rootView.findViewById(R.id.btnWorkfoldersDrawer).setVisibility(View.INVISIBLE);
        }

        // disable search
        rootView.findViewById(R.id.btnWorkfolderItemsSearch).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.txtWorkfolderItemsSearch).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.btnWorkfolderItemsSearchClose).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.filterMultiSpinner).setVisibility(View.INVISIBLE);
        // and the drawer
        rootView.findViewById(R.id.btnWorkfolderItemsDrawer).setVisibility(View.INVISIBLE);

        // disable search
        rootView.findViewById(R.id.btnAttachmentsSearch).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.txtAttachmentsSearch).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.btnAttachmentsSearchClose).setVisibility(View.INVISIBLE);
        // and the drawer
        rootView.findViewById(R.id.btnAttachmentsDrawer).setVisibility(View.INVISIBLE);

        // disable search
        rootView.findViewById(R.id.btnFindingsSearch).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.txtFindingsSearch).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.btnFindingsSearchClose).setVisibility(View.INVISIBLE);
        // and the drawer
        rootView.findViewById(R.id.btnFindingsDrawer).setVisibility(View.INVISIBLE);

        return rootView;
    }

    private void onBackPressedClick(View view) {
        // Delegates to the activity's back handling.
        getActivity().onBackPressed();
    }

    /**
     * Same decision as onItemsBackClick: the workfolder list when some scan has an empty item
     * code, otherwise the session is reset to WORKFOLDERS with no selected workfolder and the
     * activity is closed.
     */
    private void onItemsBackPressed(View view) {

        // Find out which items from this workfolder were scanned
        if(hasMultipleResults){
            boolean wasScanned = false;
            for (ActionCommand entry : scanResults) {
                if (entry.itemCode.equals("")) {
                    wasScanned = true;
                }
            }
            if(wasScanned){
                showWorkfolderList();
            }
            else{
                if (getActivity() != null) {
                    PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.WORKFOLDERS;
                    PrinceApplication.getInstance().getSession().selectedWorkfolder = null;
                    getActivity().finish();
                } else {
                    Log.d("::ff", "showWorkfolderItem: couldn't go back");
                }
            }
        }else {
            // We scanned a workfolder solely
            if (scanResult.itemCode.equals("")) {
                showWorkfolderList();
            } else {
                if (getActivity() != null) {
                    PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.WORKFOLDERS;
                    PrinceApplication.getInstance().getSession().selectedWorkfolder = null;
                    getActivity().finish();
                } else {
                    Log.d("::ff", "showWorkfolderItem: couldn't go back");
                }
            }
        }
    }

    private void onAttachmentsBackClick(View view) {
        // The attachments and findings panes both go back to the workfolder list, whatever was
        // scanned.
        showWorkfolderList();
    }

    private void onFindingsBackClick(View view) {
        showWorkfolderList();
    }

    /**
     * Hides the workfolders badge, then either reschedules the API update job when the badge still
     * shows the text set in createContentView, also hiding the items badge, or reloads workfolders
     * through loader 0 for any other text.
     */
    private void onUpdateWorkfoldersClick(View view) {

        if (workfoldersBadgeButton != null) {
            workfoldersBadgeButton.setVisibility(View.INVISIBLE);

            // trim removes surrounding whitespace so the exact comparison below is not thrown off
            // by padding.
            String text = workfoldersBadgeButton.getText().toString().trim();

            if(text.equals("\u21bb")) {
                ApiUpdateJob.reschedule();

                if (workfolderItemsBadgeButton != null) {
                    workfolderItemsBadgeButton.setVisibility(View.INVISIBLE);
                }
            } else {
                reloadWorkfolders();
            }
        }
    }

    /**
     * Mirror of onUpdateWorkfoldersClick for the items badge; for any other text it reloads the
     * items of selectedWorkfolderIso through loader 1.
     */
    private void onUpdateItemsClick(View view) {

        if (workfolderItemsBadgeButton != null) {
            workfolderItemsBadgeButton.setVisibility(View.INVISIBLE);

            String text = workfolderItemsBadgeButton.getText().toString().trim();

            if(text.equals("\u21bb")) {
                ApiUpdateJob.reschedule();

                if (workfoldersBadgeButton != null) {
                    workfoldersBadgeButton.setVisibility(View.INVISIBLE);
                }
            } else {
                Log.d(TAG, "refreshWorkfolderItems 5");
                loadWorkfolderItems(false, true);
            }
        }
    }

    @Override
    final void setUpWorkfolderList() {
        super.setUpWorkfolderList();

        if (isRefreshing) {
            return;
        }

        workfoldersAdapter.notifyDataSetChanged();
    }

    @Override
    final void reloadWorkfolders() {
        super.reloadWorkfolders();

        requestWorkfolders(false, true);
    }

    @Override
    final void loadWorkfolders() {
        super.loadWorkfolders();

        requestWorkfolders(false, false);
    }

    @Override
    final void requestWorkfolders(boolean isHardRefresh, boolean showProgressbar) {
        super.requestWorkfolders(isHardRefresh, showProgressbar);

        if (projectRmtDbName == null) {
            return;
        }

        // showProgressbar true starts the default timer. onLoadFinished stops it on both success and
        // error.
        if (showProgressbar) {
            UiHelper.startTimerDefault();
        }

        // Items of the previous selection are emptied as soon as workfolders are requested, before
        // the new list arrives.
        workfolderItemsAdapter.clear();

        // Request the workfolders through the loader
        Bundle args = new Bundle();
        args.putString("requestService", "getWorkfolders");
        args.putString("paramFilter", "");
        args.putString("paramQueryString", "");
        args.putString("paramRmtDbName", projectRmtDbName);
        args.putString("paramProjectRecordGuid", projectRecordGuid);
        args.putBoolean("isHardRefresh", isHardRefresh);

        // restartLoader drops any running load with id 0 and starts over with these arguments, so
        // only the latest request reaches onLoadFinished.
        LoaderManager.getInstance(this)
                .restartLoader(0, args, this);
    }

    @Override
    final void loadWorkfolderItems(boolean isHardRefresh, boolean showProgressbar) {
        super.loadWorkfolderItems(isHardRefresh, showProgressbar);
        Log.d(TAG, "refreshWorkfolderItems");

        if (projectRmtDbName == null || projectRmtDbName.isEmpty()) {
            return;
        }

        if (showProgressbar) {
            UiHelper.startTimerDefault();
        }

        // Request the workfolder items through the loader
        Bundle args = new Bundle();
        args.putString("requestService", "getWorkfolderItems");
        args.putString("paramQueryString", "");
        args.putString("paramFilter", "");
        args.putString("paramRmtDbName", projectRmtDbName);
        // The iso is read from selectedWorkfolderIso at call time, so callers set that field
        // before calling this method.
        args.putInt("paramIsoIdt", selectedWorkfolderIso);
        args.putString("paramProjectRecordGuid", projectRecordGuid);
        args.putBoolean("isHardRefresh", isHardRefresh);

        LoaderManager.getInstance(this)
                .restartLoader(1, args, this);
    }


    @Override
    final void loadAttachments() {
        super.loadAttachments();

        requestAttachments(true);
    }

    @Override
    final void loadWorkfolderAttachments() {
        super.loadWorkfolderAttachments();

        requestAttachments(false);
    }

    @Override
    final void requestAttachments(boolean showProgressbar) {
        super.requestAttachments(showProgressbar);

        if (projectRmtDbName == null || projectRmtDbName.isEmpty()) {
            return;
        }

        if (showProgressbar) {
            UiHelper.startTimerDefault();
        }

        // Request the attachments through the loader
        Bundle args = new Bundle();
        // Attachments and findings use key names without the param prefix, unlike those sent for
        // loaders 0 and 1.
        args.putString("requestService", "getWorkfolderAttachments");
        args.putString("searchQueryString", "");
        args.putString("projectRmtDbName", projectRmtDbName);
        args.putString("projectRecordGuid", projectRecordGuid);

        // On the WORKFOLDER_ATTACHMENTS_FOR_FINDINGS screen the attachments belong to the
        // session's selected finding with code "punchitem", otherwise to the selected workfolder
        // with code "iso"; in the first case the session's selectedWorkfolderFinding must be set,
        // since its recordGuid is read directly.
        if (PrinceApplication.getInstance().getSession().activeFragment == AppState.Screen.WORKFOLDER_ATTACHMENTS_FOR_FINDINGS) {
            args.putString("code", "punchitem");
            String workfolderFindingGuid = PrinceApplication.getInstance().getSession().selectedWorkfolderFinding.recordGuid;
            args.putString("parentRecordGuid", workfolderFindingGuid);
        } else {
            args.putString("code", "iso");
            args.putString("parentRecordGuid", selectedWorkfolderGuid);
        }

        LoaderManager.getInstance(this)
                .restartLoader(3, args, this);
    }

    @Override
    final void reloadFindings() {
        super.reloadFindings();

        requestFindings(true);
    }

    @Override
    final void loadFindings() {
        super.loadFindings();

        requestFindings(false);
    }

    @Override
    final void requestFindings(boolean showProgressbar) {
        super.requestFindings(showProgressbar);

        if (projectRmtDbName == null || projectRmtDbName.isEmpty()) {
            return;
        }

        if (showProgressbar) {
            UiHelper.startTimerDefault();
        }

        // Request the findings through the loader
        Bundle args = new Bundle();
        args.putString("requestService", "getWorkfolderFindings");
        args.putString("searchQueryString", "");
        args.putString("projectRmtDbName", projectRmtDbName);
        args.putString("projectRecordGuid", projectRecordGuid);
        // Findings are requested with both the selected workfolder's guid and its isoIdt.
        args.putString("parentRecordGuid", selectedWorkfolderGuid);
        args.putInt("parentIsoIdt", selectedWorkfolderIso);

        LoaderManager.getInstance(this)
                .restartLoader(4, args, this);
    }

    /**
     * Called when a loader has finished loading its data.
     */
    @SuppressWarnings("unchecked") // Use warning suppression since we know the type already
    @Override
    public final void onLoadFinished(Loader<Response2> loader, Response2 response) {
        // On error every spinner and the timer are stopped and no list changes; the early return
        // skips the stopTimer call at the end, which is why the timer is stopped here as well.
        if (response.error != null) {
            response.error.printStackTrace();
            UiHelper.stopTimer();
            workfoldersRefresh.setRefreshing(false);
            attachmentsRefresh.setRefreshing(false);
            workfolderItemsRefresh.setRefreshing(false);
            findingsRefresh.setRefreshing(false);
            return;
        } else {
            // All four spinners stop on success too, whichever loader finished; case 0 may turn
            // the items spinner back on for a direct jump.
            workfoldersRefresh.setRefreshing(false);
            attachmentsRefresh.setRefreshing(false);
            workfolderItemsRefresh.setRefreshing(false);
            findingsRefresh.setRefreshing(false);

            switch (loader.getId()) {
                case 0: {
                    // The unchecked cast relies on loader 0 delivering WorkfolderRecord entries.
                    List<WorkfolderRecord> results = (List<WorkfolderRecord>) response.data;
                    List<WorkfolderRecord> onlyTheItemnrs = new ArrayList<>();

                    // Same filtering as refreshWorkfolders, applied to the loader's response
                    // instead of a local search.
                    for (WorkfolderRecord entry : results) {
                        if(hasMultipleResults){
                            // We scanned multiple, so show all of them
                            for (ActionCommand action : scanResults) {
                                if (entry.isoIdt == action.isoIdt) {
                                    if (!containsWorkfolder(entry, onlyTheItemnrs)) {
                                        onlyTheItemnrs.add(entry);
                                    }
                                }
                            }
                        }
                        else{
                            if (entry.isoIdt == scanResult.isoIdt) {
                                onlyTheItemnrs.add(entry);
                                break;
                            }
                        }
                    }

                    workfoldersAdapter.setItems(onlyTheItemnrs);

                    // Clear the selected item
                    PrinceApplication.getInstance().getSession().selectedWorkfolder = null;
                    if (pendingWorkfolder != null) {
                        pendingWorkfolder = null;
                    }

                    // QR navigation/scan
                    if (hasMultipleResults) {
                        // A direct jump into the items needs every scan to share the first scan's
                        // isoIdt and each to name an item code. Scans 12/A and 12/B jump into
                        // workfolder 12; 12/A with 13/B, or 12/A with 12 and an empty code, stay
                        // on the list. get(0) needs at least one entry.
                        int iso = scanResults.get(0).isoIdt;
                        boolean directHop = true; // check if all scans share the iso number and name an item

                        for (ActionCommand entry : scanResults) {
                            if (entry.isoIdt != iso || entry.itemCode.equals("")) {
                                directHop = false;
                            }
                        }

                        if (directHop) {
                            workfolderItemsRefresh.setRefreshing(true);
                            // The workfolder is looked up in the local store by iso and project,
                            // not taken from the filtered response.
                            WorkfolderRecord workfolderRecord = DatabaseManager.workfolders.findByIsoAndProject(iso, projectRecordGuid);
                            onWorkfolderSelected(workfolderRecord);
                        }
                    } else {
                        // With one scan naming an item, the first entry of the adapter's items,
                        // the single matched workfolder, is opened; with no match the workfolder
                        // list stays shown.
                        if (!scanResult.itemCode.equals("")) {
                            if (workfoldersAdapter.items.size() > 0) {
                                workfolderItemsRefresh.setRefreshing(true);
                                WorkfolderRecord workfolderRecord = workfoldersAdapter.items.get(0);
                                onWorkfolderSelected(workfolderRecord);
                            }
                        }
                    }

                    workfoldersAdapter.scrollPosition = 0;
                    workfoldersAdapter.notifyDataSetChanged();

                    // The list is refreshed now
                    workfoldersRefresh.setRefreshing(false);
                    break;
                }
                case 1: {

                    // Retrieve the selected project and the project items inside that
                    ProjectRecord project = PrinceApplication.getInstance().getSession().selectedProject;
                    WorkfolderRecord parentWorkfolder = null;
                    if (hasMultipleResults) {
                        // With several scans, the parent workfolder is the one chosen from the
                        // list. The session's selectedProject and a local workfolder for that
                        // isoIdt must both be present, since their recordGuid fields are read
                        // directly.
                        parentWorkfolder = DatabaseManager.workfolders.findByIsoAndProject(selectedWorkfolderIso, project.recordGuid);
                    } else {
                        parentWorkfolder = DatabaseManager.workfolders.findByIsoAndProject(scanResult.isoIdt, project.recordGuid);
                    }
                    // The items come from the local store for the parent workfolder, so
                    // response.data is not read in this case.
                    List<ItemRecord> workfoldersItems = DatabaseManager.workfolderItems.findItemsByWorkfolder(project.recordGuid, parentWorkfolder.recordGuid);

                    workfolderItemsAdapter.clear();
                    // Only items whose itemCde equals some scan's itemCode are kept, each code
                    // once; a scan with an empty code matches only items whose itemCde is empty.
                    if (hasMultipleResults) {
                        // We scanned multiple, so show all of them
                        List<ItemRecord> onlyTheItemnrsNew = new ArrayList<>();

                        for (ItemRecord entry : workfoldersItems) {
                            for (ActionCommand action : scanResults) {
                                if (entry.itemCde.equals(action.itemCode)) {
                                    if (!containsItem(entry, onlyTheItemnrsNew)) {
                                        onlyTheItemnrsNew.add(entry);
                                    }
                                }
                            }
                        }

                        workfolderItemsAdapter.setItems(onlyTheItemnrsNew);
                    } else {
                        // A scan with an item code shows just that item, or an empty list when the
                        // workfolder has none with that code; an empty code shows all of the
                        // workfolder's items.
                        if (!scanResult.itemCode.equals("")) {
                            // A specific item
                            ItemRecord itemFound = null;
                            for (ItemRecord entry : workfoldersItems) {
                                if (entry.itemCde.equals(scanResult.itemCode)) {
                                    itemFound = entry;
                                    break;
                                }
                            }
                            if (itemFound != null) {
                                List<ItemRecord> onlyTheItemNr = new ArrayList<>();
                                onlyTheItemNr.add(itemFound);
                                workfolderItemsAdapter.setItems(onlyTheItemNr);
                            } else {
                                // Not found
                                workfolderItemsAdapter.setItems(new ArrayList<>());
                            }

                            // The scanned percentage is applied at most once per fragment and
                            // never for a NAVIGATION scan.
                            if (!hasMultipleResults && scanResult.kind != ActionCommand.Kind.NAVIGATION && !percentageSwitchInitialized) {
                                percentageSwitchInitialized = true;

                                // Once the list is laid out, set the percentage switch
                                mWorkfolderItemsRecyclerView.post(() -> {
                                    applyScannedPercentage();
                                });
                            }
                        } else {
                            // all items of a workfolder to be scanned
                            workfolderItemsAdapter.setItems(workfoldersItems);
                        }
                    }

                    workfolderItemsAdapter.scrollPosition = (0);
                    workfolderItemsAdapter.notifyDataSetChanged();

                    workfolderItemsRefresh.setRefreshing(false);
                    break;
                }
                case 3: {

                    // The raw list goes to the adapter as delivered by loader 3; loader 4 below is
                    // handled the same way.
                    List attachments = (List) response.data;
                    attachmentsAdapter.setItems(attachments);

                    break;
                }
                case 4: {

                    List findings = (List) response.data;
                    findingsAdapter.setItems(findings);

                    break;
                }
            }
        }

        // We are done with the progress dialog, call stopTimer!
        UiHelper.stopTimer();
    }

    /**
     * Sets the switch in the row at adapter position 0, which after a single-item scan is the
     * scanned item: HUNDRED_PERCENT checks it, ZERO_PERCENT unchecks it and other kinds leave it.
     * When the item was not found the list is empty, no row exists and the second toast is shown.
     */
    private void applyScannedPercentage() {
        if (mWorkfolderItemsRecyclerView.getLayoutManager() != null) {
            View itemView = mWorkfolderItemsRecyclerView.getLayoutManager().findViewByPosition(0);
            if (itemView != null) {
                SwitchCompat switchPercentage = itemView.findViewById(R.id.switchPercentage);

                if (scanResult.kind == ActionCommand.Kind.HUNDRED_PERCENT) {
                    switchPercentage.setChecked(true);
                } else if (scanResult.kind == ActionCommand.Kind.ZERO_PERCENT) {
                    switchPercentage.setChecked(false);
                }
            } else {
                Toast.makeText(getActivity(), "Percentage couldn't be changed (2)", Toast.LENGTH_LONG).show();

            }
        } else {
            Toast.makeText(getActivity(), "Percentage couldn't be changed (1)", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares by isoIdt only, so two records with the same isoIdt count as one and the first one
     * added is kept.
     */
    private static boolean containsWorkfolder(WorkfolderRecord entry, List<WorkfolderRecord> entries) {
        boolean found = false;
        for (WorkfolderRecord entry2 : entries) {
            if (entry2.isoIdt == entry.isoIdt) { // First match
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Compares by itemCde with equals only, so records sharing a code count as one and the first
     * one added is kept.
     */
    private static boolean containsItem(ItemRecord entry, List<ItemRecord> entries) {
        boolean found = false;
        for (ItemRecord entry2 : entries) {
            if (entry2.itemCde.equals(entry.itemCde)) { // First match
                found = true;
                break;
            }
        }
        return found;
    }
}
