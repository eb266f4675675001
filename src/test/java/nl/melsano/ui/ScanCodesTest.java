/*
 * Drives scanning end to end under Robolectric. scan() sets the camera.codes system property,
 * opens ScanCodeActivity from the drawer, fires its surface callbacks and returns the Intent the
 * scanner starts. showResult() then builds ScanCodeResultActivity from that Intent and waits for
 * its workfolder list. Each test logs in afresh. Teardown clears the property, idles, stops the
 * job manager and restores the server data, so no test sees another's codes, jobs or server
 * changes. Most tests open project 101 first, because without a selected project the result screen
 * finishes with a toast.
 */
package nl.melsano.ui;

import static java.util.Arrays.asList;
import static nl.melsano.StubServerRule.click;
import static nl.melsano.StubServerRule.column;
import static nl.melsano.StubServerRule.count;
import static nl.melsano.StubServerRule.fragmentView;
import static nl.melsano.StubServerRule.idle;
import static nl.melsano.StubServerRule.list;
import static nl.melsano.StubServerRule.logIn;
import static nl.melsano.StubServerRule.row;
import static nl.melsano.StubServerRule.select;
import static nl.melsano.StubServerRule.showWorkfolderProjects;
import static nl.melsano.StubServerRule.view;
import static nl.melsano.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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


import java.time.Duration;
import java.util.Arrays;

import nl.melsano.PrinceApplication;
import nl.melsano.StubServerRule;
import nl.melsano.db.DatabaseManager;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.activity.ScanCodeActivity;
import nl.melsano.ui.activity.ScanCodeResultActivity;
import nl.melsano.ui.activity.ScanCodeResultUnknownActivity;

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

    /**
     * One server serves the whole class; the save() and restore() calls around each test reset its
     * data.
     */
    @ClassRule
    public static final StubServerRule stub = new StubServerRule();

    private MainActivity main;
    private ScanCodeResultActivity result;

    @Before
    public void logInToTheStandInServer() {
        // The server data is saved before logIn(), so restore() also undoes anything that logging
        // in changed on the server.
        StubServerRule.mountStorage();
        stub.save();
        main = logIn();
    }

    @After
    public void stopTheJobsAndRestoreTheServer() {
        // Left set, the property would feed the next test's scanner.
        System.clearProperty("camera.codes");
        idle();
        // Stops queued jobs, such as percentage uploads, before the server data is restored under
        // them.
        PrinceApplication.getInstance().getJobManager().stop();
        stub.restore();
    }

    @Test
    public void aWorkfoldersCodeShowsOnlyThatWorkfolderAndBackFromItsItemsReturnsToIt() {
        openProject101();
        // A code with nothing after the five digits shows only that workfolder in the list.
        showResult(scan("NAVI04102"));
        assertEquals(asList("4102"), column(list(result, R.id.workfolder_recycler_view), R.id.txtNum));

        // Opening the only row lists every item of 4102. Because the scan named no item, Back from
        // the items returns to the workfolder list.
        row(result, R.id.workfolder_recycler_view, 0).performClick();
        waitFor(() -> column(list(result, R.id.workfolder_items_recycler_view), R.id.txtNum)
                .equals(asList("SUB-4102-A", "W-1", "P-1", "N-1", "WI-1", "WI-2", "C-1")));
        click(result, R.id.btnWorkfolderItemsBack);
        assertEquals(View.VISIBLE, view(result, R.id.workfolders_container).getVisibility());
    }

    @Test
    public void anItemsCodeOpensItsWorkfolderOnThatItemAndBackClosesTheScan() {
        openProject101();
        // With an item code, the result opens directly on the workfolder's items narrowed to W-1.
        // There is no list to go back to, so Back finishes the activity.
        showResult(scan("NAVI04101W-1"));
        waitFor(() -> column(list(result, R.id.workfolder_items_recycler_view), R.id.txtNum).equals(asList("W-1")));

        view(result, R.id.btnWorkfolderItemsBack).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void severalCodesAreJoinedAndEachScannedWorkfolderShows() {
        openProject101();
        // The two codes reach the result screen as one "result" extra, joined by "::" in scan
        // order.
        Intent scanned = scan("NAVI04101|NAVI04103");
        assertEquals("NAVI04101::NAVI04103", scanned.getStringExtra("result"));
        showResult(scanned);
        assertEquals(asList("4101", "4103"), column(list(result, R.id.workfolder_recycler_view), R.id.txtNum));
    }

    @Test
    public void theSecondOfTwoScannedWorkfoldersOpensOnItsOwnScannedItem() {
        openProject101();
        // Row 1 is 4102. Its items open narrowed to P-1, the item scanned with it, not W-2 from
        // the first code.
        showResult(scan("NAVI04101W-2|NAVI04102P-1"));
        row(result, R.id.workfolder_recycler_view, 1).performClick();
        waitFor(() -> column(list(result, R.id.workfolder_items_recycler_view), R.id.txtNum).equals(asList("P-1")));
    }

    @Test
    public void aHundredPercentCodeFlipsTheItemsSwitchAndTheChangeIsSent() {
        openProject101();
        // A "100%" code opens its item with the percentage switch turned on, and the change is
        // queued for upload.
        showResult(scan("100%04101W-2"));
        waitFor(() -> column(list(result, R.id.workfolder_items_recycler_view), R.id.txtNum).equals(asList("W-2")));
        waitFor(() -> ((SwitchCompat) row(result, R.id.workfolder_items_recycler_view, 0)
                .findViewById(R.id.switchPercentage)).isChecked());

        // The change is queued with id 1. Waiting until its status reads SUCCESS before reading
        // the server keeps the check from racing the upload job.
        waitFor(() -> DatabaseManager.queueWorkfolderItemsPercentage.findById(1L) != null && "SUCCESS".equals(DatabaseManager.queueWorkfolderItemsPercentage.findById(1L).status));
        assertEquals(100, stub.serverItem("W-2").get("perc-completed").getAsInt());
    }

    @Test
    public void severalResultsWithoutACodeCloseTheScreen() {
        // With moreThanOneResult set and no scanned code, switching to the scan-result fragment
        // finishes MainActivity once the looper idles.
        main.switchFragment(new Intent().putExtra("targetFragmentName", "WorkfoldersScanResultFragment")
                .putExtra("moreThanOneResult", true));
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anUnknownCodeIsShownAsItWasRead() {
        openProject101();
        // A code that is not understood is forwarded to ScanCodeResultUnknownActivity. That Intent
        // is then built into the real activity, which shows the raw text.
        Activity routing = Robolectric.buildActivity(ScanCodeResultActivity.class, scan("hello world")).setup().get();
        Intent unknown = shadowOf(routing).getNextStartedActivity();
        assertEquals(ScanCodeResultUnknownActivity.class.getName(), unknown.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(ScanCodeResultUnknownActivity.class, unknown).setup().get();
        assertEquals("hello world", ((TextView) shown.findViewById(R.id.tvUnknownScanCodeResult)).getText().toString());
    }

    @Test
    public void scanningBeforeAProjectIsChosenSaysSo() {
        // No project has been opened here, so the result activity finishes at once.
        Activity screen = Robolectric.buildActivity(ScanCodeResultActivity.class, scan("NAVI04102")).setup().get();
        assertTrue(screen.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to get selected project"));
    }

    @Test
    public void aClosedScannerHandsNothingOnAndStopsPollingAndAResumedOneHasOneCallback() {
        // The first scanner has no codes. Tapping its overlay and destroying it must leave no
        // thread waiting in waitForResults.
        ActivityController<ScanCodeActivity> closed = startScanner("");
        closed.get().findViewById(R.id.transparentLayoutWithAHole_activity_scan_code).performClick();
        closed.pause().stop().destroy();
        waitFor(() -> !polling());

        // This scanner reads one code and its polling thread ends. After that, a tap on the
        // overlay plus two seconds of looper time must leave no activity started.
        ActivityController<ScanCodeActivity> controller = startScanner("NAVI04101");
        ScanCodeActivity scanner = controller.get();
        waitFor(() -> !polling());
        scanner.findViewById(R.id.transparentLayoutWithAHole_activity_scan_code).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(scanner).peekNextStartedActivity());
        controller.pause().stop().destroy();

        // A pause and resume must not register a second SurfaceHolder callback; exactly one must
        // remain.
        controller = startScanner("").pause().resume();
        SurfaceView surface = controller.get().findViewById(R.id.surfaceView_code_scanner);
        assertEquals(1, shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size());
        controller.pause();
    }

    // ------------------------------------------------------------------------------------------

    /** Opens the scanner with the codes in front of the camera, and gives it its surface. */
    private static ActivityController<ScanCodeActivity> startScanner(String codes) {
        // The scanner reads the codes from this property, so it must be set before setup().
        System.setProperty("camera.codes", codes);
        ActivityController<ScanCodeActivity> controller = Robolectric.buildActivity(ScanCodeActivity.class).setup();
        SurfaceView surface = controller.get().findViewById(R.id.surfaceView_code_scanner);
        // Robolectric's fake surface never calls surfaceCreated by itself, so each registered
        // callback is invoked here as the system would when the surface appears.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return controller;
    }

    /** Whether a scanner's thread still waits for its first code. */
    private static boolean polling() {
        // Looks through every live thread's stack for a frame of a method named waitForResults;
        // one such frame on any thread counts as still polling.
        return Thread.getAllStackTraces().values().stream().anyMatch(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getMethodName().equals("waitForResults")));
    }

    private void openProject101() {
        showWorkfolderProjects(main);
        StubServerRule.openProject101(main);
    }

    /**
     * Opens the scanner from the drawer with the codes in front of the camera, and returns what it
     * hands on: at once for one code, after Done for several.
     */
    private Intent scan(String codes) {
        System.setProperty("camera.codes", codes);
        // Choosing the drawer item makes MainActivity start the scanner. That started Intent is
        // built into the real ScanCodeActivity, so it carries the same extras.
        select(main, R.id.nav_scan_code);
        ActivityController<ScanCodeActivity> controller = Robolectric.buildActivity(ScanCodeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ScanCodeActivity scanner = controller.get();
        SurfaceView surface = scanner.findViewById(R.id.surfaceView_code_scanner);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Each check advances the main looper by 200 ms. The loop ends once the scanner has
        // started an activity, or once its ll_activity_scan_code layout reaches full alpha, the
        // state in which Done is pressed below.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(scanner).peekNextStartedActivity() != null
                    || scanner.findViewById(R.id.ll_activity_scan_code).getAlpha() == 1f;
        });
        // If nothing has been started yet, the codes are waiting for Done.
        if (shadowOf(scanner).peekNextStartedActivity() == null) {
            scanner.findViewById(R.id.btnDone_activity_scan_code).performClick();
        }
        controller.pause();
        // getNextStartedActivity also removes the Intent from the scanner's started queue.
        return shadowOf(scanner).getNextStartedActivity();
    }

    private void showResult(Intent scanned) {
        // The list fills asynchronously, so the wait needs both the fragment's view and at least
        // one row.
        result = Robolectric.buildActivity(ScanCodeResultActivity.class, scanned).setup().get();
        waitFor(() -> fragmentView(result) != null && count(result, R.id.workfolder_recycler_view) > 0);
    }
}
