package nl.melsano.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import nl.melsano.StubServerRule;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.exception.LoginFailException;
import nl.melsano.models.records2.EmployeeRecord;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Login and the silent re-login, through LoginApi against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginApiTest {

    @ClassRule
    public static final StubServerRule stub = new StubServerRule();

    @Test
    public void goodCredentialsGiveASessionAndAreStored() {
        Response2<Boolean> response = new LoginApi().execute(credentials("jan", "geheim1"));

        assertEquals(Boolean.TRUE, response.data);
        assertEquals("jan", DatabaseManager.settings.getUsername());
        assertTrue(DatabaseManager.settings.isLoggedIn());
        // A call that needs the session works right after login.
        assertNull(employees().error);
    }

    @Test
    public void aWrongPasswordFailsAndStoresNothing() {
        Response2<Boolean> response = new LoginApi().execute(credentials("jan", "fout"));

        assertTrue(response.error instanceof LoginFailException);
        // Null rather than "": a failed login writes no username at all.
        assertNull(DatabaseManager.settings.getUsername());
    }

    @Test
    public void anExpiredSessionLogsInAgainAndTheCallSucceeds() throws IOException {
        new LoginApi().execute(credentials("jan", "geheim1"));
        // The new server takes the same port, so the app's server.url still reaches it, but the
        // session from the login above is gone.
        int port = stub.server.port();
        stub.server.stop();
        stub.server = StubServer.start(port, Paths.get("stubs/server/sample-data.json"));

        Response2<List<EmployeeRecord>> response = employees();

        assertNull(response.error);
        // prj101 holds 3 employees in the sample data, so the call went through after logging in
        // again.
        assertEquals(3, response.data.size());
    }

    private static Bundle credentials(String username, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putString("password", password);
        return bundle;
    }

    private static Response2<List<EmployeeRecord>> employees() {
        Bundle bundle = new Bundle();
        // prj101 is project 101's database on the stub server.
        bundle.putString("projectRmtdbname", "prj101");
        return new GetEmployeesApi().execute(bundle);
    }
}
