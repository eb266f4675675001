/*
 * Robolectric tests that drive MainActivity through the projects list, project opening, form
 * downloads, settings resets and repeated syncs, then check the outcome on screen, in the app's
 * databases and in the data held by the class rule's server. Each test starts logged in on the
 * workfolder projects screen. The After method stops the job manager and unregisters from
 * EventBus, so background work and subscriptions do not carry into the next test. Reset tests
 * register this instance so that onReset collects the posted reset types, which waitFor then
 * polls. The sync tests call markActivated and sync directly, so they check the sync rules without
 * going through the screens.
 */
package nl.melsano.ui;

import static java.util.Arrays.asList;
import static nl.melsano.StubServerRule.click;
import static nl.melsano.StubServerRule.clickRow;
import static nl.melsano.StubServerRule.column;
import static nl.melsano.StubServerRule.count;
import static nl.melsano.StubServerRule.fragment;
import static nl.melsano.StubServerRule.idle;
import static nl.melsano.StubServerRule.logIn;
import static nl.melsano.StubServerRule.openProject101;
import static nl.melsano.StubServerRule.PROJECT_101;
import static nl.melsano.StubServerRule.row;
import static nl.melsano.StubServerRule.select;
import static nl.melsano.StubServerRule.showWorkfolderProjects;
import static nl.melsano.StubServerRule.sync;
import static nl.melsano.StubServerRule.text;
import static nl.melsano.StubServerRule.view;
import static nl.melsano.StubServerRule.waitFor;
import static nl.melsano.StubServerRule.WORKFOLDER_4101;
import static nl.melsano.StubServerRule.WORKFOLDER_4103;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nl.melsano.PrinceApplication;
import nl.melsano.StubServerRule;
import nl.melsano.db.DatabaseManager;
import nl.melsano.db.SharedDatabase;
import nl.melsano.jobs.ApiUpdateJob;
import nl.melsano.jobs.WorkfolderAttachmentJob;
import nl.melsano.models.AppState;
import nl.melsano.models.records2.ActionLog;
import nl.melsano.models.records2.WorkfolderRecord;
import nl.melsano.models.session.ResetDataEvent;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.components.SearchAutoCompleteTextView;
import nl.melsano.ui.fragment.PPProjectsFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The workfolder projects of jan (101 and 102): the list, opening and activating project 101, the
 * background sync of its workfolders (4101-4104) and items, the download of the forms of 4101 and
 * 4102, and the settings resets, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkfolderProjectsTest {

    /**
     * Static and class-wide, so one server serves every test; each test is kept apart only by save
     * in Before and restore in After.
     */
    @ClassRule
    public static final StubServerRule stub = new StubServerRule();

    /**
     * The recycler that lists the projects; column, count, row, clickRow and click all locate it
     * by this id.
     */
    private static final int PROJECTS = R.id.projects_recycler_view;

    /**
     * Set again by logIn in every Before, because JUnit makes a new instance for each test method.
     */
    private MainActivity main;
    /**
     * Filled only after a test registers on EventBus. Tests wait with contains, so the order of
     * resets and any repeated types do not matter.
     */
    private final List<ResetDataEvent.ResetType> resets = new ArrayList<>();

    @Before
    public void openTheWorkfolderProjectsFromTheDrawer() {
        StubServerRule.mountStorage();
        // save runs before logIn, so whatever the login writes to the server data comes after the
        // point that restore returns to.
        stub.save();
        main = logIn();
        showWorkfolderProjects(main);
    }

    /** Stops this run's jobs, so that no sync of it reaches a later test, and undoes its changes. */
    @After
    public void stopTheJobsAndRestoreTheServer() {
        // Stopped before restore, so no running job writes to the server data after it has been
        // restored.
        PrinceApplication.getInstance().getJobManager().stop();
        EventBus.getDefault().unregister(this);
        stub.restore();
    }

    @Test
    public void theUsersProjectsAreListedSearchedWithAHistoryAndExpanded() {
        // Only the projects whose users list holds the logged-in user appear, in the sort-seq
        // order that getProjects2 returns.
        assertEquals(asList("Refinery Shutdown Rotterdam", "Pipeline Extension Delfzijl"), column(main, PROJECTS, R.id.txtName));

        click(main, R.id.btnSearchExpand);
        SearchAutoCompleteTextView search = (SearchAutoCompleteTextView) view(main, R.id.txtProjectsSearch);
        // "Delf" occurs in only one of the two names, so the list must shrink to that row; closing
        // the search brings back both rows.
        search.setText("Delf");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> column(main, PROJECTS, R.id.txtName).equals(asList("Pipeline Extension Delfzijl")));
        click(main, R.id.btnClose);
        waitFor(() -> count(main, PROJECTS) == 2);
        // The submitted search text becomes the first entry of the search field's history adapter.
        assertEquals("Delf", search.getAdapter().getItem(0));

        clickRow(main, PROJECTS, 0);
        assertEquals(View.VISIBLE, row(main, PROJECTS, 0).findViewById(R.id.projectDetail).getVisibility());
        // Rows expand like an accordion: opening row 1 collapses row 0, and clicking the open row
        // again collapses it.
        clickRow(main, PROJECTS, 1);
        assertEquals(View.GONE, row(main, PROJECTS, 0).findViewById(R.id.projectDetail).getVisibility());
        assertEquals(View.VISIBLE, row(main, PROJECTS, 1).findViewById(R.id.projectDetail).getVisibility());
        clickRow(main, PROJECTS, 1);
        assertEquals(View.GONE, row(main, PROJECTS, 1).findViewById(R.id.projectDetail).getVisibility());
    }

    @Test
    public void openingAProjectActivatesItStoresItsItemTypesSendsStatisticsAndSetsTheCurrentProject() {
        openProject101(main);

        assertTrue(DatabaseManager.projects.getByGuid(PROJECT_101).isActivated);
        List<String> itemTypes = new ArrayList<>();
        for (ActionLog itemType : DatabaseManager.itemTypes.getByProject(PROJECT_101)) {
            itemTypes.add(itemType.itemType);
        }
        // Sorting with null uses natural order, so the check does not depend on the order in which
        // the item types were stored.
        itemTypes.sort(null);
        assertEquals(asList("C", "I", "N", "P", "S", "W"), itemTypes);
        assertEquals("101", MainActivity.selectedProjectId);
        assertEquals("prj101", MainActivity.selectedTool);
        assertEquals("Refinery Shutdown Rotterdam", MainActivity.selectedProjectName);

        // Statistics go out through a background queue; waiting until queue row 1 reaches SUCCESS
        // ensures the server has recorded them before its data is read.
        waitFor(() -> "SUCCESS".equals(DatabaseManager.queueUserStatistics.getById(1).status));
        // The data is read under its lock, like the server's own edits. setUserStatistics stores a
        // whole project number as a long, so getAsInt reads 101.
        synchronized (stub.server.data()) {
            assertEquals(101, last("userStatistics").get("projectNum").getAsInt());
            assertEquals("PTMobile.p", last("programStatistics").get("progname").getAsString());
        }
    }

    @Test
    public void theFormsOfAnActivatedProjectAreDownloadedInChunksAndRecorded() throws Exception {
        clickRow(main, PROJECTS, 0);
        click(main, PROJECTS, 0, R.id.btnDownload);
        // Before activation the download button only shows this toast and starts nothing.
        assertEquals("You need to activate project first", ShadowToast.getTextOfLatestToast());

        openProject101(main);
        // Waiting for all four workfolders lets the post-activation sync finish before the
        // download reads them.
        waitFor(() -> workfolders().size() == 4);
        backToTheProjects();
        clickRow(main, PROJECTS, 0);
        click(main, PROJECTS, 0, R.id.btnDownload);
        confirm();
        // The button shows "100% Downloaded" only once every form job has finished.
        waitFor(() -> text(main, PROJECTS, 0, R.id.btnDownload).equals("100% Downloaded"));

        for (WorkfolderRecord workfolder : workfolders()) {
            // Workfolders with an empty attachment guid have no form and are skipped.
            if (!workfolder.attachmentRecordGuid.isEmpty()) {
                String fileUri = SharedDatabase.sharedAttachmentVersions.findByRecordGuid(workfolder.attachmentRecordGuid).fileUri;
                try (InputStream in = main.getContentResolver().openInputStream(Uri.parse(fileUri))) {
                    // Each file read back through the content resolver must equal the server's
                    // bytes for that guid, so the chunked download neither dropped nor repeated
                    // bytes.
                    assertArrayEquals(stub.stored(workfolder.attachmentRecordGuid), in.readAllBytes());
                }
            }
        }
    }

    @Test
    public void cancellingADownloadCancelsItsJobsAndTheRowSaysSo() {
        openProject101(main);
        waitFor(() -> workfolders().size() == 4);
        backToTheProjects();
        clickRow(main, PROJECTS, 0);
        click(main, PROJECTS, 0, R.id.btnDownload);
        confirm();
        waitFor(() -> text(main, PROJECTS, 0, R.id.btnDownload).startsWith("Downloading: "));

        // Clicking a running download opens another confirmation; confirming it cancels the jobs,
        // and the project's stored download status is checked as well as the row text.
        click(main, PROJECTS, 0, R.id.btnDownload);
        confirm();
        waitFor(() -> text(main, PROJECTS, 0, R.id.btnDownload).startsWith("Cancelled: "));
        assertEquals(4, DatabaseManager.projects.getByGuid(PROJECT_101).attachmentDownloadStatus);
    }

    @Test
    public void afterActivationTheSyncFetchesWorkfoldersAndItemsAndTheBadgeAsksForItAgain() {
        openProject101(main);
        waitFor(() -> workfolders().size() == 4
                && DatabaseManager.workfolderItems.findItemsByWorkfolder(PROJECT_101, WORKFOLDER_4101).size() == 4);
        backToTheProjects();

        // After five quiet minutes the sync offers a manual run on the badge.
        DatabaseManager.settings.setSchedulerCurrentPeriod(300000L);
        // onRun is called on the test thread instead of through the job manager, and idle then
        // lets the main looper show the resulting badge.
        new ApiUpdateJob(ApiUpdateJob.API_UPDATE_JOB).onRun();
        idle();
        TextView badge = (TextView) view(main, R.id.txtProjectsUpdateBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("↻", badge.getText().toString());

        // The server-side edit must arrive through the sync that the badge click starts; after
        // that run the badge is invisible again.
        stub.change("workfolders", WORKFOLDER_4103, "workfolder-des", "Flare drum, renewed");
        badge.performClick();
        waitFor(() -> "Flare drum, renewed".equals(DatabaseManager.workfolders.findByGuid(WORKFOLDER_4103).workfolderDes));
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void theWorkfolderResetsEmptyTheSelectedProjectAndPostTheirEvents() {
        openProject101(main);
        waitFor(() -> workfolders().size() == 4);
        // Registered only after the project has opened, so the collected resets come from the
        // settings buttons.
        EventBus.getDefault().register(this);

        // On the workfolders of the opened project.
        settings().findViewById(R.id.btnResetWorkfolder).performClick();
        waitFor(() -> resets.contains(ResetDataEvent.ResetType.WORKFOLDERS));
        assertEquals(0, workfolders().size());
        assertTrue(DatabaseManager.workfolderItems.findItemsByWorkfolder(PROJECT_101, WORKFOLDER_4101).isEmpty());

        // On the items of one of its workfolders.
        waitFor(() -> workfolders().size() == 4);
        AppState session = PrinceApplication.getInstance().getSession();
        // Setting these session fields directly makes the item reset act on workfolder 4101, as if
        // its items screen were showing.
        session.selectedWorkfolder = DatabaseManager.workfolders.findByGuid(WORKFOLDER_4101);
        session.activeFragment = AppState.Screen.WORKFOLDER_ITEMS;
        settings().findViewById(R.id.btnResetWorkfolderItem).performClick();
        waitFor(() -> resets.contains(ResetDataEvent.ResetType.WORKFOLDER_ITEMS));
        assertTrue(DatabaseManager.workfolderItems.findItemsByWorkfolder(PROJECT_101, WORKFOLDER_4101).isEmpty());
        // The items stamp returns to the epoch, so the next getItems7 call sends every item
        // stamped after it, which is all of them.
        assertEquals("1970-01-01T00:00:00.000", DatabaseManager.projects.getByGuid(PROJECT_101).itemsUpdatedAt);
    }

    @Test
    public void theProjectResetsEmptyTheStoreAndReloadTheListAndAFailureSaysSo() {
        openProject101(main);
        waitFor(() -> workfolders().size() == 4);
        backToTheProjects();
        EventBus.getDefault().register(this);

        settings().findViewById(R.id.btnResetProject).performClick();
        waitFor(() -> resets.contains(ResetDataEvent.ResetType.PROJECTS));
        assertEquals(0, workfolders().size());
        waitFor(() -> count(main, PROJECTS) == 2);
        clickRow(main, PROJECTS, 0);
        click(main, PROJECTS, 0, R.id.btnDownload);
        // The project reset also clears activation, so the download button is refused again.
        assertEquals("You need to activate project first", ShadowToast.getTextOfLatestToast());

        settings().findViewById(R.id.btnResetAll).performClick();
        waitFor(() -> resets.contains(ResetDataEvent.ResetType.ALL));
        assertTrue(DatabaseManager.itemTypes.getByProject(PROJECT_101).isEmpty());
        waitFor(() -> count(main, PROJECTS) == 2);

        // With the shared attachment database closed, the next full reset fails and must report
        // that in an alert dialog.
        SharedDatabase.sharedAttachmentVersions.database.close();
        settings().findViewById(R.id.btnResetAll).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Reset data not completed",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theSyncPeriodClimbsWhileNothingChangesAndFallsBackToOneMinuteAfterAChange() {
        // Activation is set directly; each sync call takes the current period and returns the next
        // one.
        DatabaseManager.projects.markActivated(PROJECT_101);
        // The first sync receives every workfolder, which counts as a change, so the period stays
        // at one minute; the quiet runs after it go 1 → 5 → 20 minutes.
        assertEquals(60000L, sync(60000L));
        assertEquals(300000L, sync(60000L));
        assertEquals(1200000L, sync(300000L));
        stub.change("workfolders", WORKFOLDER_4103, "workfolder-des", "Flare drum, renewed");
        // One changed workfolder drops the period from 20 minutes back to one.
        assertEquals(60000L, sync(1200000L));
    }

    @Test
    public void aWorkfolderMarkedDeletedOnTheServerLeavesOnTheNextSync() {
        DatabaseManager.projects.markActivated(PROJECT_101);
        sync(60000L);
        stub.change("workfolders", WORKFOLDER_4103, "Deleted", true);
        sync(60000L);
        // After one sync the deleted row no longer appears in search; findByGuid stops finding it
        // only after a further sync.
        assertFalse(workfolders().stream().anyMatch(workfolder -> workfolder.recordGuid.equals(WORKFOLDER_4103)));
        sync(60000L);
        assertNull(DatabaseManager.workfolders.findByGuid(WORKFOLDER_4103));
    }

    @Test
    public void aFormThatFailsToDownloadSetsItsWorkfolderToStatusFive() {
        DatabaseManager.projects.markActivated(PROJECT_101);
        // The attachment guid names no attachment, so getAttachmentDataPart fails and onRun
        // throws; the workfolder's stored status must then be 5.
        stub.change("workfolders", WORKFOLDER_4103, "RecordGuidAttachment", "no-such-form");
        sync(60000L);

        WorkfolderAttachmentJob job = new WorkfolderAttachmentJob(WORKFOLDER_4103, PROJECT_101);
        assertThrows(Exception.class, job::onRun);
        assertEquals(5, DatabaseManager.workfolders.findByGuid(WORKFOLDER_4103).attachmentDownloadStatus);
    }

    @Subscribe
    public void onReset(ResetDataEvent event) {
        resets.add(event.type);
    }

    // ------------------------------------------------------------------------------------------

    private void backToTheProjects() {
        main.onBackPressed();
        // Waits until the projects fragment is current, because the clicks that follow look up
        // rows in its recycler.
        waitFor(() -> fragment(main) instanceof PPProjectsFragment);
    }

    private static List<WorkfolderRecord> workfolders() {
        // A null search text and an empty filter list; in the deletion test, rows marked deleted
        // stop appearing here one sync before findByGuid loses them.
        return DatabaseManager.workfolders.search(PROJECT_101, null, new ArrayList<>());
    }

    private static JsonObject last(String records) {
        // Called while holding the data lock. A key with no records fails the test with an
        // exception rather than with an assertion message.
        JsonArray array = stub.server.data().getAsJsonArray(records);
        return array.get(array.size() - 1).getAsJsonObject();
    }

    private View settings() {
        select(main, R.id.nav_settings);
        // Settings open from the navigation drawer; the dialog fragment is then found by its tag
        // to reach the reset buttons.
        return main.getSupportFragmentManager().findFragmentByTag("SettingsDialogFragment").getView();
    }

    private static void confirm() {
        // Idling first lets the dialog show before its positive button is clicked; idling
        // afterwards runs the work that the click queued.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
