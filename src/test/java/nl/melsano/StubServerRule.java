package nl.melsano;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import nl.melsano.princetime.R;
import nl.melsano.ui.activity.LoginActivity;
import nl.melsano.ui.activity.MainActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Starts the stand-in server with its sample data before a test class, and points the app's http
 * client at it (server.url) before the application starts. Use as a static @ClassRule.
 */
public class StubServerRule extends ExternalResource {

    public StubServer server;

    @Override
    protected void before() throws IOException {
        server = StubServer.start(0, Paths.get("stubs/server/sample-data.json"));
        System.setProperty("server.url", "http://127.0.0.1:" + server.port() + "/");
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("server.url");
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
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

    /** As logIn, giving the main screen's controller, to pause and resume it. */
    public static ActivityController<MainActivity> logInAndStart() {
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

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
