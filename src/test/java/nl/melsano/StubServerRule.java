package nl.melsano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import nl.melsano.db.DatabaseManager;
import nl.melsano.jobs.ApiUpdateJob;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.LoginActivity;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.fragment.PPProjectsFragment;
import nl.melsano.ui.fragment.WorkfoldersFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Starts the stand-in server with its sample data before a test class, and points the app's http
 * client at it (server.url) before the application starts. Use as a static @ClassRule.
 */
public class StubServerRule extends ExternalResource {

    // Records of the sample data (stubs/server/sample-data.json).
    public static final String PROJECT_101 = "92f2ea23-fc2c-555a-bde4-aeec8585c6f3";
    public static final String WORKFOLDER_4101 = "3a6c8bc6-fca9-5a55-90c6-8177de932d59";
    public static final String WORKFOLDER_4103 = "4a4e0a91-e98d-5842-8f98-ca86ff5891ea";
    /** Workfolder 4101's attachment isometric-4101.pdf. */
    public static final String ATTACHMENT_4101 = "eb9d69ae-f20a-5599-b05c-f6f70b0c9819";

    public StubServer server;
    private JsonObject saved;

    @Override
    protected void before() throws IOException {
        // Started on port 0; the port it actually listens on is read back with port() for
        // server.url.
        server = StubServer.start(0, Paths.get("stubs/server/sample-data.json"));
        // after() clears this again, so a later test class sets its own port.
        System.setProperty("server.url", "http://127.0.0.1:" + server.port() + "/");
    }

    /** Keeps a copy of the server's data, for restore() after a test that changes it. */
    public void save() {
        // Holds the data object's lock while copying, as every other reader and writer of it here
        // does.
        synchronized (server.data()) {
            saved = server.data().deepCopy();
        }
    }

    /** Puts the data saved by save() back. */
    public void restore() {
        synchronized (server.data()) {
            // The same JsonObject is emptied and refilled; copying saved again keeps it unchanged
            // for a later restore().
            server.data().keySet().clear();
            for (Map.Entry<String, JsonElement> entry : saved.deepCopy().entrySet()) {
                server.data().add(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The data of the stand-in's database prj101, project 101's. */
    public JsonObject prj101() {
        return server.data().getAsJsonObject("databases").getAsJsonObject("prj101");
    }

    /** The attachment of prj101 whose field has this value, as the stand-in holds it. */
    public JsonObject attachment(String field, String value) {
        synchronized (server.data()) {
            for (JsonElement element : prj101().getAsJsonArray("attachments")) {
                if (element.getAsJsonObject().get(field).getAsString().equals(value)) {
                    return element.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no attachment " + value);
    }

    /** The bytes that the stand-in holds for an attachment of prj101. */
    public byte[] stored(String attachmentGuid) {
        synchronized (server.data()) {
            // The content is Base64 text, read with the basic decoder, which accepts no line
            // breaks.
            return Base64.getDecoder().decode(attachment("RecordGuid", attachmentGuid).get("content").getAsString());
        }
    }

    /** A copy of the item of prj101 with this code. */
    public JsonObject serverItem(String itemCode) {
        synchronized (server.data()) {
            // A copy, so a caller can keep or change it without touching the server's data.
            return prj101().getAsJsonArray("items").get(serverIndex(itemCode)).getAsJsonObject().deepCopy();
        }
    }

    /** Where the item of prj101 with this code stands in its items. */
    public int serverIndex(String itemCode) {
        JsonArray items = prj101().getAsJsonArray("items");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getAsJsonObject().get("item-cde").getAsString().equals(itemCode)) {
                return i;
            }
        }
        throw new AssertionError("no item " + itemCode);
    }

    /** Changes a row of prj101's table on the server, stamped now so that the next sync sends it. */
    public void change(String table, String recordGuid, String key, Object value) {
        // Waits 5 ms first, so that the new stamp, kept to the millisecond, is later than any
        // stamp made just before.
        LockSupport.parkNanos(5_000_000);
        synchronized (server.data()) {
            for (JsonElement element : prj101().getAsJsonArray(table)) {
                JsonObject row = element.getAsJsonObject();
                if (row.get("RecordGuid").getAsString().equals(recordGuid)) {
                    // Gson turns any value type into JSON; every row with this RecordGuid is
                    // changed.
                    row.add(key, new Gson().toJsonTree(value));
                    // Local time without a zone, in the same pattern as the other DateTimeMd
                    // values.
                    row.addProperty("DateTimeMd", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")));
                }
            }
        }
    }

    /** Runs one pass of the sync job when the given period is due; gives the next period. */
    public static long sync(long period) {
        // Period and current period are set to the same value before the run; the job may change
        // the period, and that value is returned.
        DatabaseManager.settings.setSchedulerPeriod(period);
        DatabaseManager.settings.setSchedulerCurrentPeriod(period);
        new ApiUpdateJob(ApiUpdateJob.API_UPDATE_JOB).onRun();
        return DatabaseManager.settings.getSchedulerPeriod();
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("server.url");
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 30 s; the 20 ms sleep between looper runs lets background threads move
        // on.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in as jan on the login screen and shows the main screen that it opens. */
    public static MainActivity logIn() {
        return logInAndStart().get();
    }

    /**
     * As logIn, giving the main screen's controller, to pause and resume it. The app gets an event
     * bus of its own: the default one is static, and would keep an earlier test's subscribers and
     * its main-thread deliveries that the end of that test cut off.
     */
    public static ActivityController<MainActivity> logInAndStart() {
        // Cleared before any screen is built, so the app's first EventBus.getDefault() creates a
        // new bus.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, "jan", "geheim1");
        // LoginActivity finishes only after a good login; otherwise this times out after 30 s.
        waitFor(login::isFinishing);
        // Built from the intent that the login screen started, so it carries that intent's extras.
        return Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
    }

    /**
     * Fills both fields and taps login; it does not wait for the result.
     */
    public static void submit(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    public static Intent nextStarted() {
        // Robolectric takes the intent off its queue, so each started activity is returned once;
        // null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Gives the device usable external storage and 400 MB of free internal storage. FileProvider
     * keeps its roots in a static map, which would still hold an earlier test's folders, so that is
     * emptied too.
     */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With Robolectric's 4096-byte blocks, 100000 free blocks are about 400 MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200000, 100000, 100000);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Lays the list out on a large screen and gives the row at position. */
    public static View row(RecyclerView list, int position) {
        // Rows past the first 4000 px are not bound, and findViewHolderForAdapterPosition gives
        // null for them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the view id in the list's row at position. */
    public static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** The texts of the view id in each row of the list, read from this one list. */
    public static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(list, i, id));
        }
        return texts;
    }

    // The screen as it is on a (main) activity: each look-up below runs the main looper first,
    // through fragment(), and finds the view anew in the fragment shown in fragment_container.

    /** Runs the main looper until it has nothing left to do now. */
    public static void idle() {
        // Runs only the tasks due at the current clock time; delayed tasks wait until the clock
        // moves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the drawer's item, as a tap on it would. */
    public static void select(Activity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Runs what the pick posted, so that it takes effect before this returns.
        idle();
    }

    /** The fragment that the activity shows in its fragment_container, after the looper has run. */
    public static Fragment fragment(FragmentActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The view of fragment(activity), or null while there is none. */
    public static View fragmentView(FragmentActivity activity) {
        Fragment fragment = fragment(activity);
        return fragment == null ? null : fragment.getView();
    }

    public static View view(FragmentActivity activity, int id) {
        return fragmentView(activity).findViewById(id);
    }

    public static String text(FragmentActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    public static void click(FragmentActivity activity, int id) {
        view(activity, id).performClick();
        idle();
    }

    public static RecyclerView list(FragmentActivity activity, int listId) {
        return (RecyclerView) view(activity, listId);
    }

    public static int count(FragmentActivity activity, int listId) {
        return list(activity, listId).getAdapter().getItemCount();
    }

    public static View row(FragmentActivity activity, int listId, int position) {
        return row(list(activity, listId), position);
    }

    public static void clickRow(FragmentActivity activity, int listId, int position) {
        row(activity, listId, position).performClick();
        idle();
    }

    /** Taps the view id in the list's row at position. */
    public static void click(FragmentActivity activity, int listId, int position, int id) {
        row(activity, listId, position).findViewById(id).performClick();
        idle();
    }

    public static String text(FragmentActivity activity, int listId, int position, int id) {
        return text(list(activity, listId), position, id);
    }

    /** As column(list, id), but finding the list anew, after the looper has run, for each row. */
    public static List<String> column(FragmentActivity activity, int listId, int id) {
        List<String> texts = new ArrayList<>();
        // count() runs the looper and looks the list up again on every pass, so a list that
        // changes is followed.
        for (int i = 0; i < count(activity, listId); i++) {
            texts.add(text(activity, listId, i, id));
        }
        return texts;
    }

    /** Opens the drawer's Workfolders, and waits for jan's two workfolder projects (101 and 102). */
    public static void showWorkfolderProjects(MainActivity main) {
        select(main, R.id.nav_workfolders);
        // fragmentView is checked first, because count() reads the list from the fragment's view.
        waitFor(() -> fragmentView(main) != null && fragment(main) instanceof PPProjectsFragment
                && count(main, R.id.projects_recycler_view) == 2);
    }

    /**
     * On the workfolder projects, opens project 101 with its Workfolders button, and waits for the
     * sync that this starts to store the items of workfolder 4101.
     */
    public static void openProject101(MainActivity main) {
        clickRow(main, R.id.projects_recycler_view, 0);
        click(main, R.id.projects_recycler_view, 0, R.id.btnWorkfolders);
        // Waits for all 4 items of workfolder 4101, so the caller sees a finished sync.
        waitFor(() -> fragment(main) instanceof WorkfoldersFragment
                && DatabaseManager.workfolderItems.findItemsByWorkfolder(PROJECT_101, WORKFOLDER_4101).size() == 4);
    }
}
