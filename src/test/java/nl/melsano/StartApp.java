/*
 * Runs as one Robolectric test that opens the app against the StubServer and reports what it
 * shows. The static rule starts that server and sets server.url. start() builds MainActivity and
 * follows each finishing activity to the one it started. If a login property is given and the
 * login screen is reached, it submits the credentials and follows again. It then lets the main
 * looper run for three seconds, draws the window to target/screen.png at 720x1280 and prints the
 * visible texts, depth first.
 */
package nl.melsano;

import static nl.melsano.StubServerRule.nextStarted;
import static nl.melsano.StubServerRule.submit;
import static nl.melsano.StubServerRule.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import nl.melsano.princetime.R;
import nl.melsano.ui.activity.MainActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README), not a test: starts the stand-in server with its sample data,
 * launches the app under Robolectric pointed at it, and follows the screens it opens. With
 * -Dlogin=user:password it logs in on the login screen first. Writes target/screen.png of the screen
 * that came up and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Static, so before() starts the server and sets server.url once, before the test method runs.
     */
    @ClassRule
    public static final StubServerRule stub = new StubServerRule();

    @Test
    public void start() throws IOException {
        // setup() drives the activity through create, start, resume and visible. If it finishes in
        // the process, follow() moves on to what it started.
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = follow(screen);
        String login = System.getProperty("login");
        // The property is only used when the screen reached has a login button; otherwise it is
        // ignored.
        if (login != null && screen.findViewById(R.id.btnLogin) != null) {
            // Splits at the first colon, so "user:pa:ss" gives user "user" and password "pa:ss". A
            // value with no colon makes substring(0, -1) throw.
            submit(screen, login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
            // The lambda needs an effectively final variable, and screen is reassigned below.
            Activity loginScreen = screen;
            // Success shows as finishing, failure as a visible error text. On failure follow()
            // returns the login screen unchanged. waitFor fails after 30 s.
            waitFor(() -> loginScreen.isFinishing() || loginScreen.findViewById(R.id.txtError).getVisibility() == View.VISIBLE);
            screen = follow(screen);
        }
        // Let the first screen's loaders deliver.
        long end = System.currentTimeMillis() + 3000;
        // The condition depends only on time. waitFor keeps idling the main looper every 20 ms
        // until then, well inside its 30 s limit.
        waitFor(() -> System.currentTimeMillis() > end);

        View root = screen.getWindow().getDecorView();
        // The decor view is measured and laid out explicitly at the bitmap's size, so the drawing
        // fills the 720x1280 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target must already exist, or FileOutputStream throws and the run fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (target/screen.png)");
        printTexts(root);
    }

    /** The activity that a finishing screen started, built and shown. */
    private static Activity follow(Activity screen) {
        // Recursion ends at the first screen that is not finishing. A chain of finishing screens
        // is followed one started intent at a time.
        if (!screen.isFinishing()) {
            return screen;
        }
        Intent next = nextStarted();
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return follow(Robolectric.buildActivity(type, next).setup().get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint, shown in brackets, so empty input fields still
            // appear in the listing.
            if (textView.getText().length() > 0) {
                System.out.println("  " + textView.getText());
            } else if (textView.getHint() != null) {
                System.out.println("  [" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
