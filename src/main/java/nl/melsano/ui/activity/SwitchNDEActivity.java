/*
 * Lets the user pick one of five action codes for an item, type remarks and a deviation
 * description, and attach up to four photos from the camera or the gallery, then hands all of it
 * back to the calling screen as an activity result. onCreate reads the item's identifiers and
 * header data from the launching intent and fixes one photo file path for the whole screen. The
 * action buttons all go through selectAction, which keeps the single chosen code in
 * mSelectedAction. Photo buttons pass through SwitchNDEPermissionHelper to dispatchCamera or
 * dispatchGallery, which create the shared PhotoHandler that onActivityResult and ProcessImageTask
 * later read. The location listener keeps longitude and latitude current so a photo without its
 * own GPS data can be tagged with them.
 */
package nl.melsano.ui.activity;

import android.Manifest;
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
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.birbit.android.jobqueue.JobManager;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nl.melsano.PrinceApplication;
import nl.melsano.util.PhotoHandler;
import nl.melsano.util.UiHelper;
import nl.melsano.princetime.R;

public class SwitchNDEActivity extends SwitchBaseActivity
{
	/**
	 * Request code for the camera intent; the gallery intent uses the literal 1, and
	 * onActivityResult tells the two apart by these values.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1337;

	@BindView(R.id.img_01) ImageView img01;
	@BindView(R.id.img_02) ImageView img02;
	@BindView(R.id.img_03) ImageView img03;
	@BindView(R.id.img_04) ImageView img04;

	@BindView(R.id.btnNdeActionNoResultYet)
	Button btnNdeActionNoResultYet;
	@BindView(R.id.btnNdeActionAccepted)
	Button btnNdeActionAccepted;
	@BindView(R.id.btnNdeActionInDeviation)
	Button btnNdeActionInDeviation;
	@BindView(R.id.btnNdeActionToBeCut)
	Button btnNdeActionToBeCut;
	@BindView(R.id.btnNdeActionToBeRepaired)
	Button btnNdeActionToBeRepaired;

	@BindView(R.id.edtRemarks)
	EditText edtRemarks;
	@BindView(R.id.edtDeviationDescription)
	EditText edtDeviationDescription;

	@BindView(R.id.imgToolbarIcon1)
	ImageView imgToolbarIcon1;
	@BindView(R.id.txtToolbarIcon1)
	TextView txtToolbarIcon1;
	@BindView(R.id.txtToolbarIcon1Item)
	TextView txtToolbarIcon1Item;
	@BindView(R.id.txtToolbarIcon2)
	TextView txtToolbarIcon2;
	@BindView(R.id.txtToolbarIcon3)
	TextView txtToolbarIcon3;

	/**
	 * Ends up as "-" when the intent extra is missing, empty or "0", so the header never shows a
	 * blank or zero.
	 */
	private String mWrkshtNum = null ;
	private Integer isoIdt;
	private String connNum;

	private int headerIcon;
	private String headerIconText;
	private String mRecordGuid;
	private String TableName;
	private boolean photoMandatory;
	private String mSelectedAction;
	private String mItemDescription;
	private String mItemRecordGuid;

	private JobManager jobManager ;

	private LocationManager locationManager ;
	private Location lastLocation ;
	private double longitude = 0;
	private double latitude = 0;
	/**
	 * 1-based index of the next thumbnail view to fill (img01..img04). It stays 1 until an image
	 * has been processed with a bitmap, which is how btnAddNde tells whether any photo exists.
	 */
	private int imageSlot = 1;
	private int unusedSlot = 1;

	private PhotoHandler imageCapture = null;
	/**
	 * Holds the string returned by encodeToBase64 for each processed image; its size stops
	 * dispatchCamera and dispatchGallery once four images are in.
	 */
	private final ArrayList<String> imagePaths = new ArrayList<>();
	/**
	 * Every processed image is passed this same File to saveImage, and btnAddNde returns its
	 * absolute path.
	 */
	private File mPhotoFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_switch_nde);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ButterKnife.bind(this);

		SwitchNDEPermissionHelper.requestLocationPermission(this);

		// A missing int extra becomes -1 for both isoIdt and headerIcon; the header shows isoIdt
		// as "-1" in that case.
		mRecordGuid = getIntent().getStringExtra("workfolderItemRecordGuid");
		isoIdt = getIntent().getIntExtra("workfolderItemIsoIdt", -1);
		headerIcon = getIntent().getIntExtra("headerItemIcon", -1);
		headerIconText = getIntent().getStringExtra("headerItemIconText");

		photoMandatory = getIntent().getBooleanExtra("PhotoMandatory", false);
		TableName = getIntent().getStringExtra("TableName");
		mItemDescription = getIntent().getStringExtra("mItemDescription");
		mItemRecordGuid = getIntent().getStringExtra("itemRecordGuid");

		jobManager = PrinceApplication.getInstance().getJobManager();

		// Get a path to save the photo
		mPhotoFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "NDEItems/projects/" + mRecordGuid + "/" + isoIdt + "/" + String.valueOf(new Random().nextInt()));


		// The > 0 test skips the -1 default, so no resource lookup is made for an invalid id.
		if(headerIcon > 0){
			imgToolbarIcon1.setImageResource(headerIcon);
		}

		// The extra item label is shown only for this one header drawable; any other icon hides it
		// but keeps its space (INVISIBLE, not GONE).
		if(headerIcon == R.drawable.ic_eimg_10){
			txtToolbarIcon1Item.setVisibility(View.VISIBLE);
		}
		else{
			txtToolbarIcon1Item.setVisibility(View.INVISIBLE);
		}

		// Only the visibility chosen here lasts, because the text of txtToolbarIcon1 is replaced
		// below by the worksheet number.
		if(!TextUtils.isEmpty(headerIconText)){
			txtToolbarIcon1.setVisibility(View.VISIBLE);
			txtToolbarIcon1.setText(String.valueOf(headerIconText));
		}else{
			txtToolbarIcon1.setVisibility(View.INVISIBLE);
		}


		connNum = getIntent().getStringExtra("headerConnNum");
		// The null test comes first so equals and isEmpty are never called on null; for example
		// "0" or "" both become "-".
		if(getIntent().getStringExtra("headerConnNum") == null || getIntent().getStringExtra("headerConnNum").equals("0") || getIntent().getStringExtra("headerConnNum").isEmpty()){
			connNum = "-" ;
		}

		mWrkshtNum = getIntent().getStringExtra("headerWrkshtNum");
		if(mWrkshtNum == null || mWrkshtNum.equals("0") || mWrkshtNum.isEmpty()){
			mWrkshtNum = "-";
		}

		txtToolbarIcon1.setText(String.valueOf(mWrkshtNum));
		txtToolbarIcon2.setText(String.valueOf(connNum));
		txtToolbarIcon3.setText(String.valueOf(isoIdt));


		NavigationView navigationView = findViewById(R.id.nav_view);
		// Drawer item selections are delivered to this activity, which must implement the
		// navigation listener through its base class.
		navigationView.setNavigationItemSelectedListener(this);

		View headerView = navigationView.getHeaderView(0);
		TextView navHeaderTitle = headerView.findViewById(R.id.txtDrawerTitle);
		// Html.fromHtml renders the bold tag and the non-breaking spaces around the separator in
		// the drawer header.
		String navTitle = "<b>Prince Progress Mobile</b> &nbsp;|&nbsp;  ";
		navTitle += "v1.3.6.7";
		navHeaderTitle.setText(Html.fromHtml(navTitle));

	}

	@OnClick(R.id.btnBack) public void btnNDEBack(View v)
	{
		onBackPressed();
	}

	@OnClick(R.id.btnToggleDrawer) public void btnToggleDrawer(View v)
	{
		toggleDrawer();
	}

	@OnClick(R.id.btnNdeActionNoResultYet) public void btnNdeActionNoResultYetAction(View v)
	{
		selectAction("");
	}

	@OnClick(R.id.btnNdeActionAccepted) public void btnNdeActionAcceptedAction(View v)
	{
		selectAction("A");
	}

	@OnClick(R.id.btnNdeActionInDeviation) public void btnNdeActionInDeviationAction(View v)
	{
		selectAction("D");
	}

	@OnClick(R.id.btnNdeActionToBeCut) public void btnNdeActionToBeCutAction(View v)
	{
		selectAction("C");
	}

	@OnClick(R.id.btnNdeActionToBeRepaired) public void btnNdeActionToBeRepairedAction(View v)
	{
		selectAction("R");
	}

	@OnClick(R.id.btnAddNde) public void btnAddNde(View v)
	{
		// mSelectedAction is null until an action button is pressed; "no result yet" sets it to
		// "", which passes this check.
		if(mSelectedAction == null){ Toast.makeText(this, "Select an action", Toast.LENGTH_LONG).show(); return;}
		// imageSlot == 1 means no image has reached onPostExecute with a bitmap, so a mandatory
		// photo is still missing.
		if(photoMandatory && imageSlot == 1){
			Toast.makeText(this, "Photo is mandatory", Toast.LENGTH_LONG).show();
			return;
		}

		// Remarks and deviation text go through stripAccents before returning. fileStorePath is
		// sent even when no photo was taken.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("workfolderItemRecordGuid", mRecordGuid);
		returnIntent.putExtra("selected_action", mSelectedAction);
		returnIntent.putExtra("description_remarks", UiHelper.stripAccents(edtRemarks.getText().toString()));
		returnIntent.putExtra("description_deviation", UiHelper.stripAccents(edtDeviationDescription.getText().toString()));
		returnIntent.putExtra("fileStorePath", mPhotoFile.getAbsolutePath());
		returnIntent.putExtra("TableName", TableName);
		returnIntent.putExtra("mItemDescription", mItemDescription);
		returnIntent.putExtra("itemRecordGuid", mItemRecordGuid);

		setResult(RESULT_OK, returnIntent);
		Log.d(TAG, "setResult called");
		finish();
	}

	/**
	 * Every button is reset to the default colour first, so exactly one stays highlighted. For
	 * example, "D" colours only the deviation button and stores "D". An unknown code leaves all
	 * buttons at default and mSelectedAction unchanged.
	 */
	private void selectAction(String action) {
		btnNdeActionNoResultYet.setBackgroundColor(getResources().getColor(R.color.nde_action_default));
		btnNdeActionAccepted.setBackgroundColor(getResources().getColor(R.color.nde_action_default));
		btnNdeActionInDeviation.setBackgroundColor(getResources().getColor(R.color.nde_action_default));
		btnNdeActionToBeCut.setBackgroundColor(getResources().getColor(R.color.nde_action_default));
		btnNdeActionToBeRepaired.setBackgroundColor(getResources().getColor(R.color.nde_action_default));

		if (action.equals("")) {
			btnNdeActionNoResultYet.setBackgroundColor(getResources().getColor(R.color.nde_action_noresultyet));
			mSelectedAction = "";
		}
		else if (action.equals("A")) {
			btnNdeActionAccepted.setBackgroundColor(getResources().getColor(R.color.nde_action_accepted));
			mSelectedAction = "A";
		}
		else if (action.equals("D")) {
			btnNdeActionInDeviation.setBackgroundColor(getResources().getColor(R.color.nde_action_indeviation));
			mSelectedAction = "D";
		}
		else if (action.equals("C")) {
			btnNdeActionToBeCut.setBackgroundColor(getResources().getColor(R.color.nde_action_tobecut));
			mSelectedAction = "C";
		}
		else if (action.equals("R")) {
			btnNdeActionToBeRepaired.setBackgroundColor(getResources().getColor(R.color.nde_action_toberepaired));
			mSelectedAction = "R";
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SwitchNDEPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registers GPS updates every 2000 ms or 1 m of movement when either location permission
		// is granted. locationManager is assigned only in requestLocation, so that must have run
		// before this point.
		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			locationManager.requestLocationUpdates("gps", 2000, 1, locationListener);
		}
	}

	/** The updates stop while the screen is away; onResume requests them again. */
	@Override
	public void onPause() {
		super.onPause();
		// locationManager stays null until requestLocation has run.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Only stores the newest coordinates; processImage reads them later on the background thread.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override public final void onLocationChanged(Location location) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}

		@Override public final void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override public final void onProviderEnabled(String provider) {}
		@Override public final void onProviderDisabled(String provider) {}
	};

	/**
	 * Seeds longitude and latitude from the last known GPS fix, then asks for one immediate update
	 * plus continuous updates with no time or distance threshold. With neither permission granted
	 * it only fetches the manager and leaves the coordinates unchanged.
	 */
	final public void requestLocation() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			lastLocation = locationManager.getLastKnownLocation("gps");
			locationManager.requestSingleUpdate("gps", locationListener, null);
			locationManager.requestLocationUpdates("gps", 0L, 0.0F, locationListener);

			if (lastLocation != null) {
				longitude = lastLocation.getLongitude();
				latitude = lastLocation.getLatitude();
			}
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		// Cancelled or failed results are ignored, so no slot is used and imageSlot does not move.
		if (resultCode != RESULT_OK) return;

		Uri imageUri = null;
		// The gallery returns the picked image's URI in the result intent, while the camera wrote
		// to the URI that imageCapture supplied as EXTRA_OUTPUT.
		if (requestCode == 1) imageUri = returnedIntent.getData();
		if (requestCode == REQUEST_IMAGE_CAPTURE) imageUri = imageCapture.uri;

		if (imageUri != null) {
			// Launch thread to save image to disk.
			new ProcessImageTask().execute(imageUri);
		}
	}

	/**
	 * Loads, stores and tags one picked image off the UI thread. Its fields are written in
	 * doInBackground and read in onPostExecute, which fills the next thumbnail view.
	 */
	final class ProcessImageTask extends AsyncTask<Uri, Void, Boolean> {
		Bitmap originalBitmap = null;
		Bitmap resultBitmap = null;
		String imagePath = "";
		boolean geoTagged = false;

		@Override protected final void onPreExecute() {
			super.onPreExecute();
			UiHelper.startTimer("Processing image...");
		}

		@Override protected final Boolean doInBackground(Uri... components) {
			return processImage(components);
		}

		@Override protected final void onPostExecute(Boolean bool) {
			super.onPostExecute(bool);
			UiHelper.stopTimer();

			// The warning also appears when the bitmap failed to load, because geoTagged is still
			// false then.
			if (!geoTagged) {
				Toast.makeText(SwitchNDEActivity.this, "GPS signal not found. Failed to insert geo-location data on image.", Toast.LENGTH_LONG).show();
			}

			// The slot advances only for a loaded bitmap. For example, the first image goes into
			// img01 and imageSlot becomes 2. A slot above 4 matches no case and sets no view.
			if (originalBitmap != null) {
				switch (imageSlot) {
					case 1: SwitchNDEActivity.this.img01.setImageBitmap(resultBitmap); break;
					case 2: SwitchNDEActivity.this.img02.setImageBitmap(resultBitmap); break;
					case 3: SwitchNDEActivity.this.img03.setImageBitmap(resultBitmap); break;
					case 4: SwitchNDEActivity.this.img04.setImageBitmap(resultBitmap); break;
				}

				imageSlot++;
			}
		}

		/**
		 * Runs the PhotoHandler steps in order: open the URI, load a scaled bitmap, compress, save
		 * to mPhotoFile, add location data if needed, encode, build a thumbnail, release.
		 */
		private Boolean processImage(Uri... components) {
			Uri imageUri = components[0];
			imageCapture.openDescriptor(imageUri);
			imageCapture.loadScaledBitmap();
			imageCapture.compressImage();
			originalBitmap = imageCapture.bitmap;
			// Stops before saving, so geoTagged stays false and nothing is added to imagePaths.
			if (originalBitmap == null) return false;

			imageCapture.saveImage(mPhotoFile, ".jpg");

			if (imageCapture.hasGpsLocation()) {
				geoTagged = true;
			}
			else {
				// A coordinate of exactly 0 is treated as no fix, so the image's own GPS data or a
				// received location update is needed for tagging.
				if (longitude != 0 && latitude != 0) {
					geoTagged = imageCapture.writeExifLocation(latitude, longitude);
				} else {
					geoTagged = false;
				}
			}

			imagePath = imageCapture.encodeToBase64();
			imagePaths.add(imagePath);

			resultBitmap = imageCapture.getThumbnail();

			imageCapture.release();
			return null;
		}
	}

	/**
	 * Goes through the permission helper instead of opening the camera here.
	 */
	@OnClick(R.id.btnDispatchCamera) public void dispatchCameraAction(View view) {
		SwitchNDEPermissionHelper.requestCameraPermission(this, view);
	}

	@OnClick(R.id.btnDispatchGallery) public void dispatchGalleryAction(View view) {
		SwitchNDEPermissionHelper.requestGalleryPermission(this, view);
	}

	public void dispatchCamera(View view) {
		// Four images is the limit, matching the four thumbnail views.
		if (imagePaths.size() >= 4) return;

		// Replaces the handler from any earlier pick; onActivityResult and ProcessImageTask use
		// whichever handler was created last.
		imageCapture = new PhotoHandler(this);
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageCapture.uri);

		// Let every camera app that can handle the intent write to the output uri.
		List<ResolveInfo> resolvedIntentActivities = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// Grants read and write access on the output URI to every package that can handle the
		// capture intent, since whichever app the user picks must write the photo there.
		for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
			String packageName = resolvedIntentInfo.activityInfo.packageName;
			grantUriPermission(packageName, imageCapture.uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		// If no camera app resolves, nothing starts and the new PhotoHandler is left unused.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		}
	}

	public void dispatchGallery(View view) {
		if (imagePaths.size() >= 4) return;

		imageCapture = new PhotoHandler(this);
		// ACTION_PICK on the external images collection; the result arrives with request code 1.
		Intent selectFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		if (selectFromGallery.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(selectFromGallery, 1);
		}
	}

}
