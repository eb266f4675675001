package nl.melsano.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.birbit.android.jobqueue.JobManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nl.melsano.PrinceApplication;
import nl.melsano.princetime.R;
import nl.melsano.util.PhotoHandler;
import nl.melsano.util.UiHelper;

/**
 * An activity that handles the addition of new items to a project.
 * This activity supports:
 * - Adding a work folder or an item with a description
 * - Capturing photos through camera or gallery
 * - Adding location data to the captured photos
 */
public class AddItemActivity extends BaseActivity {

    /// Project ID for RMTDB (Remote Database)
    private String projectRmtDbName;
    
    // Counter for tracking which image slot to use (1-4)
    private int imageSlot = 1;

    // UI bindings using ButterKnife
    @BindView(R.id.btnAddPunchItem)
    TextView btnAddPunchItem;
    @BindView(R.id.txtAddPuncItemsPageTitle)
    TextView txtAddPuncItemsPageTitle;
    @BindView(R.id.txtGrpItemCde)
    TextView txtGrpItemCde;
    @BindView(R.id.txtToolbarIcon1Item)
    TextView txtToolbarIcon1Item;
    @BindView(R.id.work_folder)
    FrameLayout workFolder;
    @BindView(R.id.document)
    FrameLayout document;
    @BindView(R.id.description_folder)
    LinearLayout descriptionFolder;
    @BindView(R.id.description_item)
    LinearLayout descriptionItem;
    @BindView(R.id.img_01)
    ImageView img01;
    @BindView(R.id.img_02)
    ImageView img02;
    @BindView(R.id.img_03)
    ImageView img03;
    @BindView(R.id.img_04)
    ImageView img04;
    @BindView(R.id.imgToolbarIcon1)
    ImageView imgToolbarIcon1;
    @BindView(R.id.edtDescriptionItem)
    TextView edtDescriptionItem;
    @BindView(R.id.edtDescriptionFolder)
    TextView edtDescriptionFolder;

    // Project and item identification
    private String projectRecordGuid;
    private String description;
    private String itemType;
    private String tableName;
    private int headerItemIcon;
    private String headerItemIconText;
    private String itemRecordGuid;
    private String attachmentType;
    private String selectedWorkfolderGuid;
    private File storageFile;

    // Photo handling
    private PhotoHandler photoHelper = null;
    private final ArrayList<String> capturedImages = new ArrayList<>();

    // Job manager for handling background tasks
    JobManager jobManager;



    // Project progress
    private int currentPercentage;

    // Location tracking
    private LocationManager locationManager;
    private Location lastKnownLocation;

    // Geo-location coordinates
    private double longitude = 0;
    private double latitude = 0;

    /**
     * Listener for location updates.
     * Updates the current latitude and longitude when a new location is received.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Unlike AddAttachmentActivity, this listener stays registered and overwrites the
            // coordinates on every update.
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    static {
        // Runs once when the class is loaded, before any instance exists.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Handles the result of permission requests.
     * @param requestCode The request code passed to requestPermissions()
     * @param permissions The requested permissions
     * @param grantResults The grant results for the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // All permission outcomes are handled by AddItemPermissionHelper.
        AddItemPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Called when the activity is first created.
     * Initializes UI components and sets up basic configuration.
     *
     * @param savedInstanceState Bundle containing the activity's previous state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);
        // Keeps the display awake while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);

        // Request location permissions
        AddItemPermissionHelper.requestLocationPermission(this);

        // Set up focus change listeners for description fields
        edtDescriptionFolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is hidden while the field has focus and restored when focus leaves,
                    // so it never shows behind typed text.
                    edtDescriptionFolder.setHint("");
                } else {
                    edtDescriptionFolder.setHint(R.string.prompt_description);
                }
            }
        });


        edtDescriptionItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edtDescriptionItem.setHint("");
                } else {
                    edtDescriptionItem.setHint(R.string.prompt_description);
                }
            }
        });

        // Extract item data from intent extras
        attachmentType = getIntent().getStringExtra("attachmentType");
        projectRmtDbName = getIntent().getStringExtra("projectRmtDbName");
        projectRecordGuid = getIntent().getStringExtra("projectRecordGuid");
        description = getIntent().getStringExtra("description");
        itemType = getIntent().getStringExtra("itemType");
        // Defaults to 0 when the caller sends no percentage. The value is returned unchanged in
        // addPunchItemAction.
        currentPercentage = getIntent().getIntExtra("currentPercentage", 0);
        tableName = getIntent().getStringExtra("tableName");
        selectedWorkfolderGuid = getIntent().getStringExtra("selectedWorkfolderGuid");
        itemRecordGuid = getIntent().getStringExtra("itemRecordGuid");
        // -1 marks "no icon"; only a positive resource id is applied to the toolbar image.
        headerItemIcon = getIntent().getIntExtra("headerItemIcon", -1);
        headerItemIconText = getIntent().getStringExtra("headerItemIconText");

        // icon view in header
        if (headerItemIcon > 0) {
            imgToolbarIcon1.setImageResource(headerItemIcon);
        }
        // The text overlay appears only with ic_eimg_10. INVISIBLE keeps its layout space for the
        // other icons.
        if (headerItemIcon == R.drawable.ic_eimg_10) {
            // String.valueOf turns a missing text extra into the literal "null".
            txtToolbarIcon1Item.setText(String.valueOf(headerItemIconText));
            txtToolbarIcon1Item.setVisibility(View.VISIBLE);
        } else {
            txtToolbarIcon1Item.setVisibility(View.INVISIBLE);
        }

        // Create unique file path for item storage
        storageFile = new File(this.getExternalFilesDir(
                Environment.DIRECTORY_DOCUMENTS),
                "Items/projects/" + projectRecordGuid + "/" + selectedWorkfolderGuid + "/" +
                        String.valueOf(new Random().nextInt()));

        // Initialize job manager for background tasks
        jobManager = PrinceApplication.getInstance().getJobManager();

        // Pre-fill description fields
        edtDescriptionItem.setText(description);
        // Both fields start with the same incoming description; addPunchItemAction returns the
        // one that is shown.
        edtDescriptionFolder.setText(description);

    }

    /**
     * Called when activity resumes.
     * Starts location updates to track current position.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // Check for required permissions
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without permission, return before touching locationManager. With permission,
            // locationManager must already have been assigned by startLocationUpdates.
            return;
        }
        
        // Request location updates every 2 seconds with a distance threshold of 1 meter
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 1, locationListener);
    }

    /**
     * Called when activity pauses.
     * Stops the location updates, which onResume requests again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }


    /**
     * Starts listening for location updates.
     * Tries to get the last known location first, then requests fresh updates.
     */
    public final void startLocationUpdates() {
        // Initialize location manager and request location updates
        locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Check for required permissions
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The manager is assigned before this check, so it is set even when permission is
            // missing. In that case nothing is registered and the coordinates stay 0.
            return;
        }

        // Get the last known location as a fallback
        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // Request a single location update
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
        
        // Start continuous location updates
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

        // If last known location is available, use it as initial position
        if (lastKnownLocation != null) {
            // Seeds the coordinates from the last known GPS position, so an image processed before
            // any new update can still be tagged. That position may be old.
            longitude = lastKnownLocation.getLongitude();
            latitude = lastKnownLocation.getLatitude();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the result of image selection or camera capture.
     * Starts processing the selected image in the background.
     *
     * @param requestCode The request code passed to startActivityForResult()
     * @param resultCode The result code returned by the child activity
     * @param imageReturnedIntent The Intent that carries the result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Cancelled or failed results start no processing and leave the slots unchanged.
        if (resultCode != Activity.RESULT_OK) return;

        // Get the image URI based on capture method (camera or gallery)
        Uri selectedImageUri = (requestCode == 1) ? imageReturnedIntent.getData() : null;
        // Code 1 is the gallery, where the Uri comes from the result. Code 1337 is the camera,
        // which wrote to the handler's Uri.
        if (requestCode == 1337) selectedImageUri = photoHelper.uri;

        // A null Uri, e.g. a gallery result without data, is ignored.
        if (selectedImageUri != null) new ProcessImageTask().execute(selectedImageUri);
    }

    /**
     * Handles back button click.
     * Closes the activity.
     */
    @OnClick(R.id.btnAddPuncItemsBack)
    public void btnAddPuncItemsBack() {
        onBackPressed();
    }

    /**
     * Handles work folder selection.
     * Shows the description folder UI and hides the description item UI.
     */
    @OnClick(R.id.work_folder)
    public void workFolder() {
        descriptionFolder.setVisibility(View.VISIBLE);
        descriptionItem.setVisibility(View.GONE);
    }

    /**
     * Handles document selection.
     * Shows the description item UI and hides the description folder UI.
     * Only allows actions for non-workfolder attachment types.
     */
    @OnClick(R.id.document)
    public void document() {
        // For attachment type "workfolder" the item description panel cannot be opened.
        // attachmentType must be non-null here.
        if (!attachmentType.equals("workfolder")) {
            descriptionFolder.setVisibility(View.GONE);
            descriptionItem.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Handles camera button click.
     * Starts camera capture process or requests camera permission if needed.
     *
     * @param v The view that was clicked
     */
    @OnClick(R.id.add_camera)
    public void dispatchCameraAction(View v) {
        AddItemPermissionHelper.requestCameraPermission(this, v);
    }

    /**
     * Handles gallery button click.
     * Opens the gallery for image selection or requests gallery permission if needed.
     *
     * @param v The view that was clicked
     */
    @OnClick(R.id.add_gallery)
    public void dispatchGalleryAction(View v) {
        AddItemPermissionHelper.requestGalleryPermission(this, v);
    }

    /**
     * Handles the add punch item button click.
     * Returns the item data to the calling activity.
     *
     * @param v The view that was clicked
     */
    @OnClick(R.id.btnAddPunchItem)
    public void addPunchItemAction(View v) {
        // Create intent with all item data for processing
        Intent intent = new Intent();
        // itemDescription is the text typed in the field shown, as in AddPunchActivity; two
        // characters or fewer keep the description received at start.
        if (attachmentType.equals("workfolder")) {
            if (edtDescriptionFolder.getText().toString().length() > 2) {
                description = UiHelper.stripAccents(edtDescriptionFolder.getText().toString());
            }
        } else if (edtDescriptionItem.getText().toString().length() > 2) {
            description = UiHelper.stripAccents(edtDescriptionItem.getText().toString());
        }
        intent.putExtra("itemRecordGuid", itemRecordGuid);
        intent.putExtra("itemType", itemType);
        intent.putExtra("currentPercentage", currentPercentage);
        intent.putExtra("projectRecordGuid", projectRecordGuid);
        intent.putExtra("projectRmtDbName", projectRmtDbName);
        intent.putExtra("itemDescription", description);
        intent.putExtra("tableName", tableName);
        // The same path each processed image was saved under, including its random final segment.
        intent.putExtra("fileStorePath", storageFile.getAbsolutePath());
        intent.putExtra("selectedWorkfolderGuid", selectedWorkfolderGuid);
        setResult(Activity.RESULT_OK, intent);
        Log.d(tag, "setResult called");
        finish();
    }


    /**
     * Starts the camera capture process.
     * Has a limit of 4 images per session.
     *
     * @param view The view that was clicked
     */
    public void dispatchCamera(View view) {
        // Check if we've already captured 4 images
        if (capturedImages.size() >= 4) {
            // Caps the session at 4 images. Only successfully processed images count, so failed
            // decodes do not use up a slot.
            return;
        }

        // Initialize photo handler and set up camera intent
        photoHelper = new PhotoHandler(this);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to photoHelper.uri; onActivityResult reads that Uri back for code
        // 1337.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoHelper.uri);

        // Grant permission to write to the URI for all apps that can handle it
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Every package that can take the picture gets read and write access to the Uri, so the
        // chosen camera app can write to it.
        for (ResolveInfo resolveInfo : resInfoList)
            grantUriPermission(resolveInfo.activityInfo.packageName, photoHelper.uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);


        // Start camera intent if available
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Without a camera app nothing starts and no message is shown.
            startActivityForResult(takePictureIntent, 1337);
        }

    }

    /**
     * Opens the device's gallery for image selection.
     * Has a limit of 4 images per session.
     *
     * @param view The view that was clicked
     */
    public void dispatchGallery(View view) {
        // Check if we've already captured 4 images
        if (capturedImages.size() >= 4) {
            return;
        }
        // A new handler for each pick; onActivityResult uses whichever one was created last.
        photoHelper = new PhotoHandler(this);
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Background task for processing selected or captured images.
     * Handles image scaling, compression, geo-location data and display preparation.
     */
    final class ProcessImageTask extends AsyncTask<Uri, Void, Boolean> {

        /**
         * These fields are per task. A new task is created for every image, so they never carry
         * over.
         */
        boolean hasGpsData = false;
        Bitmap firstBitmap = null;
        Bitmap scaledBitmap = null;
        String imagePath = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UiHelper.startTimer("Processing image...");
        }

        /**
         * Processes the selected or captured image in a background thread.
         * Only processes one image at a time:
         * - Scales the image
         * - Compresses it
         * - Saves it to storage
         * - Adds geo-location data if available
         * - Encodes it for upload
         * - Generates a thumbnail for display
         *
         * @param uri The URI of the image to process
         * @return false if the image could not be loaded, otherwise null
         */
        @Override
        protected Boolean doInBackground(Uri... uri) {
            // Process only one image at a time
            Uri currentUri = uri[0];

            // Load, scale and compress the image
            photoHelper.openDescriptor(currentUri);
            photoHelper.loadScaledBitmap();
            photoHelper.compressImage();
            firstBitmap = photoHelper.bitmap;

            // On this path hasGpsData stays false, so onPostExecute still shows the GPS toast but
            // fills no slot.
            if (firstBitmap == null) return false;

            // Save the image to storage
            photoHelper.saveImage(storageFile, ".jpg");

            // Check and add geo-location data if available
            if (photoHelper.hasGpsLocation())
                hasGpsData = true;
            else if (longitude != 0 && latitude != 0)
                hasGpsData = photoHelper.writeExifLocation(latitude, longitude);
            else
                hasGpsData = false;

            // Encode the image to Base64 and keep it in the captured images list
            imagePath = photoHelper.encodeToBase64();
            // capturedImages grows only here, once per decoded image. Its size drives the 4-image
            // cap in dispatchCamera and dispatchGallery.
            capturedImages.add(imagePath);

            // Generate thumbnail for display
            scaledBitmap = photoHelper.getThumbnail();


            // Release comes after saving, tagging, encoding and the thumbnail have all used the
            // handler.
            photoHelper.release();

            // Success returns null, not true. onPostExecute never unboxes result and relies on
            // firstBitmap instead.
            return null;
        }

        /**
         * Called when the background task completes.
         * Updates the UI with the processed image thumbnail.
         * Only updates one image slot at a time.
         *
         * @param result The result of the background task
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            UiHelper.stopTimer();

            // Show error message if location data is missing
            if (!hasGpsData)
                Toast.makeText(AddItemActivity.this, "GPS signal not found. Failed to insert geo-location data on image.", Toast.LENGTH_LONG).show();

            // Update only the next available image slot
            if (firstBitmap != null) {
                // imageSlot advances only on success, in step with capturedImages. The cap keeps
                // it within 1–4, and other values match no case.
                switch (imageSlot) {
                    case 1:
                        img01.setImageBitmap(scaledBitmap);
                        break;
                    case 2:
                        img02.setImageBitmap(scaledBitmap);
                        break;
                    case 3:
                        img03.setImageBitmap(scaledBitmap);
                        break;
                    case 4:
                        img04.setImageBitmap(scaledBitmap);
                        break;
                }
                imageSlot++;
            }

        }
    }
}
