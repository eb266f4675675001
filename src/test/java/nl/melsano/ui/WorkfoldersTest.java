/*
 * Drives MainActivity under Robolectric through the workfolders of project 101, with a StubServer
 * rule answering the calls and a job manager sending queued changes in the background. Each test
 * starts on the list of four workfolders. Helpers open workfolder 4101 or 4102, switch filter
 * options, fire searches and pulls, and build the action, finding and photo screens by hand from
 * the intents that MainActivity started, handing their results back with deliver. Changes are
 * checked in three places: the lists on screen, the queue tables and records in DatabaseManager,
 * and the server's JSON data, which is read and edited under its lock. The server data is saved
 * before each test and restored after it, and the job manager is stopped so that no job outlives
 * its test.
 */
package nl.melsano.ui;

import static java.util.Arrays.asList;
import static nl.melsano.StubServerRule.ATTACHMENT_4101;
import static nl.melsano.StubServerRule.click;
import static nl.melsano.StubServerRule.clickRow;
import static nl.melsano.StubServerRule.column;
import static nl.melsano.StubServerRule.count;
import static nl.melsano.StubServerRule.fragment;
import static nl.melsano.StubServerRule.idle;
import static nl.melsano.StubServerRule.list;
import static nl.melsano.StubServerRule.logInAndStart;
import static nl.melsano.StubServerRule.nextStarted;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.birbit.android.jobqueue.CancelReason;
import com.birbit.android.jobqueue.TagConstraint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.function.IntSupplier;

import nl.melsano.PrinceApplication;
import nl.melsano.StubServerRule;
import nl.melsano.api.FindingsLoader;
import nl.melsano.db.DatabaseManager;
import nl.melsano.jobs.PunchItemsUploadJob;
import nl.melsano.jobs.SetPunchItemJob;
import nl.melsano.loaders.ApiRequestLoader;
import nl.melsano.models.Response2;
import nl.melsano.models.records.FileAttachment;
import nl.melsano.models.records.WorkItem;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.AddAttachmentActivity;
import nl.melsano.ui.activity.AddItemActivity;
import nl.melsano.ui.activity.ImageActivity;
import nl.melsano.ui.activity.AddPunchActivity;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.activity.QueueListActivity;
import nl.melsano.ui.activity.SwitchConnectionActivity;
import nl.melsano.ui.activity.SwitchNDEActivity;
import nl.melsano.ui.activity.SwitchWIActivity;
import nl.melsano.ui.adapter.PunchAdapter;
import nl.melsano.ui.components.SearchAutoCompleteTextView;
import nl.melsano.ui.components.itemfilter.ItemFilterSpinner;
import nl.melsano.ui.fragment.PPProjectsFragment;
import nl.melsano.ui.fragment.WorkfoldersFragment;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The workfolders of project 101 (4101-4104): the list with its filter, the items of 4101 (spool A
 * with welds W-1 and W-2, and W-2a under W-2), their 0/100 % switch, and the findings and
 * attachments panes, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkfoldersTest {

    /**
     * One server for the whole class; save and restore keep each test's edits to itself.
     */
    @ClassRule
    public static final StubServerRule stub = new StubServerRule();

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openProject101() {
        StubServerRule.mountStorage();
        stub.save();
        controller = logInAndStart();
        main = controller.get();
        // The project list is switched to workfolder projects before the rule's helper opens
        // project 101.
        showWorkfolderProjects(main);
        StubServerRule.openProject101(main);
        // Four rows, 4101 to 4104, is the unfiltered list that every test starts from.
        waitFor(() -> fragment(main) instanceof WorkfoldersFragment && count(main, R.id.workfolder_recycler_view) == 4);
    }

    @After
    public void stopTheJobsAndRestoreTheServer() {
        // idle first lets work still posted to the main looper run before the jobs stop and the
        // data is put back.
        idle();
        PrinceApplication.getInstance().getJobManager().stop();
        stub.restore();
    }

    @Test
    public void theWorkfoldersAreListedFilteredKeptPerProjectAndSearched() {
        assertEquals(asList("4101", "4102", "4103", "4104"), column(main, R.id.workfolder_recycler_view, R.id.txtNum));

        ItemFilterSpinner filter = (ItemFilterSpinner) view(main, R.id.workfolderFilterMultiSpinner);
        // choose toggles an option, so naming "Unit 41" once turns that filter on and leaves 4101
        // and 4102.
        choose(filter, "Unit 41");
        waitFor(() -> column(main, R.id.workfolder_recycler_view, R.id.txtNum).equals(asList("4101", "4102")));

        main.onBackPressed();
        waitFor(() -> fragment(main) instanceof PPProjectsFragment);
        row(main, R.id.projects_recycler_view, 0).findViewById(R.id.btnWorkfolders).performClick();
        // Reopening the project shows that the filter was kept for it.
        waitFor(() -> fragment(main) instanceof WorkfoldersFragment
                && column(main, R.id.workfolder_recycler_view, R.id.txtNum).equals(asList("4101", "4102")));

        // Naming "Unit 41" again turns it off and brings all four back.
        choose((ItemFilterSpinner) view(main, R.id.workfolderFilterMultiSpinner), "Unit 41");
        waitFor(() -> count(main, R.id.workfolder_recycler_view) == 4);
        search(R.id.txtWorkfoldersSearch, "steam");
        waitFor(() -> column(main, R.id.workfolder_recycler_view, R.id.txtNum).equals(asList("4102")));
        // The query is remembered: the field's suggestion adapter offers "steam" first.
        assertEquals("steam", ((SearchAutoCompleteTextView) view(main, R.id.txtWorkfoldersSearch)).getAdapter().getItem(0));
    }

    @Test
    public void aWorkfoldersItemsAreListedFilteredSearchedAndOpenDownToTheirSubItems() {
        openWorkfolder4101();
        ItemFilterSpinner filter = (ItemFilterSpinner) view(main, R.id.filterMultiSpinner);
        // At first only SUB-4101-A shows; with "Item" on, all four codes show in one flat list,
        // sub-items included.
        choose(filter, "Item");
        waitFor(() -> items().equals(asList("SUB-4101-A", "W-1", "W-2", "W-2a")));
        // "Subassembly" was on and now goes off, while "SHOW ONLY UNCOMPLETED" goes on. The stored
        // filter then holds the codes of the options that are on, "I" and "SOU".
        choose(filter, "Subassembly", "SHOW ONLY UNCOMPLETED");
        waitFor(() -> items().equals(asList("W-2", "W-2a")));
        assertEquals(asList("I", "SOU"), DatabaseManager.settings.getWorkfolderItemsFilter());
        // The same two options toggled back restore the four rows, named in either order.
        choose(filter, "SHOW ONLY UNCOMPLETED", "Subassembly");
        waitFor(() -> items().equals(asList("SUB-4101-A", "W-1", "W-2", "W-2a")));

        // "weld 2" finds W-2 and W-2a, which lies under it.
        search(R.id.txtWorkfolderItemsSearch, "weld 2");
        waitFor(() -> items().equals(asList("W-2", "W-2a")));
        view(main, R.id.btnWorkfolderItemsSearchClose).performClick();
        waitFor(() -> items().size() == 4);

        // A tapped row opens one level down: SUB-4101-A shows W-1 and W-2, and then W-2 shows
        // W-2a.
        clickRow(main, R.id.workfolder_items_recycler_view, 0);
        waitFor(() -> items().equals(asList("W-1", "W-2")));
        clickRow(main, R.id.workfolder_items_recycler_view, 1);
        waitFor(() -> items().equals(asList("W-2a")));
        // The pane's back button returns to the four-row list; a second back leaves the items for
        // the workfolders list.
        view(main, R.id.btnWorkfolderItemsBack).performClick();
        waitFor(() -> items().size() == 4);
        click(main, R.id.btnWorkfolderItemsBack);
        assertEquals(View.VISIBLE, view(main, R.id.workfolders_container).getVisibility());
        assertEquals(View.GONE, view(main, R.id.workfolder_items_container).getVisibility());
    }

    @Test
    public void theSwitchSendsOneHundredPercentShowsTheAnswerAndTheQueueAndSwitchesBack() {
        openWorkfolder4101();
        choose((ItemFilterSpinner) view(main, R.id.filterMultiSpinner), "Item");
        waitFor(() -> items().size() == 4);
        // Row 2 of the "Item" list is W-2.
        SwitchCompat weld2 = (SwitchCompat) row(main, R.id.workfolder_items_recycler_view, 2).findViewById(R.id.switchPercentage);
        // Checking the switch queues a 100 % change as queue id 1, which the job manager sends.
        weld2.setChecked(true);

        // Until it is sent, the change waits in the queue list of the drawer.
        waitFor(() -> queued(1L) != null);
        // The drawer's queue entry starts QueueListActivity, built here from the intent that
        // MainActivity started.
        select(main, R.id.nav_queue_list);
        QueueListActivity queue = Robolectric.buildActivity(QueueListActivity.class, nextStarted()).setup().get();
        View queued = row(queue.findViewById(R.id.queue_list_percentage_recycler_view), 0);
        // The queued change is listed under its item's description.
        assertEquals("Weld 2", ((TextView) queued.findViewById(R.id.parentName)).getText().toString());

        // Success needs all three: the queue status, the row's label and its green status color,
        // the last two shown after the server's answer.
        waitFor(() -> "SUCCESS".equals(queued(1L))
                && text(main, R.id.workfolder_items_recycler_view, 2, R.id.txtPercentage).equals("100%")
                && status(2) == Color.parseColor("#4CAF50"));
        assertEquals(100, stub.serverItem("W-2").get("perc-completed").getAsInt());
        assertEquals("67%", text(main, R.id.workfolder_items_recycler_view, 0, R.id.txtPercentage));

        // The row is looked up again, since the list is bound anew after the answer and the old
        // switch view may no longer belong to row 2.
        weld2 = (SwitchCompat) row(main, R.id.workfolder_items_recycler_view, 2).findViewById(R.id.switchPercentage);
        weld2.setChecked(false);
        // Unchecking queues id 2, which sets the server's value back to 0.
        waitFor(() -> "SUCCESS".equals(queued(2L)));
        assertEquals(0, stub.serverItem("W-2").get("perc-completed").getAsInt());
    }

    @Test
    public void aWorkfoldersFindingsOpenOnceStorageMayBeReadAndAreSearchedAndEdited() {
        // The first time the storage permission is asked for; the findings open once it is given.
        click(main, R.id.workfolder_recycler_view, 0, R.id.btnFindings);
        // The first tap asks for the storage permissions instead of opening the pane; they are
        // granted app-wide and the request is answered with its own code and names.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once the result arrives, the pane opens on the two findings of 4101.
        waitFor(() -> view(main, R.id.findings_container).getVisibility() == View.VISIBLE && count(main, R.id.findings_recycler_view) == 2);
        assertEquals(asList("Missing support near W-1", "Paint damage on spool A"), column(main, R.id.findings_recycler_view, R.id.txtName));
        assertEquals("2026-12-08", text(main, R.id.findings_recycler_view, 1, R.id.tvDateOut_cell_attachment_aka_row_findings));

        search(R.id.txtFindingsSearch, "paint");
        waitFor(() -> column(main, R.id.findings_recycler_view, R.id.txtName).equals(asList("Paint damage on spool A")));
        // As with the workfolders, the search text is kept as the first suggestion.
        assertEquals("paint", ((SearchAutoCompleteTextView) view(main, R.id.txtFindingsSearch)).getAdapter().getItem(0));

        clickRow(main, R.id.findings_recycler_view, 0);
        // A finding opens AddPunchActivity for a result in edit mode, with the finding's guid and
        // its workfolder's guid as extras.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AddPunchActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("mIsModify", false));
        assertEquals("804d5849-76a2-5d4f-b28a-8464b1796073", edit.getStringExtra("recordGuid"));
        assertEquals(WORKFOLDER_4101, edit.getStringExtra("workfolderRecordGuid"));
    }

    @Test
    public void aWorkfoldersAttachmentsAreListedOpenedAndAnAddedOneShowsAfterTheResult() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the storage permissions already given, the attachments button opens the pane
        // directly.
        row(main, R.id.workfolder_recycler_view, 0).findViewById(R.id.btnAttachments).performClick();
        waitFor(() -> count(main, R.id.attachments_recycler_view) == 1);
        assertEquals("Isometric drawing 4101", text(main, R.id.attachments_recycler_view, 0, R.id.txtName));

        // A second tap while the first download runs opens the file all the same.
        View attachment = row(main, R.id.attachments_recycler_view, 0);
        attachment.performClick();
        attachment.performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The chooser's wrapped VIEW intent points at the downloaded file, which is read here
        // through the content resolver.
        Intent view = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (InputStream in = main.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(stub.stored(ATTACHMENT_4101), in.readAllBytes());
        }

        // The add button starts AddAttachmentActivity for a result, with the workfolder's guid
        // under "recordGuidIso".
        view(main, R.id.floatActionAddAttachment).performClick();
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddAttachmentActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(WORKFOLDER_4101, add.intent.getStringExtra("recordGuidIso"));
        // The upload screen is not run. The record is put straight on the server, and only the OK
        // result is delivered, which must make the pane reload.
        addAttachmentOnTheServer(WORKFOLDER_4101, "iso", "Flange photo");
        shadowOf(main).receiveResult(add.intent, Activity.RESULT_OK, null);
        waitFor(() -> column(main, R.id.attachments_recycler_view, R.id.txtName).equals(asList("Isometric drawing 4101", "Flange photo")));
    }

    @Test
    public void anAttachmentNamedWithoutExtensionSaysItsFormatIsWrong() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file name ends in a dot with no extension after it.
        stub.change("attachments", ATTACHMENT_4101, "attachment-filename", "isometric-4101.");
        row(main, R.id.workfolder_recycler_view, 0).findViewById(R.id.btnAttachments).performClick();
        waitFor(() -> count(main, R.id.attachments_recycler_view) == 1);
        clickRow(main, R.id.attachments_recycler_view, 0);
        // This pane reports the bad name in a dialog, found by its text anywhere among the
        // dialog's views.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Wrong attachment format!"));
    }

    @Test
    public void theSyncCountsShowOnTheBadgesAndPullingReloadsEachList() {
        stub.change("workfolders", WORKFOLDER_4101, "workfolder-des", "Cooling water line, rerouted");
        // A pull on the workfolders list fetches the changed description.
        pull(R.id.workfolder_recycler_swipe_container);
        waitFor(() -> text(main, R.id.workfolder_recycler_view, 0, R.id.txtName).equals("Cooling water line, rerouted"));

        stub.change("workfolders", WORKFOLDER_4103, "workfolder-des", "Flare drum");
        // After the change to 4103, a sync finds the one changed workfolder and shows the count on
        // the list's badge.
        sync(60000L);
        idle();
        assertEquals("1", text(main, R.id.btnWorkfoldersUpdateBadge));
        assertEquals(View.VISIBLE, view(main, R.id.btnWorkfoldersUpdateBadge).getVisibility());

        openWorkfolder4101();
        stub.change("items", "fc9dc791-ce99-5ca3-a0a0-f6eaccc605cb", "item-des", "Spool A, cut");
        // The changed item is the one shown in row 0; a pull on the items list brings in the new
        // description.
        pull(R.id.workfolder_items_recycler_swipe_container);
        waitFor(() -> text(main, R.id.workfolder_items_recycler_view, 0, R.id.txtName).equals("Spool A, cut"));
        stub.change("items", "fc9dc791-ce99-5ca3-a0a0-f6eaccc605cb", "item-des", "Spool A, welded");
        // A second change, this one found by sync, puts "1" on the items badge.
        sync(60000L);
        idle();
        assertEquals("1", text(main, R.id.btnWorkfolderItemsUpdateBadge));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Back leaves the items pane; the findings and attachments panes then each reload on their
        // own pull.
        main.onBackPressed();
        row(main, R.id.workfolder_recycler_view, 0).findViewById(R.id.btnFindings).performClick();
        waitFor(() -> count(main, R.id.findings_recycler_view) == 2);
        stub.change("findings", "fa5fe065-9014-50ef-8aa1-7faa0e14ec65", "punch-des", "Support added near W-1");
        pull(R.id.workfolder_findings_recycler_swipe_container);
        waitFor(() -> text(main, R.id.findings_recycler_view, 0, R.id.txtName).equals("Support added near W-1"));

        main.onBackPressed();
        row(main, R.id.workfolder_recycler_view, 0).findViewById(R.id.btnAttachments).performClick();
        waitFor(() -> count(main, R.id.attachments_recycler_view) == 1);
        // The attachment is added on the server only, so the second row can come only from the
        // pull.
        addAttachmentOnTheServer(WORKFOLDER_4101, "iso", "Flange photo");
        pull(R.id.workfolder_attachments_recycler_swipe_container);
        waitFor(() -> count(main, R.id.attachments_recycler_view) == 2);
    }

    // Item actions: workfolder 4102 holds one item per action screen: P-1 (progress), N-1 (NDE,
    // photo mandatory), WI-1 (work instruction, stored OK) and WI-2, and C-1 (connections, with a
    // form).

    @Test
    public void progressWithAPhotoSendsThePhotoAndThenTheItemAndShowsTheServersPercentage() throws Exception {
        // P-1 starts AddItemActivity, which is built by hand from the started intent.
        ShadowActivity.IntentForResult started = openAction("P-1", AddItemActivity.class);
        AddItemActivity screen = Robolectric.buildActivity(AddItemActivity.class, started.intent).setup().get();
        ((TextView) screen.findViewById(R.id.edtDescriptionItem)).setText("Pressure test passed at 16 bar");
        // add_camera starts the camera request that takePhoto answers.
        tap(screen, R.id.add_camera);
        takePhoto(screen);
        tap(screen, R.id.btnAddPunchItem);
        // The screen's result goes back to MainActivity, which queues the change as id 1.
        deliver(started, screen);

        // The row's 100% is awaited together with the queue's success, so the list shows the
        // answer that the server gave.
        waitFor(() -> "SUCCESS".equals(queued(1L)) && text(main, R.id.workfolder_items_recycler_view, position("P-1"), R.id.txtPercentage).equals("100%"));
        assertEquals(100, stub.serverItem("P-1").get("perc-completed").getAsInt());
        // The photo is sent as an attachment of the item, carrying the typed description and named
        // "NDE-attachment-1.jpg" even for a progress item.
        assertEquals(asList("NDE-attachment-1.jpg"), serverAttachments("item", "P-1"));
        assertEquals("Pressure test passed at 16 bar", stub.attachment("attachment-filename", "NDE-attachment-1.jpg").get("attachment-des").getAsString());
    }

    @Test
    public void anNdeInspectionNeedsAnActionAndItsMandatoryPhotoAndReachesTheServer() throws Exception {
        ShadowActivity.IntentForResult started = openAction("N-1", SwitchNDEActivity.class);
        SwitchNDEActivity screen = Robolectric.buildActivity(SwitchNDEActivity.class, started.intent).setup().get();
        // Saving without an action is refused with a toast. With the deviation action chosen but
        // no photo, a second toast refuses it again.
        tap(screen, R.id.btnAddNde);
        assertEquals("Select an action", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.btnNdeActionInDeviation);
        tap(screen, R.id.btnAddNde);
        assertEquals("Photo is mandatory", ShadowToast.getTextOfLatestToast());

        ((TextView) screen.findViewById(R.id.edtRemarks)).setText("Porosity");
        ((TextView) screen.findViewById(R.id.edtDeviationDescription)).setText("2 mm pore at 3 o'clock");
        tap(screen, R.id.btnDispatchCamera);
        takePhoto(screen);
        tap(screen, R.id.btnAddNde);
        deliver(started, screen);

        waitFor(() -> "SUCCESS".equals(queued(1L)));
        JsonObject item = stub.serverItem("N-1");
        // The server's connections field holds a JSON string, parsed here; its action must equal
        // the item's tst-stat.
        JsonObject connections = JsonParser.parseString(item.get("connections").getAsString()).getAsJsonObject();
        assertEquals(item.get("tst-stat").getAsString(), connections.get("action").getAsString());
        assertEquals("Porosity", connections.get("remarks").getAsString());
        assertEquals("2 mm pore at 3 o'clock", connections.get("deviation").getAsString());
        assertEquals(asList("NDE-attachment-1.jpg"), serverAttachments("item", "N-1"));
        // The local record takes the same tst-stat as the server's record.
        assertEquals(item.get("tst-stat").getAsString(), DatabaseManager.workfolderItems.findItemByGuid(item.get("RecordGuid").getAsString()).tstStat);
    }

    @Test
    public void theActionAndFindingScreensListenToTheLocationOnlyWhileShown() throws Exception {
        // Permissions are given first, so each screen can listen to the location from its first
        // resume.
        allowPhotos();
        ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Listeners are counted as distinct objects, so one registered more than once counts once.
        IntSupplier listening = () -> new HashSet<>(locations.getLocationUpdateListeners()).size();
        // Listeners already present, such as MainActivity's, form the baseline.
        int others = listening.getAsInt();
        // Row 1 is 4102. Its new-finding screen is built before openAction opens 4102's items.
        row(main, R.id.workfolder_recycler_view, 1).findViewById(R.id.btnNewFinding).performClick();
        List<ActivityController<?>> screens = new ArrayList<>();
        screens.add(Robolectric.buildActivity(AddPunchActivity.class, shadowOf(main).getNextStartedActivity()).setup());
        screens.add(Robolectric.buildActivity(SwitchNDEActivity.class, openAction("N-1", SwitchNDEActivity.class).intent).setup());
        screens.add(Robolectric.buildActivity(AddItemActivity.class, openAction("P-1", AddItemActivity.class).intent).setup());
        // All three resumed screens listen, one listener each.
        assertEquals(others + 3, listening.getAsInt());
        // Each screen drops its listener on pause and takes it back on resume, while the other two
        // keep theirs.
        for (ActivityController<?> screen : screens) {
            screen.pause();
            assertEquals(others + 2, listening.getAsInt());
            screen.resume();
            assertEquals(others + 3, listening.getAsInt());
        }
    }

    @Test
    public void aWiCheckNeedsAChoiceOpensWithItsStoredStatusAndDrawerAndReachesTheServer() throws Exception {
        // WI-2 has nothing chosen, so saving is refused and the screen stays open.
        ShadowActivity.IntentForResult unchecked = openAction("WI-2", SwitchWIActivity.class);
        SwitchWIActivity screen = Robolectric.buildActivity(SwitchWIActivity.class, unchecked.intent).setup().get();
        tap(screen, R.id.btnAddVI);
        assertEquals("Select an action", ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());

        ShadowActivity.IntentForResult started = openAction("WI-1", SwitchWIActivity.class);
        screen = Robolectric.buildActivity(SwitchWIActivity.class, started.intent).setup().get();
        // The screen has its own drawer, and its queue entry starts QueueListActivity from this
        // screen.
        tap(screen, R.id.btnToggleDrawer);
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_queue_list, 0);
        assertEquals(QueueListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Stored as OK, so saving at once sends OK; NOK with a CO number replaces it.
        tap(screen, R.id.btnWIActionNotOk);
        ((TextView) screen.findViewById(R.id.edtExtraFieldValue)).setText("CO-77");
        // NOK with the CO number is what reaches the server, as tst-stat and ValueExtraField.
        tap(screen, R.id.btnAddVI);
        deliver(started, screen);

        waitFor(() -> "SUCCESS".equals(queued(1L)));
        assertEquals("NOK", stub.serverItem("WI-1").get("tst-stat").getAsString());
        assertEquals("CO-77", stub.serverItem("WI-1").get("ValueExtraField").getAsString());
    }

    @Test
    public void connectionsArePickedOneByOneInTheWheelPickerAndTheirCodesReachTheServer() throws Exception {
        ShadowActivity.IntentForResult started = openAction("C-1", SwitchConnectionActivity.class);
        SwitchConnectionActivity screen = Robolectric.buildActivity(SwitchConnectionActivity.class, started.intent).setup().get();
        // Adding a list row gives two connections to fill.
        tap(screen, R.id.btnAddListItem);
        RecyclerView connections = screen.findViewById(R.id.recycler_view);
        // Wheel positions lead to the codes. Row 0 at WPS 1 and craftsman 0 gives WPS-02 and 1001;
        // row 1 at 0 and 1 gives WPS-01 and 1002. Each field reaches the server joined with ';' in
        // row order.
        pick(screen, row(connections, 0).findViewById(R.id.txtConnectionWps), 1, 0);
        pick(screen, row(connections, 1).findViewById(R.id.txtConnectionCraftsman), 0, 1);
        tap(screen, R.id.btnAddConnection);
        deliver(started, screen);

        waitFor(() -> "SUCCESS".equals(queued(1L)));
        assertEquals("WPS-02;WPS-01", stub.serverItem("C-1").get("wps-cde").getAsString());
        assertEquals("1001;1002", stub.serverItem("C-1").get("empl-stmpn").getAsString());
    }

    @Test
    public void aConnectionTypeWithoutCraftsmenIsPickedOnTheWpsWheelAlone() throws Exception {
        ShadowActivity.IntentForResult started = openAction("C-1", SwitchConnectionActivity.class);
        // The extra is replaced before the screen is built, so the screen reads the new value when
        // it is created.
        started.intent.putExtra("availableCraftsman", "");
        SwitchConnectionActivity screen = Robolectric.buildActivity(SwitchConnectionActivity.class, started.intent).setup().get();
        RecyclerView connections = screen.findViewById(R.id.recycler_view);
        row(connections, 0).findViewById(R.id.txtConnectionWps).performClick();
        idle();
        // The picker dialog belongs to the screen's first fragment; its root view is reached
        // through the OK button.
        View picker = ((DialogFragment) screen.getSupportFragmentManager().getFragments().get(0)).getDialog().findViewById(R.id.btnOk).getRootView();
        // Only the WPS wheel is turned; position 1 shows as WPS-02.
        turn(picker.findViewById(R.id.Picker1), 1);
        picker.findViewById(R.id.btnOk).performClick();
        idle();
        assertEquals("WPS-02", ((TextView) row(connections, 0).findViewById(R.id.txtConnectionWps)).getText().toString());
    }

    @Test
    public void anItemsFormIsFetchedAndHandedToAViewer() throws Exception {
        openWorkfolder4102();
        // The form button of the C-1 row fetches the item's form and offers it through a chooser.
        row(main, R.id.workfolder_items_recycler_view, position("C-1")).findViewById(R.id.btnItemForm).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (InputStream in = main.getContentResolver().openInputStream(view.getData())) {
            // The viewed bytes equal the file that the server stores for that form.
            assertArrayEquals(stub.stored("2303eab9-884b-5d0f-8a47-392e1aa984ee"), in.readAllBytes());
        }
    }

    @Test
    public void aSendTheServerRefusesEndsInFailMarksTheItemAndIsReported() throws Exception {
        ShadowActivity.IntentForResult started = openAction("WI-1", SwitchWIActivity.class);
        // The guid is read before the server record is removed, because the local record and the
        // report are checked by it later.
        String guid = stub.serverItem("WI-1").get("RecordGuid").getAsString();
        synchronized (stub.server.data()) {
            // The screen is built only after WI-1 has been removed from the server's items.
            stub.prj101().getAsJsonArray("items").remove(stub.serverIndex("WI-1"));
        }
        SwitchWIActivity screen = Robolectric.buildActivity(SwitchWIActivity.class, started.intent).setup().get();
        // Saving at once sends the stored status.
        tap(screen, R.id.btnAddVI);
        deliver(started, screen);

        // The server answers nothing, so the job retries until it is given up.
        waitFor(() -> "RETRY".equals(queued(1L)));
        // Cancelling by the job's tag, which ends in queue id 1, stops the retries; the null means
        // no callback.
        PrinceApplication.getInstance().getJobManager().cancelJobsInBackground(null, TagConstraint.ANY, "wf-items-percentage-update-1");
        waitFor(() -> "FAIL".equals(queued(1L)));
        // The failure is also marked on the local item, as "fail".
        assertEquals("fail", DatabaseManager.workfolderItems.findItemByGuid(guid).switchPercentageStatus);
        // The give-up is reported as a "questions" entry on the server that names the item's guid.
        waitFor(() -> {
            synchronized (stub.server.data()) {
                JsonArray questions = stub.server.data().getAsJsonArray("questions");
                return questions != null && questions.toString().contains(guid);
            }
        });
        // A fresh queue list shows the failed entry first.
        QueueListActivity queue = Robolectric.buildActivity(QueueListActivity.class).setup().get();
        View failed = row(queue.findViewById(R.id.queue_list_percentage_recycler_view), 0);
        assertEquals("FAIL", ((TextView) failed.findViewById(R.id.status)).getText().toString());
    }

    // ------------------------------------------------------------------------------------------

    /** Pulls the list down, as a finger would. */
    private void pull(int swipeId) {
        // setRefreshing does not call the refresh listener, so the private listener is fetched and
        // called as the gesture would call it; idle then runs the reload.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(main, swipeId);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        idle();
    }

    /** An attachment as an upload from AddAttachmentActivity stores it. */
    private static void addAttachmentOnTheServer(String parentGuid, String link, String description) {
        synchronized (stub.server.data()) {
            JsonObject attachment = new JsonObject();
            // The record guid is made from the description, so each description used here yields a
            // distinct record.
            attachment.addProperty("RecordGuid", "added-" + description);
            attachment.addProperty("attachmentKey", parentGuid);
            attachment.addProperty("attachmentLink", link);
            attachment.addProperty("attachment-filename", description + ".jpg");
            attachment.addProperty("attachment-des", description);
            attachment.addProperty("attachment-seq", 9);
            attachment.addProperty("content", Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}));
            stub.prj101().getAsJsonArray("attachments").add(attachment);
        }
    }

    // Findings: 4101 holds "Missing support near W-1" with one photo, 4102 "Insulation missing at
    // flange" without any.

    @Test
    public void aNewFindingIsQueuedSentWithItsPhotosAndListedWithThem() throws Exception {
        allowPhotos();
        // Row 1 is workfolder 4102, which has one finding without photos.
        row(main, R.id.workfolder_recycler_view, 1).findViewById(R.id.btnNewFinding).performClick();
        AddPunchActivity screen = Robolectric.buildActivity(AddPunchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) screen.findViewById(R.id.edtDescriptionFolder)).setText("Valve leaks at gland");
        tap(screen, R.id.btnAddImageCamera);
        // The two photos fill the first and second thumbnails in turn.
        takePhoto(screen, R.id.img_01);
        tap(screen, R.id.btnAddImageCamera);
        takePhoto(screen, R.id.img_02);
        tap(screen, R.id.btnAddPunchItem);

        waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Request added to queue, uploading will start asap"));
        waitFor(() -> serverAttachments("finding", "Valve leaks at gland").size() == 2);
        // The photos are named in order, PI-attachment-1.jpg and PI-attachment-2.jpg.
        assertEquals(asList("PI-attachment-1.jpg", "PI-attachment-2.jpg"), serverAttachments("finding", "Valve leaks at gland"));
        row(main, R.id.workfolder_recycler_view, 1).findViewById(R.id.btnFindings).performClick();
        waitFor(() -> column(main, R.id.findings_recycler_view, R.id.txtName).equals(asList("Insulation missing at flange", "Valve leaks at gland")));
        clickRow(main, R.id.findings_recycler_view, 1);
        // The listed finding opens with both attachment guids in its ';'-separated extra.
        assertEquals(2, shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("recordGuidListAttachments").split(";").length);

        // An item's row opens the same screen for the item, with its description.
        openWorkfolder4102();
        // From an item's row the same screen opens with the item's description filled in.
        row(main, R.id.workfolder_items_recycler_view, position("N-1")).findViewById(R.id.btnNewFinding).performClick();
        screen = Robolectric.buildActivity(AddPunchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Radiograph weld 1", ((TextView) screen.findViewById(R.id.edtDescriptionItem)).getText().toString());
    }

    @Test
    public void aFindingWithoutPhotosOpensForEditingItsNewTextIsSentAndListedAndItOpensAgain() throws Exception {
        // 4102's only finding is opened for editing while MainActivity is paused and stopped, as
        // if the new screen covered it.
        ShadowActivity.IntentForResult started = openFinding(1, 0);
        controller.pause().stop();
        AddPunchActivity screen = Robolectric.buildActivity(AddPunchActivity.class, started.intent).setup().get();
        ((TextView) screen.findViewById(R.id.edtDescriptionFolder)).setText("Insulation replaced at flange");
        tap(screen, R.id.btnAddPunchItem);
        // As Android does: the main screen starts again before the result arrives.
        controller.restart();
        // The result arrives after the restart and before the resume.
        deliver(started, screen);
        controller.resume();

        waitFor(() -> column(main, R.id.findings_recycler_view, R.id.txtName).equals(asList("Insulation replaced at flange")));
        synchronized (stub.server.data()) {
            // The quotes make the whole JSON string value match, not part of a longer text.
            assertTrue(stub.prj101().getAsJsonArray("findings").toString().contains("\"Insulation replaced at flange\""));
        }
        // The edited finding can be opened again from the list.
        clickRow(main, R.id.findings_recycler_view, 0);
        assertEquals(AddPunchActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aPhotoAddedToAFindingIsSentAndListedWithIt() throws Exception {
        allowPhotos();
        // 4101's finding already has one photo; the new one goes into the second thumbnail.
        AddPunchActivity screen = Robolectric.buildActivity(AddPunchActivity.class, openFinding(0, 0).intent).setup().get();
        tap(screen, R.id.btnAddImageCamera);
        takePhoto(screen, R.id.img_02);

        // The photo is sent without the save button, after which the server holds two attachments
        // for the finding.
        waitFor(() -> serverAttachments("finding", "Missing support near W-1").size() == 2);
        // A pull reloads the findings, so the list's entry lists both attachment guids.
        pull(R.id.workfolder_findings_recycler_swipe_container);
        waitFor(() -> ((PunchAdapter) list(main, R.id.findings_recycler_view).getAdapter()).items.get(0)
                .recordGuidListAttachments.split(";").length == 2);
        clickRow(main, R.id.findings_recycler_view, 0);
        assertEquals(2, shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("recordGuidListAttachments").split(";").length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFindingsPhotoOpensWithoutLocationOrWithTheRouteToWhereItWasTaken() throws Exception {
        allowPhotos();
        AddPunchActivity screen = Robolectric.buildActivity(AddPunchActivity.class, openFinding(0, 0).intent).setup().get();
        // A second tap while the first download runs opens the photo all the same.
        screen.findViewById(R.id.img_01).performClick();
        // tap runs the looper after the second click, letting the download finish and the image
        // screen start.
        tap(screen, R.id.img_01);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        ActivityController<ImageActivity> first = Robolectric.buildActivity(ImageActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        ImageActivity photo = first.get();
        // On the navigation tab, a photo without a position shows the no-location text.
        photo.onNavigationTabClicked(null);
        assertEquals(View.VISIBLE, photo.findViewById(R.id.txtNoLocationInfo).getVisibility());
        // Left before any fix: its location updates end with it.
        ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        idle();
        // Counted after idle, while the first image screen still listens.
        int listening = locations.getLocationUpdateListeners().size();
        // Destroying that screen must remove exactly its one listener.
        first.pause().stop().destroy();
        assertEquals(listening - 1, locations.getLocationUpdateListeners().size());

        // The same photo taken at 52.0 N, 4.5 E, looked at from 51.9 N, 4.3 E.
        File tagged = File.createTempFile("tagged", ".jpg");
        // The stored photo is copied, tagged at 52.0 N and 4.5 E, and written back as the server's
        // content for the same record, so the next open downloads the tagged copy.
        Files.write(tagged.toPath(), stub.stored("a9e66afc-2335-59a1-ba64-61d0714638a4"));
        ExifInterface exif = new ExifInterface(tagged.getPath());
        exif.setLatLong(52.0, 4.5);
        exif.saveAttributes();
        synchronized (stub.server.data()) {
            stub.attachment("RecordGuid", "a9e66afc-2335-59a1-ba64-61d0714638a4")
                    .addProperty("content", Base64.getEncoder().encodeToString(Files.readAllBytes(tagged.toPath())));
        }
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.9);
        here.setLongitude(4.3);
        // The device's position, where the route must start.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        tap(screen, R.id.img_01);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent located = shadowOf(screen).getNextStartedActivity();
        // The started intent carries the photo's longitude under the extra named "longtitude",
        // spelled that way.
        assertEquals(4.5, located.getDoubleExtra("longtitude", 0), 1e-4);
        photo = Robolectric.buildActivity(ImageActivity.class, located).setup().get();
        photo.onNavigationTabClicked(null);
        assertEquals(View.GONE, photo.findViewById(R.id.txtNoLocationInfo).getVisibility());
        // map is a private field; its polylines list is read by reflection.
        GoogleMap map = ReflectionHelpers.getField(photo, "map");
        waitFor(() -> !((List<?>) ReflectionHelpers.getField(map, "polylines")).isEmpty());
        List<LatLng> route = ((List<PolylineOptions>) ReflectionHelpers.getField(map, "polylines")).get(0).getPoints();
        // The route runs from the device's position to the place where the photo was taken.
        assertEquals(51.9, route.get(0).latitude, 1e-4);
        assertEquals(4.3, route.get(0).longitude, 1e-4);
        assertEquals(52.0, route.get(route.size() - 1).latitude, 1e-4);
        assertEquals(4.5, route.get(route.size() - 1).longitude, 1e-4);
    }

    @Test
    public void aCameraPermissionGivenAfterTheScreenWasMadeAnewStartsNothingFromTheOldOne() throws Exception {
        Intent finding = openFinding(0, 0).intent;
        // Only location is granted here, so the camera is not yet allowed when the old screen's
        // camera button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<AddPunchActivity> old = Robolectric.buildActivity(AddPunchActivity.class, finding).setup();
        tap(old.get(), R.id.btnAddImageCamera);
        // The old screen is destroyed and a new one is made from its intent, as after a
        // recreation.
        old.pause().stop().destroy();
        AddPunchActivity screen = Robolectric.buildActivity(AddPunchActivity.class, old.getIntent()).setup().get();
        allowPhotos();
        // The answer, with request code 4 and three grants (0 is PERMISSION_GRANTED), goes only to
        // the new screen.
        screen.onRequestPermissionsResult(4, new String[] {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0, 0, 0});
        // Drains every activity that the old screen started; none of them may be a camera capture.
        for (Intent started; (started = shadowOf(old.get()).getNextStartedActivity()) != null; ) {
            assertTrue(!MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction()));
        }
    }

    @Test
    public void aFindingTheServerRefusesEndsInFailAndAGivenUpOneIsReported() throws Exception {
        ShadowActivity.IntentForResult started = openFinding(1, 0);
        synchronized (stub.server.data()) {
            // With the server finding at index 2 removed, the save ends in FAIL.
            stub.prj101().getAsJsonArray("findings").remove(2);
        }
        AddPunchActivity screen = Robolectric.buildActivity(AddPunchActivity.class, started.intent).setup().get();
        tap(screen, R.id.btnAddPunchItem);
        waitFor(() -> "FAIL".equals(DatabaseManager.queueSetPunchItemUpload.findById(1L).status));

        // A job is built for queue id 1 and given up by hand with REACHED_RETRY_LIMIT, which
        // triggers the report.
        SetPunchItemJob job = new SetPunchItemJob(1L);
        job.onAdded();
        job.onCancel(CancelReason.REACHED_RETRY_LIMIT, null);
        waitFor(() -> {
            synchronized (stub.server.data()) {
                JsonArray questions = stub.server.data().getAsJsonArray("questions");
                // The report text names the parent type and the parent's guid.
                return questions != null && questions.toString().contains("Add Findings Queue Fail\\nParentType: workfolder\\nParentRecordGuid: e5a712d2-0ab9-534a-a533-5589fb44b7bf");
            }
        });
    }

    @Test
    public void aRefreshTheServerCannotAnswerKeepsTheStoredFindings() {
        openFinding(1, 0);
        // The fragment's loader with id 4 is run directly; it serves the findings pane opened
        // above.
        ApiRequestLoader findings = (ApiRequestLoader) LoaderManager.getInstance(fragment(main)).<Response2>getLoader(4);
        String url = System.getProperty("server.url");
        // Nothing listens on port 1 of the loopback address, so the refresh fails and the one
        // stored finding is returned.
        System.setProperty("server.url", "http://127.0.0.1:1/");
        try {
            assertEquals(1, ((List<?>) findings.loadInBackground().data).size());
            // Another workfolder's findings, opened offline, are not these.
            Bundle other = new Bundle();
            other.putString("parentRecordGuid", WORKFOLDER_4103);
            // Findings stored for 4102 are not given out for 4103.
            assertEquals(0, ((List<?>) new FindingsLoader().loadFindings(other).data).size());
        } finally {
            System.setProperty("server.url", url);
        }

        // A server that refuses the session again after the new login ends the refresh.
        OkHttpClient client = PrinceApplication.getInstance().httpClient;
        // Without cookies the re-login's session is lost and the refresh fails again; the stored
        // finding still comes back.
        PrinceApplication.getInstance().httpClient = client.newBuilder().cookieJar(CookieJar.NO_COOKIES).build();
        try {
            assertEquals(1, ((List<?>) findings.loadInBackground().data).size());
        } finally {
            PrinceApplication.getInstance().httpClient = client;
        }
    }

    @Test
    public void aFindingWhosePhotoIsRefusedEndsInFailAndKeepsThePhoto() throws Exception {
        File folder = Files.createTempDirectory("finding").toFile();
        File photo = new File(folder, "photo.jpg");
        // A zero-byte photo in its own temporary folder, whose path becomes the store path.
        photo.createNewFile();
        FileAttachment upload = new FileAttachment();
        upload.projectRmtDbName = "prj101";
        upload.parentRecordGuid = WORKFOLDER_4101;
        upload.description = "Bolt missing at flange";
        upload.fileStorePath = folder.getPath();
        long id = DatabaseManager.queuePunchItemUpload.insert(upload);

        // onRun is called directly, so the job runs once on the test thread with no retries.
        new PunchItemsUploadJob(id).onRun();

        assertEquals("FAIL", DatabaseManager.queuePunchItemUpload.getById(id).status);
        // The failed upload leaves the photo on disk.
        assertTrue(photo.exists());
    }

    // ------------------------------------------------------------------------------------------

    private void openWorkfolder4102() {
        clickRow(main, R.id.workfolder_recycler_view, 1);
        waitFor(() -> items().equals(asList("SUB-4102-A")));
        // The four type options are switched on, so that every action item shows.
        choose((ItemFilterSpinner) view(main, R.id.filterMultiSpinner), "Progress", "NDE", "Work instruction", "Connection");
        // Six rows: the subassembly and one row for each item.
        waitFor(() -> items().equals(asList("SUB-4102-A", "P-1", "N-1", "WI-1", "WI-2", "C-1")));
    }

    /**
     * Opens workfolder 4102 and taps the item's action button, with the storage, camera and
     * location permissions given and a camera app on the device; returns the screen it starts.
     */
    private ShadowActivity.IntentForResult openAction(String itemCode, Class<?> screen) throws Exception {
        allowPhotos();
        // When the items pane already shows, 4102 is not opened again, so several actions can be
        // opened in one test.
        if (view(main, R.id.workfolder_items_container).getVisibility() != View.VISIBLE) {
            openWorkfolder4102();
        }
        click(main, R.id.workfolder_items_recycler_view, position(itemCode), R.id.btnItemAction);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The started screen must be of the expected class.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Gives the storage, camera and location permissions, and puts a camera app on the device. */
    private void allowPhotos() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Camera intents from these screens resolve to this component.
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit startActivity calls need CATEGORY_DEFAULT in the filter.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    /** Answers the camera request, as a camera app would: the finding's photo in the given uri. */
    private static void takePhoto(Activity screen) throws Exception {
        takePhoto(screen, R.id.img_01);
    }

    private static void takePhoto(Activity screen, int thumbnailId) throws Exception {
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            // A stored server photo is written as the capture, so the screen gets a real JPEG.
            out.write(stub.stored("a9e66afc-2335-59a1-ba64-61d0714638a4"));
        }
        // A camera that writes to EXTRA_OUTPUT returns no data intent, hence the null.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // A drawable in the thumbnail shows that the screen has taken in the photo.
        waitFor(() -> ((ImageView) screen.findViewById(thumbnailId)).getDrawable() != null);
    }

    /** Hands the screen's result back to the workfolders screen that started it. */
    private void deliver(ShadowActivity.IntentForResult started, Activity screen) {
        // The result code and intent that the screen set go to MainActivity, as Android hands them
        // over after the screen finishes.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Taps a connection's value, turns the two wheels to these positions and confirms. */
    private static void pick(SwitchConnectionActivity screen, View value, int wps, int craftsman) {
        value.performClick();
        idle();
        View picker = ((DialogFragment) screen.getSupportFragmentManager().getFragments().get(0)).getDialog().findViewById(R.id.btnOk).getRootView();
        turn(picker.findViewById(R.id.Picker1), wps);
        turn(picker.findViewById(R.id.Picker2), craftsman);
        picker.findViewById(R.id.btnOk).performClick();
        idle();
    }

    private static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        // setValue does not notify the listener, so the private listener is called with the old
        // and new values, as a scroll would call it.
        wheel.setValue(value);
        ((NumberPicker.OnValueChangeListener) ReflectionHelpers.getField(wheel, "mOnValueChangeListener")).onValueChange(wheel, old, value);
    }

    /** Taps a view of the screen; ButterKnife takes the next tap only after the looper has run. */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Opens the findings pane of the workfolder row and taps the finding; returns its screen. */
    private ShadowActivity.IntentForResult openFinding(int workfolderRow, int findingRow) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(main, R.id.workfolder_recycler_view, workfolderRow).findViewById(R.id.btnFindings).performClick();
        // Waits until the list has a row at the index to be tapped.
        waitFor(() -> count(main, R.id.findings_recycler_view) > findingRow);
        clickRow(main, R.id.findings_recycler_view, findingRow);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private int position(String itemCode) {
        // -1 when the code is not in the list.
        return items().indexOf(itemCode);
    }

    /** The file names of the server's attachments of the item with this code or finding with this text. */
    private static List<String> serverAttachments(String kind, String name) {
        List<String> names = new ArrayList<>();
        synchronized (stub.server.data()) {
            // key stays null when no record matches, and no attachment key equals null, so the
            // result is empty; with several matches, the last one wins.
            String key = null;
            // "item" looks up the items by item-cde; any other kind looks up the findings by
            // punch-des.
            for (JsonElement element : stub.prj101().getAsJsonArray(kind.equals("item") ? "items" : "findings")) {
                if (element.getAsJsonObject().get(kind.equals("item") ? "item-cde" : "punch-des").getAsString().equals(name)) {
                    key = element.getAsJsonObject().get("RecordGuid").getAsString();
                }
            }
            for (JsonElement element : stub.prj101().getAsJsonArray("attachments")) {
                if (element.getAsJsonObject().get("attachmentKey").getAsString().equals(key)) {
                    names.add(element.getAsJsonObject().get("attachment-filename").getAsString());
                }
            }
        }
        return names;
    }

    private List<String> items() {
        return column(main, R.id.workfolder_items_recycler_view, R.id.txtNum);
    }

    private void openWorkfolder4101() {
        clickRow(main, R.id.workfolder_recycler_view, 0);
        waitFor(() -> items().equals(asList("SUB-4101-A")));
    }

    /** Opens the filter's dialog, switches the named options and confirms. */
    private static void choose(ItemFilterSpinner filter, String... labels) {
        filter.performClick();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        for (String label : labels) {
            // Each label is matched against the whole list, and every matching option is clicked,
            // which toggles it.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View option = list.getAdapter().getView(i, null, list);
                if (((TextView) option.findViewById(R.id.name)).getText().toString().equals(label)) {
                    option.performClick();
                }
            }
        }
        // OK applies the choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOk).performClick();
        idle();
    }

    private void search(int fieldId, String query) {
        SearchAutoCompleteTextView field = (SearchAutoCompleteTextView) view(main, fieldId);
        field.setText(query);
        // The keyboard's search action runs the search, and idle lets it finish.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** The status of a queued percentage change, or null while it is not stored yet. */
    private static String queued(long id) {
        WorkItem item = DatabaseManager.queueWorkfolderItemsPercentage.findById(id);
        // Null until the entry is stored, so waitFor can poll before it exists.
        return item == null ? null : item.status;
    }

    private int status(int position) {
        return ((ColorDrawable) row(main, R.id.workfolder_items_recycler_view, position).findViewById(R.id.viewStatus).getBackground()).getColor();
    }

    /**
     * Collects the text of every TextView under the view, depth first and in child order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
