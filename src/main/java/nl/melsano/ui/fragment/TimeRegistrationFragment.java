/*
 * Shows one employee's hours per job code for a single week, lets the user edit rows, and sends
 * changed rows to a remote REST endpoint. onCreate reads the project and employee arguments, then
 * builds the adapter and the WeekCalendar that the loader, the edit dialogs and both AsyncTasks
 * all share. loadTimeEntries fills the grid through a Loader. Edits come back through
 * onTimeRegistered or onEntryRemoved and are collected in week.updatedJobs. SendTimeDataTask posts
 * those rows and empties the list on success, and both week navigation and the OK button check
 * that list first. JobCodesFetchTask fetches the job codes and opens the edit dialog with them.
 */
package nl.melsano.ui.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.DayHours;
import nl.melsano.models.Response2;
import nl.melsano.models.WeekCalendar;
import nl.melsano.models.records2.JobCodeRecord;
import nl.melsano.models.records2.TimeRecord;
import nl.melsano.models.session.ProjectInfo;
import nl.melsano.loaders.ApiRequestLoader;
import nl.melsano.princetime.R;
import nl.melsano.ui.adapter.TimeDataAdapter;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.util.UiHelper;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the adapter for row clicks, removals and totals, and to the edit dialog for
 * registered hours; both listeners are this fragment.
 */
public class TimeRegistrationFragment extends BaseFragment implements TimeDataAdapter.TimeDataListener, AddTimeRegisterDialogFragment.OnTimeRegisteredListener {
    private static final String TAG = "TimeRegistrationFragment";
    @BindView(R.id.btnAddConnection)
    Button okButton;
    @BindView(R.id.previousWeekButton)
    Button btnPreviousWeek;
    @BindView(R.id.nextWeekButton)
    Button btnNextWeek;
    @BindView(R.id.thisWeekText)
    TextView txtThisWeek;
    @BindView(R.id.txtMonTitle)
    TextView txtMonTitle;
    @BindView(R.id.txtTueTitle)
    TextView txtTueTitle;
    @BindView(R.id.txtWedTitle)
    TextView txtWedTitle;
    @BindView(R.id.txtThuTitle)
    TextView txtThuTitle;
    @BindView(R.id.txtFriTitle)
    TextView txtFriTitle;
    @BindView(R.id.txtSatTitle)
    TextView txtSatTitle;
    @BindView(R.id.txtSunTitle)
    TextView txtSunTitle;
    @BindView(R.id.txtTotalMonTitle)
    TextView txtTotalMonTitle;
    @BindView(R.id.txtTotalTueTitle)
    TextView txtTotalTueTitle;
    @BindView(R.id.txtTotalWedTitle)
    TextView txtTotalWedTitle;
    @BindView(R.id.txtTotalThuTitle)
    TextView txtTotalThuTitle;
    @BindView(R.id.txtTotalFriTitle)
    TextView txtTotalFriTitle;
    @BindView(R.id.txtTotalSatTitle)
    TextView txtTotalSatTitle;
    @BindView(R.id.txtTotalSunTitle)
    TextView txtTotalSunTitle;
    @BindView(R.id.txtTotalWeekTitle)
    TextView txtTotalWeekTitle;
    @BindView(R.id.context_recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.txtTimeRegistrationTitle)
    TextView txtTimeRegistrationTitle;
    @BindView(R.id.btnContextBack)
    ImageButton btnContextBack;
    @BindView(R.id.btnContextDrawer)
    ImageButton btnContextDrawer;
    @BindView(R.id.btnAddListItem)
    ImageButton btnAddListItem;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Built in onCreate, before any view exists, so it outlives view re-creation; its rows are
     * DayHours whose hours arrays are indexed 0 to 6.
     */
    protected nl.melsano.ui.adapter.TimeDataAdapter jobAdapter;
    /**
     * Inflated once and handed back by onCreateView on every later view creation.
     */
    private View rootView;
    private String projectRmtdbName;
    private String projectRecordGuid;
    private String employeeCode;
    private String employeeSurname;
    /**
     * The same instance is passed to WeekCalendar in onCreate, and the week buttons read their
     * numbers from this field.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Shared by reference with every AddTimeRegisterDialogFragment opened here; the loaded rows
     * and the pending edits both live in it.
     */
    private WeekCalendar week;
    private int userProjectId;
    /**
     * Null until the first onTotalsChanged call, and weekTotal stays 0 until then; both are handed
     * to the edit dialog as they stand.
     */
    private double[] dayTotals;
    private double weekTotal;

    public TimeRegistrationFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each argument is read only if present, so a missing key leaves its field null, and the
        // adapter below is built with whatever values are set.
        if (getArguments() != null) {
            if (getArguments().containsKey("projectRmtdbname"))
                projectRmtdbName = getArguments().getString("projectRmtdbname");
            if (getArguments().containsKey("projectRecordguid"))
                projectRecordGuid = getArguments().getString("projectRecordguid");
            if (getArguments().containsKey("employeeCode"))
                employeeCode = getArguments().getString("employeeCode");
            if (getArguments().containsKey("employeeSurname"))
                employeeSurname = getArguments().getString("employeeSurname");
        }

        // Must come after the arguments are read, because the adapter receives the guid and
        // database name when it is constructed.
        jobAdapter = new nl.melsano.ui.adapter.TimeDataAdapter(this, projectRecordGuid, projectRmtdbName);
        week = new WeekCalendar(calendar);
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Adds a flag only when nothing else was saved, so the outgoing bundle is never empty.
        if (savedInstanceState.isEmpty()) {
            savedInstanceState.putBoolean("bug:fix", true);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates, binds views and registers on EventBus. EventBus rejects a
        // second registration of the same subscriber, so re-created views skip this block;
        // onDestroy unregisters.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_timeregistration, container, false);
            ButterKnife.bind(this, rootView);
            EventBus.getDefault().register(this);
            layoutManager = new LinearLayoutManager(mRecyclerView.getContext());
            mRecyclerView.setAdapter(jobAdapter);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setNestedScrollingEnabled(false);
            updateWeekHeader();
            updatePreviousWeekButton();
            updateNextWeekButton();
        } else {
            // On re-creation the cached view may still be attached to its old parent and must be
            // detached before it can be added again. When there is no parent, the cast call throws
            // the NullPointerException that is ignored here.
            try {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            } catch (NullPointerException ignored) {
            }
        }
        // Runs on every view creation, so the title and the week data are reloaded even when the
        // view was reused.
        txtTimeRegistrationTitle.setText("Time Registration - " + employeeSurname + " ( " + employeeCode + " )");
        loadTimeEntries();
        refreshAll();
        return rootView;
    }

    /**
     * Casts the host to MainActivity, so any other host activity throws ClassCastException here.
     */
    @SuppressWarnings("unused")
    @OnClick(R.id.btnContextDrawer)
    public void btnContextDrawer() {
        ((MainActivity) requireActivity()).openDrawer();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnContextBack)
    public void btnContextBack() {
        requireActivity().onBackPressed();
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.nextWeekButton)
    public void nextWeekButton() {
        // Moves only when no edits are pending; otherwise it asks first. Answering yes starts the
        // upload but does not move the week, so the user presses again after a successful send.
        if (week.updatedJobs.size() == 0) {
            week.updatedJobs.clear();
            week.moveToWeek(0);
            refreshAll();
            loadTimeEntries();
        } else {
            PopupDialogFragment popupDialogFragment = PopupDialogFragment.newInstance();
            popupDialogFragment.setMessage("You didn't commit some jobs. Do you want to commit?");
            PopupDialogFragment.OnPopupActionListener listener = new PopupDialogFragment.OnPopupActionListener() {
                @Override
                public void onYes() {
                    new SendTimeDataTask().execute();
                }

                @Override
                public void onNo() {
                    // Answering no drops the pending edits without sending them, then moves the
                    // week, refreshes the labels and reloads.
                    TimeRegistrationFragment.this.week.updatedJobs.clear();
                    TimeRegistrationFragment.this.week.moveToWeek(0);
                    TimeRegistrationFragment.this.refreshAll();
                    loadTimeEntries();
                }
            };
            popupDialogFragment.listener = listener;
            popupDialogFragment.show(requireActivity().getSupportFragmentManager().beginTransaction(), "PopupDialogFragment");
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.previousWeekButton)
    public void previousWeekButton() {
        // Same flow as nextWeekButton, but with the offset -14 passed to moveToWeek.
        if (week.updatedJobs.size() == 0) {
            week.moveToWeek(-14);
            refreshAll();
            loadTimeEntries();
        } else {
            PopupDialogFragment popupDialogFragment = PopupDialogFragment.newInstance();
            popupDialogFragment.setMessage("You didn't commit some jobs. Do you want to commit?");
            PopupDialogFragment.OnPopupActionListener listener = new PopupDialogFragment.OnPopupActionListener() {
                @Override
                public void onYes() {
                    new SendTimeDataTask().execute();
                }

                @Override
                public void onNo() {
                    TimeRegistrationFragment.this.week.updatedJobs.clear();
                    TimeRegistrationFragment.this.week.moveToWeek(-14);
                    TimeRegistrationFragment.this.refreshAll();
                    loadTimeEntries();
                }
            };
            popupDialogFragment.listener = listener;
            popupDialogFragment.show(requireActivity().getSupportFragmentManager().beginTransaction(), "PopupDialogFragment");
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnAddConnection)
    public void okButton() {
        // Only rows marked as changed are sent, so an untouched week shows a toast instead of
        // making a request.
        if (week.updatedJobs.size() <= 0) {
            Toast.makeText(requireActivity(), "You need to add at least one item.", Toast.LENGTH_LONG).show();
            return;
        }
        new SendTimeDataTask().execute();
    }

    /**
     * Clears the grid at once and restarts loader 1 with a fresh bundle, so a week change discards
     * the previous result instead of delivering it again.
     */
    public final void loadTimeEntries() {
        // The timer is stopped in onLoaderReset, or in onLoadFinished when the result has an error
        // or null data.
        UiHelper.startTimer("Loading");
        jobAdapter.clear();
        Bundle bundle = new Bundle();
        bundle.putString("requestService", "getTime");
        bundle.putString("employeeCode", employeeCode);
        // The date range is taken from week, so moveToWeek has to run before this call for the new
        // week to load.
        bundle.putString("dateFrom", week.formatFromDate());
        bundle.putString("dateTo", week.formatToDate());
        bundle.putString("projectRmtdbname", projectRmtdbName);
        bundle.putString("projectRecordguid", projectRecordGuid);
        LoaderManager.getInstance(this).restartLoader(
                1,
                bundle,
                new LoaderManager.LoaderCallbacks<Response2>() {
                    @Override
                    public Loader<Response2> onCreateLoader(int id, Bundle args) {
                        return new nl.melsano.loaders.ApiRequestLoader(requireActivity(), args);
                    }

                    @Override
                    public void onLoadFinished(Loader<Response2> loader, Response2 result) {
                        // An error result shows a banner and leaves the grid empty, since it was
                        // cleared before the request.
                        if (result.error != null) {
                            com.notice.banner.Banner.with(activity);
                            com.notice.banner.Banner.setStyle(com.notice.banner.BannerStyle.ERROR);
                            com.notice.banner.Banner.setMessage("Error occurred!");
                            com.notice.banner.Banner.setDuration(com.notice.banner.BannerDuration.LONG);
                            com.notice.banner.Banner.show();
                            result.error.printStackTrace();
                        } else if (result.data != null) {
                            // one row per job code, hours placed in the column of their work day
                            List<DayHours> recyclerData = new ArrayList<>();
                            for (TimeRecord r : (List<TimeRecord>) result.data) {
                                // Rows are matched by job code ignoring case, so "ab1" and "AB1"
                                // share one row.
                                DayHours dayHours = null;
                                for (DayHours dh : recyclerData)
                                    if (dh.label.equalsIgnoreCase(r.jobCode)) {
                                        dayHours = dh;
                                        break;
                                    }
                                String date = r.workDay;
                                if (dayHours != null) {
                                    int index = week.indexOfDate(date);
                                    // A later record for the same job code and day overwrites the
                                    // earlier value instead of adding to it.
                                    dayHours.hours[index] = r.timeApproved;
                                } else {
                                    dayHours = new DayHours(r.jobCode);
                                    int index = week.indexOfDate(date);
                                    dayHours.hours[index] = r.timeApproved;
                                    // A new row whose first hours are zero is dropped, and a later
                                    // record with the same code then starts a fresh row. Example:
                                    // (A, 0) followed by (A, 4) gives one row that holds only the
                                    // 4.
                                    if (!dayHours.isZero()) {
                                        recyclerData.add(dayHours);
                                    }
                                }
                            }
                            // week.jobs is appended to, not replaced, on every load.
                            week.jobs.addAll(recyclerData);
                            jobAdapter.setItems(recyclerData);
                            return;
                        }
                        UiHelper.stopTimer();
                    }

                    @Override
                    public void onLoaderReset(Loader<Response2> loader) {
                        jobAdapter.clear();
                        UiHelper.stopTimer();
                    }
                }
        );
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onProjectForUserInfo(ProjectInfo user) {
        userProjectId = user.projectNum;
    }

    /**
     * Unregisters in onDestroy rather than onDestroyView, matching the single registration done at
     * the first inflate.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Updates both week buttons, the header and the seven day titles from calendar and week.
     */
    private void refreshAll() {
        updatePreviousWeekButton();
        updateNextWeekButton();
        updateWeekHeader();
        updateDayTitles();
    }

    private void updatePreviousWeekButton() {
        // The week's calendar stands on the following Monday, so two weeks back is the previous
        // week, also across the year edge.
        Calendar previous = (Calendar) calendar.clone();
        previous.add(Calendar.DATE, -14);
        int prevWeek = previous.get(Calendar.WEEK_OF_YEAR);
        btnPreviousWeek.setText("Week " + String.valueOf(prevWeek));
    }

    private void updateNextWeekButton() {
        // The week's calendar stands on the following Monday, which gives the next week's number.
        int nextWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        btnNextWeek.setText("Week " + String.valueOf(nextWeek));
    }

    private void updateWeekHeader() {
        // The week number is read from week, but the year is read from the calendar field.
        String description = "Week " + String.valueOf(week.weekOfYear) + " - " + calendar.get(Calendar.YEAR) + "\n" + week.dateFrom + " - " + week.dateTo;
        txtThisWeek.setText(description);
    }

    private void updateDayTitles() {
        // week.days holds one display string per column, with index 0 for Monday through 6 for
        // Sunday, as labelled here.
        txtMonTitle.setText(formatDayTitle("Mon", week.days[0]));
        txtTueTitle.setText(formatDayTitle("Tue", week.days[1]));
        txtWedTitle.setText(formatDayTitle("Wed", week.days[2]));
        txtThuTitle.setText(formatDayTitle("Thu", week.days[3]));
        txtFriTitle.setText(formatDayTitle("Fri", week.days[4]));
        txtSatTitle.setText(formatDayTitle("Sat", week.days[5]));
        txtSunTitle.setText(formatDayTitle("Sun", week.days[6]));
    }

    private static CharSequence formatDayTitle(String day, String value) {
        SpannableString text = new SpannableString(day + "\n" + value);

        // the date line is shown smaller than the day name
        text.setSpan(new RelativeSizeSpan(0.6F), day.length() + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    @Override
    public void onTimeRegistered(DayHours item) {
        // Clears the adapter's selection before the rows change.
        jobAdapter.selectedPosition = -1;
        Boolean isExistsInList = false;
        // Matches by job code ignoring case. An existing row takes the new hours array by
        // reference; otherwise the item is appended as a new row.
        for (DayHours job : jobAdapter.items) {
            if (job.label.equalsIgnoreCase(item.label)) {
                isExistsInList = true;
                job.hours = item.hours;
                break;
            }
        }
        if (!isExistsInList)
            jobAdapter.items.add(item);
        jobAdapter.notifyDataSetChanged();

        // Totals are recomputed over every row rather than adjusted by the change. Example: rows
        // [8,0,4,0,0,0,0] and [0,2,0,0,0,0,0] give day totals [8,2,4,0,0,0,0] and a week total of
        // 14.
        double[] dayTotals = {0, 0, 0, 0, 0, 0, 0};
        double weekTotal = 0;
        for (int i = 0; i < jobAdapter.items.size(); i++) {
            for (int j = 0; j < 7; j++) {
                dayTotals[j] += jobAdapter.items.get(i).hours[j];
                weekTotal += jobAdapter.items.get(i).hours[j];
            }
        }
        // Goes through the adapter's listener rather than calling onTotalsChanged directly, so the
        // totals reach whichever listener the adapter holds.
        jobAdapter.listener.onTotalsChanged(dayTotals, weekTotal);
        // The item is appended to week.jobs even when its row already existed, and it is marked as
        // changed so the next send includes it.
        week.jobs.add(item);
        week.addUpdatedJob(item);
    }

    @Override
    public void onTotalsChanged(double[] dayTotals, double weekTotal) {
        // Reads indexes 0 to 6 of dayTotals, with index 0 for Monday as in the day titles.
        txtTotalMonTitle.setText(String.valueOf(dayTotals[0]));
        txtTotalTueTitle.setText(String.valueOf(dayTotals[1]));
        txtTotalWedTitle.setText(String.valueOf(dayTotals[2]));
        txtTotalThuTitle.setText(String.valueOf(dayTotals[3]));
        txtTotalFriTitle.setText(String.valueOf(dayTotals[4]));
        txtTotalSatTitle.setText(String.valueOf(dayTotals[5]));
        txtTotalSunTitle.setText(String.valueOf(dayTotals[6]));
        txtTotalWeekTitle.setText(String.valueOf(weekTotal));
        // Kept so that later edit dialogs open with the current totals.
        this.dayTotals = dayTotals;
        this.weekTotal = weekTotal;
    }

    @Override
    public void onEntryRemoved(DayHours item) {
        // Zeros every day instead of taking the row out of the pending list, so the next send
        // writes zero for each day of this job code.
        item.hours = new double[]{0, 0, 0, 0, 0, 0, 0};
        week.addUpdatedJob(item);
    }

    @Override
    public void onEntryClicked(DayHours item) {
        AddTimeRegisterDialogFragment addTimeRegisterDialogFragment;
        // The dialog gets only the clicked row as its job code list, together with the shared week
        // and the current totals.
        List<DayHours> jobCodes = new ArrayList<>();
        jobCodes.add(item);
        addTimeRegisterDialogFragment = AddTimeRegisterDialogFragment.newInstance();
        addTimeRegisterDialogFragment.timeRegister = week;
        addTimeRegisterDialogFragment.setListener(this);
        addTimeRegisterDialogFragment.projectRmtdbName = projectRmtdbName;
        addTimeRegisterDialogFragment.jobCodes = jobCodes;
        addTimeRegisterDialogFragment.setHoursAndTotal(dayTotals, weekTotal);
        addTimeRegisterDialogFragment.show(requireActivity().getSupportFragmentManager().beginTransaction(), "AddTimeRegisterDialogFragment");
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnAddListItem)
    public void btnAddListItem() {
        // Job codes are fetched on each press, and the dialog opens from onPostExecute once they
        // arrive.
        new JobCodesFetchTask().execute();
    }

    /**
     * Posts every row in week.updatedJobs. onPreExecute and onPostExecute run on the main thread,
     * while doInBackground runs on a worker thread.
     */
    final class SendTimeDataTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        private Response response = null;
        private String responseBody = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            return sendTimeEntries();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // success is checked first, so response is never read when the request failed and
            // response stayed null. A 302 only closes the progress dialog, with no banner and the
            // pending list kept.
            if (success && this.response.code() == 302) {
                progressDialog.dismiss();
            } else {
                if (success && this.response.code() == 200) {
                    try {
                        StringBuilder stringBuilder = new StringBuilder(this.responseBody);
                        try {
                            JSONObject json = new JSONObject(stringBuilder.toString());
                            Log.d("setTimeOutput", json.toString());
                            // The first output parameter must read "1" for success. Only then is
                            // the pending list emptied, which lets week navigation proceed without
                            // the prompt.
                            if (json.getJSONArray("parameters").get(0).toString().equalsIgnoreCase("1")) {
                                com.notice.banner.Banner.with(activity);
                                com.notice.banner.Banner.setStyle(com.notice.banner.BannerStyle.SUCCESS);
                                com.notice.banner.Banner.setMessage("Data sent!");
                                com.notice.banner.Banner.setDuration(com.notice.banner.BannerDuration.LONG);
                                com.notice.banner.Banner.show();
                                week.updatedJobs = new ArrayList<>();
                            } else {
                                com.notice.banner.Banner.with(activity);
                                com.notice.banner.Banner.setStyle(com.notice.banner.BannerStyle.ERROR);
                                com.notice.banner.Banner.setMessage("Error sending data occurred!");
                                com.notice.banner.Banner.setDuration(com.notice.banner.BannerDuration.LONG);
                                com.notice.banner.Banner.show();
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or that lacks the parameters array, ends
                            // here without a banner; the progress dialog is still closed below.
                            e.printStackTrace();
                        }
                    } catch (StringIndexOutOfBoundsException ex) {
                        Log.e(TAG, ex.getLocalizedMessage());
                    }
                    progressDialog.dismiss();
                } else {
                    // Reached when the request failed, or when any status other than 200 or 302
                    // came back.
                    progressDialog.dismiss();
                    com.notice.banner.Banner.with(activity);
                    com.notice.banner.Banner.setStyle(com.notice.banner.BannerStyle.ERROR);
                    com.notice.banner.Banner.setMessage("Error sending data occurred!");
                    com.notice.banner.Banner.setDuration(com.notice.banner.BannerDuration.LONG);
                    com.notice.banner.Banner.show();
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity, R.style.LoaderProgressDialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Jobs Sending...");
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
        }

        /**
         * Builds one call with three parameters: the user name, the items array sent as a JSON
         * string of type longchar, and an integer output.
         */
        private Boolean sendTimeEntries() {
            String sessionKey = DatabaseManager.settings.getUsername();
            JSONObject props = new JSONObject();
            try {
                props.put("procedure", "mobile/setTimeRegistration2.p");
                JSONArray params = new JSONArray();
                JSONArray items = new JSONArray();
                // Each changed row adds one entry per index of week.days, so n rows give n times
                // week.days.length entries.
                for (int i = 0; i < week.updatedJobs.size(); i++) {
                    DayHours updatedJob = week.updatedJobs.get(i);
                    // One entry per index of week.days, zero days included, so a day set to zero
                    // is cleared on the server. Example: a row with Mon 8 and Wed 4 gives seven
                    // entries.
                    for (int index = 0; index < week.days.length; index++) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("WorkDay", week.dayKey(index))
                                .put("empl-cde", employeeCode)
                                .put("JobCode", updatedJob.label)
                                .put("time-approved", updatedJob.hours[index]);
                        items.put(jsonObj);
                    }
                }
                // The three parameters are positional, so their order must stay as built here.
                params.put(new JSONObject().put("value", sessionKey));
                params.put(new JSONObject().put("value", items.toString()).put("dataType", "longchar"));
                params.put(new JSONObject().put("type", "output").put("dataType", "integer"));
                props.put("parameters", params);
            } catch (JSONException e) {
                Log.e(TAG, "Ops. Looks like we have json serializing problem.");
                return false;
            }
            Log.d(TAG, props.optString("procedure"));
            // The project database name is part of the path, so each project is sent to its own
            // endpoint.
            String URL = "https://timeweb.example/" + projectRmtdbName + "/rest/api";
            RequestBody body = RequestBody.create(AppConstants.jsonMediaType, props.toString());

            Request request = new Request.Builder()
                    .url(URL)
                    .post(body)
                    .build();
            try {
                // Runs synchronously on the worker thread. The body is read in full here because
                // an OkHttp body can be consumed only once, and onPostExecute needs it on the main
                // thread.
                response = PrinceApplication.getInstance().httpClient.newCall(request).execute();
                responseBody = response.body().string();
            } catch (IOException e) {
                progressDialog.dismiss();
                return false;
            }
            return true;
        }

    }

    /**
     * Fetches the job code list and opens the edit dialog with it, reusing grid rows where the
     * codes match.
     */
    final class JobCodesFetchTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        private Response response = null;
        private String responseBody = null;

        @Override
        protected Boolean doInBackground(Void... Void) {
            return fetchJobCodes();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // As in SendTimeDataTask, success guards the read of response, and a 302 closes the
            // progress dialog without any message.
            if (success && this.response.code() == 302) {
                progressDialog.dismiss();
            } else {
                if (success && this.response.code() == 200) {
                    try {
                        JSONObject json;
                        JSONArray ttData;
                        try {
                            // Each parse failure below closes the progress dialog and returns
                            // without a banner.
                            if (this.responseBody == null) {
                                progressDialog.dismiss();
                                return;
                            }
                            StringBuilder stringBuilder = new StringBuilder(this.responseBody);
                            json = new JSONObject(stringBuilder.toString());
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            return;
                        }
                        try {
                            ttData = json.getJSONArray("parameters")
                                    .getJSONObject(0)
                                    .getJSONArray("ttData");
                            // The ResetRecords value is discarded, but a missing ttMeta array or
                            // key throws and so aborts the whole fetch.
                            json.getJSONArray("parameters")
                                    .getJSONObject(0)
                                    .getJSONArray("ttMeta")
                                    .getJSONObject(0)
                                    .getBoolean("ResetRecords");
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            return;
                        }
                        if (ttData == null) {
                            progressDialog.dismiss();
                            return;
                        }
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.serializeNulls();
                        gsonBuilder.setLenient();
                        Gson gson = gsonBuilder.create();
                        // Gson maps each ttData object to a JobCodeRecord through this list type;
                        // the lenient setting relaxes JSON syntax.
                        Type builderType = new TypeToken<List<JobCodeRecord>>() {
                        }.getType();
                        List<JobCodeRecord> fetchedData = gson.fromJson(ttData.toString(), builderType);
                        // An empty list closes the progress dialog without opening any dialog or
                        // banner.
                        if (fetchedData != null && fetchedData.size() > 0) {
                            Log.d(TAG, fetchedData.size() + " items fetched.");
                            List<DayHours> recyclerData = new ArrayList<>();
                            for (JobCodeRecord record : fetchedData) {
                                Boolean isExists = false;
                                // A code that already has a row in the grid reuses that DayHours
                                // object, hours included, so the dialog starts from what is shown;
                                // any other code gets a new empty row.
                                for (DayHours dayHours : jobAdapter.items) {
                                    if (dayHours.label.equalsIgnoreCase(record.jobCode)) {
                                        recyclerData.add(dayHours);
                                        isExists = true;
                                        break;
                                    }
                                }
                                if (!isExists)
                                    recyclerData.add(new DayHours(record.jobCode));
                            }
                            AddTimeRegisterDialogFragment addTimeRegisterDialogFragment;
                            // The dialog is shown before jobCodes is assigned. show() only commits
                            // a transaction, which the fragment manager runs later on the main
                            // thread.
                            addTimeRegisterDialogFragment = AddTimeRegisterDialogFragment.newInstance();
                            addTimeRegisterDialogFragment.timeRegister = week;
                            addTimeRegisterDialogFragment.setListener(TimeRegistrationFragment.this);
                            addTimeRegisterDialogFragment.projectRmtdbName = projectRmtdbName;
                            addTimeRegisterDialogFragment.setHoursAndTotal(dayTotals, weekTotal);
                            addTimeRegisterDialogFragment.show(requireActivity().getSupportFragmentManager().beginTransaction(), "AddTimeRegisterDialogFragment");
                            if (recyclerData.size() == 0) {
                                List<DayHours> jobCodes = new ArrayList<>();
                                DayHours nonExistedJobCode = new DayHours("180536");
                                nonExistedJobCode.hours = new double[]{0, 0, 0, 0, 0, 0, 0};
                                jobCodes.add(nonExistedJobCode);
                                addTimeRegisterDialogFragment.jobCodes = jobCodes;
                            } else
                                addTimeRegisterDialogFragment.jobCodes = recyclerData;
                        }
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                    progressDialog.dismiss();
                } else {
                    // A failed request or any other status shows the error banner after closing
                    // the progress dialog.
                    progressDialog.dismiss();
                    com.notice.banner.Banner.with(activity);
                    com.notice.banner.Banner.setStyle(com.notice.banner.BannerStyle.ERROR);
                    com.notice.banner.Banner.setMessage("Error getting job codes occurred!");
                    com.notice.banner.Banner.setDuration(com.notice.banner.BannerDuration.LONG);
                    com.notice.banner.Banner.show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity, R.style.LoaderProgressDialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Job Codes Fetching...");
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
        }

        /**
         * Request parameters are the user name, "", 0, 1 and a dataset output, in this order.
         */
        private Boolean fetchJobCodes() {
            // The stored user name is the first parameter, as in the send task.
            String sessionKey = DatabaseManager.settings.getUsername();
            JSONObject props = new JSONObject();
            try {
                props.put("procedure", "mobile/getJobCodes.p");
                JSONArray params = new JSONArray();
                params.put(new JSONObject().put("value", sessionKey));
                params.put(new JSONObject().put("value", ""));
                params.put(new JSONObject().put("value", 0));
                params.put(new JSONObject().put("value", 1));
                params.put(new JSONObject().put("type", "output").put("dataType", "dataset"));
                props.put("parameters", params);
            } catch (JSONException e) {
                Log.e(TAG, "Ops. Looks like we have json serializing problem.");
                return false;
            }
            Log.d(TAG, props.optString("procedure"));
            // Same endpoint as SendTimeDataTask; only the procedure name and the parameters
            // differ.
            String URL = "https://timeweb.example/" + projectRmtdbName + "/rest/api";
            RequestBody body = RequestBody.create(AppConstants.jsonMediaType, props.toString());

            Request request = new Request.Builder()
                    .url(URL)
                    .post(body)
                    .build();
            try {
                // Same synchronous call and full body read as in SendTimeDataTask, and an
                // IOException likewise returns false.
                response = PrinceApplication.getInstance().httpClient.newCall(request).execute();
                responseBody = response.body().string();
            } catch (IOException e) {
                progressDialog.dismiss();
                return false;
            }
            return true;
        }
    }
}
