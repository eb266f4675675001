/*
 * Lists the employees of one project, lets the user filter them locally, and sends two statistics
 * calls to a remote REST endpoint. onCreate reads the project database name, record guid and
 * number from its arguments, builds the adapter and starts loader 0 through loadEmployees.
 * onLoadFinished stores the delivered list in allEmployees and hands it to the adapter, or shows
 * an error banner. The search button and the keyboard search action both filter allEmployees by
 * employee code or surname, while the close button restarts the loader. Every onCreateView call
 * starts two AsyncTasks that POST JSON procedure calls to a URL built from rmtdbName.
 */
package nl.melsano.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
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

import com.notice.banner.BannerStyle;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.loaders.ApiRequestLoader;
import nl.melsano.models.Response2;
import nl.melsano.models.records2.EmployeeRecord;
import nl.melsano.princetime.R;
import nl.melsano.ui.adapter.EmployeeAdapter;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.util.UiHelper;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader results arrive as Response2. On success, its data field is cast to a list of
 * EmployeeRecord.
 */
public class EmployeesFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Response2> {
    private static final String TAG = EmployeesFragment.class.getSimpleName();

    @BindView(R.id.projects_recycler_view) RecyclerView mRecyclerView;
    @BindView(R.id.txtNum) TextView mWorkfolderNumberText;
    @BindView(R.id.txtProjectsSearch) EditText mSearchView;
    @BindView(R.id.btnWorkfoldersDrawer) ImageButton btnWorkfoldersDrawer;
    @BindView(R.id.btnSearchExpand) ImageButton btnSearchExpand;
    @BindView(R.id.btnClose) ImageButton btnClose;
    @BindView(R.id.btnSearch) ImageButton btnSearch;

    /**
     * The left panel views are null in layouts that lack them, which is why the code checks for
     * the frame before using them.
     */
    protected FrameLayout leftWorkfolderFrame;
    TextView leftNumberText;

    private RecyclerView.LayoutManager layoutManager;
    private EmployeeAdapter adapter;
    // The full list the loader delivered; searches filter this, not the shown (maybe filtered) list.
    private List<EmployeeRecord> allEmployees = new ArrayList<EmployeeRecord>();

    /**
     * These three are null or 0 when the matching argument is missing. The null values are still
     * passed to the adapter, the loader and the upload URL.
     */
    private String rmtdbName;
    private String recordGuid;
    private int projectNumber;

    /**
     * The cached view is reused by later onCreateView calls. setRetainInstance keeps it across
     * configuration changes.
     */
    View rootView;

    /**
     * The host activity must be a MainActivity. Any other host makes this cast throw
     * ClassCastException.
     */
    @OnClick(R.id.btnWorkfoldersDrawer) public void btnWorkfoldersDrawer() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.openDrawer();
    }

    /**
     * Switches the header into search mode and asks for the keyboard. SHOW_IMPLICIT is only a
     * request, so the system may not show it.
     */
    @OnClick(R.id.btnSearchExpand) public void btnSearchExpand() {
        if (rootView.findViewById(R.id.txtPageTitle) != null) {
            TextView pageTitleText = rootView.findViewById(R.id.txtPageTitle);
            pageTitleText.setVisibility(View.GONE);
        }

        this.btnSearchExpand.setVisibility(View.GONE);
        this.btnClose.setVisibility(View.VISIBLE);
        this.btnSearch.setVisibility(View.VISIBLE);
        this.mSearchView.setVisibility(View.VISIBLE);
        this.mSearchView.requestFocus();

        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);
    }

    @OnClick(R.id.btnContextBack) public void btnContextBack() {
        getActivity().onBackPressed();
    }

    /**
     * Restarts the loader with "%" rather than restoring allEmployees locally. The query field is
     * then emptied.
     */
    @OnClick(R.id.btnClose) public void btnClose() {
        loadEmployees("%");

        // The buttons and field are reset only when the layout has a title. Otherwise the search
        // widgets stay visible, and only their text is cleared.
        if (rootView.findViewById(R.id.txtPageTitle) != null) {
            TextView pageTitleText = rootView.findViewById(R.id.txtPageTitle);
            pageTitleText.setVisibility(View.VISIBLE);

            this.btnSearchExpand.setVisibility(View.VISIBLE);
            this.btnClose.setVisibility(View.GONE);
            this.btnSearch.setVisibility(View.GONE);
            this.mSearchView.setVisibility(View.INVISIBLE);
        }

        this.mSearchView.setText("");

        UiHelper.postSync();
    }

    /**
     * Does nothing for an empty field. Each record is added at most once: the else-if skips the
     * surname test when the code already matched, so query "an" against code "AN01" and surname
     * "Jansen" adds one entry. A null code or surname throws NullPointerException.
     */
    @OnClick(R.id.btnSearch) public void btnSearch() {
        if (this.mSearchView.getText().length() > 0) {
            String searchQuery = this.mSearchView.getText().toString();
            UiHelper.postSync();

            Log.d(TAG, "Search Triggered with: " + searchQuery);
            this.mSearchView.performClick();

            List<EmployeeRecord> filteredEmployees = new ArrayList<EmployeeRecord>();

            for (EmployeeRecord employee : allEmployees) {
                String name = employee.employeeCode.toLowerCase();
                String surname = employee.surname.toLowerCase();

                if (name.contains(searchQuery.toLowerCase())) {
                    filteredEmployees.add(employee);
                }

                else if (surname.contains(searchQuery.toLowerCase())) {
                    filteredEmployees.add(employee);
                }
            }

            // Only the adapter receives the filtered list. allEmployees stays whole, so the next
            // search again scans every employee.
            adapter.clearEmployees();
            adapter.setEmployees(filteredEmployees);
            this.mSearchView.clearFocus();
        }
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps its fields, and onCreate is not called again when the activity
        // is recreated, so the loader is not restarted on rotation.
        setRetainInstance(true);

        if (getArguments() != null) {

            if (getArguments().containsKey("projectRmtdbname")) {
                rmtdbName = getArguments().getString("projectRmtdbname");
            }

            if (getArguments().containsKey("projectRecordguid")) {
                recordGuid = getArguments().getString("projectRecordguid");
            }

            if (getArguments().containsKey("PROJECT_NUM")) {
                projectNumber = getArguments().getInt("PROJECT_NUM");
            }
        }

        // The adapter must exist before loadEmployees runs, because that method clears it.
        adapter = new EmployeeAdapter(getActivity(), recordGuid, rmtdbName);

        // The first load uses an empty query, while the close button reloads with "%".
        loadEmployees("");
    }

    @Override public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // Inflation, binding and RecyclerView setup run once per retained instance. Later calls
        // reuse rootView.
        if (rootView == null) {
            // Inflate rootView from xml
            rootView = inflater.inflate(R.layout.fragment_employee, container, false);
            // Fills the @BindView fields and wires the @OnClick methods. This must come before the
            // RecyclerView and search field are used below.
            ButterKnife.bind(EmployeesFragment.this, rootView);

            mRecyclerView.getContext();
            layoutManager = new LinearLayoutManager(mRecyclerView.getContext());
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setNestedScrollingEnabled(false);
            // Tells the RecyclerView that its own size does not change when the adapter contents
            // change.
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            // Together with single-line input, this makes the keyboard offer a search action,
            // which the listener below handles.
            mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            mSearchView.setSingleLine(true);
            mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                // Applies the same filter as btnSearch, but without the empty check. An empty
                // query is contained in every string, so the full list is shown again. It returns
                // true only for the search action, so other actions keep their default handling.
                @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        String searchQuery = mSearchView.getText().toString();

                        UiHelper.postSync();

                        Log.d(TAG, "Search Triggered with: " + searchQuery);
                        mSearchView.performClick();

                        List<EmployeeRecord> filteredEmployees = new ArrayList<EmployeeRecord>();

                        for (EmployeeRecord employee : allEmployees) {
                            String name = employee.employeeCode.toLowerCase();
                            String surname = employee.surname.toLowerCase();

                            if (name.contains(searchQuery.toLowerCase())) {
                                filteredEmployees.add(employee);
                            }

                            else if (surname.contains(searchQuery.toLowerCase())) {
                                filteredEmployees.add(employee);
                            }
                        }

                        adapter.clearEmployees();
                        adapter.setEmployees(filteredEmployees);
                        mSearchView.clearFocus();

                        handled = true;
                    }
                    return handled;
                }
            });

            // Getting views for left panel.
            this.leftWorkfolderFrame =
                    rootView.findViewById(R.id.frameLytWorkfolderLeft);
            this.leftNumberText = rootView.findViewById(R.id.txtNumLeft);

            // Only when the left panel exists in this layout.
            if (rootView.findViewById(R.id.frameLytWorkfolderLeft) != null) {
                leftNumberText.setText(String.valueOf(projectNumber));
                this.leftWorkfolderFrame.setVisibility(View.VISIBLE);
            }
        }

        // These tasks sit outside the inflation guard, so every onCreateView call, including
        // recreation with the cached view, sends both uploads again. Their results are discarded.
        new SetProgramStatisticsTask().execute();
        new SetUserStatisticsTask().execute();

        return rootView;
    }

    /**
     * Detaches the cached rootView from its old parent by clearing that parent. Without this,
     * adding the reused view to a new container would throw IllegalStateException, because a view
     * can have only one parent.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();

        // Remove rootView from parent
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    @Override public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle.isEmpty()) {
            // Put a marker so the saved bundle is never empty.
            bundle.putBoolean("bug:fix", true);
        }
    }

    /**
     * Helper methods.
     */

    /**
     * Clear the adapter and (re)start the employees loader with the given query.
     *
     * @param searchQueryString Query string.
     */
    private void loadEmployees(String searchQueryString) {
        // Clearing the adapter first removes the old rows while the new request runs.
        UiHelper.startTimer(null);

        adapter.clearEmployees();

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        Bundle requestArgs = new Bundle();
        requestArgs.putString("requestService", "getEmployees");
        requestArgs.putString("searchQueryString", searchQueryString);
        requestArgs.putString("projectRmtdbname", rmtdbName);
        requestArgs.putString("projectRecordguid", recordGuid);

        // restartLoader with id 0 discards any load already running under that id and starts a new
        // one with these arguments. onCreateLoader receives them as its bundle.
        loaderManager.restartLoader(0, requestArgs, this);
    }

    /**
     * Loader callbacks.
     */
    @Override public Loader<Response2> onCreateLoader(int id, Bundle bundle) {
        // The request bundle is passed to the loader unchanged.
        return new ApiRequestLoader(getActivity(), bundle);
    }

    /**
     * A null error means success. The data is cast unchecked to a list of EmployeeRecord, and a
     * null response would throw here.
     */
    @Override public void onLoadFinished(Loader<Response2> loader, Response2 response) {
        // Emitting error?
        if (response.error == null) {
            // All gone OK. No errors.
            allEmployees = (List<EmployeeRecord>) response.data;
            adapter.setEmployees(allEmployees);

            UiHelper.stopTimer();
        }

        else {
            // The timer is stopped on both paths. The banner is configured through static calls,
            // and show must come last.
            UiHelper.stopTimer();
            com.notice.banner.Banner.with(activity);
            com.notice.banner.Banner.setStyle(BannerStyle.ERROR);
            com.notice.banner.Banner.setMessage("Error occurred!");
            com.notice.banner.Banner.setDuration(com.notice.banner.BannerDuration.LONG);
            com.notice.banner.Banner.show();

            response.error.printStackTrace();
        }
    }

    /**
     * Empties the list and stops the timer when the loader's data becomes invalid.
     */
    @Override public void onLoaderReset(Loader<Response2> loader) {
        adapter.clearEmployees();
        UiHelper.stopTimer();
    }

    /**
     * Async task that uploads program statistics.
     */
    final class SetProgramStatisticsTask extends AsyncTask {

        /**
         * Holds the last HTTP response, which is closed right after it arrives.
         */
        private Response response = null;

        /**
         * Runs the upload on the background thread and returns its Boolean as the task result.
         */
        @Override protected Object doInBackground(Object[] objects) {
            return this.uploadProgramStatistics();
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Upload program statistics data.
         */
        private Boolean uploadProgramStatistics() {
            /**
             * REST API call
             */
            String userProfile = DatabaseManager.settings.getUsername();
            JSONObject jsonObject = new JSONObject();
            try {
                // Payload shape: {"procedure":…, "parameters":[{"value":user}, {"value":"<JSON
                // array as text>","dataType":"longchar"},
                // {"type":"output","dataType":"integer"}]}.
                jsonObject.put("procedure", "mobile/setProgramStatistics2.p");

                JSONArray jsonArrayParameters = new JSONArray();
                JSONArray jsonArrayPStatValue = new JSONArray();


                // A single "y" still prints the full year in SimpleDateFormat, and the month and
                // day are padded to two digits. The default time zone applies.
                String runDate = new SimpleDateFormat("y-MM-dd").format(new Date());

                JSONObject currentProgram = new JSONObject()
                    .put("progname", "PTMobile.p")
                    .put("userprf", userProfile)
                    .put("proj-num", EmployeesFragment.this.projectNumber)
                    .put("run-date", runDate);

                jsonArrayPStatValue.put(currentProgram);

                jsonArrayParameters.put(new JSONObject().put("value", userProfile));
                // The program array is turned into a string, so this parameter carries JSON text
                // inside JSON.
                jsonArrayParameters.put(new JSONObject().put("value", jsonArrayPStatValue.toString())
                    .put("dataType", "longchar"));
                jsonArrayParameters.put(new JSONObject().put("type", "output")
                    .put("dataType", "integer"));

                jsonObject.put("parameters", jsonArrayParameters);

            } catch (JSONException ex) {
                Log.e(TAG, "Ops. Looks like we have json serializing problem.");

                // On a serializing error, no request is sent.
                return false;
            }

            // Logs the full payload, including the username, at debug level.
            Log.d(TAG, jsonObject.toString());

            RequestBody body = RequestBody.create(AppConstants.jsonMediaType, jsonObject.toString());
            // The URL is built by string concatenation, so a null rmtdbName becomes the text
            // "null" in the path.
            Request request = new Request.Builder()
                    .url(
                            "https://timesheet.example/" + EmployeesFragment.this.rmtdbName
                                    + "/rest/api"
                    )
                    .post(body)
                    .build();

            try {
                // execute blocks the background thread. The response is closed without reading its
                // body, so any HTTP status counts as success, and only an IOException returns
                // false.
                response = PrinceApplication.getInstance().httpClient.newCall(request).execute();
                response.close();
            } catch (IOException ex) {
                // Gathered errors. Stop aysnc.
                return false;
            }

            return true;
        }

        @Override protected void onPostExecute(Object result) {
        }

        @Override protected void onCancelled() {

        }
    }

    /**
     * Async task that uploads user statistics.
     */
    final class SetUserStatisticsTask extends AsyncTask {
        /**
         * Same pattern as the program statistics task: holds the last response, which is closed at
         * once.
         */
        private Response response = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            return this.uploadUserStatistics();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Upload user statistics data.
         */
        private Boolean uploadUserStatistics() {
            /**
             * REST API call
             */
            String userProfile = DatabaseManager.settings.getUsername();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("procedure", "mobile/setUserStatistics.p");

                JSONArray jsonArrayParameters = new JSONArray();

                // Payload parameters: the username, the project number as a JSON number, and an
                // output slot typed datetime.
                jsonArrayParameters.put(new JSONObject().put("value", userProfile));
                jsonArrayParameters.put(new JSONObject().put("value", EmployeesFragment.this.projectNumber));
                jsonArrayParameters.put(new JSONObject().put("type", "output")
                        .put("dataType", "datetime"));

                jsonObject.put("parameters", jsonArrayParameters);

            } catch (JSONException ex) {
                Log.e(TAG, "Ops. Looks like we have json serializing problem.");

                return false;
            }

            Log.d(TAG, jsonObject.toString());

            RequestBody body = RequestBody.create(AppConstants.jsonMediaType, jsonObject.toString());
            Request request = new Request.Builder()
                    .url(
                            "https://timesheet.example/" + EmployeesFragment.this.rmtdbName
                                    + "/rest/api"
                    )
                    .post(body)
                    .build();

            try {
                // Same blocking call as the program statistics task: the status and body are
                // ignored, and only an IOException reports failure.
                response = PrinceApplication.getInstance().httpClient.newCall(request).execute();
                response.close();
            } catch (IOException ex) {
                // Gathered errors. Stop aysnc.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
        }

        @Override
        protected void onCancelled() {

        }
    }
}
