/*
 * Checks LoginApi and the one-time re-login in GetEmployeesApi.fetchList against a StubServer that
 * the class rule runs for the whole class. The tests log in with a credentials bundle, then read
 * the stored settings or fetch the employees of "prj101" to see whether a session was made and is
 * used. The last test drives several other API classes into the same failed re-login. It checks
 * which of them report an authentication error and which fall back to what is stored.
 */
package nl.melsano.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import nl.melsano.PrinceApplication;
import nl.melsano.StubServerRule;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.Response2;
import nl.melsano.models.exception.LoginFailException;
import nl.melsano.models.exception.NetworkAuthenticationFailException;
import nl.melsano.models.records.WorkItem;
import nl.melsano.models.records2.EmployeeRecord;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Login and the silent re-login, through LoginApi against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginApiTest {

    /**
     * One server instance serves every test of the class. The expired-session test replaces its
     * server field, so any test that runs after it uses the restarted server.
     */
    @ClassRule
    public static final StubServerRule stub = new StubServerRule();

    @Test
    public void goodCredentialsGiveASessionAndAreStored() {
        Response2<Boolean> response = new LoginApi().execute(credentials("jan", "geheim1"));

        assertEquals(Boolean.TRUE, response.data);
        assertEquals("jan", DatabaseManager.settings.getUsername());
        assertTrue(DatabaseManager.settings.isLoggedIn());
        // An employees call without error shows that the session from this login is sent with
        // later requests.
        assertNull(employees().error);
    }

    @Test
    public void aWrongPasswordFailsAndStoresNothing() {
        Response2<Boolean> response = new LoginApi().execute(credentials("jan", "fout"));

        assertTrue(response.error instanceof LoginFailException);
        assertNull(DatabaseManager.settings.getUsername());
    }

    @Test
    public void anExpiredSessionLogsInAgainAndTheCallSucceeds() throws IOException {
        new LoginApi().execute(credentials("jan", "geheim1"));
        // The port is kept, so the restarted server, loaded from sample-data.json, answers at the
        // address the client already uses. The session from the login above is taken as expired,
        // as the test's name has it.
        int port = stub.server.port();
        stub.server.stop();
        stub.server = StubServer.start(port, Paths.get("stubs/server/sample-data.json"));

        // This one call is expected to meet a 302, log in again with the stored credentials and
        // retry once; the three records come from the retried request.
        Response2<List<EmployeeRecord>> response = employees();

        assertNull(response.error);
        assertEquals(3, response.data.size());
    }

    /** A server that refuses the session again after each new login: every call ends. */
    @Test
    public void aSessionRefusedAgainAfterTheNewLoginEndsEachCallWithAnAuthenticationError() {
        // The login and the loads of projects, workfolders and storage run while cookies still
        // work. This puts in place the stored data that the later calls fall back on.
        new LoginApi().execute(credentials("jan", "geheim1"));
        new ProjectFetcher().loadProjects(new Bundle());
        new WorkfolderApi().syncWorkfolders(StubServerRule.PROJECT_101);
        StubServerRule.mountStorage();
        WorkItem change = new WorkItem();
        change.projectRmtDbName = "prj101";
        change.recordGuid = StubServerRule.WORKFOLDER_4101;
        // The queued percentage change for workfolder 4101 gives postQueueItem a real queue id to
        // send.
        long id = DatabaseManager.queueWorkfolderItemsPercentage.insert(change);
        Bundle project = new Bundle();
        project.putString("projectRmtdbname", "prj101");
        Bundle finding = new Bundle();
        finding.putString("paramProjectRmtDbName", "prj101");
        finding.putString("paramRecordGuid", StubServerRule.WORKFOLDER_4101);
        Bundle photo = new Bundle();
        photo.putString("paramRmtDbName", "prj101");
        photo.putString("paramAttachmentType", "punchitem");
        photo.putString("paramAttachmentKey", StubServerRule.WORKFOLDER_4101);
        photo.putString("paramImageName", "photo.jpg");
        photo.putString("paramImageBase64", "AA==");

        OkHttpClient client = PrinceApplication.getInstance().httpClient;
        // CookieJar.NO_COOKIES neither keeps nor sends cookies, so the session from each re-login
        // never reaches the retried request. The original client is held to be put back in
        // finally.
        PrinceApplication.getInstance().httpClient = client.newBuilder().cookieJar(CookieJar.NO_COOKIES).build();
        try {
            // Arrays.asList evaluates all six calls before the loop, each after its own login and
            // retry, and the loop then checks them one by one.
            for (Response2<?> response : Arrays.asList(employees(),
                    new TimeRegistrationFetcher().fetchTimeRegistrations(project),
                    new WorkfolderFilterFetcher().fetchWorkfolderFilters(project),
                    new AddPunchItemApi().execute(finding),
                    new PunchItemApi().setPunchItem(finding),
                    new AddAttachmentApi().execute(photo))) {
                // The failure message is String.valueOf of the error, so a wrong error type or a
                // null shows up by name.
                assertTrue(String.valueOf(response.error), response.error instanceof NetworkAuthenticationFailException);
            }
            // These keep what is stored and report no error.
            assertEquals(2, new ProjectFetcher().loadProjects(new Bundle()).data.size());
            assertEquals(0, new WorkfolderApi().syncWorkfolders(StubServerRule.PROJECT_101));
            assertEquals(0, new ItemsLoader().syncProject(StubServerRule.PROJECT_101).getInt("count"));
            assertEquals(0, new WorkfolderItemApi().postQueueItem(id).size());
            assertNull(new AttachmentDownloader().downloadWorkfolderAttachment(StubServerRule.WORKFOLDER_4101));
        } finally {
            // Restored in finally, so that a failed assertion still leaves the application with
            // the client whose cookie jar keeps sessions.
            PrinceApplication.getInstance().httpClient = client;
        }
    }

    private static Bundle credentials(String username, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("username", username);
        bundle.putString("password", password);
        return bundle;
    }

    /**
     * Always asks for the employees of "prj101", the database whose sample data the
     * expired-session test expects three employees from.
     */
    private static Response2<List<EmployeeRecord>> employees() {
        Bundle bundle = new Bundle();
        bundle.putString("projectRmtdbname", "prj101");
        return new GetEmployeesApi().execute(bundle);
    }
}
