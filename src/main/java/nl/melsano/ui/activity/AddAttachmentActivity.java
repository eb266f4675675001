package nl.melsano.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.birbit.android.jobqueue.JobManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import nl.melsano.AppConstants;
import nl.melsano.PrinceApplication;
import nl.melsano.db.DatabaseManager;
import nl.melsano.models.request.AddAttachmentRequest;
import nl.melsano.princetime.R;
import nl.melsano.util.PhotoHandler;
import nl.melsano.util.UiHelper;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.PermissionUtils;

/**
 * An activity that handles the addition of a new attachment to a project.
 * Users can:
 * - Capture a photo with their camera
 * - Select a photo from their gallery
 * - Add a description for the attachment
 * - Add geo-location data to the image when available
 */
public class AddAttachmentActivity extends BaseActivity {

    // UI bindings using ButterKnife
    @BindView(R.id.btnAddPuncItemsBack)
    ImageButton btnAddPuncItemsBack;
    @BindView(R.id.img_01)
    ImageView img01;
    @BindView(R.id.edtDescriptionFolder)
    EditText edtDescriptionFolder;
    @BindView(R.id.bottomArea)
    LinearLayout llBottomArea;


    /// Remote database name of the project
    String projectRmtDbName = null;
    private boolean hasGeoLocation;
    
    // Geo-location variables
    Location lastLocation;
    LocationManager locationManager;
    
    // Attachment-related variables
    String imageBase64 = null;
    String folderDescription;
    PhotoHandler photoHelper = null;
    String imageName = null;
    String itemCode;                       // Code of the related item
    String attachmentKey;                  // Unique key for the attachment
    
    
    private File attachmentFile;


    // Job manager for handling background tasks
    private JobManager jobManager;

    // Geo-location coordinates
    double longitude = 0;
    double latitude = 0;

    /**
     * Listener for location updates.
     * Updates the current latitude and longitude when a new location is received.
     */
    final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // The listener unregisters itself on the first location it receives, so it records one
            // position per registration. Later positions arrive only after onProviderEnabled
            // registers it again.
            locationManager.removeUpdates(AddAttachmentActivity.this.locationListener);
            AddAttachmentActivity.this.longitude = location.getLongitude();
            AddAttachmentActivity.this.latitude = location.getLatitude();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) { }

        public void onProviderEnabled(String provider) {
            // Only the GPS provider coming back on starts a new request. Other providers are
            // ignored.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                // Check for required permissions
                if (ActivityCompat.checkSelfPermission(AddAttachmentActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(AddAttachmentActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without fine or coarse location permission nothing is registered, and
                    // longitude and latitude keep their last values (0 at start).
                    return;
                }
                // Asks for updates at most every 1000 ms or 1 m of movement. Because
                // onLocationChanged removes the listener, this yields a single new position.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
            }
        }

        public void onProviderDisabled(String provider) { }
    };

    /**
     * Called when the activity is first created.
     * Initializes UI components and sets up basic configuration.
     *
     * @param savedInstanceState Bundle containing the activity's previous state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_attachment);
        ButterKnife.bind(this);

        // Request location permissions
        LocationPermissionHelper.requestLocation(this);

        tag = getClass().getSimpleName();

        // attachmentKey becomes a directory segment of attachmentFile and is also sent in the
        // upload. If the extra is absent, Java string concatenation puts the literal segment
        // "null" in the path.
        attachmentKey = getIntent().getStringExtra("recordGuidIso");
        Log.d(tag + ":", "onCreate: attachmentKey = " + attachmentKey);
        
        // Extract project and item information from intent
        projectRmtDbName = getIntent().getStringExtra("projectRmtdbname");
        // itemCode may be null here. addAttachmentButton replaces a null code with "iso" when it
        // builds a default image name.
        itemCode = getIntent().getStringExtra("code");
        
        // Initialize job manager for background tasks
        jobManager = PrinceApplication.getInstance().getJobManager();

        // Create file path for storing the attachment
        attachmentFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                "Attachments/projects/"
                        + projectRmtDbName + "/"
                        + attachmentKey + "/" + String.valueOf(new Random().nextInt()));

        // A screen recreated while the camera or gallery was open gets its handler back, with
        // the Uri that the camera writes to.
        if (savedInstanceState != null && savedInstanceState.containsKey("photoUri")) {
            photoHelper = new PhotoHandler(this);
            photoHelper.uri = savedInstanceState.getParcelable("photoUri");
        }
    }

    /**
     * Keeps the Uri of the handler that library() or camera() created, for onCreate.
     *
     * @param outState Bundle that the recreated activity receives
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoHelper != null) {
            outState.putParcelable("photoUri", photoHelper.uri);
        }
    }

    /**
     * Handles the back button click.
     * Closes the activity.
     */
    @OnClick(R.id.btnAddPuncItemsBack)
    public void btnAddPuncItemsBack() {
        onBackPressed();
    }


    /**
     * Clears focus from the description EditText to close keyboard.
     *
     * @param view The view that triggered the event.
     */
    @Override
    public void closeKeyboard(View view) {
        edtDescriptionFolder.clearFocus();
        UiHelper.postSync();
    }

    /**
     * Helper method to request permission from a dialog.
     * @param permission The permission to request.
     * @param dialog The dialog that triggered the request.
     * @param which The button that was clicked.
     */
    private void requestPermissionFromDialog(String permission, DialogInterface dialog, int which) {
        // Only the permission is forwarded. The dialog and the clicked button are not used.
        requestPermission(permission);
    }
    
    /**
     * Handles the result of image selection or camera capture.
     * Processes the selected image by:
     * - Saving it to local storage
     * - Adding geo-location data if available
     * - Encoding it for upload
     * - Displaying a thumbnail
     *
     * @param requestCode The request code passed to startActivityForResult()
     * @param resultCode The result code returned by the child activity
     * @param imageReturnedIntent The Intent that carries the result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // A cancelled or failed pick or capture returns here, so any earlier image, thumbnail and
        // imageBase64 stay as they were.
        if (resultCode != Activity.RESULT_OK) return;

        // Get the image URI from the result
        Uri selectedImageUri = (requestCode == 1) ? imageReturnedIntent.getData() : null;
        // Request code 1 is the gallery, whose Uri comes back in the result intent. Code 1337 is
        // the camera, which wrote to the Uri handed over in camera(). photoHelper was created in
        // library() or camera() just before the activity started, or again in onCreate.
        if (requestCode == 1337) selectedImageUri = photoHelper.uri;

        Log.v("selectedImageUri", selectedImageUri + "--");

        // Process the image: Load, scale and compress
        photoHelper.openDescriptor(selectedImageUri);
        // Order matters: the descriptor must be open before the scaled bitmap is loaded, and
        // compression works on that bitmap.
        photoHelper.loadScaledBitmap();
        photoHelper.compressImage();

        // If decoding failed, return before anything is saved. The steps below save the file, then
        // geo-tag it. GPS data already in the image is kept; otherwise the listener's coordinates
        // are written only when both are non-zero, so a position with exactly 0 latitude or
        // longitude counts as missing.
        if (photoHelper.bitmap == null) {
            return;
        }

        // Save the processed image to storage
        photoHelper.saveImage(attachmentFile, ".jpg");

        // Add geo-location data to the image if available
        if (photoHelper.hasGpsLocation())
            hasGeoLocation = true;
        else if (longitude != 0 && latitude != 0)
            hasGeoLocation = photoHelper.writeExifLocation(latitude, longitude);
        else
            hasGeoLocation = false;

        // Encode the image for upload
        imageBase64 = photoHelper.encodeToBase64();

        // Notify user if geo-location data couldn't be added
        if (!hasGeoLocation)
            Toast.makeText(this, "GPS signal not found. Failed to insert geo-location data on image.", Toast.LENGTH_SHORT).show();

        // Display the thumbnail and clean up
        img01.setImageBitmap(photoHelper.getThumbnail());
        // Release runs last, after saving, EXIF writing, encoding and the thumbnail have all used
        // the handler.
        photoHelper.release();
    }

    /**
     * Requests necessary permission from the user.
     * @param permission The permission to request
     */
    private void requestPermission(String permission) {
        // Every permission request here uses request code 1. Permission results and activity
        // results arrive through different callbacks.
        ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
    }

    /**
     * Opens the device's gallery for image selection.
     *
     * @param view The view that triggered the event.
     */
    public void library(View view) {
        // Each pick creates a new handler that replaces the previous one. onActivityResult works
        // with whichever handler was created last.
        photoHelper = new PhotoHandler(this);
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // If no app handles ACTION_PICK, nothing starts and the user gets no message.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Starts the location updates once the location permission asked for in onCreate (request
     * code 0) is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0 && PermissionUtils.verifyPermissions(grantResults)) {
            LocationPermissionHelper.requestLocation(this);
        }
    }

    /**
     * Handles activity resume.
     * Called when the activity comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    public void addAttachmentButton(View view) {
        // Get the description if available, otherwise use default naming
        if (edtDescriptionFolder.getText().toString().length() > 0) {
            // folderDescription is assigned only when text was entered. With an empty field it
            // keeps any earlier value (null on first use), and that value is sent as the
            // description.
            folderDescription = edtDescriptionFolder.getText().toString();
            // The description is used verbatim as the file name, e.g. "Roof north" becomes "Roof
            // north.jpg".
            imageName = folderDescription + ".jpg";
        } else {
            // Use item code or default name if no description provided
            itemCode = itemCode == null ? "iso" : itemCode;
            // e.g. code "A12" gives "A12-attachment.jpg", and no code gives "iso-attachment.jpg".
            // The "iso" substitution is stored back into itemCode.
            imageName = itemCode + "-attachment.jpg";
        }

        // Upload the attachment if image is available
        if (imageBase64 != null) {
            // Upload runs only after onActivityResult produced imageBase64. The values are copied
            // into a Bundle, so the task works with what was current at click time.
            Bundle params = new Bundle();
            params.putString("paramRmtDbName", projectRmtDbName);
            params.putString("paramAttachmentKey", attachmentKey);
            params.putString("paramDescription", folderDescription);
            params.putString("paramImageName", imageName);
            params.putString("paramImageBase64", imageBase64);
            new UploadAttachmentTask().execute(params);

        } else {
            Toast.makeText(getApplicationContext(), "Please add Image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the device's camera for capturing a new photo.
     * Requests camera permissions if not already granted.
     *
     * @param view The view that triggered the event.
     */
    public void camera(View view) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        
        // Check if camera permission is granted
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Show rationale if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                // The rationale dialog's Ok button asks for the permission again, and Cancel does
                // nothing. Both paths return without opening the camera, so the user must tap
                // again after granting.
                new AlertDialog.Builder(this)
                        .setMessage("Camera Permission")
                        .setPositiveButton("Ok", (dialog, which) -> requestPermissionFromDialog(android.Manifest.permission.CAMERA, dialog, which))
                        .setNegativeButton("Cancel", AddAttachmentActivity::ignoreDialog)
                        .create()
                        .show();
                return;
            }

            // First-time or permanently denied case: ask directly without explanation.
            requestPermission(android.Manifest.permission.CAMERA);
            return;
        }

        // Set up photo capture
        photoHelper = new PhotoHandler(this);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full image to photoHelper.uri rather than returning it in the
        // result intent. That is why code 1337 reads the Uri from the handler.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoHelper.uri);

        // Grant permission to write to the URI for all apps that can handle it
        List<ResolveInfo> resInfoList = getPackageManager()
                .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Grants read and write access on the Uri to every package that can handle the capture
        // intent, so whichever camera app is chosen can write the file.
        for (ResolveInfo resolveInfo : resInfoList)
            grantUriPermission(resolveInfo.activityInfo.packageName, photoHelper.uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);


        // Start camera if available
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
            startActivityForResult(takePictureIntent, 1337);

    }

    /**
     * Helper method to handle dialog dismissal.
     * @param dialog The dialog that was dismissed.
     * @param which The button that was clicked.
     */
    private static void ignoreDialog(DialogInterface dialog, int which) {
        // Do nothing
    }

    /**
     * Background task for uploading the attachment to the server.
     * Handles the actual HTTP request and response processing.
     */
    final class UploadAttachmentTask extends AsyncTask<Bundle, Void, Boolean> {
        /**
         * Called before the task starts.
         * Shows a progress indicator to the user.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The timer stays up until onPostExecute stops it, on both success and failure.
            UiHelper.startTimer("Attachment saving to queue...");
        }

        /**
         * Performs the actual upload in a background thread.
         *
         * @param bundle The bundle containing the attachment data
         * @return Boolean indicating success or failure
         */
        @Override
        protected Boolean doInBackground(Bundle... bundle) {
            return uploadAttachment(bundle);
        }

        /**
         * Called when the background task completes.
         * Updates UI based on success or failure.
         *
         * @param result The result of the background task
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            UiHelper.stopTimer();

            // true only when the server answered HTTP 200. On any failure the activity stays open
            // with its image, so the user can tap again.
            if (result) {
                // RESULT_OK tells the caller an attachment was sent; no data intent is attached.
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                Toast.makeText(AddAttachmentActivity.this, "Photo isn't uploaded!", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Uploads the attachment to the server.
         * Builds the HTTP request and sends it to the server.
         *
         * @param bundle The bundle containing the attachment data
         * @return Boolean indicating success or failure
         */
        private Boolean uploadAttachment(Bundle... bundle) {
            // Only the first Bundle is read; execute() is always called with exactly one.
            Bundle params = bundle[0];
            String rmtDbName = params.getString("paramRmtDbName");
            String attachmentKey = params.getString("paramAttachmentKey");
            String description = params.getString("paramDescription");
            String imageBase64 = params.getString("paramImageBase64");
            String imageName = params.getString("paramImageName");
            // The logged-in username from settings is sent as the uploader.
            String employeeCode = DatabaseManager.settings.getUsername();

            // Create the API request
            AddAttachmentRequest addAttachmentRequest = new AddAttachmentRequest();
            addAttachmentRequest.attachmentKey = attachmentKey;
            // Every upload from this screen is sent with attachment type "iso".
            addAttachmentRequest.attachmentType = "iso";
            addAttachmentRequest.description = description;
            addAttachmentRequest.imageBase64 = imageBase64;
            addAttachmentRequest.imageName = imageName;
            addAttachmentRequest.username = employeeCode;

            // Convert the request to JSON
            String requestBody;
            try {
                JSONObject jsonObject = addAttachmentRequest.toJson();
                requestBody = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON build failure is reported as a failed upload, and no request is sent.
                return false;
            }

            // Build the HTTP request
            okhttp3.RequestBody body = okhttp3.RequestBody.create(AppConstants.jsonMediaType, requestBody);
            
            // The remote database name is a path segment of the endpoint, so each project posts to
            // its own URL. A null name would produce the segment "null".
            Request request = new Request.Builder()
                    .url("https://portal.example/" + rmtDbName + "/rest/api")
                    .post(body)
                    .build();

            try {
                // Send the request synchronously
                final Call call = PrinceApplication.getInstance().httpClient.newCall(request);
                // execute() blocks until the server answers. That is acceptable only because this
                // runs inside doInBackground, off the main thread.
                Response response = call.execute();
                int statusCode = response.code();
                // Only exactly 200 counts as success. Other 2xx codes such as 201 or 204 are
                // reported as failures.
                return statusCode == 200;
            } catch (IOException e) {
                e.printStackTrace();
                // Network errors become false, which shows the failure toast in onPostExecute.
                return false;
            }
        }
    }

}
