package nl.melsano;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;

import nl.melsano.princetime.R;
import nl.melsano.ui.activity.LoginActivity;
import nl.melsano.ui.activity.MainActivity;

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

    public StubServer server;
    private JsonObject saved;

    @Override
    protected void before() throws IOException {
        server = StubServer.start(0, Paths.get("stubs/server/sample-data.json"));
        System.setProperty("server.url", "http://127.0.0.1:" + server.port() + "/");
    }

    /** Keeps a copy of the server's data, for restore() after a test that changes it. */
    public void save() {
        synchronized (server.data()) {
            saved = server.data().deepCopy();
        }
    }

    /** Puts the data saved by save() back. */
    public void restore() {
        synchronized (server.data()) {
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

    /** The bytes that the stand-in holds for an attachment of prj101. */
    public byte[] stored(String attachmentGuid) {
        synchronized (server.data()) {
            for (JsonElement element : prj101().getAsJsonArray("attachments")) {
                if (element.getAsJsonObject().get("RecordGuid").getAsString().equals(attachmentGuid)) {
                    return Base64.getDecoder().decode(element.getAsJsonObject().get("content").getAsString());
                }
            }
        }
        throw new AssertionError("no attachment " + attachmentGuid);
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("server.url");
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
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
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, "jan", "geheim1");
        waitFor(login::isFinishing);
        return Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
    }

    public static void submit(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Gives the device usable external storage and 400 MB of free internal storage. FileProvider
     * keeps its roots in a static map, which would still hold an earlier test's folders, so that is
     * emptied too.
     */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200000, 100000, 100000);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Lays the list out on a large screen and gives the row at position. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
