/*
 * Lets a user create a punch finding on a work folder or work folder item, or modify an existing
 * one, and attach up to four photos. onCreate reads the parent and record identifiers from the
 * launching intent and shows the matching description pane; in modify mode it also wires one image
 * slot per existing attachment, and each slot opens that attachment through a chunked
 * AttachmentDownloadTask. A camera capture or gallery pick returns through onActivityResult into
 * ImageProcessTask, which scales and saves the image, tags it with the GPS fix that
 * locationListener keeps in longitude and latitude, and shows a thumbnail in the slot given by
 * attachmentCount. The add button sends the description to PunchQueueTask for a new finding or
 * PunchItemQueueTask for a modified one; each inserts a row into a local upload queue, starts a
 * background job and closes the screen through messageHandler. In modify mode each processed photo
 * is also queued on its own by AttachmentQueueTask.
 */
package nl.melsano.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.birbit.android.jobqueue.JobManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.jobs.AddAttachmentJob;
import nl.melsano.jobs.PunchItemsUploadJob;
import nl.melsano.jobs.SetPunchItemJob;
import nl.melsano.models.records.Attachment;
import nl.melsano.models.records.FileAttachment;
import nl.melsano.models.records2.PunchRecord;
import nl.melsano.models.session.QueueStatusMessage;
import nl.melsano.models.session.DialogMessage;
import nl.melsano.princetime.R;
import nl.melsano.util.PhotoHandler;
import nl.melsano.util.UiHelper;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPunchActivity extends BaseActivity {

    static {
        // Lets vector drawables be loaded as resources on older platform versions; it sits in a
        // static initializer so it takes effect when the class loads, before any layout of this
        // screen is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    /**
     * Either "workfolder" or "workfolderItem"; it decides which intent extras onCreate reads,
     * which description pane is shown, and the parentType stored with a queued finding.
     */
    private String attachmentType;
    /**
     * Remote database name; it forms the path of the REST URL used for attachment downloads and is
     * stored on every queued record.
     */
    private String projectRmtDbName;
    private String projectRecordGuid;
    private String workfolderRecordGuid;
    /**
     * Integer so that null can be told apart; it stays null only when attachmentType matches
     * neither branch in onCreate, and then the screen is closed. A missing extra gives -1 instead.
     */
    private Integer parentIsoIdt;
    /**
     * Guid of the finding being modified, read only in modify mode; it keys new attachments and
     * the local PunchRecord update.
     */
    private String recordGuid;

    /**
     * Starts as the intent's description and is replaced by the accent-stripped edit text only
     * when that text has more than two characters.
     */
    private String description;
    private String remarks;
    private String solution;
    /**
     * Per-screen folder under the app's documents directory; its last segment is a random integer,
     * so separate visits get separate folders. Processed images are saved here and its absolute
     * path is stored with the queued finding.
     */
    private File fileStorePath;
    /**
     * Starts at 1 and nothing in this class changes it; addPunchItemAction will not queue a new
     * finding while it is zero or less.
     */
    private int queueEnabled = 1;
    /**
     * Replaced on every capture, pick and opened download; dispatchCamera uses its uri as the
     * camera output target, and onActivityResult reads that same uri back for request 1337.
     */
    private PhotoHandler photoHelper = null;
    /**
     * Holds the base64 text of each processed image rather than a path; its size caps captures and
     * picks at four.
     */
    private final ArrayList<String> attachmentPaths = new ArrayList();
    private String category;
    /**
     * 0.0 means no fix yet; ImageProcessTask writes EXIF coordinates only when both values are
     * non-zero.
     */
    private double longitude = 0.0D;
    private double latitude = 0.0D;
    /**
     * Drawable id from the intent, -1 when absent; only a positive id is set on the toolbar image.
     */
    private int headerItemIcon;
    private String headerItemIconText;
    private boolean isModify;
    private String iconFileName;

    @BindView(R.id.document)
    FrameLayout document;
    @BindView(R.id.work_folder)
    FrameLayout workFolder;

    @BindView(R.id.txtSolutionTitleFolder)
    TextView txtSolutionTitleFolder;

    @BindView(R.id.txtSolutionTitleItem)
    TextView txtSolutionTitleItem;

    @BindView(R.id.edtSolutionFolder)
    TextView edtSolutionFolder;

    @BindView(R.id.edtSolutionItem)
    TextView edtSolutionItem;

    @BindView(R.id.description_folder)
    LinearLayout descriptionFolder;

    @BindView(R.id.description_item)
    LinearLayout descriptionItem;

    //header text edit views
    @BindView(R.id.edtDescriptionFolder)
    EditText edtDescriptionFolder;

    @BindView(R.id.edtDescriptionItem)
    EditText edtDescriptionItem;

    @BindView(R.id.edtFolderLine)
    View edtFolderLine;

    @BindView(R.id.edtItemLine)
    View edtItemLine;

    @BindView(R.id.txtGrpItemCde)
    TextView txtGrpItemCde;

    @BindView(R.id.imgToolbarIcon1)
    ImageView imgToolbarIcon1;

    @BindView(R.id.txtToolbarIcon1Item)
    TextView txtToolbarIcon1Item;

    @BindView(R.id.img_01)
    ImageView img01;

    @BindView(R.id.img_02)
    ImageView img02;

    @BindView(R.id.img_03)
    ImageView img03;

    @BindView(R.id.img_04)
    ImageView img04;

    /**
     * Slot for the next image, 1 to 4. In modify mode onCreate sets it to the number of existing
     * attachments plus one, so new photos follow them; two existing guids give 3, and the first
     * new photo lands in img03.
     */
    private int attachmentCount = 1;

    @BindView(R.id.txtAddPuncItemsPageTitle)
    TextView txtAddPuncItemsPageTitle;

    @BindView(R.id.btnAddPunchItem)
    TextView btnAddPunchItem;


    /**
     * The running download; it is kept so that a later tap can cancel it and so that onCancelled
     * can check whether its task is still the current one.
     */
    private AttachmentDownloadTask downloadTask;
    /**
     * The application's shared job queue, set in onCreate before any of the queue tasks below can
     * run.
     */
    JobManager jobManager;
    /**
     * Null until requestLocation runs; onResume and onPause skip all location work while it is
     * null.
     */
    private LocationManager locationManager;
    private android.location.Location lastLocation;


    /**
     * Copies each new fix into the fields that ImageProcessTask reads; the provider and status
     * callbacks do nothing.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public final void onLocationChanged(android.location.Location location) {
            AddPunchActivity.this.longitude = location.getLongitude();
            AddPunchActivity.this.latitude = location.getLatitude();
        }

        @Override
        public final void onProviderDisabled(String provider) {
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    // message 2 closes the screen
    private Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            // Closing goes through onBackPressed so that modify mode sets its result before the
            // activity finishes.
            if (message.what == 2) {
                AddPunchActivity.this.onBackPressed();
            }
        }
    };


    /**
     * Framework handling runs first; the request code and grant results are then passed to
     * AddPunchPermissionHelper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AddPunchPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_punch_item);

        // Keeps the screen on while the user types and waits for image processing or queueing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Binding has to come before the focus listeners below, because they use the bound views.
        ButterKnife.bind(this);
        AddPunchPermissionHelper.requestLocationPermission(this);


        // Clears the hint while the field has focus and restores the description prompt once focus
        // leaves; the item field below behaves the same way.
        edtDescriptionFolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    AddPunchActivity.this.edtDescriptionFolder.setHint("");
                } else {
                    AddPunchActivity.this.edtDescriptionFolder.setHint(R.string.prompt_description);
                }

            }
        });

        edtDescriptionItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    AddPunchActivity.this.edtDescriptionItem.setHint("");
                } else {
                    AddPunchActivity.this.edtDescriptionItem.setHint(R.string.prompt_description);
                }

            }
        });


        // we get attachment type from sender
        attachmentType = getIntent().getStringExtra("attachmentType");

        // we get project rmt database name from sender
        projectRmtDbName = getIntent().getStringExtra("projectRmtDbName");
        // we get project record guid from sender
        projectRecordGuid = getIntent().getStringExtra("projectRecordGuid");

        // These three extras are displayed or reused; description is also the fallback sent to the
        // queue when the typed text is too short.
        description = getIntent().getStringExtra("description");
        solution = getIntent().getStringExtra("solution");
        remarks = getIntent().getStringExtra("remarks");


        // we get iconFileName from sender intent
        iconFileName = getIntent().getStringExtra("iconFileName");

        // The two parent types read their iso index from different extra keys, both defaulting to
        // -1; only an item also reads a category.
        if (attachmentType.equals("workfolder")) {
            // we get iso index from sender intent
            parentIsoIdt = getIntent().getIntExtra("workfolderIsoIdt", -1);
            // we get workfolderRecordGuid from sender intent
            workfolderRecordGuid = getIntent().getStringExtra("workfolderRecordGuid");
        } else if (attachmentType.equals("workfolderItem")) {
            // we get iso index from sender intent
            parentIsoIdt = getIntent().getIntExtra("workfolderItemIsoIdt", -1);
            // we get workfolderRecordGuid from sender intent
            workfolderRecordGuid = getIntent().getStringExtra("workfolderRecordGuid");

            category = getIntent().getStringExtra("category");
        }

        // The close request is posted to the main-thread handler, not run at once, so onCreate
        // still finishes; the screen closes once the handler processes the message.
        if (workfolderRecordGuid == null || parentIsoIdt == null) {
            this.messageHandler.sendEmptyMessage(2);
        }

        // Shows the parent iso index, or "null" when the close request above has been sent.
        txtGrpItemCde.setText(String.valueOf(parentIsoIdt));

        headerItemIcon = getIntent().getIntExtra("headerItemIcon", -1);
        headerItemIconText = getIntent().getStringExtra("headerItemIconText");


        //items will be modified
        isModify = getIntent().getBooleanExtra("mIsModify", false);

        if (headerItemIcon > 0) {
            imgToolbarIcon1.setImageResource(headerItemIcon);
        }

        // Only the ic_eimg_10 icon gets text over it; for any other icon the text view is
        // INVISIBLE, so it still keeps its layout space.
        if (headerItemIcon == R.drawable.ic_eimg_10) {
            txtToolbarIcon1Item.setText(String.valueOf(headerItemIconText));
            txtToolbarIcon1Item.setVisibility(View.VISIBLE);
        } else {
            txtToolbarIcon1Item.setVisibility(View.INVISIBLE);
        }

        // initialize file store path where uploading image will be stored before uploading
        fileStorePath = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "PunchItems/projects/" + this.projectRecordGuid + "/" + this.attachmentType + "/" + this.workfolderRecordGuid + "/" + String.valueOf(new Random().nextInt()));

        // A work folder has only the folder description and no document tab; an item shows the
        // item pane, prefilled with the intent description.
        if (attachmentType.equals("workfolder")) {
            descriptionFolder.setVisibility(View.VISIBLE);
            descriptionItem.setVisibility(View.GONE);

            document.setVisibility(View.GONE);
        } else {
            descriptionFolder.setVisibility(View.GONE);
            descriptionItem.setVisibility(View.VISIBLE);
            edtDescriptionItem.setText(description);

            document.setVisibility(View.VISIBLE);
        }

        // get a jobmanager instance for queue
        jobManager = PrinceApplication.getInstance().getJobManager();


        // Modify mode shows the solution fields and titles, lets the description fields fill the
        // remaining height, changes the title and button text, and wires the existing attachments.
        if (isModify) {
            //items will be modified
            edtSolutionFolder.setVisibility(View.VISIBLE);
            edtSolutionItem.setVisibility(View.VISIBLE);

            edtFolderLine.setVisibility(View.VISIBLE);
            edtItemLine.setVisibility(View.VISIBLE);

            txtSolutionTitleItem.setVisibility(View.VISIBLE);
            txtSolutionTitleFolder.setVisibility(View.VISIBLE);

            edtSolutionItem.setText(solution);
            edtSolutionFolder.setText(solution);

            // Lets long solution text scroll inside its view.
            edtSolutionItem.setMovementMethod(new ScrollingMovementMethod());
            edtSolutionFolder.setMovementMethod(new ScrollingMovementMethod());


            // A height of 0 with weight 1 makes each description field share the free space of its
            // LinearLayout instead of wrapping its content.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0
            );
            layoutParams.weight = 1.0f;
            edtDescriptionFolder.setLayoutParams(layoutParams);
            edtDescriptionItem.setLayoutParams(layoutParams);

            txtAddPuncItemsPageTitle.setText(R.string.modify_findings_title);
            btnAddPunchItem.setText(R.string.modify_findings_btn);
            // The description fields now show remarks, replacing the description text set earlier
            // for items.
            edtDescriptionItem.setText(remarks);
            edtDescriptionFolder.setText(remarks);

            // we get recordGuid from sender intent
            recordGuid = getIntent().getStringExtra("recordGuid");

            // Attachment guids arrive as one ";"-separated string, none for a finding without
            // attachments. The index of each guid is the slot it is opened from.
            final List<String> result = Arrays.asList(TextUtils.split(Objects.toString(getIntent().getStringExtra("recordGuidListAttachments"), ""), ";"));

            // A missing or empty extra yields zero guids, so no slot is wired; "a;b" yields two,
            // index 0 on img01 and index 1 on img02.
            attachmentCount = result.size();

            // Each case loads numbered placeholder icons and a click handler per slot; more than
            // four guids match no case and leave every slot unwired.
            switch (attachmentCount) {
                case 1:
                    //only one
                    img01.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.attachment_icon_1));
                    img01.setOnClickListener(view -> openOnlyAttachment(result, view));
                    break;
                case 2:
                    //we have two attachments
                    img01.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.attachment_icon_1));
                    img01.setOnClickListener(view -> openFirstAttachment(result, view));

                    img02.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.attachment_icon_2));
                    img02.setOnClickListener(view -> openSecondAttachment(result, view));
                    break;
                case 3:
                    img01.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.attachment_icon_1));
                    img01.setOnClickListener(view -> openFirstOfThreeAttachments(result, view));

                    img02.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.attachment_icon_2));
                    img02.setOnClickListener(view -> openSecondOfThreeAttachments(result, view));

                    img03.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.attachment_icon_3));
                    img03.setOnClickListener(view -> openThirdOfThreeAttachments(result, view));
                    break;
                case 4:
                    img01.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.attachment_icon_1));
                    img01.setOnClickListener(view -> openFirstOfFourAttachments(result, view));

                    img02.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.attachment_icon_2));
                    img02.setOnClickListener(view -> openSecondOfFourAttachments(result, view));

                    img03.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.attachment_icon_3));
                    img03.setOnClickListener(view -> openThirdOfFourAttachments(result, view));

                    img04.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.attachment_icon_4));
                    img04.setOnClickListener(view -> openFourthAttachment(result, view));
                    break;

            }
            // Moves past the existing attachments so that the next processed photo fills the first
            // free slot.
            attachmentCount++;
        }

    }

    /**
     * Each open handler works the same way: cancel any running download, then start a new task for
     * the guid at the slot's index, always with format "jpg".
     */
    private void openOnlyAttachment(final List<String> result, View view) {
        if (downloadTask != null) {
            // The old task's onCancelled runs later on the main thread, by which time downloadTask
            // already refers to the new task, so the old task leaves the new one and its timer
            // alone.
            downloadTask.cancel(true);
        }
        downloadTask = new AttachmentDownloadTask(result.get(0), "jpg");
        // The single null argument is ignored; download takes everything from the task's fields.
        downloadTask.execute((Void) null);
    }

    private void openFirstAttachment(final List<String> result, View view) {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        downloadTask = new AttachmentDownloadTask(result.get(0), "jpg");
        downloadTask.execute((Void) null);
    }

    private void openSecondAttachment(final List<String> result, View view) {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        downloadTask = new AttachmentDownloadTask(result.get(1), "jpg");
        downloadTask.execute((Void) null);
    }

    private void openFirstOfThreeAttachments(final List<String> result, View view) {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        downloadTask = new AttachmentDownloadTask(result.get(0), "jpg");
        downloadTask.execute((Void) null);
    }

    private void openSecondOfThreeAttachments(final List<String> result, View view) {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        downloadTask = new AttachmentDownloadTask(result.get(1), "jpg");
        downloadTask.execute((Void) null);
    }

    private void openThirdOfThreeAttachments(final List<String> result, View view) {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        downloadTask = new AttachmentDownloadTask(result.get(2), "jpg");
        downloadTask.execute((Void) null);
    }

    private void openFirstOfFourAttachments(final List<String> result, View view) {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        downloadTask = new AttachmentDownloadTask(result.get(0), "jpg");
        downloadTask.execute((Void) null);
    }

    private void openSecondOfFourAttachments(final List<String> result, View view) {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        downloadTask = new AttachmentDownloadTask(result.get(1), "jpg");
        downloadTask.execute((Void) null);
    }

    private void openThirdOfFourAttachments(final List<String> result, View view) {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        downloadTask = new AttachmentDownloadTask(result.get(2), "jpg");
        downloadTask.execute((Void) null);
    }

    /**
     * The fourth slot reads index 3, which only exists when four guids arrived.
     */
    private void openFourthAttachment(final List<String> result, View view) {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        downloadTask = new AttachmentDownloadTask(result.get(3), "jpg");
        downloadTask.execute((Void) null);
    }

    /**
     * GPS updates resume only when either location permission is held and requestLocation has
     * already created locationManager; they arrive at most every 2000 ms or every 1 m of movement.
     */
    @Override
    public void onResume() {
        super.onResume();

        if ((ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {

            if (this.locationManager != null) {
                if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 2000L, 1.0F, this.locationListener);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume requests the updates again.
        if (this.locationManager != null) {
            locationManager.removeUpdates(this.locationListener);
        }
    }

    /**
     * Gets the location manager, seeds longitude and latitude from the last GPS fix, and asks for
     * one immediate update plus continuous updates with no time or distance threshold. After a
     * pause, onResume registers the same listener again at the 2 s / 1 m rate.
     */
    public final void requestLocation() {
        this.locationManager = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {

            if (this.locationManager != null) {
                if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                    lastLocation = locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                    // A null looper makes the callback arrive on the calling thread's looper, so
                    // the listener writes the coordinate fields on that thread.
                    locationManager.requestSingleUpdate(android.location.LocationManager.GPS_PROVIDER, this.locationListener, null);
                    locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0L, 0.0F, this.locationListener);

                    // getLastKnownLocation returns null when GPS has no fix yet; the coordinates
                    // then stay 0.0 until the listener fires.
                    if (lastLocation != null) {
                        longitude = lastLocation.getLongitude();
                        latitude = lastLocation.getLatitude();
                    }

                }
            }
        }
    }


    /**
     * Only modify mode returns RESULT_OK with the work folder guid; otherwise the caller gets the
     * default cancelled result.
     */
    public void onBackPressed() {
        if (isModify) {
            Intent i = new Intent();
            i.putExtra("selectedWorkfolderGuid", workfolderRecordGuid);
            setResult(RESULT_OK, i);
        }
        super.onBackPressed();
    }


    @OnClick(R.id.btnAddPuncItemsBack)
    public void btnAddPuncItemsBack() {
        onBackPressed();
    }

    /**
     * Always shows the folder pane, even when the finding is on an item.
     */
    @OnClick(R.id.work_folder)
    public void workFolder() {
        descriptionFolder.setVisibility(View.VISIBLE);
        descriptionItem.setVisibility(View.GONE);
    }

    @OnClick(R.id.document)
    public void document() {
        // A work folder has no item pane, so the tap is ignored for it.
        if (!attachmentType.equals("workfolder")) {
            descriptionFolder.setVisibility(View.GONE);
            descriptionItem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Goes through AddPunchPermissionHelper with the tapped view instead of starting the camera
     * directly; the gallery button below does the same.
     */
    @OnClick(R.id.btnAddImageCamera)
    public void dispatchCameraAction(View view) {
        AddPunchPermissionHelper.requestCameraPermission(this, view);
    }

    @OnClick(R.id.btnAddImageGallery)
    public void dispatchGalleryAction(View view) {
        AddPunchPermissionHelper.requestGalleryPermission(this, view);
    }

    /**
     * Both modes read the visible pane and keep the previous description unless the text has more
     * than two characters; "ab" keeps the intent value and "abc" replaces it after accents are
     * stripped. Modify mode queues through PunchItemQueueTask, a new finding through
     * PunchQueueTask.
     */
    @OnClick(R.id.btnAddPunchItem)
    public void addPunchItemAction(View view) {

        if (isModify) {

            if (this.attachmentType.equals("workfolder")) {
                if (edtDescriptionFolder.getText().toString().length() > 2) {
                    description = UiHelper.stripAccents(edtDescriptionFolder.getText().toString());
                }
            } else if (edtDescriptionItem.getText().toString().length() > 2) {
                description = UiHelper.stripAccents(edtDescriptionItem.getText().toString());
            }

            new PunchItemQueueTask().execute();
        } else {

            if (this.attachmentType.equals("workfolder")) {
                if (edtDescriptionFolder.getText().toString().length() > 2) {
                    description = UiHelper.stripAccents(edtDescriptionFolder.getText().toString());
                }
            } else if (edtDescriptionItem.getText().toString().length() > 2) {
                description = UiHelper.stripAccents(edtDescriptionItem.getText().toString());
            }

            // With queueing disabled the tap does nothing more, and the screen stays open.
            if (queueEnabled <= 0) return;

            new PunchQueueTask().execute();
        }
    }


    /**
     * Stops at four processed images, and creates a PhotoHandler whose uri is the capture target.
     */
    public void dispatchCamera(View view) {
        if (attachmentPaths.size() >= 4) return;
        this.photoHelper = new PhotoHandler(this);
        // The "output" extra is the key MediaStore uses for the capture destination, so the
        // picture is written to photoHelper.uri.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("output", this.photoHelper.uri);
        // Grants read and write on that uri to every package that resolves the capture intent, so
        // whichever camera app runs can write into it.
        Iterator iterator = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).iterator();

        while (iterator.hasNext()) {
            ResolveInfo resolveInfo = (ResolveInfo) iterator.next();
            this.grantUriPermission(resolveInfo.activityInfo.packageName, this.photoHelper.uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        if (intent.resolveActivity(getPackageManager()) != null) {
            // Request code 1337 tells onActivityResult to take the image from photoHelper.uri
            // instead of the result intent.
            startActivityForResult(intent, 1337);
        }
    }

    public void dispatchGallery(View view) {
        if (attachmentPaths.size() >= 4) return;
        // The handler is created here too, because ImageProcessTask opens the picked uri through
        // photoHelper.
        this.photoHelper = new PhotoHandler(this);
        Intent galleryIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // The pick result comes back under request code 1, with the chosen image's uri in the
        // result intent.
        if (galleryIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(galleryIntent, 1);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture is ignored.
        if (resultCode != RESULT_OK) {
            return;
        } else {
            Uri selectedImage = null;
            // Code 1 takes the uri from the result intent and 1337 the capture target; any other
            // code leaves it null, and nothing is processed.
            if (requestCode == 1) {
                selectedImage = data.getData();
            }

            if (requestCode == 1337) {
                selectedImage = this.photoHelper.uri;
            }

            if (selectedImage != null) {
                new ImageProcessTask().execute(new Uri[]{selectedImage});
            }
        }
    }


    /**
     * Downloads one attachment by guid in 1 MB pieces from the project's REST endpoint into a temp
     * file, then opens it in ImageActivity. onPreExecute starts the UI timer, doInBackground loops
     * over the chunks, and onPostExecute closes the stream and either launches the viewer or posts
     * an error; every path that is not cancelled stops the timer.
     */
    final class AttachmentDownloadTask extends AsyncTask {
        private AttachmentDownloadTask(String docGuid, String docFormatLong) {
            // format is not set yet here, so the base external files dir is used
            this.cacheDir = AddPunchActivity.this.getExternalFilesDir(format);

            this.documentKey = docGuid;
            // Trimming and lowercasing let " JPG" match the extension checks below as "jpg"; a
            // null or empty format leaves the field null.
            if (docFormatLong != null && !TextUtils.isEmpty(docFormatLong)) {
                this.format = docFormatLong.trim().toLowerCase();
            }
        }

        Request request;
        FileOutputStream fileStream;
        Uri fileUri;
        BufferedOutputStream bufferedStream;
        File tempFile;

        private Response response = null;
        JSONObject responseJson;
        private JSONObject requestJson;

        RequestBody requestBody;

        /**
         * Read from the settings when the task is created; it is sent as the first procedure
         * parameter.
         */
        private final String sessionKey = DatabaseManager.settings.getUsername();

        private String documentKey = null;
        private String format = null;

        private final int chunkSize = 1024 * 1024; // 1mb chunk size
        private int status = 0; //0 proccesing, 2 completed, 3 download error
        /**
         * Byte position of the next chunk requested; it moves up by chunkSize each round: 0,
         * 1048576, 2097152 and so on.
         */
        private int offset = 0;

        File cacheDir;

        @Override
        protected final Object doInBackground(Object[] params) {
            return download();
        }

        @Override
        protected final void onCancelled() {
            // A task cancelled for a later tap leaves that tap's task, now in the field, and its
            // timer alone.
            if (downloadTask != this) return;
            UiHelper.stopTimer();
            if (downloadTask != null) {
                downloadTask.cancel(true);
            }
        }

        /**
         * Closing the buffered stream flushes it; when temp file creation failed the stream is
         * null, and the exception is swallowed here.
         */
        @Override
        protected final void onPostExecute(Object result) {

            try {
                bufferedStream.close();
            } catch (Exception e) {

            }

            // Only status 2, set when the server sends the end flag, counts as success; 0 and 3
            // both post the download error.
            if (status == 2) {
                Log.d(AddPunchActivity.this.TAG, "Output File Path: " + tempFile.getPath().toString());
                Log.d(AddPunchActivity.this.TAG, "Output File Uri:  " + fileUri);
                Log.d(AddPunchActivity.this.TAG, "Output File Size: " + tempFile.length() / 1024 + "kb");
                Log.d(AddPunchActivity.this.TAG, "Output File Format: " + format);

                Intent output = new Intent();
                output.setAction(Intent.ACTION_VIEW);
                // Maps the extension to a MIME type for the ACTION_VIEW intent; an unknown
                // extension sets format to "error".
                if (format.equals("pdf")) {
                    output.setDataAndType(fileUri, "application/pdf");
                } else if (format.equals("xls") || format.equals("xlsx")) {
                    output.setDataAndType(fileUri, "application/vnd.ms-excel");
                } else if (format.equals("doc") || format.equals("docx")) {
                    output.setDataAndType(fileUri, "application/msword");
                } else if (format.equals("jpg") || format.equals("png") || format.equals("jpeg") || format.equals("bmp")) {
                    output.setDataAndType(fileUri, "image/*");
                } else if (format.equals("txt") || format.equals("log")) {
                    output.setDataAndType(fileUri, "text/plain");
                } else if (format.equals("csv")) {
                    output.setDataAndType(fileUri, "application/vnd.ms-excel");
                } else {
                    format = "error";
                }

                output.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                output.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                output.putExtra(Intent.EXTRA_STREAM, fileUri);
                // A fresh PhotoHandler opens the downloaded file's uri and is released before the
                // viewer starts.
                AddPunchActivity.this.photoHelper = new PhotoHandler(AddPunchActivity.this);
                AddPunchActivity.this.photoHelper.openDescriptor(fileUri);
                //check for gps data in the file
                boolean hasGps = PhotoHandler.hasExifGps(tempFile.getPath().toString());
                // ImageActivity receives the file uri and, when the file's EXIF holds GPS data,
                // its coordinates under the keys "latitude" and "longtitude".
                final Intent imageIntent = new Intent(AddPunchActivity.this, ImageActivity.class);
                imageIntent.putExtra("outputFileUri", fileUri.toString());
                if (hasGps) {
                    final android.location.Location exifLocation = PhotoHandler.getExifLocation(tempFile.getPath().toString());
                    if (exifLocation != null) {
                        imageIntent.putExtra("latitude", exifLocation.getLatitude());
                        imageIntent.putExtra("longtitude", exifLocation.getLongitude());
                    }
                }
                AddPunchActivity.this.photoHelper.release();
                AddPunchActivity.this.startActivity(imageIntent);
            } else
                UiHelper.postMessage("Attachment download error!", DialogMessage.DialogMessageType.ERROR);
            UiHelper.stopTimer();
        }

        /**
         * The loading text depends on the format: office files and text files give "Document
         * loading...", images give "Image loading...", and an unknown or null format gives an
         * empty message.
         */
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            String subMessage = "";

            if (format != null) {
                if (format.equals("pdf") || format.equals("xls") || format.equals("xlsx") || format.equals("doc") || format.equals("docx")) {
                    subMessage = "Document loading...";
                } else if (format.equals("jpg") || format.equals("png") || format.equals("jpeg") || format.equals("bmp")) {
                    subMessage = "Image loading...";
                } else if (format.equals("txt") || format.equals("csv") || format.equals("log")) {
                    subMessage = "Document loading...";
                } else {
                    subMessage = "";
                }
            }


            UiHelper.startTimer(subMessage);
        }

        /**
         * Each round posts a JSON call to mobile/getAttachmentDataPart.p with the session key,
         * document key, offset and chunk size, plus two output slots, a longchar and a logical.
         * Output 0 is base64 chunk data appended to the file; output 1 equal to "false" ends the
         * loop with status 2. Any IO, non-200, JSON or write failure sets status 3 and stops. For
         * a 2.5 MB file the offsets are 0, 1048576 and 2097152, and the last reply carries
         * "false". The return value is true whatever the status, so only onPostExecute's status
         * check marks success.
         */
        private Boolean download() {
            offset = 0;
            responseJson = null;

            try {
                // The temp file is named with the "workfolder-" prefix and the format as
                // extension, inside cacheDir; fileUri exposes it through the app's FileProvider
                // authority.
                tempFile = File.createTempFile("workfolder-", "." + format, cacheDir);
                if (tempFile.isFile()) {
                    fileUri = FileProvider.getUriForFile(AddPunchActivity.this, "nl.melsano.princetime.file_provider", tempFile);
                    // The file is opened in append mode, so the chunks land in the order they are
                    // received.
                    fileStream = new FileOutputStream(tempFile, true);
                    bufferedStream = new BufferedOutputStream(fileStream);
                }
            } catch (IOException e) {
                Log.e(AddPunchActivity.this.TAG, "Ops. Looks like we have temporary file creation problem.");
                return false;
            }

            while (true) {

                requestJson = new JSONObject();

                try {

                    requestJson.put("procedure", "mobile/getAttachmentDataPart.p");

                    JSONArray parameterList = new JSONArray();
                    parameterList.put(new JSONObject().put("value", sessionKey));
                    parameterList.put(new JSONObject().put("value", documentKey));
                    parameterList.put(new JSONObject().put("value", offset));
                    parameterList.put(new JSONObject().put("value", chunkSize));

                    parameterList.put(new JSONObject().put("type", "output").put("dataType", "longchar"));
                    parameterList.put(new JSONObject().put("type", "output").put("dataType", "logical"));

                    requestJson.put("parameters", parameterList);

                } catch (JSONException e) {
                    Log.e(AddPunchActivity.this.TAG, "Ops. Looks like we have json serializing problem.");
                    return false;
                }

                // we add our json data to our request
                requestBody = RequestBody.create(AppConstants.jsonMediaType, requestJson.toString());

                // The host is fixed, and the project's database name selects the path.
                request = new Request.Builder()
                        .url("https://portal.example/" + projectRmtDbName + "/rest/api")
                        .post(requestBody)
                        .build();
                try {
                    // A blocking call on the background thread through the application's shared
                    // HTTP client.
                    response = PrinceApplication.getInstance().httpClient.newCall(request).execute();
                } catch (IOException e) {
                    status = 3;
                    break;
                }

                if (response.code() != 200) {
                    status = 3;
                    break;
                }

                String responseString;

                try {
                    responseString = new String(response.body().string());
                } catch (IOException e) {
                    status = 3;
                    break;
                }

                try {
                    responseJson = new JSONObject(responseString);
                    JSONArray outputParameters = responseJson.getJSONArray("parameters");

                    // A missing entry makes get throw JSONException, which the catch below turns
                    // into status 3.
                    if (outputParameters.get(0) == null) {
                        status = 3;
                        break;
                    }

                    byte[] dataDecoded = Base64.decode(outputParameters.get(0).toString(), Base64.DEFAULT);

                    try {
                        bufferedStream.write(dataDecoded);
                        // Flushing after every chunk puts it in the file before the next request
                        // is sent.
                        bufferedStream.flush();
                    } catch (Exception e) {
                        status = 3;
                        break;
                    }

                    // Only the literal text "false" in the second output ends the transfer;
                    // anything else asks for the next chunk.
                    if (outputParameters.get(1).toString().equals("false"))
                        status = 2;
                } catch (JSONException e) {
                    status = 3;
                    break;
                }

                // While the status is still 0, the offset advances one chunk for the next round.
                if (status == 0 || status == 1)
                    offset += chunkSize;
                else if (status == 2)
                    break;
            }

            return true;
        }
    }

    /**
     * The background step opens the uri through photoHelper, scales, compresses and saves the
     * image, makes sure it carries GPS data, encodes it to base64 and builds a thumbnail. The UI
     * step stops the timer, shows the thumbnail and, in modify mode, queues the image.
     */
    final class ImageProcessTask extends AsyncTask {

        private ImageProcessTask() {
        }

        Bitmap originalBitmap = null;
        Bitmap processedBitmap = null;

        String base64 = "";
        boolean gpsFound = false;

        @Override
        protected final Object doInBackground(Object[] params) {
            return processImage((Uri[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            UiHelper.stopTimer();

            // The toast appears whenever gpsFound is false, including when the image could not be
            // decoded.
            if (!gpsFound)
                Toast.makeText(AddPunchActivity.this, "GPS signal not found. Failed to insert geo-location data on image.", Toast.LENGTH_LONG).show();

            // A null bitmap means decoding failed; no slot is filled and nothing is queued.
            if (originalBitmap != null) {

                // The slot comes from attachmentCount: the first photo of a new finding has count
                // 1 and goes to img01; a value above 4 matches no case.
                switch (AddPunchActivity.this.attachmentCount) {
                    case 1:
                        //only one
                        img01.setImageBitmap(processedBitmap);
                        break;
                    case 2:
                        //we have two attachments
                        img02.setImageBitmap(processedBitmap);
                        break;
                    case 3:
                        img03.setImageBitmap(processedBitmap);
                        break;
                    case 4:
                        img04.setImageBitmap(processedBitmap);
                        break;

                }
                // The increment comes before the name below, so the name's number is one above the
                // slot just filled: slot 1 gives "PI-attachment-2.jpg".
                AddPunchActivity.this.attachmentCount++;

                // Only a modified finding queues each photo separately under its recordGuid with
                // type "punchitem"; a new finding carries only fileStorePath, where the images
                // were saved.
                if (isModify) {
                    Bundle parameters = new Bundle();
                    parameters.putString("paramRmtDbName", AddPunchActivity.this.projectRmtDbName);
                    parameters.putString("paramAttachmentType", "punchitem");
                    parameters.putString("paramAttachmentKey", AddPunchActivity.this.recordGuid);
                    parameters.putString("paramDescription", AddPunchActivity.this.description);
                    parameters.putString("paramImageName", "PI-attachment-" + AddPunchActivity.this.attachmentCount + ".jpg");
                    parameters.putString("paramImageBase64", base64);
                    new AttachmentQueueTask().execute(new Bundle[]{parameters});
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            UiHelper.startTimer("Processing image...");
        }

        /**
         * photoHelper must already exist, created by dispatchCamera or dispatchGallery; the uri is
         * opened before loading, scaling comes before compression, and the bitmap is read after
         * both.
         */
        private Boolean processImage(Uri... params) {

            Uri selectedImage = params[0];
            AddPunchActivity.this.photoHelper.openDescriptor(selectedImage);
            AddPunchActivity.this.photoHelper.loadScaledBitmap();
            AddPunchActivity.this.photoHelper.compressImage();
            originalBitmap = AddPunchActivity.this.photoHelper.bitmap;

            // Returning early leaves gpsFound false and base64 empty, so onPostExecute shows only
            // the toast.
            if (originalBitmap == null) return false;

            AddPunchActivity.this.photoHelper.saveImage(AddPunchActivity.this.fileStorePath, ".jpg");

            // GPS data already in the image is kept; otherwise the current fix is written when
            // both coordinates are non-zero, and writeExifLocation's result decides gpsFound. A
            // fix of latitude 52.1 with longitude 0.0 counts as no fix.
            if (AddPunchActivity.this.photoHelper.hasGpsLocation())
                gpsFound = true;
            else if (longitude != 0 && latitude != 0)
                gpsFound = AddPunchActivity.this.photoHelper.writeExifLocation(AddPunchActivity.this.latitude, AddPunchActivity.this.longitude);
            else
                gpsFound = false;

            base64 = AddPunchActivity.this.photoHelper.encodeToBase64();

            // Adding here, on the background thread, is what counts toward the four-image limit
            // that dispatchCamera and dispatchGallery check.
            attachmentPaths.add(base64);

            processedBitmap = AddPunchActivity.this.photoHelper.getThumbnail();
            // Released only after the base64 text and the thumbnail have been taken from it.
            AddPunchActivity.this.photoHelper.release();


            // onPostExecute reads the task's fields, so the result value is not needed.
            return null;
        }
    }

    /**
     * Stores a new finding as a FileAttachment row in queuePunchItemUpload, hands the row id to a
     * PunchItemsUploadJob, and then closes the screen whether or not the insert worked.
     */
    final class PunchQueueTask extends AsyncTask {
        private PunchQueueTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return saveToQueue();
        }

        /**
         * The screen closes after every attempt; a failure is reported only through the posted
         * status event.
         */
        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            AddPunchActivity.this.messageHandler.sendEmptyMessage(2);
            UiHelper.stopTimer();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            UiHelper.startTimer("PunchQueueItem saving to queue...");
        }


        private Boolean saveToQueue() {
            FileAttachment attachment = new FileAttachment();


            attachment.projectRecordGuid = AddPunchActivity.this.projectRecordGuid;
            attachment.projectRmtDbName = AddPunchActivity.this.projectRmtDbName;
            // String.valueOf turns a null type into the text "null" instead of a null field.
            attachment.parentType = String.valueOf(AddPunchActivity.this.attachmentType);
            attachment.parentIsoIdt = AddPunchActivity.this.parentIsoIdt;
            attachment.parentRecordGuid = AddPunchActivity.this.workfolderRecordGuid;
            attachment.description = AddPunchActivity.this.description;
            attachment.fileStorePath = AddPunchActivity.this.fileStorePath.getAbsolutePath();

            // If insert throws, setTransactionSuccessful is skipped, so the endTransaction in
            // finally does not commit and queueRecordID stays -1.
            DatabaseManager.queuePunchItemUpload.database.beginTransaction();
            long queueRecordID = -1;

            try {
                queueRecordID = DatabaseManager.queuePunchItemUpload.insert(attachment);
                DatabaseManager.queuePunchItemUpload.database.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseManager.queuePunchItemUpload.database.endTransaction();
            }

            Log.d(AddPunchActivity.this.TAG, "queueRecordID: " + String.valueOf(queueRecordID));

            QueueStatusMessage statusMessage = new QueueStatusMessage();

            // Only a positive row id starts the upload job. In both outcomes the status goes out
            // as a QueueStatusMessage event, with the message text and "success" or "fail" in its
            // status.
            if (queueRecordID > 0) {
                statusMessage.message = "Request added to queue, uploading will start asap";
                statusMessage.status = "success";

                //start background upload process
                Log.d(AddPunchActivity.this.TAG, "JobManager triggered with: " + String.valueOf(queueRecordID));
                AddPunchActivity.this.jobManager.addJobInBackground(new PunchItemsUploadJob(queueRecordID));
            } else {
                statusMessage.message = "Something is wrong with DB, please report problem";
                statusMessage.status = "fail";
            }

            // A sticky post keeps this message, so a subscriber that registers after this screen
            // closes still receives it.
            EventBus.getDefault().postSticky(statusMessage);

            return queueRecordID > 0;
        }
    }

    /**
     * Works like PunchQueueTask, but also stores recordGuid so the existing finding is the one
     * changed, and afterwards updates the local copy of that finding.
     */
    final class PunchItemQueueTask extends AsyncTask {
        private PunchItemQueueTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return saveToQueue();
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            AddPunchActivity.this.messageHandler.sendEmptyMessage(2);
            UiHelper.stopTimer();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            UiHelper.startTimer("PunchQueueItem saving to queue...");
        }


        /**
         * Copies the same parent fields as a new finding plus recordGuid, the key of the finding
         * being changed.
         */
        private Boolean saveToQueue() {
            FileAttachment attachment = new FileAttachment();


            attachment.projectRecordGuid = AddPunchActivity.this.projectRecordGuid;
            attachment.projectRmtDbName = AddPunchActivity.this.projectRmtDbName;
            attachment.parentType = String.valueOf(AddPunchActivity.this.attachmentType);
            attachment.parentIsoIdt = AddPunchActivity.this.parentIsoIdt;
            attachment.parentRecordGuid = AddPunchActivity.this.workfolderRecordGuid;
            attachment.description = AddPunchActivity.this.description;
            attachment.recordGuid = AddPunchActivity.this.recordGuid;
            attachment.fileStorePath = AddPunchActivity.this.fileStorePath.getAbsolutePath();

            // A modified item goes to queueSetPunchItemUpload with a SetPunchItemJob, not to
            // queuePunchItemUpload.
            DatabaseManager.queueSetPunchItemUpload.database.beginTransaction();
            long queueRecordID = -1;

            try {
                queueRecordID = DatabaseManager.queueSetPunchItemUpload.insert(attachment);
                DatabaseManager.queueSetPunchItemUpload.database.setTransactionSuccessful();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseManager.queueSetPunchItemUpload.database.endTransaction();
            }

            Log.d(AddPunchActivity.this.TAG, "queueRecordID: " + String.valueOf(queueRecordID));

            QueueStatusMessage statusMessage = new QueueStatusMessage();

            if (queueRecordID > 0) {
                statusMessage.message = "Request added to queue, uploading will start asap";
                statusMessage.status = "success";

                //start background upload process
                Log.d(AddPunchActivity.this.TAG, "JobManager triggered with: " + String.valueOf(queueRecordID));
                AddPunchActivity.this.jobManager.addJobInBackground(new SetPunchItemJob(queueRecordID));
            } else {
                statusMessage.message = "Something is wrong with DB, please report problem";
                statusMessage.status = "fail";
            }

            EventBus.getDefault().postSticky(statusMessage);

            // Runs whether or not the queue insert worked: the local PunchRecord with recordGuid
            // gets the new description and is written back through insert. A guid with no local
            // record is skipped.
            final PunchRecord punchRecord = DatabaseManager.workfolderFindings.findByGuid(AddPunchActivity.this.recordGuid);
            if(punchRecord != null){
                punchRecord.punchDes = AddPunchActivity.this.description;
                DatabaseManager.workfolderFindings.insert(punchRecord);
            }

            return queueRecordID > 0;
        }
    }


    /**
     * Stores one processed image of an existing finding in queueAttachmentUpload and starts an
     * AddAttachmentJob for its row; unlike the finding tasks it posts no status event and does not
     * close the screen.
     */
    final class AttachmentQueueTask extends AsyncTask {
        private AttachmentQueueTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return saveAttachmentToQueue((Bundle[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            UiHelper.stopTimer();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            UiHelper.startTimer("Attachment saving to queue...");
        }

        private Boolean saveAttachmentToQueue(Bundle... params) {
            // Only the first bundle is read; ImageProcessTask always passes exactly one.
            Bundle input = params[0];

            final Attachment attachment = new Attachment();

            attachment.projectRmtDbName = input.getString("paramRmtDbName");
            attachment.description = input.getString("paramDescription");
            attachment.imageName = input.getString("paramImageName");
            attachment.imageBase64 = input.getString("paramImageBase64");
            attachment.attachmentKey = input.getString("paramAttachmentKey");

            DatabaseManager.queueAttachmentUpload.database.beginTransaction();
            long queueRecordID = -1;

            try {
                queueRecordID = DatabaseManager.queueAttachmentUpload.insert(attachment);
                DatabaseManager.queueAttachmentUpload.database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseManager.queueAttachmentUpload.database.endTransaction();
            }

            // A failed insert leaves -1, so no job starts for that image.
            if (queueRecordID > 0) {

                Log.d(AddPunchActivity.this.TAG, "JobManager triggered with: " + String.valueOf(queueRecordID));

                AddPunchActivity.this.jobManager.addJobInBackground(new AddAttachmentJob(queueRecordID));
            }

            return queueRecordID > 0;
        }

    }
}
