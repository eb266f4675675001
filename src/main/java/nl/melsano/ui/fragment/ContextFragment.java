/*
 * Shows a searchable list of contexts for one project, fetched through a loader and handed to a
 * RecyclerView adapter. The project identifiers come from the fragment arguments and go into every
 * request. Every search path calls searchContexts: the first load in onCreate, the keyboard search
 * action, the search and close buttons, and pull to refresh. searchContexts starts a shared timer
 * and restarts loader 1. onLoadFinished stops that timer and the refresh spinner, while
 * onLoaderReset stops only the timer. A sticky EventBus subscription can replace projectNum, and
 * each onCreateView call reports usage statistics on a background thread.
 */
package nl.melsano.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nl.melsano.db.DatabaseManager;
import nl.melsano.loaders.ApiRequestLoader;
import nl.melsano.models.Response2;
import nl.melsano.models.session.ProjectInfo;
import nl.melsano.api.StatisticsApi;
import nl.melsano.princetime.R;
import nl.melsano.util.UiHelper;
import nl.melsano.ui.adapter.ContextAdapter;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.custom.WrapContentLinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContextFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Response2> {
    /**
     * Created in onCreate before the first search, because searchContexts calls
     * adapter.clearSelection. The same instance is attached to the RecyclerView and receives every
     * result list.
     */
    protected ContextAdapter adapter;
    protected WrapContentLinearLayoutManager layoutManager;
    private static final String TAG = ContextFragment.class.getSimpleName();
    /**
     * Stays 0 unless the PROJECT_NUM argument or a ProjectInfo event sets it. It is shown in
     * mtxtNumContext and sent with the usage statistics.
     */
    private int projectNum;
    /**
     * Stays null when the argument is missing. It is passed to the adapter and put into every
     * loader bundle.
     */
    private String rmtdbName;
    private String recordGuid;
    /**
     * Cached across onCreateView calls, so the inflated hierarchy, bindings and listeners survive
     * when the fragment's view is recreated.
     */
    private View rootView;
    @BindView(R.id.context_recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.btnContextDrawer)
    ImageButton btnContextDrawer;
    @BindView(R.id.btnSearchExpand)
    ImageButton btnSearchExpand;
    @BindView(R.id.btnClose)
    ImageButton btnClose;
    @BindView(R.id.btnSearch)
    ImageButton btnSearch;
    @BindView(R.id.txtContextSearch)
    EditText mSearchView;
    @BindView(R.id.btnContextBack)
    ImageButton btnContextBack;
    @BindView(R.id.txtNumContext)
    TextView mtxtNumContext;
    @BindView(R.id.swipeRefreshLayout_fragment_context)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Receives the result of the loader started in searchContexts. Both branches stop the timer
     * started there and end the refresh spinner, even when the search did not come from a swipe.
     * Any response whose error is null counts as a success.
     */
    @Override
    public final void onLoadFinished(Loader<Response2> loader, Response2 response) {
        // On error only the logs change: the adapter keeps its previous items.
        if (response.error != null) {
            Log.e(TAG, response.error.toString());
            Log.e(TAG, String.valueOf(response.error.getLocalizedMessage()));
            UiHelper.stopTimer();
            swipeRefreshLayout.setRefreshing(false);
        } else {
            // response.data is cast to a raw List, so its element type is not checked here. The
            // adapter gets whatever the loader put in data.
            adapter.setItems((List) response.data);
            UiHelper.stopTimer();
            swipeRefreshLayout.setRefreshing(false);

        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was created without a bundle. In that case all
        // three fields keep their defaults: null strings and projectNum 0.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("projectRmtdbname")) {
                rmtdbName = arguments.getString("projectRmtdbname");
            }
            if (arguments.containsKey("projectRecordguid")) {
                recordGuid = arguments.getString("projectRecordguid");
            }
            if (arguments.containsKey("PROJECT_NUM")) {
                projectNum = arguments.getInt("PROJECT_NUM");
            }
        }
        // The first search starts here with an empty query string, so loading begins before
        // onCreateView has inflated the list.
        adapter = new ContextAdapter(getActivity(), recordGuid, rmtdbName);
        searchContexts("");

    }


    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Never leave the saved state bundle empty
        if (outState.isEmpty()) {
            outState.putBoolean("bug:fix", true);
        }

    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // The view is built once per fragment instance. Later calls reuse it, detaching it from
        // its old parent first because a View can have only one parent. Binding and EventBus
        // registration also happen only on this first pass, paired with the single unregister in
        // onDestroy().
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_context, container, false);

            ButterKnife.bind(this, rootView);
            // The ProjectInfo subscription is sticky and runs on the main thread. If registration happens
            // on the main thread, a stored ProjectInfo is delivered during this call and can update
            // projectNum before the count is shown below.
            EventBus.getDefault().register(this);
            layoutManager = new WrapContentLinearLayoutManager(mRecyclerView.getContext());
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setNestedScrollingEnabled(false);

            // Looks up the same id that ButterKnife already bound, so the field ends up pointing
            // at the same TextView.
            mtxtNumContext = rootView.findViewById(R.id.txtNumContext);
            // Appending "" turns the int into text, because setText(int) would treat the number as
            // a string resource id. For example, 7 shows "7". The value is projectNum as it stands
            // on this first pass, and later ProjectInfo events do not update this text.
            mtxtNumContext.setText(projectNum + "");

            // Tell the search EditText what to do when the user hits enter
            mSearchView.setImeOptions((EditorInfo.IME_ACTION_SEARCH));
            mSearchView.setSingleLine(true);
            // Only IME_ACTION_SEARCH is consumed; other actions return false and get the default
            // handling. Unlike btnSearch, this path also runs for empty text, which issues a
            // search with an empty query.
            mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String searchQuery = mSearchView.getText().toString();
                        UiHelper.postSync();
                        Log.d(TAG, "Search Triggered with: " + searchQuery);
                        mSearchView.performClick();
                        searchContexts(searchQuery);
                        mSearchView.clearFocus();
                        handled = true;
                    }
                    return handled;
                }
            });


            // A pull to refresh clears the box and reloads with an empty query. The spinner it
            // shows is turned off in onLoadFinished.
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            mSearchView.setText("");
                            searchContexts("");
                        }
                    }
            );


        } else {
            // If the cached view has no parent, getParent() returns null and the call throws
            // NullPointerException. That exception is ignored, since there is nothing to detach.
            try {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            } catch (NullPointerException e) {

            }
        }
        // Runtime permission checks exist only from API 23 on. The request is made through the
        // activity, so its result goes to the activity's callback, not to this fragment.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        123);
            }
        }

        (new Thread(this::reportUsage)).start();
        return rootView;
    }

    /**
     * Requires the host activity to be MainActivity; any other host throws ClassCastException
     * here.
     */
    @OnClick(R.id.btnContextDrawer)
    public void btnContextDrawer() {
        // Drawer button clicked, open the drawer
        ((MainActivity) getActivity()).openDrawer();
    }

    @OnClick(R.id.btnSearchExpand)
    public void btnSearchExpand() {
        // Search Expand Icon clicked, expand the Search UI

        // First, hide the TextView title
        if (rootView.findViewById(R.id.txtPageTitle) != null) {
            rootView.findViewById(R.id.txtPageTitle).setVisibility(View.GONE);
        }
        // Hide the expand icon
        btnSearchExpand.setVisibility(View.GONE);
        // Show the cancel and search icons
        btnClose.setVisibility(View.VISIBLE);
        btnSearch.setVisibility(View.VISIBLE);
        // Show the EditText, and focus it
        mSearchView.setVisibility(View.VISIBLE);
        // Focus is requested first because showSoftInput works on the view that currently has
        // focus.
        mSearchView.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);
    }

    @OnClick(R.id.btnClose)
    public void btnClose() {
        // Sends "%" as the query string, while refresh sends an empty one. The search bar
        // collapses only when txtPageTitle exists, but the text is cleared either way. INVISIBLE,
        // unlike GONE, keeps the box's layout space.
        searchContexts("%");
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
        // With an empty box nothing happens: no sync and no search.
        if (mSearchView.getText().length() > 0) {
            String searchQuery = mSearchView.getText().toString();
            UiHelper.postSync();
            Log.d(TAG, "Search Triggered with: " + searchQuery);
            mSearchView.performClick();
            searchContexts(searchQuery);
            mSearchView.clearFocus();
        }
    }

    @OnClick(R.id.btnContextBack)
    public void btnContextBack() {
        getActivity().onBackPressed();
    }


    /**
     * All searches share loader id 1 and service "getContexts"; only the query string changes.
     * These bundle keys are what ApiRequestLoader receives through onCreateLoader.
     */
    public final void searchContexts(String search) {
        // This timer is stopped when the response arrives or in onLoaderReset.
        UiHelper.startTimer(null);
        // Clearing the selection before the new results arrive keeps a selection from the old list
        // from being carried over.
        adapter.clearSelection();
        // restartLoader, unlike initLoader, drops any running loader with id 1 and calls
        // onCreateLoader with this bundle, so only the latest query's result is delivered.
        Bundle args = new Bundle();
        args.putString("requestService", "getContexts");
        args.putString("searchQueryString", search);
        args.putString("projectRmtdbname", rmtdbName);
        args.putString("projectRecordguid", recordGuid);
        // Start the loader
        LoaderManager.getInstance(this).restartLoader(1, args, this);
    }

    /**
     * The id is ignored: every loader is an ApiRequestLoader built from the bundle made in
     * searchContexts.
     */
    @Override
    public final Loader<Response2> onCreateLoader(int id, Bundle args) {
        return new ApiRequestLoader(getActivity(), args);
    }

    /**
     * Leaves the adapter's items and the refresh spinner as they are.
     */
    @Override
    public final void onLoaderReset(Loader<Response2> loader) {
        adapter.clearSelection();
        UiHelper.stopTimer();
    }

    /**
     * Because the subscription is sticky, the last posted ProjectInfo arrives at registration and
     * later ones arrive as they are posted. Only the field changes, which affects later usage
     * reports but not the count already shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onProjectForUserInfo(ProjectInfo pinfo) {
        projectNum = pinfo.projectNum;

    }

    /**
     * Pairs with the single register in the first onCreateView pass. Because of this, the
     * subscription stays active while the cached view is detached.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on its own thread and reads projectNum and rmtdbName as they are at that moment. The
     * date is formatted as year-month-day in the default time zone. Two separate StatisticsApi
     * instances send the program statistics and the user statistics.
     */
    private void reportUsage() {
        final String username = DatabaseManager.settings.getUsername();
        final String dateToday = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
        new StatisticsApi().setProgramStatistics(username, projectNum, rmtdbName, dateToday);
        new StatisticsApi().setUserStatistics(username, projectNum, rmtdbName);
    }

}
