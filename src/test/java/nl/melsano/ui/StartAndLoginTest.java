/*
 * Exercises app start, login, drawer items, the progress dialog, the upload queue screen and
 * sending questions, through real activities against the StubServerRule server. Shared helpers log
 * in, submit the login form, idle the looper and take the next started Intent. The local select()
 * hands a menu item directly to onNavigationItemSelected and then idles. Questions are checked two
 * ways: in the server's data, read under a lock on that data object, and in the local queue's
 * status when the server URL points to a port that does not answer.
 */
package nl.melsano.ui;

import static nl.melsano.StubServerRule.idle;
import static nl.melsano.StubServerRule.logIn;
import static nl.melsano.StubServerRule.nextStarted;
import static nl.melsano.StubServerRule.submit;
import static nl.melsano.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;

import java.time.Duration;

import nl.melsano.StubServerRule;
import nl.melsano.db.DatabaseManager;
import nl.melsano.jobs.PercentageUpdateJob;
import nl.melsano.models.exception.NetworkApiRequestFailException;
import nl.melsano.models.records.FileAttachment;
import nl.melsano.models.records.ProjectRecord;
import nl.melsano.models.records.WorkItem;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.AskQuestionActivity;
import nl.melsano.ui.activity.LoginActivity;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.activity.QueueListActivity;
import nl.melsano.util.UiHelper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start, login, the drawer's items and logout, through the real activities. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    /**
     * One server for all tests in the class.
     */
    @ClassRule
    public static final StubServerRule stub = new StubServerRule();

    @Test
    public void withNothingStoredTheLoginScreenShows() {
        // With no stored user, MainActivity finishes itself during setup and starts LoginActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordShowsTheErrorAndStays() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView error = login.findViewById(R.id.txtError);

        // The empty password and the wrong one must each make the error visible. Hiding the error
        // in between ensures the second wait sees a new appearance, not the first one.
        submit(login, "jan", "");
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        error.setVisibility(View.GONE);
        submit(login, "jan", "fout");
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        assertEquals("Wrong username or password.", error.getText().toString());
        assertFalse(login.isFinishing());
        // A failed login stores no username, so the setting stays null.
        assertNull(DatabaseManager.settings.getUsername());
    }

    @Test
    public void theRightPasswordOpensTheMainScreenAndItsDialogs() {
        MainActivity main = logIn();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertNotNull(drawer);

        // Opened by a swipe, the drawer closes on a choice.
        drawer.openDrawer(GravityCompat.START, false);
        // The device-information dialog is looked up by its fragment tag once the choice has been
        // handled.
        select(main, R.id.nav_device_informations);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("DeviceInformationsDialogFragment"));
        // Sixty frames of 16 ms give about one second of animation time. computeScroll advances
        // the drawer's slide on each frame so that the close can complete.
        for (int frame = 0; frame < 60; frame++) {
            // The slide moves as frames are drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        select(main, R.id.nav_user_information);
        DialogFragment userInformation = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("UserInformationDialogFragment");
        // The dialog shows the name logIn() used.
        assertEquals("jan", ((TextView) userInformation.getView().findViewById(R.id.txtUserName)).getText().toString());
    }

    @Test
    public void logoutReturnsToTheLoginScreenAndForgetsTheUser() {
        MainActivity main = logIn();

        select(main, R.id.nav_logout);

        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Logout leaves the username as the empty string, not null as after the failed logins
        // above.
        assertEquals("", DatabaseManager.settings.getUsername());
        assertFalse(DatabaseManager.settings.isLoggedIn());
    }

    @Test
    public void startAndStopCommandsShowAndDismissTheProgressDialog() {
        MainActivity main = logIn();

        // UiHelper's calls are static. The ProgressDialog fragment appears on, and leaves, the
        // main activity only after the looper idles.
        UiHelper.startTimer("Loading");
        idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
        UiHelper.stopTimer();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
    }

    @Test
    public void theQueueListShowsTheQueuedUploads() {
        MainActivity main = logIn();
        FileAttachment upload = new FileAttachment();
        upload.projectRecordGuid = "P1";
        upload.description = "Lekkage flens";
        DatabaseManager.queuePunchItemUpload.insert(upload);
        // A change of an item that is not stored (any more) is listed with its own values.
        WorkItem change = new WorkItem();
        change.status = "QUEUED";
        change.projectRecordGuid = "P1";
        change.projectRmtDbName = "prj101";
        change.recordGuid = "gone";
        change.oldPercentage = 40;
        // The percentage row shows these two values as "40 → 60".
        change.newPercentage = 60;
        DatabaseManager.queueWorkfolderItemsPercentage.insert(change);

        select(main, R.id.nav_queue_list);
        // The drawer starts QueueListActivity, and the started Intent is built into the real
        // activity.
        QueueListActivity queueList = Robolectric.buildActivity(QueueListActivity.class, nextStarted()).setup().get();

        RecyclerView uploads = queueList.findViewById(R.id.queue_list_punchitem_recycler_view);
        assertEquals(1, uploads.getAdapter().getItemCount());
        assertEquals("Lekkage flens", ((TextView) uploads.getChildAt(0).findViewById(R.id.parentName)).getText().toString());
        // Child 0 of the percentage list is the row of the single queued change.
        View changed = ((RecyclerView) queueList.findViewById(R.id.queue_list_percentage_recycler_view)).getChildAt(0);
        assertEquals("40 → 60", ((TextView) changed.findViewById(R.id.changeDescription)).getText().toString());
        assertEquals("QUEUED", ((TextView) changed.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void aQuestionAskedFromTheDrawerReachesTheServer() {
        MainActivity main = logIn();

        select(main, R.id.nav_ask_question);
        AskQuestionActivity ask = Robolectric.buildActivity(AskQuestionActivity.class, nextStarted()).setup().get();
        ((EditText) ask.findViewById(R.id.txtQuestion)).setText("Waar is de sleutel?");
        // Sending finishes the activity at once, while the question reaches the server
        // asynchronously, hence the wait.
        ask.findViewById(R.id.btnSendQuestion).performClick();

        assertTrue(ask.isFinishing());
        waitFor(() -> {
            // The server's data object is read under a lock on itself, as every access to it in
            // these tests is.
            synchronized (stub.server.data()) {
                JsonArray questions = stub.server.data().getAsJsonArray("questions");
                return questions != null && questions.size() == 1
                        && questions.get(0).getAsJsonObject().get("Question").getAsString().equals("Waar is de sleutel?");
            }
        });
    }

    @Test
    public void aQuestionTheServerCannotBeReachedForIsKeptToTryAgain() {
        ProjectRecord question = new ProjectRecord();
        question.user = "jan";
        question.questionText = "Waar is de sleutel?";
        // The question goes directly into the local question queue, and its id is handed to the
        // job.
        long id = DatabaseManager.queueAskQuestion.insert(question);
        String url = System.getProperty("server.url");
        // Nothing answers on port 1 of localhost, so the job's request fails. The previous URL is
        // put back in finally so later tests reach the server again.
        System.setProperty("server.url", "http://127.0.0.1:1/");
        try {
            // onRun must throw NetworkApiRequestFailException; reaching fail() means it returned
            // normally.
            new PercentageUpdateJob(id).onRun();
            fail();
        } catch (NetworkApiRequestFailException expected) {
            // After the failure, the record is still in the queue with status RETRY.
            assertEquals("RETRY", DatabaseManager.queueAskQuestion.findById(id).status);
        } finally {
            System.setProperty("server.url", url);
        }
    }

    private static void select(MainActivity main, int itemId) {
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        // Calls the listener directly, as a tap on the menu item would, then idles so the
        // resulting transactions and starts take effect.
        main.onNavigationItemSelected(navigationView.getMenu().findItem(itemId));
        idle();
    }

}
