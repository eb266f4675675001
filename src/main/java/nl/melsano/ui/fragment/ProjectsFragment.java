package nl.melsano.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.List;

import nl.melsano.loaders.ApiRequestLoader;
import nl.melsano.models.Response2;
import nl.melsano.princetime.R;
import nl.melsano.ui.adapter.ProjectListAdapter;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.util.UiHelper;

/**
 * Screen showing a list of projects
 */
public class ProjectsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Response2> {

    private static final String logTag = ProjectsFragment.class.getSimpleName();

    /**
     * Views
     */
    @BindView(R.id.projects_recycler_view) RecyclerView mRecyclerView;
    @BindView(R.id.txtProjectsSearch) EditText mSearchView;

    /**
     * Adapter used for the list of projects
     */
    private ProjectListAdapter adapter;

    /**
     * Layout manager used for the list of projects
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * View Binding
     */
    @BindView(R.id.btnWorkfoldersDrawer)
    ImageButton btnWorkfoldersDrawer;

    @BindView(R.id.btnSearchExpand)
    ImageButton btnSearchExpand;

    @BindView(R.id.btnClose)
    ImageButton btnClose;

    @BindView(R.id.btnSearch)
    ImageButton btnSearch;

    @BindView(R.id.swipeRefreshLayout_fragment_projects)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Reference of the created root view
     */
    View rootView;

    /**
     * Empty constructor
     */
    public ProjectsFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the adapter and triggers the first load of projects
     * @param savedInstanceState  Saved state of the fragment, if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter has to exist before the first load below, because loadProjects clears it
        // straight away. It must also exist before onCreateView attaches it to the list.
        setRetainInstance(true);

        //Initialize adapter
        this.adapter = new ProjectListAdapter(getActivity());

        // First load
        this.loadProjects("");

    }

    /**
     * Set configuration once the UI has been created for this fragment
     * @param inflater             LayoutInflater used to manually inflate views
     * @param container            ViewGroup the fragment UI is attached to
     * @param savedInstanceState   State for the fragment
     *                             if it is being re-created
     * @return                     Inflated UI hierarchy for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Avoid a re-inflation when we already have a view
        if (this.rootView == null) {
            // Initialize view
            this.rootView = inflater.inflate(R.layout.fragment_projects, container, false);

            // Binding and the setup below run only while rootView is null. A reused view keeps its
            // listeners and is never bound twice.
            ButterKnife.bind(this, rootView);

            // Use a linear layout manager
            layoutManager = new LinearLayoutManager(mRecyclerView.getContext());
            mRecyclerView.setAdapter(this.adapter);
            mRecyclerView.setLayoutManager(layoutManager);

            mRecyclerView.setNestedScrollingEnabled(false);

            // Use this setting to improve performance if you know
            // that changes in content do not change the layout size
            // of the RecyclerView
            mRecyclerView.setHasFixedSize(true);

            // Add item decoration
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

            // Handle Search Action
            mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // The field must be single-line for the keyboard to offer the search action instead of
            // a new-line key.
            mSearchView.setSingleLine(true);
            mSearchView.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> this.onSearchAction(v, actionId, event));

            // Handle SwipeRefreshLayout
            swipeRefreshLayout.setOnRefreshListener(() -> this.resetSearch());

        }
        // Return view
        return rootView;
    }

    /**
     * Only the search action is consumed; other actions return false and keep their default
     * handling. Unlike btnSearch, an empty query is still loaded here.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        boolean isConsumed = false;

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

            String searchString = mSearchView.getText().toString();

            UiHelper.postSync();

            Log.d(logTag, "Search Triggered with: " + searchString);
            mSearchView.performClick();

            // Reload with the search query
            this.loadProjects(searchString);

            // Remove focus
            mSearchView.clearFocus();

            isConsumed = true;
        }
        return isConsumed;
    }

    /**
     * Calls when user pulls to refresh
     */
    private void resetSearch() {
        // The field is cleared first so its text matches the unfiltered list that is then loaded.
        mSearchView.setText("");
        this.loadProjects("");
    }

    /**
     * Detaches the cached root view from its parent
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Because onCreateView reuses rootView, the view must leave its old container before it
        // can be added to a new one. removeAllViews drops every child of that parent, not only
        // rootView.
        if (this.rootView != null) {
            ViewGroup parent = (ViewGroup) this.rootView.getParent();

            if (parent != null) {
                parent.removeAllViews();
            }
        }

    }

    /**
     * When the workfolders button is clicked, open the left nav drawer
     */
    @OnClick(R.id.btnWorkfoldersDrawer)
    public void btnWorkfoldersDrawer() {
        //Open left nav drawer
        ((MainActivity) getActivity()).openDrawer();
    }

    @OnClick(R.id.btnSearchExpand)
    public void btnSearchExpand() {

        // The title is looked up by id and may be absent, so it is checked before hiding.
        if (rootView.findViewById(R.id.txtPageTitle) != null) {
            rootView.findViewById(R.id.txtPageTitle).setVisibility(View.GONE);
        }
        btnSearchExpand.setVisibility(View.GONE);
        btnClose.setVisibility(View.VISIBLE);
        btnSearch.setVisibility(View.VISIBLE);
        mSearchView.setVisibility(View.VISIBLE);

        // showSoftInput acts on the focused view, so the field takes focus first.
        mSearchView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);
    }

    @OnClick(R.id.btnClose)
    public void btnClose() {

        // Clear Search
        this.loadProjects("%");

        // The search controls are switched back only when the title view exists. The text is
        // cleared in either case.
        if (rootView.findViewById(R.id.txtPageTitle) != null) {
            rootView.findViewById(R.id.txtPageTitle).setVisibility(View.VISIBLE);
            btnSearchExpand.setVisibility(View.VISIBLE);
            btnClose.setVisibility(View.GONE);
            btnSearch.setVisibility(View.GONE);
            mSearchView.setVisibility(View.INVISIBLE);
        }
        mSearchView.setText("");

        UiHelper.postSync();
    }

    @OnClick(R.id.btnSearch)
    public void btnSearch() {
        // An empty field is ignored here, so this button never reloads an unfiltered list.
        if (mSearchView.getText().length() > 0) {

            String searchString = mSearchView.getText().toString();

            UiHelper.postSync();

            Log.d(logTag, "Search Triggered with: " + searchString);
            mSearchView.performClick();

            // Reload with the search query
            this.loadProjects(searchString);

            // Remove focus
            mSearchView.clearFocus();
        }
    }

    /**
     * Makes sure the saved state bundle is never empty
     * @param outState Bundle into which data should be saved
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState.isEmpty()) {
            // The key is added only when nothing else was saved, so it never overwrites saved
            // state.
            outState.putBoolean("bug:fix", true);
        }
    }

    /**
     * The list is emptied before the request, so results of an earlier query never show beside new
     * ones.
     */
    private void loadProjects(String searchQueryString) {

        UiHelper.startTimer(null);

        // Clear the list of projects
        adapter.clearProjects();

        // Every query uses loader id 0. It passes the service name and query text to
        // ApiRequestLoader in a fresh args bundle.
        LoaderManager loaderManager = LoaderManager.getInstance(this);

        // Args
        Bundle args = new Bundle();
        args.putString("requestService", "getProjects");
        args.putString("searchQueryString", searchQueryString);

        //Pass args to loader
        loaderManager.restartLoader(0, args, this);

    }

    /**
     * Loader Callbacks
     * @param args       Extra arguments with configuration info
     * @return           New loader for the request
     */
    @Override
    public Loader<Response2> onCreateLoader(int id, Bundle args) {
        return new ApiRequestLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Response2> loader, Response2 response) {

        // On error nothing is added, so the list stays empty as loadProjects left it.
        if (response.error != null) {
            //TODO: handle error

            Log.e(logTag, response.error.toString());
            Log.e(logTag, String.valueOf(response.error.getLocalizedMessage()));
            UiHelper.stopTimer();
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Load the projects received
        List projects = (List) response.data;
        // The selection is reset so no stale index points into the new list. The project list is a
        // static field of ProjectListAdapter, shared by every instance, so it is cleared before
        // the new data is added.
        adapter.selectedPosition = -1;
        ProjectListAdapter.projects.clear();
        ProjectListAdapter.projects.addAll(projects);
        // Refresh the list
        adapter.notifyDataSetChanged();
        UiHelper.stopTimer();

        // Stop RefreshLayout Animator
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Response2> loader) {
        // When the loader is reset, the list is emptied too.
        adapter.clearProjects();
        UiHelper.stopTimer();
    }

}
