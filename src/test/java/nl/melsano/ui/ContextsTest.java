/*
 * Drives MainActivity under Robolectric through the contexts screens of the first project, with a
 * StubServer rule answering the network calls. Each test starts logged in on that project's
 * contexts list, reached from the drawer. Helpers open a context's items, an item's attachments or
 * the chooser of a downloaded file, and waitFor polls until the asynchronous loads land. The
 * server data is saved before every test and restored after it, so edits that one test makes to
 * attachments do not reach the next. Uploads go through AddAttachmentActivity, built by hand from
 * the intent that MainActivity started.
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
import static nl.melsano.StubServerRule.row;
import static nl.melsano.StubServerRule.select;
import static nl.melsano.StubServerRule.text;
import static nl.melsano.StubServerRule.view;
import static nl.melsano.StubServerRule.waitFor;
import static nl.melsano.StubServerRule.WORKFOLDER_4103;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import nl.melsano.StubServerRule;
import nl.melsano.loaders.ApiRequestLoader;
import nl.melsano.models.Response2;
import nl.melsano.models.records2.SearchIndex;
import nl.melsano.princetime.R;
import nl.melsano.ui.activity.AddAttachmentActivity;
import nl.melsano.ui.activity.MainActivity;
import nl.melsano.ui.adapter.ContextItemAdapter;
import nl.melsano.ui.fragment.ContextFragment;
import nl.melsano.ui.fragment.ContextItemsFragment;
import nl.melsano.ui.fragment.EmployeesFragment;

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
import org.robolectric.shadows.ShadowToast;

/**
 * Contexts of project 101 (Workfolders and the read-only Documents), their items in columns, the
 * attachments of an item, and adding a photo, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextsTest {

    /**
     * Shared by all tests of the class; save and restore around each test keep the data per test.
     */
    @ClassRule
    public static final StubServerRule stub = new StubServerRule();

    /**
     * Kept so that tests can pause and resume MainActivity, as Android does when the screen is
     * left and entered again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void chooseAProjectAndOpenItsContextsFromTheDrawer() {
        // Storage and the write permission are set up before the activity starts, so the screens
        // find them ready from their first load.
        StubServerRule.mountStorage();
        // Takes the snapshot that restore() puts back after the test, undoing stub.change calls
        // and direct edits of the data.
        stub.save();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = logInAndStart();
        main = controller.get();
        // The list holds two projects. Row 0 is the one whose contexts these tests expect, and
        // choosing it lands on the employees screen.
        waitFor(() -> count(main, R.id.projects_recycler_view) == 2);
        clickRow(main, R.id.projects_recycler_view, 0);
        waitFor(() -> fragment(main) instanceof EmployeesFragment);

        select(main, R.id.nav_contexts);
        // Waiting on both conditions avoids reading the list of a fragment whose load has not
        // finished.
        waitFor(() -> fragment(main) instanceof ContextFragment && count(main, R.id.context_recycler_view) == 2);
    }

    @After
    public void restoreTheServer() {
        stub.restore();
    }

    @Test
    public void theProjectsContextsAreListedAndSearched() {
        // Row 0 is Workfolders and row 1 is Documents, the indexes that openContext and
        // openAttachmentsOf rely on.
        assertEquals(asList("Workfolders", "Documents"), column(main, R.id.context_recycler_view, R.id.txtName));

        click(main, R.id.btnSearchExpand);
        type(R.id.txtContextSearch, "doc");
        click(main, R.id.btnSearch);
        // "doc" keeps Documents, so the match ignores case and needs only part of the name.
        waitFor(() -> column(main, R.id.context_recycler_view, R.id.txtName).equals(asList("Documents")));

        // type() only sets the text, so the keyboard's search action is fired by hand; the empty
        // query brings both contexts back.
        type(R.id.txtContextSearch, "");
        ((EditText) view(main, R.id.txtContextSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> count(main, R.id.context_recycler_view) == 2);

        type(R.id.txtContextSearch, "doc");
        click(main, R.id.btnSearch);
        waitFor(() -> count(main, R.id.context_recycler_view) == 1);
        // Closing the search bar brings back the full list without a new query.
        click(main, R.id.btnClose);
        waitFor(() -> count(main, R.id.context_recycler_view) == 2);
    }

    @Test
    public void aContextShowsItsItemsInColumnsUnderItsHeadersAndSearchesThem() {
        openContext(0, 3);
        // The title is the context's name in capitals.
        assertEquals("WORKFOLDERS", text(main, R.id.txtContextPageTitle));

        ViewGroup header = (ViewGroup) view(main, R.id.dynamicLinearLayout);
        ViewGroup row = (ViewGroup) row(main, R.id.context_recycler_view, 0);
        // Column widths come from the width of the whole display, not from the parent view.
        int width = main.getResources().getDisplayMetrics().widthPixels;
        assertEquals(asList("NUMBER", "DESCRIPTION"), texts(header));
        assertEquals(asList("4101", "Cooling water line"), texts(row));
        for (int i = 0; i < 2; i++) {
            // The integer division runs first. With a width of 1080, 1080 / 100 = 10, which gives
            // 300 and 700 and drops the 80 pixels of remainder. Header cells and row cells must
            // match exactly.
            int expected = width / 100 * (i == 0 ? 30 : 70);
            assertEquals(expected, ((TextView) header.getChildAt(i)).getMinWidth());
            assertEquals(expected, ((TextView) row.getChildAt(i)).getMinWidth());
        }

        type(R.id.txtContextSearch, "steam");
        ((EditText) view(main, R.id.txtContextSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The wait checks both the count and that the one remaining row is 4102, so a list that
        // shrank for some other reason does not pass.
        waitFor(() -> count(main, R.id.context_recycler_view) == 1
                && texts((ViewGroup) row(main, R.id.context_recycler_view, 0)).get(0).equals("4102"));
    }

    @Test
    public void anItemsAttachmentsAreListedSearchedOpenedAndBackReturnsToTheItems() throws Exception {
        // Context 0, item 0 (4101), which has one attachment.
        openAttachmentsOf(0, 0, 1);
        assertEquals(asList("isometric-4101.pdf"), column(main, R.id.attachments_recycler_view, R.id.txtName));

        click(main, R.id.btnAttachmentsSearchExpand);
        type(R.id.txtAttachmentsSearch, "zzz");
        click(main, R.id.btnAttachmentsSearch);
        // Nothing matches "zzz", so an empty list shows that the search ran.
        waitFor(() -> count(main, R.id.attachments_recycler_view) == 0);
        click(main, R.id.btnAttachmentsClose);
        waitFor(() -> count(main, R.id.attachments_recycler_view) == 1);
        // A search closed after the keyboard's search key is not run again when the screen resumes.
        type(R.id.txtAttachmentsSearch, "zzz");
        ((EditText) view(main, R.id.txtAttachmentsSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        click(main, R.id.btnAttachmentsClose);
        // Stands for leaving the screen and coming back to it.
        controller.pause().resume();
        // The fragment's loader with id 3 is run on the test thread. One entry, not the zero that
        // "zzz" gave, shows that the closed query no longer shapes its load.
        ApiRequestLoader reload = (ApiRequestLoader) LoaderManager.getInstance(fragment(main)).<Response2>getLoader(3);
        assertEquals(1, ((List<?>) reload.loadInBackground().data).size());

        // A second tap while the first download runs opens the file all the same.
        View attachment = row(main, R.id.attachments_recycler_view, 0);
        attachment.performClick();
        attachment.performClick();
        // -1 taps nothing more; the helper only waits for the chooser that the two taps started.
        Intent view = open(-1);
        assertEquals("application/pdf", view.getType());
        // The viewed file must hold exactly the bytes that the server stores for the attachment.
        assertArrayEquals(stub.stored(ATTACHMENT_4101), read(view.getData()));

        // Back from the attachments returns to the items pane of the same fragment; idle lets the
        // view changes run.
        main.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, view(main, R.id.context_item_container).getVisibility());
        assertEquals(View.GONE, view(main, R.id.attachments_container).getVisibility());
    }

    @Test
    public void anAttachmentNamedWithoutExtensionSaysItsFormatIsWrong() {
        // The name now ends in a dot with nothing after it.
        stub.change("attachments", ATTACHMENT_4101, "attachment-filename", "isometric-4101.");
        openAttachmentsOf(0, 0, 1);
        clickRow(main, R.id.attachments_recycler_view, 0);
        // The wait needs both a toast and its text, and reads the text from the toast's TextView.
        waitFor(() -> ShadowToast.getLatestToast() != null
                && ((TextView) ShadowToast.getLatestToast().getView()).getText().toString().equals("Wrong format!"));
    }

    @Test
    public void afterBackFromTheAttachmentsTheItemsListShowsItsOwnRowsAndStaysWhenTheScreenResumes() {
        openAttachmentsOf(0, 0, 1);
        main.onBackPressed();
        RecyclerView items = list(main, R.id.context_recycler_view);
        assertEquals(3, items.getAdapter().getItemCount());
        // With row 0 laid out, the three children must match the adapter's three items, not rows
        // left over from the attachments pane.
        row(items, 0);
        assertEquals(3, items.getChildCount());

        // Pausing and resuming must not bring the attachments pane back.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, view(main, R.id.context_item_container).getVisibility());
        assertEquals(View.GONE, view(main, R.id.attachments_container).getVisibility());
    }

    @Test
    public void aContextChosenInTheDrawerWhileAttachmentsShowOpensOnItsItems() {
        openAttachmentsOf(0, 0, 1);
        // The drawer is used while the attachments pane is open; the context opened next must
        // start on its items.
        select(main, R.id.nav_contexts);
        waitFor(() -> fragment(main) instanceof ContextFragment && count(main, R.id.context_recycler_view) == 2);
        openContext(0, 3);
        assertEquals(View.VISIBLE, view(main, R.id.context_item_container).getVisibility());
        assertEquals(View.GONE, view(main, R.id.attachments_container).getVisibility());
    }

    @Test
    public void aDownloadLongerThanOneChunkComesBackByteForByte() throws Exception {
        // 1,572,867 bytes, filled from a Random seeded with 7, so every run sends the same content
        // and a mismatch can be repeated.
        byte[] bytes = new byte[1048576 + 524288 + 3];
        new Random(7).nextBytes(bytes);
        // The server's threads read the same JSON tree, so edits hold its lock.
        synchronized (stub.server.data()) {
            JsonObject attachment = new JsonObject();
            attachment.addProperty("RecordGuid", "survey-4103");
            attachment.addProperty("attachmentKey", WORKFOLDER_4103);
            attachment.addProperty("attachmentLink", "iso");
            attachment.addProperty("attachment-filename", "survey.jpg");
            attachment.addProperty("content", Base64.getEncoder().encodeToString(bytes));
            // Keyed to workfolder 4103 with the link "iso"; the next line expects it as the one
            // attachment of item 2 in context 0.
            stub.prj101().getAsJsonArray("attachments").add(attachment);
        }

        openAttachmentsOf(0, 2, 1);
        // Read back through the content resolver, the whole file must match byte for byte.
        assertArrayEquals(bytes, read(open(0).getData()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoFromTheCameraIsSentWithThePositionAndTheItemsListShowsIt() throws Exception {
        openAttachmentsOf(0, 0, 1);
        // GPS is switched on as a feature and as a provider, so the screen can ask for the
        // location and listen to it.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AddAttachmentActivity add = startAddAttachment();
        // Without an app that answers ACTION_IMAGE_CAPTURE, the camera intent would resolve to
        // nothing.
        offer(MediaStore.ACTION_IMAGE_CAPTURE);

        // The location asked for on opening is allowed, then a position comes in.
        String[] location = shadowOf(add).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The request that the screen made on opening is answered as granted, after the app-wide
        // grant, so later permission checks agree with it.
        add.onRequestPermissionsResult(0, location, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.9);
        here.setLongitude(4.4);
        // This fix, at 51.9 N and 4.4 E, is what the JPEG's EXIF must carry at the end.
        shadowOf(locationManager).simulateLocation(here);
        idle();

        add.findViewById(R.id.btnCamera).performClick();
        Intent capture = shadowOf(add).getNextStartedActivityForResult().intent;
        // Plays the camera's part: the photo is written to the uri that the screen put in
        // EXTRA_OUTPUT, and the result intent carries no data.
        try (OutputStream out = add.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(add).receiveResult(capture, Activity.RESULT_OK, new Intent());
        ((EditText) add.findViewById(R.id.edtDescriptionFolder)).setText("Flange");
        add.findViewById(R.id.btnAddAttachment).performClick();
        // The screen closes itself once the upload is done.
        waitFor(add::isFinishing);

        // Resuming reloads the pane, which must now list the new file named after the description.
        controller.pause().resume();
        waitFor(() -> column(main, R.id.attachments_recycler_view, R.id.txtName).equals(asList("isometric-4101.pdf", "Flange.jpg")));
        // On the server the photo is linked as "iso", and its stored bytes carry the position in
        // their EXIF.
        JsonObject sent = stub.attachment("attachment-filename", "Flange.jpg");
        assertEquals("iso", sent.get("attachmentLink").getAsString());
        byte[] jpeg = stub.stored(sent.get("RecordGuid").getAsString());
        double[] position = new ExifInterface(new ByteArrayInputStream(jpeg)).getLatLong();
        assertEquals(51.9, position[0], 0.001);
        assertEquals(4.4, position[1], 0.001);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withoutAPhotoAddingSaysSoAndAGalleryPickIsSentUnderTheContextsName() throws Exception {
        // Item 2 of context 0 has no attachments; what is added here goes to workfolder 4103.
        openAttachmentsOf(0, 2, 0);
        AddAttachmentActivity add = startAddAttachment();
        add.findViewById(R.id.btnAddAttachment).performClick();
        // Adding without a photo stops at a toast and sends nothing.
        assertEquals("Please add Image", ShadowToast.getTextOfLatestToast());

        // A filter that names no data scheme matches only intents without a data uri. The content
        // scheme lets a PICK that carries one resolve.
        offer(Intent.ACTION_PICK);
        add.findViewById(R.id.btnGallery).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        // As Android may do while the gallery is open, the screen is made anew from its state.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(add, state);
        // The activity is built again from its saved bundle and the result goes to the new one, so
        // the picked image must be handled after the recreation.
        add = Robolectric.buildActivity(AddAttachmentActivity.class, add.getIntent()).setup(state).get();
        // The picked file lies in the app's external pictures folder and is handed out through the
        // app's FileProvider authority, as a content uri.
        Uri picked = FileProvider.getUriForFile(add, "nl.melsano.princetime.file_provider",
                new File(add.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picked.jpg"));
        try (OutputStream out = add.getContentResolver().openOutputStream(picked)) {
            photo().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        add.findViewById(R.id.btnAddAttachment).performClick();
        waitFor(add::isFinishing);

        // The gallery upload lands under workfolder 4103 with the file name "iso-attachment.jpg".
        assertEquals(WORKFOLDER_4103, stub.attachment("attachment-filename", "iso-attachment.jpg").get("attachmentKey").getAsString());
    }

    @Test
    public void aRefreshTheServerCannotAnswerKeepsTheStoredItemsAndAttachments() {
        openAttachmentsOf(0, 0, 1);
        LoaderManager loaders = LoaderManager.getInstance(fragment(main));
        String url = System.getProperty("server.url");
        // Nothing listens on port 1 of the loopback address, so every request fails at once; the
        // old value is put back in finally.
        System.setProperty("server.url", "http://127.0.0.1:1/");
        try {
            // Run directly, loaders 2 and 3 still return the three stored items and the one stored
            // attachment.
            assertEquals(3, ((List<?>) ((ApiRequestLoader) loaders.<Response2>getLoader(2)).loadInBackground().data).size());
            assertEquals(1, ((List<?>) ((ApiRequestLoader) loaders.<Response2>getLoader(3)).loadInBackground().data).size());
        } finally {
            System.setProperty("server.url", url);
        }
    }

    @Test
    public void aReadOnlyContextHidesTheAddButton() {
        openAttachmentsOf(1, 0, 0);
        // Context 1 is Documents; its add button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view(main, R.id.floatAction).getVisibility());
    }

    @Test
    public void eachValueOfAnItemRowFillsItsOwnColumnAndMissingOnesStayEmpty() {
        // Three columns with width shares of 30, 50 and 20.
        ContextItemAdapter adapter = new ContextItemAdapter(main, null, 3, asList("30", "50", "20"));
        // "A1;;x" gives A1, an empty middle value and x. "B2" fills only the first column and
        // leaves the other two blank.
        for (String data : asList("A1;;x", "B2")) {
            SearchIndex item = new SearchIndex();
            item.data = data;
            adapter.items.add(item);
        }
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each holder is made fresh, with a FrameLayout as its parent, and bound to row i with
            // no RecyclerView involved.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(main), 0);
            adapter.onBindViewHolder(holder, i);
            rows.add(texts((ViewGroup) holder.itemView));
        }
        assertEquals(asList(asList("A1", "", "x"), asList("B2", "", "")), rows);
    }

    // ------------------------------------------------------------------------------------------

    private void openContext(int position, int items) {
        clickRow(main, R.id.context_recycler_view, position);
        // Waits for the items fragment and for its row count, since the list fills after the
        // fragment appears.
        waitFor(() -> fragment(main) instanceof ContextItemsFragment && count(main, R.id.context_recycler_view) == items);
    }

    private void openAttachmentsOf(int context, int item, int attachments) {
        // Every context used here has three items, so openContext is always asked for three.
        openContext(context, 3);
        clickRow(main, R.id.context_recycler_view, item);
        waitFor(() -> view(main, R.id.attachments_container).getVisibility() == View.VISIBLE
                && count(main, R.id.attachments_recycler_view) == attachments);
    }

    /** Taps an attachment (none for -1) and gives the VIEW intent that its chooser offers. */
    private Intent open(int position) {
        if (position >= 0) {
            clickRow(main, R.id.attachments_recycler_view, position);
        }
        // Polls until an activity start is queued, then takes it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the VIEW intent as EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view;
    }

    private AddAttachmentActivity startAddAttachment() {
        click(main, R.id.floatAction);
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(AddAttachmentActivity.class.getName(), start.getComponent().getClassName());
        // setup() takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(AddAttachmentActivity.class, start).setup().get();
    }

    /** Installs an app that answers the action, as a camera or gallery would. */
    private static void offer(String action) throws Exception {
        // The activity name ends in the action, so the camera app and the gallery app get
        // different components.
        ComponentName app = new ComponentName("org.example.photos", "org.example.photos." + action);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent with startActivity resolve only to filters that include
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (action.equals(Intent.ACTION_PICK)) {
            filter.addDataScheme("content");
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private static Bitmap photo() {
        // A plain 120 by 80 red image; all that matters is that it is a real bitmap.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Reads only the direct children and casts each one to TextView, so a row with any other kind
     * of child would fail the cast.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Only sets the text; a search still needs the button or the keyboard action afterwards.
     */
    private void type(int id, String text) {
        ((EditText) view(main, id)).setText(text);
    }
}
