/*
 * Runs the workfolder screen for one project. It shows a list of workfolders, the items of a
 * selected workfolder, and lists of attachments and findings. Each list has its own search field
 * and search history, and the workfolder and item lists also have a multi-select filter spinner.
 * Searches, filter changes and selections store their text and selection in fields, then build a
 * Bundle of request parameters and restart a LoaderManager loader with this fragment as the
 * callback. createContentView inflates and wires the whole layout, both on first creation and
 * again from onConfigurationChanged, which rebuilds the view in place and then restores the pane
 * visibility and scroll positions. Selection state such as selectedWorkfolderGuid,
 * selectedWorkfolderIso and the session's active screen is shared between the selection handlers
 * and the request builders, so it must be set before a load is started.
 */
package nl.melsano.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.melsano.PrinceApplication;
import nl.melsano.api.WorkfolderFilterFetcher;
import nl.melsano.db.DatabaseManager;
import nl.melsano.jobs.ApiUpdateJob;
import nl.melsano.models.AppState;
import nl.melsano.models.Response2;
import nl.melsano.models.records2.ActionLog;
import nl.melsano.models.records2.FilterCriterion;
import nl.melsano.models.records2.ItemRecord;
import nl.melsano.models.records2.WorkfolderRecord;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.adapter.WorkfolderAttachmentAdapter;
import nl.melsano.ui.adapter.WorkfolderItemAdapter;
import nl.melsano.ui.adapter.PunchAdapter;
import nl.melsano.ui.adapter.SearchAdapter;
import nl.melsano.ui.adapter.WorkfolderAdapter;
import nl.melsano.ui.components.SearchAutoCompleteTextView;
import nl.melsano.ui.components.itemfilter.FilterItem;
import nl.melsano.ui.components.itemfilter.FilterItemType;
import nl.melsano.ui.components.itemfilter.ItemFilterSpinner;
import nl.melsano.util.UiHelper;

/**
 * The request and load overrides in this class call the super version first and then add the
 * loader call. Adapters, layout managers, recycler views, containers and selection fields used
 * here are not declared in this class, so they come from WorkfoldersBaseFragment.
 */
public class WorkfoldersFragment extends WorkfoldersBaseFragment {

  private final static String TAG = "WorkfoldersFragment";

  @BindView(R.id.btnWorkfoldersSearchClose) ImageButton btnWorkfoldersSearchClose;
  @BindView(R.id.btnWorkfoldersSearch) ImageButton btnWorkfoldersSearch;
  @BindView(R.id.btnWorkfoldersSearchExpand) ImageButton btnWorkfoldersSearchExpand;
  @BindView(R.id.txtWorkfoldersSearch) SearchAutoCompleteTextView mWorkfoldersSearchView;

  @BindView(R.id.btnWorkfolderItemsSearchClose) ImageButton btnWorkfolderItemsSearchClose;
  @BindView(R.id.btnWorkfolderItemsSearch) ImageButton btnWorkfolderItemsSearch;
  @BindView(R.id.btnWorkfolderItemsSearchExpand) ImageButton btnWorkfolderItemsSearchExpand;
  @BindView(R.id.txtWorkfolderItemsSearch) SearchAutoCompleteTextView mWorkfolderItemsSearchView;

  @BindView(R.id.btnAttachmentsSearchExpand) ImageButton btnAttachmentsSearchExpand;
  @BindView(R.id.btnAttachmentsSearch) ImageButton btnAttachmentsSearch;
  @BindView(R.id.btnAttachmentsSearchClose) ImageButton btnAttachmentsSearchClose;
  @BindView(R.id.txtAttachmentsSearch) SearchAutoCompleteTextView mAttachmentsSearchView;

  @BindView(R.id.btnFindingsSearchExpand) ImageButton btnFindingsSearchExpand;
  @BindView(R.id.btnFindingsSearch) ImageButton btnFindingsSearch;
  @BindView(R.id.btnFindingsSearchClose) ImageButton btnFindingsSearchClose;
  @BindView(R.id.txtFindingsSearch) SearchAutoCompleteTextView mFindingsSearchView;

  /**
   * workfolderFilterSpinner is assigned in setUpWorkfolderList and itemFilterSpinner in
   * createContentView. Each spinner is hidden while its matching search field is expanded and
   * shown again when that field is closed.
   */
  private ItemFilterSpinner workfolderFilterSpinner;
  private ItemFilterSpinner itemFilterSpinner;

  // search history adapters
  private SearchAdapter workfoldersSearchHistory;
  private SearchAdapter itemsSearchHistory;
  private SearchAdapter attachmentsSearchHistory;
  private SearchAdapter findingsSearchHistory;

  /**
   * Current query and filter texts. Queries go into the loader Bundles as paramQueryString or
   * searchQueryString. Filter texts are comma-joined codes sent as paramFilter, for example
   * "S,SOU".
   */
  private String workfoldersQuery = "";
  private String workfolderFilterText = "";
  /**
   * Starts as "S", the same code onItemFilterChanged falls back to when nothing is selected.
   * createContentView overwrites it from the stored item filter setting, so an empty stored
   * setting leaves it as "".
   */
  private String itemFilterText = "S";
  private String itemsQuery = "";
  private String attachmentsQuery = "";
  private String findingsQuery = "";

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The adapters are built once per fragment instance, before any view exists, so that
    // createContentView can attach the same instances each time it rebuilds the layout. They take
    // projectRmtDbName and projectRecordGuid as those fields stand after super.onCreate.
    workfoldersAdapter = new WorkfolderAdapter(getActivity(), this, projectRmtDbName, projectRecordGuid);
    workfolderItemsAdapter = new WorkfolderItemAdapter(getActivity(), this, projectRmtDbName, projectRecordGuid);
    attachmentsAdapter = new WorkfolderAttachmentAdapter(getActivity(), this, projectRmtDbName, projectRecordGuid);
    findingsAdapter = new PunchAdapter(getActivity(), this);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A rootView kept from an earlier creation may still be attached to its old parent, so it is
    // detached first. When it has no parent, the cast value is null and the NullPointerException
    // is swallowed. createContentView then inflates a fresh rootView in any case.
    if (rootView != null) {
      try {
        ((ViewGroup) rootView.getParent()).removeView(rootView);

      } catch (NullPointerException e) {    }
    }

    Log.d(TAG, "onCreateView");
    // Returns null when the fragment has no activity, because createContentView stops before
    // wiring anything in that case.
    return createContentView(inflater, container);
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Each swipe-to-refresh container is tied to the matching refresh method.
    // onConfigurationChanged repeats these four bindings because it replaces rootView with a newly
    // inflated layout.
    workfoldersRefresh = rootView.findViewById(R.id.workfolder_recycler_swipe_container);
    workfoldersRefresh.setOnRefreshListener(() -> refreshWorkfolders());

    findingsRefresh = rootView.findViewById(R.id.workfolder_findings_recycler_swipe_container);
    findingsRefresh.setOnRefreshListener(() -> refreshFindings());

    workfolderItemsRefresh = rootView.findViewById(R.id.workfolder_items_recycler_swipe_container);
    workfolderItemsRefresh.setOnRefreshListener(() -> refreshWorkfolderItems());

    attachmentsRefresh = rootView.findViewById(R.id.workfolder_attachments_recycler_swipe_container);
    attachmentsRefresh.setOnRefreshListener(() -> refreshWorkfolderAttachments());

    // reloadWorkfolders ends in requestWorkfolders(false, true), so this starts the first workfolders
    // load with the progress timer.
    reloadWorkfolders();

    Log.d(TAG, "onViewCreated");
  }

  @Override
  public final void onResume() {
    super.onResume();

    // a workfolder is open: refresh its items in the background once the UI is up again
    if (!TextUtils.isEmpty(projectRmtDbName) && selectedWorkfolderIso != 0) {
      // The delayed post is created from inside the UI thread runnable, so the Handler in
      // scheduleItemsRefresh is bound to the main looper.
      getActivity().runOnUiThread(() -> {
        scheduleItemsRefresh();
      });
    }
  }

  private void scheduleItemsRefresh() {
    // Waits 500 ms before running the hidden items refresh, so the refresh happens after the
    // resumed UI has had a moment to settle.
    new Handler().postDelayed(() -> refreshItemsInBackground(), 500);
  }

  private void refreshItemsInBackground() {
    // A fragment taken off the screen meanwhile loads nothing and starts no timer.
    if (isDetached()) {
      return;
    }
    // Unlike loadWorkfolderItems, this always starts the progress timer and does not check whether
    // projectRmtDbName is empty; onResume has already checked that before scheduling it.
    UiHelper.startTimerDefault();
    Log.d(TAG, "Hidden refresh for workfolderItems");

    // Same arguments as loadWorkfolderItems, except that no isHardRefresh value is put into the
    // Bundle.
    Bundle loaderArgs = new Bundle();
    loaderArgs.putString("requestService", "getWorkfolderItems");
    loaderArgs.putString("paramQueryString", itemsQuery);
    loaderArgs.putString("paramFilter", itemFilterText);
    loaderArgs.putString("paramRmtDbName", projectRmtDbName);
    loaderArgs.putInt("paramIsoIdt", selectedWorkfolderIso);
    loaderArgs.putString("paramProjectRecordGuid", projectRecordGuid);

    // Loader ids used in this class: 0 for workfolders, 1 for workfolder items (shared with
    // loadWorkfolderItems), 3 for attachments and 4 for findings.
    LoaderManager.getInstance(this).restartLoader(1, loaderArgs, this);
  }

  /**
   * Called by the Android framework when the device configuration changes while your component is running.
   * The content view is rebuilt inside the existing container.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.d(TAG, "onConfigurationChanged");

    // While this is true, setUpWorkfolderList (reached through createContentView) builds the
    // workfolder filter spinner from the local workfolderFilters table instead of fetching the
    // options on a worker thread. It is reset to false at the end of this method.
    isRefreshing = true;
    // getView returns the view this fragment created, which is used here as the container. Its
    // children are removed and a newly inflated content view is added, so the fragment keeps its
    // instance and adapters across the change. Failures in either step are logged and not
    // rethrown.
    ViewGroup container = (ViewGroup) getView();
    if (container != null) {
      try {
        container.removeAllViewsInLayout();
      } catch (IllegalStateException | NullPointerException e) {
        Log.e(TAG, "IllegalStateException from onConfigurationChanged");
      }
    }
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    if (container != null) {
      try {
        // createContentView also reassigns rootView and the bound views, so every lookup below
        // this point reads the new layout.
        container.addView(createContentView(inflater, container));
      } catch (NullPointerException e) {
        Log.e(TAG, "NullPointerException from onConfigurationChanged");
      }
    }

    // A selectedPosition of 0 or more means a row was selected before the rebuild, and the new
    // layout manager scrolls back to it. A negative value leaves the list at the top.
    if (workfoldersAdapter.selectedPosition >= 0) {
      workfoldersLayoutManager.scrollToPosition(workfoldersAdapter.selectedPosition);
    }

    if (workfolderItemsAdapter.selectedPosition >= 0) {
      workfolderItemsLayoutManager.scrollToPosition(workfolderItemsAdapter.selectedPosition);
    }

    // phone_vertical_screen and tab_vertical_screen are ids that exist only in single-pane layout
    // variants. In those layouts only one pane is shown, chosen from the session's activeFragment:
    // the list pane for WORKFOLDERS and the detail pane for any other screen.
    if (rootView.findViewById(R.id.phone_vertical_screen) != null || rootView.findViewById(R.id.tab_vertical_screen) != null) {
      if (PrinceApplication.getInstance().getSession().activeFragment.equals(AppState.Screen.WORKFOLDERS)) {
        workfolderListContainer.setVisibility(View.VISIBLE);
        workfolderDetailContainer.setVisibility(View.GONE);
      } else {
        workfolderListContainer.setVisibility(View.GONE);
        workfolderDetailContainer.setVisibility(View.VISIBLE);
      }
    }

    // The horizontal tablet layout shows the list and the detail pane side by side.
    if (rootView.findViewById(R.id.tab_horizontal_screen) != null) {
      workfolderListContainer.setVisibility(View.VISIBLE);
      workfolderDetailContainer.setVisibility(View.VISIBLE);
    }

    // Uses newConfig rather than the resource configuration that createContentView reads.
    // Orientations other than landscape or portrait leave txtHours as createContentView set it.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (rootView.findViewById(R.id.txtHours) != null) {
        TextView timeInput = rootView.findViewById(R.id.txtHours);
        timeInput.setVisibility(View.VISIBLE);
      }
    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

      if (rootView.findViewById(R.id.txtHours) != null) {
        TextView timeInput = rootView.findViewById(R.id.txtHours);
        timeInput.setVisibility(View.GONE);
      }

    }

    // frameLytWorkfolderLeft exists only in some layouts. When it is present, it shows projectNum
    // again after the rebuild.
    if (rootView.findViewById(R.id.frameLytWorkfolderLeft) != null) {
      titleTextView.setText(String.valueOf(projectNum));
      detailFrame.setVisibility(View.VISIBLE);
    }

    // A selectedWorkfolderIso of 0 means no workfolder is open, so the number frame stays in its
    // inflated state.
    if (selectedWorkfolderIso != 0 && rootView.findViewById(R.id.frameLytWorkfolder) != null) {
      mWorkfolderNumberText.setText(String.valueOf(selectedWorkfolderIso));
      workfolderFrame.setVisibility(View.VISIBLE);
    }

    // The swipe containers in the new layout have no listeners yet, so all four are bound again.
    workfoldersRefresh = rootView.findViewById(R.id.workfolder_recycler_swipe_container);
    workfoldersRefresh.setOnRefreshListener(() -> refreshWorkfolders());

    findingsRefresh = rootView.findViewById(R.id.workfolder_findings_recycler_swipe_container);
    findingsRefresh.setOnRefreshListener(() -> refreshFindings());

    workfolderItemsRefresh = rootView.findViewById(R.id.workfolder_items_recycler_swipe_container);
    workfolderItemsRefresh.setOnRefreshListener(() -> refreshWorkfolderItems());

    attachmentsRefresh = rootView.findViewById(R.id.workfolder_attachments_recycler_swipe_container);
    attachmentsRefresh.setOnRefreshListener(() -> refreshWorkfolderAttachments());

    // From here on, setUpWorkfolderList fetches the filter options again instead of reading the
    // local table.
    isRefreshing = false;
  }

  @Override
  void refreshWorkfolders() {
    super.refreshWorkfolders();

    List<String> filterItems = new ArrayList<String>();
    if (!TextUtils.isEmpty(itemFilterText)) {
      try {
        filterItems = (List<String>) Arrays.asList(itemFilterText.split("\\s*,\\s*"));

      } catch (Exception e) {

      }
    }

    // The result replaces the adapter's items directly, using projectRecordGuid, the current
    // workfoldersQuery and the split filter list.
    workfoldersAdapter.setItems(DatabaseManager.workfolders.search(projectRecordGuid, workfoldersQuery, filterItems));
  }

  @Override
  public final void onWorkfolderSelected(final WorkfolderRecord item) {
    // selectedWorkfolderGuid is overwritten before the check, so a record without a guid still
    // replaces the previous selection before the method returns early.
    selectedWorkfolderGuid = item.recordGuid;
    if (selectedWorkfolderGuid == null || selectedWorkfolderGuid.isEmpty()) {
      return;
    }

    super.onWorkfolderSelected(item);

    int itemIsoIdt = item.isoIdt;

    // onConfigurationChanged reads activeFragment to decide which pane to show after a rebuild,
    // and WORKFOLDER_ITEMS keeps the detail pane in front.
    PrinceApplication.getInstance().getSession().selectedWorkfolder = item;
    PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.WORKFOLDER_ITEMS;

    List<String> filterItems = new ArrayList<String>();
    List<String> selectedWorkfolderFilters = new ArrayList<String>();
    // If there's a filter chosen, use that
    if (itemFilterText.indexOf(",") > 0) {
      try {
        filterItems = (List<String>) Arrays.asList(itemFilterText.split("\\s*,\\s*"));
      } catch (Exception e) {
      }
      if (filterItems.size() > 0) {
        selectedWorkfolderFilters = filterItems;
      } else {
        selectedWorkfolderFilters.add(itemFilterText);
      }
    } else {
      selectedWorkfolderFilters.add(itemFilterText);
    }

    // The item adapter receives the same code list that itemFilterText holds. The loader request
    // below still sends the unsplit itemFilterText.
    workfolderItemsAdapter.setFilter(selectedWorkfolderFilters);

    UiHelper.postSync();

    // This must be set before loadWorkfolderItems at the end, which sends it as paramIsoIdt; the number
    // frame below also shows it.
    selectedWorkfolderIso = itemIsoIdt;

    // In the single-pane layouts, the detail pane slides in from the right while the list slides
    // out to the left, and the list is then hidden.
    if (rootView.findViewById(R.id.phone_vertical_screen) != null || rootView.findViewById(R.id.tab_vertical_screen) != null) {
      workfolderDetailContainer.setVisibility(View.VISIBLE);
      workfolderDetailContainer.startAnimation(slideInFromRight);
      workfolderListContainer.startAnimation(slideOutToLeft);
      workfolderListContainer.setVisibility(View.GONE);
    }

    if (rootView.findViewById(R.id.tab_horizontal_screen) != null) {
      workfolderListContainer.setVisibility(View.VISIBLE);
      workfolderDetailContainer.setVisibility(View.VISIBLE);
    }

    // Unused buttons
    floatingActionAddAttachment.setVisibility(View.GONE);

    // itemsQuery is cleared so that the load below sends an empty paramQueryString. The text in
    // the search fields is not cleared here.
    workfoldersQuery = "";
    itemsQuery = "";

    if (rootView.findViewById(R.id.frameLytWorkfolder) != null) {
      mWorkfolderNumberText.setText(String.valueOf(selectedWorkfolderIso));
      workfolderFrame.setVisibility(View.VISIBLE);
    }

    // Only the item list stays visible in the detail area. The attachment and findings containers
    // are hidden until they are opened again.
    attachmentsContainer.setVisibility(View.GONE);
    findingsContainer.setVisibility(View.GONE);

    // setOnClickListener replaces any listener set earlier. This replaces the back-to-parent
    // listener that onWorkfolderItemSelected installs, so back from a top-level workfolder returns
    // to the workfolder list.
    if (workfolderDetailContainer.findViewById(R.id.btnWorkfolderItemsBack) != null) {
      ImageButton button = workfolderDetailContainer.findViewById(R.id.btnWorkfolderItemsBack);

      button.setOnClickListener(v -> {
        onItemsBackTap(v);
      });
    }

    Log.d(TAG, "refreshWorkfolderItems 1");
    // A normal, non-hard request for the selected workfolder's items, with the progress timer
    // started.
    loadWorkfolderItems(false, true);
  }

  private void onItemsBackTap(View v) {
    showWorkfolderList();
  }

  @Override
  public final void onWorkfolderItemSelected(final ItemRecord item, final WorkfolderRecord workfolder) {
    // Drills into the children of one item. Unlike onWorkfolderSelected, it reads the child items
    // straight from the local database and does not restart a loader. selectedWorkfolderGuid comes
    // from the item's own workfolderRecordGuid.
    selectedWorkfolderGuid = item.workfolderRecordGuid;
    // selectedItemGuid receives the item's record guid here; it is passed as the second argument to
    // workfolderItems.findChildItems below.
    selectedItemGuid = item.recordGuid;
    if (selectedWorkfolderGuid == null || selectedWorkfolderGuid.isEmpty()) {
      return;
    }

    super.onWorkfolderItemSelected(item, workfolder);

    int itemIsoIdt = item.isoIdt;

    // The session's selectedWorkfolder is not changed here; only the active screen is set.
    PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.WORKFOLDER_ITEMS;

    List<String> filterItems = new ArrayList<String>();
    List<String> selectedWorkfolderFilters = new ArrayList<String>();
    // If there's a filter chosen, use that
    if (itemFilterText.indexOf(",") > 0) {
      try {
        filterItems = (List<String>) Arrays.asList(itemFilterText.split("\\s*,\\s*"));
      } catch (Exception e) {
      }
      if (filterItems.size() > 0) {
        selectedWorkfolderFilters = filterItems;
      } else {
        selectedWorkfolderFilters.add(itemFilterText);
      }
    } else {
      selectedWorkfolderFilters.add(itemFilterText);
    }

    workfolderItemsAdapter.setFilter(selectedWorkfolderFilters);

    UiHelper.postSync();

    // The number frame below shows the item's isoIdt, and any later item, attachment or findings
    // request sends it as the iso number.
    selectedWorkfolderIso = itemIsoIdt;

    if (rootView.findViewById(R.id.phone_vertical_screen) != null || rootView.findViewById(R.id.tab_vertical_screen) != null) {
      workfolderDetailContainer.setVisibility(View.VISIBLE);
      workfolderDetailContainer.startAnimation(slideInFromRight);
      workfolderListContainer.startAnimation(slideOutToLeft);
      workfolderListContainer.setVisibility(View.GONE);
    }

    if (rootView.findViewById(R.id.tab_horizontal_screen) != null) {
      workfolderListContainer.setVisibility(View.VISIBLE);
      workfolderDetailContainer.setVisibility(View.VISIBLE);
    }

    // back button returns to the parent workfolder
    if (workfolderDetailContainer.findViewById(R.id.btnWorkfolderItemsBack) != null) {
      ImageButton button = workfolderDetailContainer.findViewById(R.id.btnWorkfolderItemsBack);
      button.setVisibility(View.VISIBLE);

      // Going back re-runs onWorkfolderSelected for the parent workfolder. That reloads its items
      // through the loader and rebinds this button to onItemsBackTap. On the horizontal tablet
      // layout, the button is then hidden.
      button.setOnClickListener(v -> {
        onWorkfolderSelected(workfolder);
        if (rootView.findViewById(R.id.tab_horizontal_screen) != null) {
          button.setVisibility(View.GONE);
        }
      });
    }

    // Unused buttons
    floatingActionAddAttachment.setVisibility(View.GONE);

    workfoldersQuery = "";
    itemsQuery = "";

    if (rootView.findViewById(R.id.frameLytWorkfolder) != null) {
      mWorkfolderNumberText.setText(String.valueOf(selectedWorkfolderIso));
      workfolderFrame.setVisibility(View.VISIBLE);
    }

    attachmentsContainer.setVisibility(View.GONE);
    findingsContainer.setVisibility(View.GONE);

    // The adapter is cleared before the new children are set, and findChildItems is called with an
    // empty query string, so any items search text is ignored here.
    workfolderItemsAdapter.clear();
    List<ItemRecord> filterResults = DatabaseManager.workfolderItems.findChildItems(projectRecordGuid, selectedItemGuid, selectedWorkfolderIso, "",
        selectedWorkfolderFilters);

    workfolderItemsAdapter.setItems(filterResults);
    workfolderItemsAdapter.notifyDataSetChanged();
    // btnBackForFindings is shown once the child item list is displayed.
    btnBackForFindings.setVisibility(View.VISIBLE);

  }

  @Override
  final View createContentView(LayoutInflater inflater, ViewGroup container) {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.fragment_workfolder, container, false);
    ButterKnife.bind(this, rootView);
    workfolderListContainer = rootView.findViewById(R.id.workfolders_container);
    workfolderDetailContainer = rootView.findViewById(R.id.workfolder_items_container);
    attachmentsContainer = rootView.findViewById(R.id.attachments_container);
    findingsContainer = rootView.findViewById(R.id.findings_container);
    // ButterKnife.bind above must run before any bound view is used. When getActivity() returns
    // null, the method returns null with only the four containers assigned.
    if (getActivity() == null) {
      return null;
    }

    ((MainActivity) getActivity()).workfoldersFragment = this;

    // mWorkfoldersRecyclerView is the list of workfolders -----------------------------------------------

    workfoldersLayoutManager = new LinearLayoutManager(mWorkfoldersRecyclerView.getContext());
    // setNestedScrollingEnabled(false) leaves scrolling to the RecyclerView itself, and each list
    // gets a vertical divider between rows.
    mWorkfoldersRecyclerView.setLayoutManager(workfoldersLayoutManager);
    mWorkfoldersRecyclerView.setNestedScrollingEnabled(false);
    mWorkfoldersRecyclerView.setHasFixedSize(true);
    mWorkfoldersRecyclerView.addItemDecoration(new DividerItemDecoration(mWorkfoldersRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
    mWorkfoldersRecyclerView.setAdapter(workfoldersAdapter);

    // Back and drawer buttons exist only in some layout variants, so each one is wired only when
    // it is found.
    if (rootView.findViewById(R.id.btnWorkfoldersBack) != null) {
      rootView.findViewById(R.id.btnWorkfoldersBack).setOnClickListener(view -> {
        onWorkfoldersBackTap(view);
      });
    }

    if (rootView.findViewById(R.id.btnWorkfoldersDrawer) != null) {
      rootView.findViewById(R.id.btnWorkfoldersDrawer).setOnClickListener(view -> {
        openWorkfoldersDrawer(view);
      });
    }

    Context context = getActivity();
    // Each search field has its own SearchAdapter, built with a history key and reloaded so that
    // its dropdown can offer earlier terms. After each new search, the term is added and the
    // adapter is reloaded again.
    workfoldersSearchHistory = new SearchAdapter(context, "search_history_workfolders");
    workfoldersSearchHistory.reloadItems();

    // The search IME action on a single-line field makes the keyboard's action key call
    // onWorkfoldersSearchAction instead of inserting a newline.
    mWorkfoldersSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    mWorkfoldersSearchView.setSingleLine(true);
    mWorkfoldersSearchView.setAdapter(workfoldersSearchHistory);

    mWorkfoldersSearchView.setOnEditorActionListener((view, actionId, event) -> {
      return onWorkfoldersSearchAction(view, actionId, event);
    });

    // Tapping the field opens the history dropdown. The search action handlers trigger this
    // listener through performClick.
    mWorkfoldersSearchView.setOnClickListener(v -> {
      showWorkfoldersDropdown(v);
    });
    // After a rebuild, the old query is put back into the new search field, because
    // requestWorkfolders reads its query from this field.
    if (workfoldersQuery != null && !workfoldersQuery.isEmpty()) {
      mWorkfoldersSearchView.setText(workfoldersQuery);
    }

    // This must run after rootView exists: setUpWorkfolderList looks up the filter spinner in it and,
    // outside a configuration change, waits for the filter options to be fetched.
    setUpWorkfolderList();

    // Reads the orientation from the current resources. onConfigurationChanged applies the same
    // rule from the new configuration after calling this method.
    if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (rootView.findViewById(R.id.txtHours) != null) {
        TextView timeInput = rootView.findViewById(R.id.txtHours);
        timeInput.setVisibility(View.VISIBLE);
      }
    } else {

      if (rootView.findViewById(R.id.txtHours) != null) {
        TextView timeInput = rootView.findViewById(R.id.txtHours);
        timeInput.setVisibility(View.GONE);
      }

    }

    // mWorkfolderItemsRecyclerView is the list of workfolder items --------------------------------------

    workfolderItemsLayoutManager = new LinearLayoutManager(mWorkfolderItemsRecyclerView.getContext());
    // The item list does not call setHasFixedSize, unlike the other three lists.
    mWorkfolderItemsRecyclerView.setLayoutManager(workfolderItemsLayoutManager);
    mWorkfolderItemsRecyclerView.setNestedScrollingEnabled(false);
    mWorkfolderItemsRecyclerView.addItemDecoration(new DividerItemDecoration(mWorkfolderItemsRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
    mWorkfolderItemsRecyclerView.setAdapter(workfolderItemsAdapter);

    if (rootView.findViewById(R.id.btnWorkfolderItemsBack) != null) {
      ImageButton back = rootView.findViewById(R.id.btnWorkfolderItemsBack);

      back.setOnClickListener(v -> {
        onItemsBackPress(v);
      });
    }

    if (rootView.findViewById(R.id.btnWorkfolderItemsDrawer) != null) {
      ImageButton drawer = rootView.findViewById(R.id.btnWorkfolderItemsDrawer);

      drawer.setOnClickListener(v -> {
        openItemsDrawer(v);
      });
    }

    context = getContext();
    itemsSearchHistory = new SearchAdapter(context, "search_history_workfolder_items");
    itemsSearchHistory.reloadItems();

    mWorkfolderItemsSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    mWorkfolderItemsSearchView.setSingleLine(true);
    mWorkfolderItemsSearchView.setAdapter(itemsSearchHistory);

    mWorkfolderItemsSearchView.setOnEditorActionListener((view, actionId, event) -> {
      return onItemsSearchAction(view, actionId, event);
    });

    mWorkfolderItemsSearchView.setOnClickListener(v -> {
      showItemsDropdown(v);
    });

    // ------------------------- ItemFilterSpinner -------------------------------------
    List<FilterItem> listItems = new ArrayList<>();
    // The item filter options are the project's item types plus one fixed QUERY entry with the
    // code "SOU". An option starts selected when its code is in the stored item filter list.
    List<String> selected = DatabaseManager.settings.getWorkfolderItemsFilter();
    List<ActionLog> allFilterOptions = DatabaseManager.itemTypes.getByProject(projectRecordGuid);

    for (ActionLog filterOption : allFilterOptions) {
      listItems.add(
          new FilterItem(FilterItemType.FILTER, filterOption.itemType, filterOption.itemTypeDes, filterOption.itemTypeDesShort,
              selected.contains(filterOption.itemType)));
    }

    listItems.add(new FilterItem(FilterItemType.QUERY, "SOU", "SHOW ONLY UNCOMPLETED", "SOU", selected.contains("SOU")));

    // For example, a stored selection of ["S", "SOU"] sets itemFilterText to "S,SOU". An empty
    // stored selection sets it to "".
    itemFilterText = TextUtils.join(",", selected);

    itemFilterSpinner = rootView.findViewById(R.id.filterMultiSpinner);
    // Selection changes in the spinner are passed to onItemFilterChanged, which stores them and
    // reloads the items.
    itemFilterSpinner.setItems(listItems, -1, items -> {
      onItemFilterChanged(items);
    });

    // mAttachmentsRecyclerView is the list of related attachments ---------------------------------------

    attachmentsLayoutManager = new LinearLayoutManager(mAttachmentsRecyclerView.getContext());
    // The attachment list uses the adapter created in onCreate, so its data survives a rebuild
    // caused by a configuration change.
    mAttachmentsRecyclerView.setLayoutManager(attachmentsLayoutManager);
    mAttachmentsRecyclerView.setNestedScrollingEnabled(false);
    mAttachmentsRecyclerView.setHasFixedSize(true);
    mAttachmentsRecyclerView.addItemDecoration(new DividerItemDecoration(mAttachmentsRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
    mAttachmentsRecyclerView.setAdapter(attachmentsAdapter);

    if (rootView.findViewById(R.id.btnWorkfolderAttachmentsBack) != null) {
      ImageButton back = rootView.findViewById(R.id.btnWorkfolderAttachmentsBack);

      back.setOnClickListener(v -> {
        onAttachmentsBackTap(v);
      });
    }

    if (rootView.findViewById(R.id.btnAttachmentsDrawer) != null) {
      ImageButton drawer = rootView.findViewById(R.id.btnAttachmentsDrawer);

      drawer.setOnClickListener(v -> {
        openAttachmentsDrawer(v);
      });
    }

    context = getContext();
    attachmentsSearchHistory = new SearchAdapter(context, "search_history_attachments");
    attachmentsSearchHistory.reloadItems();

    mAttachmentsSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    mAttachmentsSearchView.setSingleLine(true);
    mAttachmentsSearchView.setAdapter(attachmentsSearchHistory);

    mAttachmentsSearchView.setOnEditorActionListener((view, actionId, event) -> {
      return onAttachmentsSearchAction(view, actionId, event);
    });

    mAttachmentsSearchView.setOnClickListener(v -> {
      showAttachmentsDropdown(v);
    });

    // mFindingsRecyclerView is the list of findings ------------------------------------------------

    findingsLayoutManager = new LinearLayoutManager(mFindingsRecyclerView.getContext());
    // The findings list is wired the same way as the attachment list, with its own back button,
    // drawer button and search field.
    mFindingsRecyclerView.setLayoutManager(findingsLayoutManager);
    mFindingsRecyclerView.setNestedScrollingEnabled(false);
    mFindingsRecyclerView.setHasFixedSize(true);
    mFindingsRecyclerView.addItemDecoration(new DividerItemDecoration(mFindingsRecyclerView.getContext(), DividerItemDecoration.VERTICAL));
    mFindingsRecyclerView.setAdapter(findingsAdapter);

    if (rootView.findViewById(R.id.btnWorkfolderFindingsBack) != null) {
      ImageButton back = rootView.findViewById(R.id.btnWorkfolderFindingsBack);

      back.setOnClickListener(v -> onFindingsBackTap(v));
    }

    if (rootView.findViewById(R.id.btnFindingsDrawer) != null) {
      ImageButton drawer = rootView.findViewById(R.id.btnFindingsDrawer);

      drawer.setOnClickListener(v -> {
        openFindingsDrawer(v);
      });
    }

    context = getContext();
    findingsSearchHistory = new SearchAdapter(context, "search_history_attachments");
    findingsSearchHistory.reloadItems();

    mFindingsSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    mFindingsSearchView.setSingleLine(true);
    mFindingsSearchView.setAdapter(findingsSearchHistory);

    mFindingsSearchView.setOnEditorActionListener((view, actionId, event) -> {
      return onFindingsSearchAction(view, actionId, event);
    });

    mFindingsSearchView.setOnClickListener(v -> {
      showFindingsDropdown(v);
    });

    // -----------------------------------------------------------------------------------

    workfoldersBadgeButton = rootView.findViewById(R.id.btnWorkfoldersUpdateBadge);
    // The badge buttons exist only in some layouts. Each click handler checks for a null button
    // before using it.
    if (workfoldersBadgeButton != null) {
      workfoldersBadgeButton.setOnClickListener(v -> onWorkfoldersBadgeClick(v));
    }

    workfolderItemsBadgeButton = rootView.findViewById(R.id.btnWorkfolderItemsUpdateBadge);
    if (workfolderItemsBadgeButton != null) {
      workfolderItemsBadgeButton.setOnClickListener(v -> onItemsBadgeClick(v));
    }
    // When ApiUpdateJob.isPeriodAtLeastNormal() is true, both badges show the same symbol. The
    // badge click handlers compare their text with this symbol to choose between rescheduling the
    // update job and reloading the list.
    if (ApiUpdateJob.isPeriodAtLeastNormal()) {
      if (workfoldersBadgeButton != null) {
        workfoldersBadgeButton.setText("\u21BB");
        workfoldersBadgeButton.setVisibility(View.VISIBLE);
      }
      if (workfolderItemsBadgeButton != null) {
        workfolderItemsBadgeButton.setText("\u21BB");
        workfolderItemsBadgeButton.setVisibility(View.VISIBLE);
      }
    }

    // These frame and text views are assigned only here, so onConfigurationChanged can use them
    // only after createContentView has run. The number frames are looked up without a null check,
    // but they are used only after a findViewById check on the same id.
    workfolderFrame = rootView.findViewById(R.id.frameLytWorkfolder);
    mWorkfolderNumberText = rootView.findViewById(R.id.txtNum);

    detailFrame = rootView.findViewById(R.id.frameLytWorkfolderLeft);
    titleTextView = rootView.findViewById(R.id.txtNumLeft);

    if (rootView.findViewById(R.id.frameLytWorkfolderLeft) != null) {
      titleTextView.setText(String.valueOf(projectNum));
      detailFrame.setVisibility(View.VISIBLE);
    }

    return rootView;
  }

  private void onWorkfoldersBackTap(View v) {
    // Hands the back tap to the activity's own back handling.
    getActivity().onBackPressed();
  }

  private void openWorkfoldersDrawer(View v) {
    MainActivity act = (MainActivity) getActivity();
    act.openDrawer();
  }

  /**
   * Handles only the search action. Any other editor action returns false, so the text view
   * applies its default handling.
   */
  private boolean onWorkfoldersSearchAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;
    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      String query = mWorkfoldersSearchView.getText().toString();

      UiHelper.postSync();
      // performClick runs the field's click listener, which shows the history dropdown and
      // requests focus. clearFocus then takes focus away again.
      mWorkfoldersSearchView.performClick();

      workfoldersQuery = query;
      // reloadWorkfolders reloads the workfolder list, and the search term is recorded in the
      // history after the request is sent.
      reloadWorkfolders();

      workfoldersSearchHistory.addSearchTerm(query);
      workfoldersSearchHistory.reloadItems();
      mWorkfoldersSearchView.clearFocus();

      handled = true;
    }
    return handled;
  }

  private void showWorkfoldersDropdown(View v) {
    mWorkfoldersSearchView.showDropDown();
    mWorkfoldersSearchView.requestFocus();
  }

  private void onItemsBackPress(View v) {
    showWorkfolderList();
  }

  private void openItemsDrawer(View v) {
    MainActivity act = (MainActivity) getActivity();
    act.openDrawer();
  }

  /**
   * Unlike the workfolders handler, this one calls performClick and clearFocus for every editor
   * action, not only for search.
   */
  private boolean onItemsSearchAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;

    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      UiHelper.postSync();
      itemsQuery = mWorkfolderItemsSearchView.getText().toString();
      Log.d(TAG, "refreshWorkfolderItems 2");
      loadWorkfolderItems(false, true);

      itemsSearchHistory.addSearchTerm(itemsQuery);
      itemsSearchHistory.reloadItems();

      handled = true;
    }
    mWorkfolderItemsSearchView.performClick();
    mWorkfolderItemsSearchView.clearFocus();
    return handled;
  }

  private void showItemsDropdown(View v) {
    mWorkfolderItemsSearchView.showDropDown();
    mWorkfolderItemsSearchView.requestFocus();
  }

  /**
   * Collects the names of the selected options in order. For example, if S and SOU are selected,
   * the adapter receives ["S", "SOU"] and "S,SOU" is saved under "workfolder_items_filter". When
   * nothing is selected, the single code "S" is given to the adapter and saved instead.
   */
  private void onItemFilterChanged(List<FilterItem> events) {
    List<String> criteria = new ArrayList<>();

    for (int i = 0; i < events.size(); i++) {
      if (events.get(i).selected) {
        criteria.add(events.get(i).name);
      }
    }
    if (criteria.size() > 0) {
      itemFilterText = TextUtils.join(",", criteria);
    } else {
      criteria.add("S");
    }
    workfolderItemsAdapter.setFilter(criteria);

    DatabaseManager.settings.putString("workfolder_items_filter", String.valueOf(TextUtils.join(",", criteria)));

    // Items are reloaded only while a workfolder is selected. Otherwise the new filter is stored
    // and takes effect on the next selection.
    if (selectedWorkfolderGuid != null) {
      Log.d(TAG, "refreshWorkfolderItems 4");
      loadWorkfolderItems(false, true);
    }
  }

  private void onAttachmentsBackTap(View v) {
    showWorkfolderList();
  }

  private void openAttachmentsDrawer(View v) {
    MainActivity act = (MainActivity) getActivity();
    act.openDrawer();
  }

  /**
   * loadAttachments starts the progress timer. The query is added to the history right after the
   * request is started.
   */
  private boolean onAttachmentsSearchAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;

    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      UiHelper.postSync();
      attachmentsQuery = mAttachmentsSearchView.getText().toString();
      loadAttachments();

      attachmentsSearchHistory.addSearchTerm(attachmentsQuery);
      attachmentsSearchHistory.reloadItems();

      handled = true;
    }
    mAttachmentsSearchView.performClick();
    mAttachmentsSearchView.clearFocus();
    return handled;
  }

  private void showAttachmentsDropdown(View v) {
    mAttachmentsSearchView.requestFocus();
    mAttachmentsSearchView.showDropDown();
  }

  private void onFindingsBackTap(View v) {
    showWorkfolderList();
  }

  private void openFindingsDrawer(View v) {
    MainActivity act = (MainActivity) getActivity();
    act.openDrawer();
  }

  /**
   * reloadFindings starts the progress timer and sends findingsQuery as searchQueryString.
   */
  private boolean onFindingsSearchAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;

    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      UiHelper.postSync();
      findingsQuery = mFindingsSearchView.getText().toString();
      reloadFindings();

      findingsSearchHistory.addSearchTerm(findingsQuery);
      findingsSearchHistory.reloadItems();

      handled = true;
    }
    mFindingsSearchView.performClick();
    mFindingsSearchView.clearFocus();
    return handled;
  }

  private void showFindingsDropdown(View v) {
    mFindingsSearchView.requestFocus();
    mFindingsSearchView.showDropDown();
  }

  /**
   * The badge is hidden in either case. If it shows the symbol set in createContentView, the
   * update job is rescheduled and the items badge is hidden too. With any other text, only the
   * workfolder list is reloaded.
   */
  private void onWorkfoldersBadgeClick(View v) {
    if (workfoldersBadgeButton != null) {
      workfoldersBadgeButton.setVisibility(View.INVISIBLE);
      if (workfoldersBadgeButton.getText().toString().trim().equals("\u21BB")) {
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
   * Mirrors onWorkfoldersBadgeClick: with the symbol, the job is rescheduled and both badges are
   * hidden. With any other text, the items of the current workfolder are reloaded.
   */
  private void onItemsBadgeClick(View v) {
    if (workfolderItemsBadgeButton != null) {
      workfolderItemsBadgeButton.setVisibility(View.INVISIBLE);
      if (workfolderItemsBadgeButton.getText().toString().trim().equals("\u21BB")) {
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

  // ---------------------------------------------------------------------------------------------------------

  @Override
  final void setUpWorkfolderList() {
    // Active workfolder filters are stored for each projectRmtDbName and restored into
    // workfolderFilterText; for example, ["A", "B"] becomes "A,B". Both branches then build the
    // spinner options, marking each option selected when its value is in that stored list.
    super.setUpWorkfolderList();
    List<String> preLoadActiveWorkfolderFilters = DatabaseManager.settings.getWorkfolderFilters(projectRmtDbName);
    workfolderFilterText = TextUtils.join(",", preLoadActiveWorkfolderFilters);

    // The two branches differ in where the options come from (the local workfolderFilters table,
    // or the fetcher) and in the callback they install. onWorkfolderFilterChanged and
    // applyWorkfolderFilter perform the same steps.
    if (isRefreshing) {
      List<FilterItem> filterItems = new ArrayList<>();
      List<FilterCriterion> filterCriteria = DatabaseManager.workfolderFilters.getAll();
      for (FilterCriterion filterCriterion : filterCriteria) {
        filterItems.add(
            new FilterItem(FilterItemType.FILTER, filterCriterion.value, filterCriterion.label, filterCriterion.value,
                preLoadActiveWorkfolderFilters.contains(filterCriterion.value)));
      }
      workfolderFilterSpinner = rootView.findViewById(R.id.workfolderFilterMultiSpinner);
      workfolderFilterSpinner.setItems(filterItems, -1, values -> {
        onWorkfolderFilterChanged(values);
      });

    } else {
      List<FilterItem> filterItems = new ArrayList<>();
      // fetch the filter options on a worker thread and wait for the result
      Thread thread = new Thread(() -> fetchWorkfolderFilters(preLoadActiveWorkfolderFilters, filterItems));
      thread.start();
      try {
        thread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
        // If the wait is interrupted, the spinner is built from whatever options have been added
        // so far.
        Log.e("::ff", "fetchWorkfolders: " + e.getMessage());
      }
      workfolderFilterSpinner = rootView.findViewById(R.id.workfolderFilterMultiSpinner);
      workfolderFilterSpinner.setItems(filterItems, -1, items -> {
        applyWorkfolderFilter(items);
      });
      workfolderFilterSpinner.onCancel(null);
    }
  }

  private void onWorkfolderFilterChanged(List<FilterItem> events) {
    List<String> criteria = new ArrayList<>();

    for (int i = 0; i < events.size(); i++) {
      if (events.get(i).selected) {
        criteria.add(events.get(i).name);
      }
    }
    // An empty selection stores "" and saves an empty list; reloadWorkfolders then reloads
    // workfolders with the new filter.
    if (criteria.size() > 0) {
      workfolderFilterText = TextUtils.join(",", criteria);
    } else {
      workfolderFilterText = "";
    }
    workfoldersAdapter.setFilter(criteria);
    DatabaseManager.settings.saveWorkfolderFilters(criteria, projectRmtDbName);
    reloadWorkfolders();
  }

  /**
   * Runs on the worker thread started by setUpWorkfolderList. The options are collected in a local
   * list and appended to the accumulator in one addAll at the end. A response with an error is
   * logged and leaves the accumulator empty, so the spinner gets no options.
   */
  private void fetchWorkfolderFilters(List<String> preload, List<FilterItem> accumulator) {
    Bundle loaderArgs = new Bundle();
    loaderArgs.putString("projectRmtdbname", projectRmtDbName);
    WorkfolderFilterFetcher fetcher = new WorkfolderFilterFetcher();
    Response2 response = fetcher.fetchWorkfolderFilters(loaderArgs);

    List<FilterCriterion> filterCriteria = null;

    if (response.error != null) {
      Log.e("::ff", "onCreate: error while fetching workfolder filter(s), " + response.error.getMessage());
    } else {
      // response.data is cast to a list of FilterCriterion without a check. A null data value is
      // replaced by an empty list below.
      filterCriteria = (List<FilterCriterion>) response.data;
    }
    List<FilterItem> filterItems = new ArrayList<>();

    if (filterCriteria == null) { filterCriteria = new ArrayList<>(); }
    for (FilterCriterion filterCriterion : filterCriteria) {
      filterItems.add(
          new FilterItem(FilterItemType.FILTER, filterCriterion.value, filterCriterion.label, filterCriterion.value,
              preload.contains(filterCriterion.value)));
    }
    accumulator.addAll(filterItems);
  }

  /**
   * Same steps as onWorkfolderFilterChanged. An empty selection sends "" as paramFilter and saves
   * an empty list for this projectRmtDbName.
   */
  private void applyWorkfolderFilter(List<FilterItem> events) {
    List<String> criteria = new ArrayList<>();
    for (int i = 0; i < events.size(); i++) {
      if (events.get(i).selected) {
        criteria.add(events.get(i).name);
      }
    }
    if (criteria.size() > 0) {
      workfolderFilterText = TextUtils.join(",", criteria);
    } else {
      workfolderFilterText = "";
    }
    workfoldersAdapter.setFilter(criteria);
    DatabaseManager.settings.saveWorkfolderFilters(criteria, projectRmtDbName);
    reloadWorkfolders();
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
  final void requestWorkfolders(boolean isHardRefresh, final boolean showProgressbar) {

    super.requestWorkfolders(isHardRefresh, showProgressbar);
    if (projectRmtDbName == null) {
      return;
    }

    if (showProgressbar) {
      UiHelper.startTimerDefault();
    }

    workfolderItemsAdapter.clear();

    // The query is always read from the search field. Setting workfoldersQuery before this call
    // therefore has no effect on the request unless the field holds the same text.
    workfoldersQuery = mWorkfoldersSearchView.getText().toString();

    Bundle loaderArgs = new Bundle();
    loaderArgs.putString("requestService", "getWorkfolders");
    loaderArgs.putString("paramFilter", workfolderFilterText);
    loaderArgs.putString("paramQueryString", workfoldersQuery);
    loaderArgs.putString("paramRmtDbName", projectRmtDbName);
    loaderArgs.putString("paramProjectRecordGuid", projectRecordGuid);
    loaderArgs.putBoolean("isHardRefresh", isHardRefresh);

    // restartLoader replaces any running workfolders request with these arguments.
    LoaderManager.getInstance(this).restartLoader(0, loaderArgs, this);
  }

  @Override
  final void loadWorkfolderItems(final boolean isHardRefresh, boolean showProgressbar) {
    super.loadWorkfolderItems(isHardRefresh, showProgressbar);
    Log.d(TAG, "refreshWorkfolderItems");

    if (projectRmtDbName == null || projectRmtDbName.isEmpty()) {
      return;
    }

    if (showProgressbar) {
      UiHelper.startTimerDefault();
    }

    Log.d("::ff", "refreshWorkfolderItems: mParamIsoIdt=" + selectedWorkfolderIso);
    Log.d("::ff", "refreshWorkfolderItems: mParamProjectRecordGuid=" + projectRecordGuid);

    Bundle loaderArgs = new Bundle();
    loaderArgs.putString("requestService", "getWorkfolderItems");
    loaderArgs.putString("paramQueryString", itemsQuery);
    loaderArgs.putString("paramFilter", itemFilterText);
    loaderArgs.putString("paramRmtDbName", projectRmtDbName);
    loaderArgs.putInt("paramIsoIdt", selectedWorkfolderIso);
    loaderArgs.putString("paramProjectRecordGuid", projectRecordGuid);
    loaderArgs.putBoolean("isHardRefresh", isHardRefresh);

    LoaderManager.getInstance(this).restartLoader(1, loaderArgs, this);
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

    // Returns early when projectRmtDbName is null or empty, before the progress timer can start.
    if (projectRmtDbName == null || projectRmtDbName.isEmpty()) {
      return;
    }

    if (showProgressbar) {
      UiHelper.startTimerDefault();
    }

    Bundle loaderArgs = new Bundle();
    loaderArgs.putString("requestService", "getWorkfolderAttachments");
    loaderArgs.putString("searchQueryString", attachmentsQuery);
    loaderArgs.putString("projectRmtDbName", projectRmtDbName);
    loaderArgs.putString("projectRecordGuid", projectRecordGuid);

    // Opened from the findings list, the request uses the code "punchitem" and the session's
    // selected finding as parent, so that finding must be set in the session. Otherwise it uses
    // the code "iso" and the selected workfolder guid.
    if (PrinceApplication.getInstance().getSession().activeFragment == AppState.Screen.WORKFOLDER_ATTACHMENTS_FOR_FINDINGS) {
      // selected view was coming from findingslist
      loaderArgs.putString("code", "punchitem");
      loaderArgs.putString("parentRecordGuid",
          PrinceApplication.getInstance().getSession().selectedWorkfolderFinding.recordGuid);

    } else {
      loaderArgs.putString("code", "iso");
      loaderArgs.putString("parentRecordGuid", selectedWorkfolderGuid);
    }

    LoaderManager.getInstance(this).restartLoader(3, loaderArgs, this);
  }

  /**
   * reloadFindings starts the progress timer; loadFindings sends the same findings request
   * without it.
   */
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

    Bundle loaderArgs = new Bundle();
    loaderArgs.putString("requestService", "getWorkfolderFindings");
    loaderArgs.putString("searchQueryString", findingsQuery);
    loaderArgs.putString("projectRmtDbName", projectRmtDbName);
    loaderArgs.putString("projectRecordGuid", projectRecordGuid);
    loaderArgs.putString("parentRecordGuid", selectedWorkfolderGuid);
    loaderArgs.putInt("parentIsoIdt", selectedWorkfolderIso);

    LoaderManager.getInstance(this).restartLoader(4, loaderArgs, this);
  }

  @OnClick(R.id.btnWorkfoldersSearchExpand)
  public void btnWorkfoldersSearchExpand() {
    // The visibility swap happens only when rootView contains a view tagged "fragment-workfolder".
    // The keyboard and the history dropdown are shown even without that view.
    if (this.rootView != null) {
      if (this.rootView.findViewWithTag("fragment-workfolder") != null) {
        workfolderFilterSpinner.setVisibility(View.GONE);
        btnWorkfoldersSearchExpand.setVisibility(View.GONE);
        btnWorkfoldersSearchClose.setVisibility(View.VISIBLE);
        btnWorkfoldersSearch.setVisibility(View.VISIBLE);
        mWorkfoldersSearchView.setVisibility(View.VISIBLE);
      }
    }
    UiHelper.showKeyboard(getActivity(), mWorkfoldersSearchView);
    mWorkfoldersSearchView.showDropDown();
  }

  @OnClick(R.id.btnWorkfoldersSearchClose)
  public void btnWorkfoldersClose() {
    if (this.rootView != null) {
      if (this.rootView.findViewWithTag("fragment-workfolder") != null) {
        btnWorkfoldersSearchExpand.setVisibility(View.VISIBLE);
        btnWorkfoldersSearchClose.setVisibility(View.GONE);
        btnWorkfoldersSearch.setVisibility(View.GONE);
        // INVISIBLE keeps the field's space in the layout while the expand button and filter
        // spinner come back.
        mWorkfoldersSearchView.setVisibility(View.INVISIBLE);
        workfolderFilterSpinner.setVisibility(View.VISIBLE);
      }
    }

    // The text is cleared before reloadWorkfolders because requestWorkfolders takes the query from
    // the view, not from workfoldersQuery.
    mWorkfoldersSearchView.setText("");
    workfoldersQuery = "";
    UiHelper.hideKeyboard(getActivity(), mWorkfoldersSearchView);

    UiHelper.postSync();
    reloadWorkfolders();
  }

  @OnClick(R.id.btnWorkfoldersSearch)
  public void btnWorkfoldersSearch() {
    workfoldersQuery = mWorkfoldersSearchView.getText().toString();
    UiHelper.hideKeyboard(getActivity(), mWorkfoldersSearchView);
    reloadWorkfolders();
  }

  @OnClick(R.id.btnWorkfolderItemsSearchExpand)
  public void btnWorkfolderItemsSearchExpand() {
    if (this.rootView != null) {
      if (this.rootView.findViewWithTag("fragment-workfolder") != null) {
        btnWorkfolderItemsSearchExpand.setVisibility(View.GONE);
        btnWorkfolderItemsSearchClose.setVisibility(View.VISIBLE);
        btnWorkfolderItemsSearch.setVisibility(View.VISIBLE);
        mWorkfolderItemsSearchView.setVisibility(View.VISIBLE);
        itemFilterSpinner.setVisibility(View.GONE);
      }
    }
    UiHelper.showKeyboard(getActivity(), mWorkfolderItemsSearchView);
    mWorkfolderItemsSearchView.showDropDown();
  }

  @OnClick(R.id.btnWorkfolderItemsSearchClose)
  public void btnWorkfolderItemsClose() {
    if (this.rootView != null) {
      if (this.rootView.findViewWithTag("fragment-workfolder") != null) {
        btnWorkfolderItemsSearchExpand.setVisibility(View.VISIBLE);
        btnWorkfolderItemsSearchClose.setVisibility(View.GONE);
        btnWorkfolderItemsSearch.setVisibility(View.GONE);
        mWorkfolderItemsSearchView.setVisibility(View.INVISIBLE);
        itemFilterSpinner.setVisibility(View.VISIBLE);
      }
    }

    // Clears the query in both the field and itemsQuery, then reloads the items of the current
    // workfolder with the progress timer.
    UiHelper.postSync();
    itemsQuery = "";
    mWorkfolderItemsSearchView.setText("");
    Log.d(TAG, "refreshWorkfolderItems 6");
    loadWorkfolderItems(false, true);
  }

  @OnClick(R.id.btnWorkfolderItemsSearch)
  public void btnWorkfolderItemsSearch() {
    // An empty field is ignored. Only a non-empty query replaces itemsQuery and starts a load.
    if (!TextUtils.isEmpty(mWorkfolderItemsSearchView.getText().toString())) {
      itemsQuery = mWorkfolderItemsSearchView.getText().toString();
      UiHelper.hideKeyboard(getActivity(), mWorkfolderItemsSearchView);
      Log.d(TAG, "refreshWorkfolderItems 7");
      loadWorkfolderItems(false, true);
    }
  }

  @OnClick(R.id.btnAttachmentsSearchExpand)
  public void btnAttachmentsSearchExpand() {
    if (this.rootView != null) {
      if (this.rootView.findViewWithTag("fragment-workfolder") != null) {
        btnAttachmentsSearchExpand.setVisibility(View.GONE);
        btnAttachmentsSearchClose.setVisibility(View.VISIBLE);
        btnAttachmentsSearch.setVisibility(View.VISIBLE);
        mAttachmentsSearchView.setVisibility(View.VISIBLE);
        // mTxtAttachmentsTitle is null-checked because not every layout variant contains it.
        // Hiding the title makes room for the search field.
        if (mTxtAttachmentsTitle != null) {
          mTxtAttachmentsTitle.setVisibility(View.GONE);
        }
      }
    }
    UiHelper.showKeyboard(getActivity(), mAttachmentsSearchView);
    mAttachmentsSearchView.showDropDown();
  }

  @OnClick(R.id.btnAttachmentsSearch)
  public void btnAttachmentsSearch() {
    // As with the items search, an empty field is ignored and attachmentsQuery keeps its previous
    // value.
    if (!TextUtils.isEmpty(mAttachmentsSearchView.getText().toString())) {
      attachmentsQuery = mAttachmentsSearchView.getText().toString();
      UiHelper.hideKeyboard(getActivity(), mAttachmentsSearchView);
      loadAttachments();
    }
  }

  @OnClick(R.id.btnAttachmentsSearchClose)
  public void btnAttachmentsClose() {
    if (this.rootView != null) {
      if (this.rootView.findViewWithTag("fragment-workfolder") != null) {
        btnAttachmentsSearchExpand.setVisibility(View.VISIBLE);
        btnAttachmentsSearchClose.setVisibility(View.GONE);
        btnAttachmentsSearch.setVisibility(View.GONE);
        mAttachmentsSearchView.setVisibility(View.INVISIBLE);
        if (mTxtAttachmentsTitle != null) {
          mTxtAttachmentsTitle.setVisibility(View.VISIBLE);
        }
      }
    }
    // Clears the attachments query and reloads the list with the progress timer, under the same
    // parent rules as requestAttachments.
    UiHelper.postSync();
    attachmentsQuery = "";
    mAttachmentsSearchView.setText("");
    loadAttachments();
  }

  @OnClick(R.id.btnFindingsSearchExpand)
  public void btnFindingsSearchExpand() {
    if (this.rootView != null) {
      if (this.rootView.findViewWithTag("fragment-workfolder") != null) {
        btnFindingsSearchExpand.setVisibility(View.GONE);
        btnFindingsSearchClose.setVisibility(View.VISIBLE);
        btnFindingsSearch.setVisibility(View.VISIBLE);
        mFindingsSearchView.setVisibility(View.VISIBLE);
        if (mTxtFindingsTitle != null) {
          mTxtFindingsTitle.setVisibility(View.GONE);
        }
      }
    }
    UiHelper.showKeyboard(getActivity(), mFindingsSearchView);
    mFindingsSearchView.showDropDown();
  }

  @OnClick(R.id.btnFindingsSearch)
  public void btnFindingsSearch() {
    // An empty field is ignored. Otherwise the findings are reloaded with the new query.
    if (!TextUtils.isEmpty(mFindingsSearchView.getText().toString())) {
      findingsQuery = mFindingsSearchView.getText().toString();
      UiHelper.hideKeyboard(getActivity(), mFindingsSearchView);
      reloadFindings();
    }
  }

  @OnClick(R.id.btnFindingsSearchClose)
  public void btnFindingsClose() {
    if (this.rootView != null) {
      if (this.rootView.findViewWithTag("fragment-workfolder") != null) {
        btnFindingsSearchExpand.setVisibility(View.VISIBLE);
        btnFindingsSearchClose.setVisibility(View.GONE);
        btnFindingsSearch.setVisibility(View.GONE);
        mFindingsSearchView.setVisibility(View.INVISIBLE);
        if (mTxtFindingsTitle != null) {
          mTxtFindingsTitle.setVisibility(View.VISIBLE);
        }
      }
    }
    // Clears the findings query in both the field and findingsQuery, then reloads the findings of
    // the selected workfolder with the progress timer.
    UiHelper.postSync();
    findingsQuery = "";
    mFindingsSearchView.setText("");
    reloadFindings();
  }

}
