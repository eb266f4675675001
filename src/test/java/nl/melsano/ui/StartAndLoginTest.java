package nl.melsano.ui;

import static nl.melsano.StubServerRule.logIn;
import static nl.melsano.StubServerRule.nextStarted;
import static nl.melsano.StubServerRule.submit;
import static nl.melsano.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import nl.melsano.StubServerRule;
import nl.melsano.db.DatabaseManager;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.LoginActivity;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.util.UiHelper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start, login, the drawer's dialogs and logout, through the real activities. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    @ClassRule
    public static final StubServerRule stub = new StubServerRule();

    @Test
    public void withNothingStoredTheLoginScreenShows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordShowsTheErrorAndStays() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView error = login.findViewById(R.id.txtError);

        submit(login, "jan", "");
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        error.setVisibility(View.GONE);
        submit(login, "jan", "fout");
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        assertEquals("Wrong username or password.", error.getText().toString());
        assertFalse(login.isFinishing());
        assertNull(DatabaseManager.settings.getUsername());
    }

    @Test
    public void theRightPasswordOpensTheMainScreenAndItsDialogs() {
        MainActivity main = logIn();
        assertNotNull(main.findViewById(R.id.drawer_layout));

        select(main, R.id.nav_device_informations);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("DeviceInformationsDialogFragment"));
        select(main, R.id.nav_user_information);
        DialogFragment userInformation = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("UserInformationDialogFragment");
        assertEquals("jan", ((TextView) userInformation.getView().findViewById(R.id.txtUserName)).getText().toString());
    }

    @Test
    public void logoutReturnsToTheLoginScreenAndForgetsTheUser() {
        MainActivity main = logIn();

        select(main, R.id.nav_logout);

        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("", DatabaseManager.settings.getUsername());
        assertFalse(DatabaseManager.settings.isLoggedIn());
    }

    @Test
    public void startAndStopCommandsShowAndDismissTheProgressDialog() {
        MainActivity main = logIn();

        UiHelper.startTimer("Loading");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
        UiHelper.stopTimer();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
    }

    private static void select(MainActivity main, int itemId) {
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigationView.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

}
