/*
 * Walks the time-registration screens: the project list and its search, the employees of project
 * 101, and the week grid of employee 1003. Shown hours and totals are checked against the server's
 * timeRegistrations. Setup computes this week's Monday-to-Sunday dates, replaces 1003's server
 * rows with three seeded ones, logs in and waits for the two projects. Helpers find the current
 * fragment's list, click rows or their buttons, turn NumberPickers through their internal setter,
 * and read or write server rows under a lock on the server's data.
 */
package nl.melsano.ui;

import static nl.melsano.StubServerRule.click;
import static nl.melsano.StubServerRule.column;
import static nl.melsano.StubServerRule.fragment;
import static nl.melsano.StubServerRule.idle;
import static nl.melsano.StubServerRule.logIn;
import static nl.melsano.StubServerRule.row;
import static nl.melsano.StubServerRule.text;
import static nl.melsano.StubServerRule.view;
import static nl.melsano.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import okhttp3.ConnectionPool;

import nl.melsano.PrinceApplication;
import nl.melsano.StubServerRule;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.fragment.EmployeesFragment;
import nl.melsano.ui.fragment.ProjectsFragment;
import nl.melsano.ui.fragment.TimeRegistrationFragment;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Projects → employees → a week of hours, sent to the stand-in server. Employee 1003 of project 101
 * gets 8 and 6 hours on Monday and Tuesday for job 100, and 4 on Wednesday for job 200, in the
 * current week.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeRegistrationTest {

    @ClassRule
    public static final StubServerRule stub = new StubServerRule();

    /**
     * Holds the yyyy-MM-dd dates of Monday to Sunday of the current week, used as WorkDay values.
     */
    private final String[] days = new String[7];
    private MainActivity main;

    @Before
    public void seedTheWeekAndLogIn() {
        Calendar calendar = Calendar.getInstance();
        // Monday must be the first day of the week before DAY_OF_WEEK is set. Otherwise, on a
        // Sunday, a Sunday-first calendar would move to the next day instead of back to that
        // week's Monday.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        for (int i = 0; i < 7; i++) {
            days[i] = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
            calendar.add(Calendar.DATE, 1);
        }
        // The iterator's remove drops every existing row of 1003, so each test starts from exactly
        // the three seeded rows.
        synchronized (stub.server.data()) {
            JsonArray hours = hours();
            for (Iterator<JsonElement> it = hours.iterator(); it.hasNext(); ) {
                if (it.next().getAsJsonObject().get("empl-cde").getAsString().equals("1003")) {
                    it.remove();
                }
            }
            hours.add(hour("100", days[0], 8));
            hours.add(hour("100", days[1], 6));
            hours.add(hour("200", days[2], 4));
        }
        main = logIn();
        // Login opens the project list; two rows mean it has loaded from the server.
        waitFor(() -> list().getAdapter().getItemCount() == 2);
    }

    @Test
    public void projectsAreListedAndSearched() {
        assertEquals(Arrays.asList("101", "102"), column(list(), R.id.txtNum));

        click(main, R.id.btnSearchExpand);
        // "Delf" matches only project 102. An empty query sent through the keyboard action brings
        // both back, and Close after a search restores the full list as well.
        search("Delf", R.id.btnSearch);
        waitForNumbers("102");

        search("", 0);
        waitForNumbers("101", "102");

        search("Delf", R.id.btnSearch);
        waitForNumbers("102");
        click(main, R.id.btnClose);
        waitForNumbers("101", "102");
    }

    @Test
    public void employeesOfAProjectAreListedAndEachSearchStartsFromAll() {
        openEmployees();
        assertEquals(Arrays.asList("1001", "1002", "1003"), column(list(), R.id.txtNum));

        click(main, R.id.btnSearchExpand);
        // Each search filters the full list: "bak" finds 1001 even right after "jans" had narrowed
        // the list to 1003.
        search("jans", R.id.btnSearch);
        waitForNumbers("1003");
        search("bak", R.id.btnSearch);
        waitForNumbers("1001");

        search("nobody", R.id.btnSearch);
        // A search with no match empties the list and shows a toast with a custom view, so the
        // text is read from that view.
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals("No employee found!", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void theWeekShowsHoursPerJobCodeWithTotalsAndMovesBetweenWeeks() {
        openWeek();
        // There is one row per job code. The Monday column shows 8.0 for job 100 and 0.0 for job
        // 200.
        assertEquals(Arrays.asList("100", "200"), column(list(), R.id.txtName));
        assertEquals(Arrays.asList("8.0", "0.0"), column(list(), R.id.txtDay0));
        assertEquals("4.0", text(main, R.id.txtTotalWedTitle));
        // Wednesday's total is job 200's 4.0, and the week total is 8 + 6 + 4 = 18.0.
        assertEquals("18.0", text(main, R.id.txtTotalWeekTitle));
        String thisWeek = text(main, R.id.thisWeekText);

        // The next week has no rows. Going back restores this week's label and both rows.
        click(main, R.id.nextWeekButton);
        waitFor(() -> !text(main, R.id.thisWeekText).equals(thisWeek));
        assertEquals(0, list().getAdapter().getItemCount());
        click(main, R.id.previousWeekButton);
        waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertEquals(thisWeek, text(main, R.id.thisWeekText));

        // After deleting row 0 and confirming, moving to another week brings up a popup asking to
        // commit the unsent change.
        clickRow(0, R.id.delete_button);
        popup().getView().findViewById(R.id.btnYes).performClick();
        click(main, R.id.nextWeekButton);
        assertEquals("YOU DIDN'T COMMIT SOME JOBS. DO YOU WANT TO COMMIT?",
                ((TextView) popup().getView().findViewById(R.id.popupTitle)).getText().toString());
    }

    @Test
    public void hoursAreAddedEditedAndDeletedWithTheTotalsFollowing() {
        openWeek();

        // Adding job 300 with Picker6 at 3 makes the Friday total 3.0 and the week total 18 + 3 =
        // 21.0.
        click(main, R.id.btnAddListItem);
        DialogFragment dialog = dialog();
        NumberPicker jobCodes = dialog.getView().findViewById(R.id.Picker1);
        pick(jobCodes, Arrays.asList(jobCodes.getDisplayedValues()).indexOf("300"));
        pick(dialog.getView().findViewById(R.id.Picker6), 3);
        dialog.getView().findViewById(R.id.btnAddCompleted).performClick();
        idle();
        assertEquals(Arrays.asList("100", "200", "300"), column(list(), R.id.txtName));
        assertEquals("3.0", text(main, R.id.txtTotalFriTitle));
        assertEquals("21.0", text(main, R.id.txtTotalWeekTitle));

        // Editing row 0 (job 100) with Picker3 at 2 changes its Tuesday from 6 to 2, so the week
        // drops from 21 to 17.0.
        clickRow(0, 0);
        dialog = dialog();
        pick(dialog.getView().findViewById(R.id.Picker3), 2);
        dialog.getView().findViewById(R.id.btnAddCompleted).performClick();
        idle();
        assertEquals("2.0", column(list(), R.id.txtDay1).get(0));
        assertEquals("17.0", text(main, R.id.txtTotalWeekTitle));

        // Deleting job 200 removes its 4 hours: the Wednesday total becomes 0.0 and the week 17 -
        // 4 = 13.0.
        clickRow(1, R.id.delete_button);
        popup().getView().findViewById(R.id.btnYes).performClick();
        idle();
        assertEquals(Arrays.asList("100", "300"), column(list(), R.id.txtName));
        assertEquals("0.0", text(main, R.id.txtTotalWedTitle));
        assertEquals("13.0", text(main, R.id.txtTotalWeekTitle));
    }

    @Test
    public void theDialogPassesOnlyRealChangesAndItsTotalsFollowTheShownCode() {
        synchronized (stub.server.data()) {
            // Adds 2.5 hours on Friday for job 200.
            hours().add(hour("200", days[4], 2.5));
        }
        openWeek();
        clickRow(1, 0);
        // Cancelling the dialog must leave Friday's 2.5 as it was.
        dialog().getDialog().cancel();
        idle();
        assertEquals("2.5", column(list(), R.id.txtDay4).get(1));

        clickRow(1, 0);
        DialogFragment dialog = dialog();
        // Job 200 loses its 4 Wednesday hours but keeps Friday's 2.5, so the week is 8 + 6 + 2.5 =
        // 16.5.
        pick(dialog.getView().findViewById(R.id.Picker4), 0); // Wednesday
        dialog.getView().findViewById(R.id.btnAddCompleted).performClick();
        idle();
        assertEquals(Arrays.asList("0.0", "2.5"), Arrays.asList(column(list(), R.id.txtDay2).get(1), column(list(), R.id.txtDay4).get(1)));
        assertEquals("16.5", text(main, R.id.txtTotalWeekTitle));
        // After sending, the wait ends when the server has no nonzero row for 200 on Wednesday;
        // stored() reads a zero row and a missing row alike.
        click(main, R.id.btnAddConnection);
        waitFor(() -> stored("200", days[2]) == 0);

        click(main, R.id.btnAddListItem);
        dialog = dialog();
        pick(dialog.getView().findViewById(R.id.Picker2), 5); // Monday of the first code
        pick(dialog.getView().findViewById(R.id.Picker1), 1);
        // The new dialog's own week total must stay at 16.5 after the code picker moves to index
        // 1, even though a Monday value was set while the first code was shown.
        assertEquals("16.5", ((TextView) dialog.getView().findViewById(R.id.txtTotalWeekTitle)).getText().toString());
    }

    @Test
    public void queuedHoursAreSentAndReadBackAndAZeroClearsTheDay() {
        openWeek();
        click(main, R.id.btnAddConnection);
        // Sending before any change has been made is refused with this toast.
        assertEquals("You need to add at least one item.", ShadowToast.getTextOfLatestToast());

        clickRow(0, 0);
        DialogFragment dialog = dialog();
        // Job 100 gets 5 on Wednesday, and job 200's row is deleted.
        pick(dialog.getView().findViewById(R.id.Picker4), 5); // Wednesday
        dialog.getView().findViewById(R.id.btnAddCompleted).performClick();
        clickRow(1, R.id.delete_button);
        popup().getView().findViewById(R.id.btnYes).performClick();
        click(main, R.id.btnAddConnection);
        // The success toast uses a custom view, so the wait lasts until that view exists.
        waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null);
        assertEquals("Data sent!", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        // The server now holds 5.0 for job 100 on Wednesday and nothing nonzero for job 200 on
        // that day.
        assertEquals(5.0, stored("100", days[2]), 0);
        assertEquals(0.0, stored("200", days[2]), 0);
        // Leaving the week and coming back reloads it: only job 100 remains, with 8 + 6 + 5 =
        // 19.0.
        click(main, R.id.nextWeekButton);
        waitFor(() -> list().getAdapter().getItemCount() == 0);
        click(main, R.id.previousWeekButton);
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("5.0"), column(list(), R.id.txtDay2));
        assertEquals("19.0", text(main, R.id.txtTotalWeekTitle));
    }

    @Test
    public void openingTheEmployeesReportsUsage() {
        openEmployees();

        // Opening the employees sends both user and program statistics. The newest user record
        // must name jan and project 101.
        waitFor(() -> records("userStatistics") > 0 && records("programStatistics") > 0);
        synchronized (stub.server.data()) {
            JsonArray users = stub.server.data().getAsJsonArray("userStatistics");
            assertEquals("jan", users.get(users.size() - 1).getAsJsonObject().get("user").getAsString());
            assertEquals(101, users.get(users.size() - 1).getAsJsonObject().get("projectNum").getAsInt());
        }
        ConnectionPool pool = PrinceApplication.getInstance().httpClient.connectionPool();
        // Waits until every pooled HTTP connection is idle, so no request is still in flight when
        // the test ends.
        waitFor(() -> pool.idleConnectionCount() == pool.connectionCount());
    }

    private void openEmployees() {
        // Row 0 is project 101. The employee fragment counts as ready once it shows three rows.
        clickRow(0, 0);
        waitFor(() -> fragment(main) instanceof EmployeesFragment && list().getAdapter().getItemCount() == 3);
    }

    private void openWeek() {
        openEmployees();
        // Row 2 is employee 1003.
        clickRow(2, 0);
        waitFor(() -> fragment(main) instanceof TimeRegistrationFragment && list().getAdapter().getItemCount() == 2);
    }

    private RecyclerView list() {
        Fragment fragment = fragment(main);
        // The week grid uses its own RecyclerView id, while the project and employee lists share
        // projects_recycler_view.
        int id = fragment instanceof TimeRegistrationFragment ? R.id.context_recycler_view : R.id.projects_recycler_view;
        return fragment.getView().findViewById(id);
    }

    private void clickRow(int position, int viewId) {
        View row = row(list(), position);
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        idle();
    }

    /** Types the query and searches with the button, or with the keyboard's search action (0). */
    private void search(String query, int buttonId) {
        EditText field = (EditText) view(main, R.id.txtProjectsSearch);
        field.setText(query);
        if (buttonId == 0) {
            // Sends the search action straight to the field, as the keyboard would.
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else {
            click(main, buttonId);
        }
    }

    private void waitForNumbers(String... numbers) {
        waitFor(() -> column(list(), R.id.txtNum).equals(Arrays.asList(numbers)));
    }

    private DialogFragment dialog() {
        // The dialog fragment is added asynchronously and its view is created later still, so the
        // helper waits for both.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("AddTimeRegisterDialogFragment") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AddTimeRegisterDialogFragment");
        waitFor(() -> dialog.getView() != null);
        return dialog;
    }

    private DialogFragment popup() {
        // Idling first lets the popup's transaction commit; assertNotNull then fails the test if
        // no popup was shown.
        idle();
        DialogFragment popup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PopupDialogFragment");
        assertNotNull(popup);
        return popup;
    }

    /** Turns a picker as a finger would, so its listener hears it. */
    private static void pick(NumberPicker picker, int value) {
        // The public setValue passes false as this flag, so the listener would stay silent.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    private static JsonArray hours() {
        // Callers hold the lock on the server's data while they use the array.
        return stub.prj101().getAsJsonArray("timeRegistrations");
    }

    private static JsonObject hour(String jobCode, String day, double hours) {
        JsonObject row = new JsonObject();
        // RecordGuid is the job code followed by the date, so each seeded job-and-day pair gets
        // its own key.
        row.addProperty("RecordGuid", jobCode + day);
        row.addProperty("empl-cde", "1003");
        row.addProperty("JobCode", jobCode);
        row.addProperty("WorkDay", day);
        // The hours go in time-approved, which stored() reads back.
        row.addProperty("time-approved", hours);
        return row;
    }

    /**
     * Returns the hours of the first row of 1003 matching the job and day, or 0 when no row
     * matches.
     */
    private static double stored(String jobCode, String day) {
        synchronized (stub.server.data()) {
            for (Iterator<JsonElement> it = hours().iterator(); it.hasNext(); ) {
                JsonObject row = it.next().getAsJsonObject();
                if (row.get("empl-cde").getAsString().equals("1003") && row.get("JobCode").getAsString().equals(jobCode)
                        && row.get("WorkDay").getAsString().equals(day)) {
                    return row.get("time-approved").getAsDouble();
                }
            }
        }
        return 0;
    }

    private static int records(String name) {
        synchronized (stub.server.data()) {
            // Gives the number of entries the server holds under that key.
            return stub.server.data().getAsJsonArray(name).size();
        }
    }
}
