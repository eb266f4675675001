/*
 * Shows a searchable list of projects, fetched through a Loader and kept in step with app-wide
 * EventBus events. loadProjects clears the list, starts the UI timer and restarts loader 0 with a
 * bundle. onCreateLoader turns that bundle into an ApiRequestLoader, and onLoadFinished or
 * onLoaderReset then fill or clear the adapter's shared projects list and stop the timer. The
 * instance is retained across configuration changes, so the adapter and the once-inflated rootView
 * outlive their views, and onDestroyView detaches rootView so it can be reused. Events arrive only
 * between onStart and onStop; they update the badge, the spinner or download progress, or reload
 * the list.
 */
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
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.ybq.android.spinkit.SpinKitView;

import java.util.List;

import nl.melsano.PrinceApplication;
import nl.melsano.jobs.ApiUpdateJob;
import nl.melsano.loaders.ApiRequestLoader;
import nl.melsano.models.AppState;
import nl.melsano.models.Response2;
import nl.melsano.models.session.Counter;
import nl.melsano.models.session.Progress;
import nl.melsano.models.session.ResetDataEvent;
import nl.melsano.models.session.ApiUpdateCountdownEvent;
import nl.melsano.models.session.ProjectUpdateStatus;
import nl.melsano.princetime.R;
import nl.melsano.ui.adapter.PPProjectListAdapter;
import nl.melsano.ui.adapter.SearchAdapter;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.components.SearchAutoCompleteTextView;
import nl.melsano.util.NetworkUtils;
import nl.melsano.util.UiHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PPProjectsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Response2> {

   private static final String TAG = "PPProjectsFragment";

   /**
    * Created in onCreate before any view exists, so loads can start before the recycler is set up.
    */
   private PPProjectListAdapter listAdapter;

   /**
    * Inflated once and returned by every later onCreateView; the event handlers treat null as
    * meaning no view yet.
    */
   View rootView;

   @BindView(R.id.projects_recycler_view)
   RecyclerView mRecyclerView;

   @BindView(R.id.txtProjectsSearch)
   SearchAutoCompleteTextView mSearchView;

   @BindView(R.id.btnWorkfoldersDrawer)
   ImageButton btnWorkfoldersDrawer;

   @BindView(R.id.btnSearchExpand)
   ImageButton btnSearchExpand;

   @BindView(R.id.btnClose)
   ImageButton btnClose;

   @BindView(R.id.btnSearch)
   ImageButton btnSearch;

   @BindView(R.id.txtProjectsUpdateBadge)
   TextView txtProjectsUpdateBadge;

   @BindView(R.id.loaderProjects)
   SpinKitView loaderProjects;

   /**
    * Stays null when onCreateView found no context; the listeners that use it are then never
    * installed.
    */
   SearchAdapter searchHistoryAdapter;

   /**
    * On error it only logs and stops the timer, and the list stays as loadProjects left it: empty.
    */
   @Override
   public void onLoadFinished(Loader<Response2> loader, Response2 res) {
      if(res.error != null) {
         Log.e(TAG, res.error.toString());
         Log.e(TAG, String.valueOf(res.error.getLocalizedMessage()));
         UiHelper.stopTimer();
         return;
      }
      // res.data is taken as a raw List, so its element type is not checked here.
      List list = (List) res.data;
      // Replaces the contents of the static list reached through PPProjectListAdapter rather than
      // handing the adapter a new list.
      PPProjectListAdapter.projects.clear();
      PPProjectListAdapter.projects.addAll(list);
      listAdapter.notifyDataSetChanged();
      UiHelper.stopTimer();
   }

   @Override
   public void onStart() {
      super.onStart();
      // EventBus throws if the same object is registered twice, so registration here is paired
      // with the unregister in onStop.
      EventBus.getDefault().register(this);
   }

   @Override
   public void onStop() {
      super.onStop();
      EventBus.getDefault().unregister(this);
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onMessageEvent(Counter event) {
      // show the count on the update badge
      int newItemCount = event.count;
      // A count of 3 shows "3"; zero or less leaves the badge as it was, so a badge already
      // showing is not hidden here.
      if (newItemCount > 0) {
         txtProjectsUpdateBadge.setVisibility(View.VISIBLE);
         txtProjectsUpdateBadge.setText(String.valueOf(newItemCount));
      }
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onMessageEvent(ProjectUpdateStatus event) {
      // event.status must not be null. The spinner appears for "inprogress" or "never" only while
      // the network is available. Values other than these and "finished" leave it as it is.
      if (event.status.equals("inprogress") || event.status.equals("never")) {
         if(NetworkUtils.isNetworkAvailable()) {
            loaderProjects.setVisibility(View.VISIBLE);
         }
      }
      if (event.status.equals("finished")) {
         loaderProjects.setVisibility(View.INVISIBLE);
      }
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onMessageEvent(ApiUpdateCountdownEvent event) {
      if(rootView == null) return;
      // Fetched through rootView instead of the bound field; the "↻" set here is what
      // clickProjectsUpdateBadge checks before rescheduling.
      TextView txtProjectsUpdateBadge = rootView.findViewById(R.id.txtProjectsUpdateBadge);
      txtProjectsUpdateBadge.setText("↻");
      txtProjectsUpdateBadge.setVisibility(View.VISIBLE);
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onMessageEvent(Progress event) {
      if(rootView == null) return;
      if(listAdapter == null) return;
      // Progress is forwarded only when the list already holds items.
      if(listAdapter.getItemCount() <= 0) return;

      listAdapter.updateDownloadProgress(event.projectRecordGuid);
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onEvent(ResetDataEvent event) {
      if(rootView == null) return;
      // ALL and PROJECTS emptied the projects table, so the list is reloaded; other reset types
      // are ignored.
      if(event.type == ResetDataEvent.ResetType.ALL || event.type == ResetDataEvent.ResetType.PROJECTS) {
         // reload the full project list
         loadProjects("");
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The retained instance keeps listAdapter and rootView across configuration changes, which
      // the view reuse in onCreateView relies on.
      setRetainInstance(true);
      listAdapter = new PPProjectListAdapter(getActivity(), this);
      // The first request starts before the view exists; the adapter is attached to the recycler
      // later, in onCreateView.
      loadProjects("");
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // inflate and set up the view only once
      if (rootView == null) {
         rootView = inflater.inflate(R.layout.fragment_projects_pp, container, false);
         // Fills the @BindView fields and click handlers through PPProjectsFragment_ViewBinding.
         ButterKnife.bind(this, rootView);

         mRecyclerView.setAdapter(listAdapter);
         mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
         mRecyclerView.setNestedScrollingEnabled(false);
         // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
         // change.
         mRecyclerView.setHasFixedSize(true);
         mRecyclerView.addItemDecoration(new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL));

         // When getContext() is null, the search box gets no history adapter and no listeners. This
         // return also skips the session update below.
         if(getContext() == null) {
            return rootView;
         }

         // History is kept under this key and reloaded so the dropdown shows earlier terms.
         searchHistoryAdapter = new SearchAdapter(getContext(), "search_history_projects");
         searchHistoryAdapter.reloadItems();

         mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
         mSearchView.setSingleLine(true);
         mSearchView.setAdapter(searchHistoryAdapter);
         // The keyboard's action key arrives as IME_ACTION_SEARCH because of the IME option set
         // above.
         mSearchView.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(v, actionId, event));
         mSearchView.setOnClickListener(v -> onSearchClick(v));
      }

      // Runs on every onCreateView, including when the retained rootView is reused, and marks
      // projects as the active screen and clears any selected project.
      PrinceApplication.getInstance().getSession().activeFragment = AppState.Screen.PROJECTS;
      PrinceApplication.getInstance().getSession().selectedProject = null;
      return rootView;
   }

   /**
    * Handles only the search action and returns true for it, so the editor skips its default
    * handling. Unlike btnSearch, an empty term is still loaded, which reloads everything, and is
    * also stored in history.
    */
   private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
      boolean handled = false;
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
         String s = mSearchView.getText().toString();
         UiHelper.postSync();
         // Runs the click listener set in onCreateView, which opens the history dropdown.
         mSearchView.performClick();
         searchHistoryAdapter.addSearchTerm(s);
         searchHistoryAdapter.reloadItems();
         loadProjects(s);
         mSearchView.clearFocus();
         handled = true;
      }
      return handled;
   }

   private void onSearchClick(View v) {
      mSearchView.showDropDown();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      if(rootView != null) {
         // rootView is returned again by the next onCreateView, and a view that still has a parent
         // cannot be added to another one, so it is removed from its old container here.
         ViewGroup parent = (ViewGroup) rootView.getParent();
         if(parent != null) {
            parent.removeAllViews();
         }
      }
   }

   @OnClick(R.id.btnWorkfoldersDrawer)
   public void btnWorkfoldersDrawer() {
      // The cast throws ClassCastException unless the host activity is a MainActivity.
      if(getActivity() != null) {
         ((MainActivity) getActivity()).openDrawer();
      }
   }

   /**
    * Switches the header to search mode. The title, when the layout has one, and the expand button
    * are hidden; close, search and the text box are shown; and the keyboard opens on the box.
    */
   @OnClick(R.id.btnSearchExpand)
   public void btnSearchExpand() {
      // hide title
      if(rootView.findViewById(R.id.txtPageTitle) != null) {
         TextView txtPageTitle = rootView.findViewById(R.id.txtPageTitle);
         txtPageTitle.setVisibility(View.GONE);
      }
      // hide search button
      btnSearchExpand.setVisibility(View.GONE);
      btnClose.setVisibility(View.VISIBLE);
      btnSearch.setVisibility(View.VISIBLE);
      mSearchView.setVisibility(View.VISIBLE);
      mSearchView.requestFocus();

      // open soft keyboard
      if(getActivity() != null) {
         InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
         if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it, and the system may decline.
            imm.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);
         }
      }
   }

   @OnClick(R.id.btnClose)
   public void btnClose() {
      // restore all projects and hide text search box
      loadProjects("");
      // The header views are restored only when the layout has a title; without one, the search
      // controls keep their current visibility.
      if(rootView.findViewById(R.id.txtPageTitle) != null) {
         TextView txtPageTitle = rootView.findViewById(R.id.txtPageTitle);
         txtPageTitle.setVisibility(View.VISIBLE);
         btnSearchExpand.setVisibility(View.VISIBLE);
         btnClose.setVisibility(View.GONE);
         btnSearch.setVisibility(View.GONE);
         mSearchView.setVisibility(View.INVISIBLE);
      }
      // Clearing the text after loadProjects does not affect that request, which already received
      // the empty query.
      mSearchView.setText("");
      UiHelper.postSync();
   }

   @OnClick(R.id.btnSearch)
   public void btnSearch() {
      // Empty text is ignored here, and searches started from this button are not added to
      // history.
      if(mSearchView.getText().length() > 0) {
         String s = mSearchView.getText().toString();
         UiHelper.postSync();
         Log.d(TAG, "Search Triggered with: " + s);
         mSearchView.performClick();
         loadProjects(s);
         mSearchView.clearFocus();
      }
   }

   @OnClick(R.id.txtProjectsUpdateBadge)
   public void clickProjectsUpdateBadge() {
      TextView txtProjectsUpdateBadge = rootView.findViewById(R.id.txtProjectsUpdateBadge);
      // A count badge is only hidden; the retry symbol also reschedules the update job.
      if(txtProjectsUpdateBadge != null) {
         txtProjectsUpdateBadge.setVisibility(View.INVISIBLE);

         // the retry symbol asks for the update job to be rescheduled
         if (txtProjectsUpdateBadge.getText().equals("↻")) {
            ApiUpdateJob.reschedule();
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // keep the saved state from being empty
      if (outState.isEmpty()) {
         outState.putBoolean("bug:fix", true);
      }
   }

   private void scrollToLastItem() {
      // Targets the last index: for example, position 11 when there are 12 items.
      mRecyclerView.getLayoutManager().smoothScrollToPosition(mRecyclerView, null, listAdapter.getItemCount() - 1);
   }

   public final void postScrollToLastItem() {
      // Posting queues the scroll to run later on the main thread instead of inside the caller.
      mRecyclerView.post(() -> scrollToLastItem());
   }

   private void loadProjects(String query) {
      // The timer is stopped again by onLoadFinished or onLoaderReset.
      UiHelper.startTimerDefault();
      listAdapter.clearProjects();
      Bundle queryBundle = new Bundle();
      // These keys reach ApiRequestLoader through the bundle given to onCreateLoader.
      queryBundle.putString("requestService", "getProjects");
      queryBundle.putString("searchQueryString", query);
      // Id 0 is the only loader used, so restarting it replaces any request still running with
      // this one.
      LoaderManager.getInstance(this).restartLoader(0, queryBundle, this);
   }

   @Override
   public Loader<Response2> onCreateLoader(int id, Bundle bundle) {
      // The bundle built by loadProjects is passed unchanged to the loader.
      return new ApiRequestLoader(getActivity(), bundle);
   }

   @Override
   public void onLoaderReset(Loader<Response2> loader) {
      // Clearing on reset leaves no stale projects in the list.
      listAdapter.clearProjects();
      UiHelper.stopTimer();
   }
}
