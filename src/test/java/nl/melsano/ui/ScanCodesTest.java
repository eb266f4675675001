package nl.melsano.ui;

import static java.util.Arrays.asList;
import static nl.melsano.StubServerRule.logIn;
import static nl.melsano.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nl.melsano.PrinceApplication;
import nl.melsano.StubServerRule;
import nl.melsano.db.DatabaseManager;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.activity.ScanCodeActivity;
import nl.melsano.ui.activity.ScanCodeResultActivity;
import nl.melsano.ui.activity.ScanCodeResultUnknownActivity;
import nl.melsano.ui.fragment.PPProjectsFragment;
import nl.melsano.ui.fragment.WorkfoldersFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Scanning from the drawer's Scan code item, with the codes put in front of the stand-in camera
 * (camera.codes), against project 101: workfolders 4101-4104, spool A of 4101 with welds W-1, W-2.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanCodesTest {

    @ClassRule
    public static final StubServerRule stub = new StubServerRule();

    private MainActivity main;
    private ScanCodeResultActivity result;

    @Before
    public void logInToTheStandInServer() {
        StubServerRule.mountStorage();
        stub.save();
        main = logIn();
    }

    @After
    public void stopTheJobsAndRestoreTheServer() {
        System.clearProperty("camera.codes");
        idle();
        PrinceApplication.getInstance().getJobManager().stop();
        stub.restore();
    }

    @Test
    public void aWorkfoldersCodeShowsOnlyThatWorkfolderAndBackFromItsItemsReturnsToIt() {
        openProject101();
        showResult(scan("NAVI04102"));
        assertEquals(asList("4102"), column(R.id.workfolder_recycler_view, R.id.txtNum));

        StubServerRule.row(list(R.id.workfolder_recycler_view), 0).performClick();
        waitFor(() -> column(R.id.workfolder_items_recycler_view, R.id.txtNum)
                .equals(asList("SUB-4102-A", "W-1", "P-1", "N-1", "WI-1", "WI-2", "C-1")));
        view(R.id.btnWorkfolderItemsBack).performClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.workfolders_container).getVisibility());
    }

    @Test
    public void anItemsCodeOpensItsWorkfolderOnThatItemAndBackClosesTheScan() {
        openProject101();
        showResult(scan("NAVI04101W-1"));
        waitFor(() -> column(R.id.workfolder_items_recycler_view, R.id.txtNum).equals(asList("W-1")));

        view(R.id.btnWorkfolderItemsBack).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void severalCodesAreJoinedAndEachScannedWorkfolderShows() {
        openProject101();
        Intent scanned = scan("NAVI04101|NAVI04103");
        assertEquals("NAVI04101::NAVI04103", scanned.getStringExtra("result"));
        showResult(scanned);
        assertEquals(asList("4101", "4103"), column(R.id.workfolder_recycler_view, R.id.txtNum));
    }

    @Test
    public void aHundredPercentCodeFlipsTheItemsSwitchAndTheChangeIsSent() {
        openProject101();
        showResult(scan("100%04101W-2"));
        waitFor(() -> column(R.id.workfolder_items_recycler_view, R.id.txtNum).equals(asList("W-2")));
        waitFor(() -> ((SwitchCompat) StubServerRule.row(list(R.id.workfolder_items_recycler_view), 0)
                .findViewById(R.id.switchPercentage)).isChecked());

        waitFor(() -> DatabaseManager.itemTypes.findById(1L) != null && "SUCCESS".equals(DatabaseManager.itemTypes.findById(1L).status));
        synchronized (stub.server.data()) {
            for (JsonElement item : stub.prj101().getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("item-cde").getAsString().equals("W-2")) {
                    assertEquals(100, item.getAsJsonObject().get("perc-completed").getAsInt());
                }
            }
        }
    }

    @Test
    public void anUnknownCodeIsShownAsItWasRead() {
        openProject101();
        Activity routing = Robolectric.buildActivity(ScanCodeResultActivity.class, scan("hello world")).setup().get();
        Intent unknown = shadowOf(routing).getNextStartedActivity();
        assertEquals(ScanCodeResultUnknownActivity.class.getName(), unknown.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(ScanCodeResultUnknownActivity.class, unknown).setup().get();
        assertEquals("hello world", ((TextView) shown.findViewById(R.id.tvUnknownScanCodeResult)).getText().toString());
    }

    @Test
    public void scanningBeforeAProjectIsChosenSaysSo() {
        Activity screen = Robolectric.buildActivity(ScanCodeResultActivity.class, scan("NAVI04102")).setup().get();
        assertTrue(screen.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to get selected project"));
    }

    // ------------------------------------------------------------------------------------------

    private void openProject101() {
        select(R.id.nav_workfolders);
        waitFor(() -> fragmentView(main) != null && main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PPProjectsFragment
                && list(main, R.id.projects_recycler_view).getAdapter().getItemCount() == 2);
        StubServerRule.row(list(main, R.id.projects_recycler_view), 0).performClick();
        idle();
        StubServerRule.row(list(main, R.id.projects_recycler_view), 0).findViewById(R.id.btnWorkfolders).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WorkfoldersFragment
                && DatabaseManager.workfolderFindings.findItemsByWorkfolder("92f2ea23-fc2c-555a-bde4-aeec8585c6f3",
                "3a6c8bc6-fca9-5a55-90c6-8177de932d59").size() == 4);
    }

    /**
     * Opens the scanner from the drawer with the codes in front of the camera, and returns what it
     * hands on: at once for one code, after Done for several.
     */
    private Intent scan(String codes) {
        System.setProperty("camera.codes", codes);
        select(R.id.nav_scan_code);
        ActivityController<ScanCodeActivity> controller = Robolectric.buildActivity(ScanCodeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ScanCodeActivity scanner = controller.get();
        SurfaceView surface = scanner.findViewById(R.id.surfaceView_code_scanner);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(scanner).peekNextStartedActivity() != null
                    || scanner.findViewById(R.id.ll_activity_scan_code).getAlpha() == 1f;
        });
        if (shadowOf(scanner).peekNextStartedActivity() == null) {
            scanner.findViewById(R.id.btnDone_activity_scan_code).performClick();
        }
        controller.pause();
        return shadowOf(scanner).getNextStartedActivity();
    }

    private void showResult(Intent scanned) {
        result = Robolectric.buildActivity(ScanCodeResultActivity.class, scanned).setup().get();
        waitFor(() -> fragmentView(result) != null && list(R.id.workfolder_recycler_view).getAdapter().getItemCount() > 0);
    }

    private void select(int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static View fragmentView(FragmentActivity activity) {
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment == null ? null : fragment.getView();
    }

    private View view(int id) {
        return fragmentView(result).findViewById(id);
    }

    private RecyclerView list(int id) {
        return (RecyclerView) view(id);
    }

    private static RecyclerView list(MainActivity activity, int id) {
        return fragmentView(activity).findViewById(id);
    }

    private List<String> column(int listId, int id) {
        RecyclerView list = list(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) StubServerRule.row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
