/*
 * Shows a photo whose URI arrives in the intent, next to a map that routes from the device's
 * current position to the coordinates sent with the photo. Three tabs swap which of three layouts
 * is visible. The map loads asynchronously, and only onMapReady builds and connects the Google API
 * client. onConnected then stores the current position and the destination in routePoints, places
 * a marker and starts DownloadTask. DownloadTask fetches Directions JSON off the UI thread and
 * hands it to ParserTask, which parses it with DirectionsParser and draws a red polyline. Location
 * updates move a "Current Position" marker, and onDestroy stops the updates and disconnects the
 * client.
 */
package nl.melsano.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.melsano.PrinceApplication;
import nl.melsano.princetime.R;
import nl.melsano.ui.components.TouchImageView;
import nl.melsano.util.DirectionsParser;

import okhttp3.HttpUrl;

import org.json.JSONObject;

/**
 * ImageActivity shows an image. Which is passed with an intent between activities
 * along with coordinates of the place where it was taken.
 */
public class ImageActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener{

    /**
     * These view fields are filled when ButterKnife.bind(this) runs in onCreate, through the
     * generated binding class, and are null before that call.
     */
    @BindView(R.id.layoutImage) LinearLayout layoutImage;
    @BindView(R.id.layoutNavigation) LinearLayout layoutNavigation;
    @BindView(R.id.layoutOptions) LinearLayout layoutOptions;
    @BindView(R.id.imageTab) FrameLayout imageTab;
    @BindView(R.id.navigationTab) FrameLayout navigationTab;
    @BindView(R.id.optionsTab) FrameLayout optionsTab;
    @BindView(R.id.touch_image_view) TouchImageView touchImageView;
    @BindView(R.id.txtNoLocationInfo) TextView txtNoLocationInfo;
    @BindView(R.id.mapFragmentContainer) LinearLayout mapFragmentContainer;
    @BindView(R.id.txtImageTab) TextView txtImageTab;
    @BindView(R.id.txtNavigationTab) TextView txtNavigationTab;

    /**
     * Parsed from the "outputFileUri" string extra and shown in the zoomable image view.
     */
    private Uri imageUri;
    /**
     * Destination coordinates from the intent extras; each falls back to 0.0 when its extra is
     * absent.
     */
    private double latitude;
    private double longitude;

    /**
     * The fields below are set from the location client's callbacks and stay null until
     * onConnected finds a last known location.
     */
    private Location currentLocation;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Marker currentMarker;
    private String latitudeText;
    private String longitudeText;
    private GoogleMap map;
    private LatLng currentLatLng;
    private LatLng destination;

    /**
     * After onConnected succeeds, index 0 holds the current position and index 1 the destination;
     * the list is empty before that.
     */
    private ArrayList<LatLng> routePoints;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image);

        // Keeps the display awake while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ButterKnife.bind(this);

        // The intent must carry extras that include the "outputFileUri" string, because this line
        // reads it without a check.
        imageUri = Uri.parse(getIntent().getExtras().getString("outputFileUri"));
        touchImageView.setImageURI(imageUri);

        routePoints = new ArrayList<LatLng>();

        // getMapAsync later calls onMapReady, which creates the API client, so no location work
        // starts before the map exists.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        latitude = getIntent().getDoubleExtra("latitude",0.0);
        // The key is read exactly as "longtitude"; a sender that uses any other spelling leaves
        // longitude at 0.0.
        longitude = getIntent().getDoubleExtra("longtitude",0.0);
        // A photo without GPS comes without these extras, and the navigation tab says so.
        txtNoLocationInfo.setVisibility(getIntent().hasExtra("latitude") ? View.GONE : View.VISIBLE);

        // Opens on the image tab; the null view is fine because the handler never reads its
        // argument.
        onImageTabClicked(null);
    }

    @OnClick(R.id.btnBack)
    public void btnBack(View v) {
        // The generated binding routes clicks on R.id.btnBack here, and this simply closes the
        // screen the same way the system back key does.
        onBackPressed();
    }

    /**
     * Only the image layout stays visible; the selected tab gets connection_background with black
     * text, and the other tabs get the dark background.
     */
    public void onImageTabClicked(View view) {
        layoutImage.setVisibility(View.VISIBLE);
        layoutNavigation.setVisibility(View.GONE);
        layoutOptions.setVisibility(View.GONE);

        imageTab.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.connection_background, null));
        navigationTab.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.connection_tab_dark_background, null));
        optionsTab.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.connection_tab_dark_background, null));

        txtImageTab.setTextColor(getResources().getColor(R.color.black));
        txtNavigationTab.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Switches to the navigation layout with the same colour scheme and, once both route points
     * are known, asks for the route again and re-centres the camera.
     */
    public void onNavigationTabClicked(View view) {
        layoutImage.setVisibility(View.GONE);
        layoutNavigation.setVisibility(View.VISIBLE);
        layoutOptions.setVisibility(View.GONE);

        imageTab.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.connection_tab_dark_background, null));
        navigationTab.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.connection_background, null));
        optionsTab.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.connection_tab_dark_background, null));

        txtImageTab.setTextColor(getResources().getColor(R.color.white));
        txtNavigationTab.setTextColor(getResources().getColor(R.color.black));

        // Two points exist only after onConnected, which runs after onMapReady has set map, so map
        // is non-null inside this block; before the connection the tab only changes visibility.
        if(routePoints.size()>=2) {
            Log.d("moveCamera", "MOVE CAMERA!");
            LatLng origin = routePoints.get(0);
            LatLng dest = routePoints.get(1);

            String url = buildDirectionsUrl(origin, dest);
            Log.d("onMapClick", url.toString());
            new ImageActivity.DownloadTask().execute(new String[]{url});

            // Animates to the origin at zoom 11 rather than jumping there.
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(origin);
            builder.zoom(11F);
            CameraPosition cameraPosition = builder.build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    public void onOptionsTabClicked(View view) {
        layoutImage.setVisibility(View.GONE);
        layoutNavigation.setVisibility(View.GONE);
        layoutOptions.setVisibility(View.VISIBLE);

        imageTab.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.connection_tab_dark_background, null));
        navigationTab.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.connection_tab_dark_background, null));
        optionsTab.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.connection_background, null));
    }

    /**
     * The map reference is stored before the client is built, because the client's callbacks draw
     * on it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        buildGoogleApiClient();

        // Without either location permission, nothing more is done here; with either one granted,
        // the blue my-location layer is turned on.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else {

            map.setMyLocationEnabled(true);
        }

    }

    /**
     * Example: origin (52.1, 4.3) and dest (52.0, 5.1) give
     * ".../directions/json?origin=52.1,4.3&destination=52.0,5.1&sensor=false", built with
     * Double.toString formatting, before the host is rewritten.
     */
    private static String buildDirectionsUrl(LatLng origin, LatLng dest) {
        // Origin of route
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

        // Destination of route
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

        // Sensor parameter
        String sensor = "sensor=false";

        // Building the parameters to the web service
        String parameters = str_origin + "&" + str_dest + "&" + sensor;

        // Selects the JSON form of the Directions endpoint, which is the format ParserTask
        // expects.
        String output = "json";

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
        // The setting server.url sends this request to its scheme, host and port, as it does the
        // app's other requests.
        url = PrinceApplication.toServer(HttpUrl.get(url)).toString();

        return url;
    }


    /**
     * A method to download json data from url
     */
    private static String downloadUrl(String strUrl) throws IOException {
        // Stays "" if anything in the try block fails; only a failing close in the finally block
        // lets an IOException escape.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            // Creating an http connection to communication below
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            // Decodes with the platform's default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                // readLine strips line breaks, so the lines are joined without separators; this is
                // harmless for JSON.
                sb.append(line);
            }

            data = sb.toString();

            Log.d("downloadUrl", data.toString());

            // Closing the reader also closes iStream; the finally block closes the stream again
            // and disconnects in every case.
            br.close();

        } catch (Exception e) {
            // Any failure is only logged, and the caller receives an empty string.
            Log.d("Exception", e.toString());
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    // Fetches data from url passed
    final class DownloadTask extends AsyncTask {


        /**
         * Downloads only url[0] and turns any failure into "", so onPostExecute always passes a
         * string on.
         */
        private static String download(String... url) {

            String data = "";

            try {
                // Fetching the data from web service
                data = ImageActivity.downloadUrl(url[0]);
                Log.d("Background Task data", data.toString());
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        // Executes in UI thread, after the execution of
        // doInBackground()
        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread and chains the second stage, so parsing also happens off the
            // UI thread.
            super.onPostExecute(result);

            ParserTask parserTask = new ParserTask();

            // Invokes the thread for parsing the JSON data
            parserTask.execute(new String[]{(String) result});

        }


        /**
         * The cast works because execute was given a String[], and varargs passes that same array
         * through as params.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            return download((String[]) params);
        }
    }

    /**
     * A class to parse the Google Directions response in JSON format
     */
    final class ParserTask extends AsyncTask {


        // Parsing the data in non-ui thread
        private static List<List<HashMap<String, String>>> parseJson(String... jsonData) {

            JSONObject jObject;
            // Stays null when the download was empty or parsing failed; onPostExecute treats null
            // as "draw nothing".
            List<List<HashMap<String, String>>> routes = null;

            try {
                // An empty string from a failed download makes this constructor throw a
                // JSONException, which the catch below turns into a null result.
                jObject = new JSONObject(jsonData[0]);
                Log.d("ParserTask", jsonData[0].toString());
                DirectionsParser parser = new DirectionsParser();
                Log.d("ParserTask", parser.toString());

                // Starts parsing data
                routes = DirectionsParser.parseRoutes(jObject);
                Log.d("ParserTask", "Executing routes");
                Log.d("ParserTask", routes.toString());

            } catch (Exception e) {
                Log.d("ParserTask", e.toString());
                e.printStackTrace();
            }
            return routes;
        }

        // Executes in UI thread, after the parsing process
        @Override
        protected void onPostExecute(Object result) {
            // Each route is a list of point maps, and each map holds "lat" and "lng" as decimal
            // strings.
            List<List<HashMap<String, String>>> routes = (List<List<HashMap<String, String>>>) result;

            if (routes == null) {

                Log.d("onPostExecute", "without Polylines drawn");
                return;
            } else {
                // If routes is an empty list, the loop never runs, lineOptions stays null, and
                // only a log line is written.
                PolylineOptions lineOptions = null;
                ArrayList<LatLng> points = null;

                // Traversing through all the routes
                for (int i = 0; i < routes.size(); i++) {
                    // Fetching i-th route
                    List<HashMap<String, String>> path = routes.get(i);

                    // Fetching all the points in i-th route
                    points = new ArrayList<LatLng>();
                    // A new options object is created for each route, so with three routes only
                    // the points of routes.get(2) survive the loop.
                    lineOptions = new PolylineOptions();

                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        // Every point map must contain both keys with parseable numbers;
                        // Double.parseDouble throws on a null or malformed string.
                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);

                        points.add(position);
                    }
                    // Adding all the points in the route to LineOptions
                    lineOptions.addAll(points);
                    // The line is 10 pixels wide and drawn in opaque red.
                    lineOptions.width(10F);
                    lineOptions.color(Color.RED);

                    Log.d("onPostExecute", "onPostExecute lineoptions decoded");

                }

                // Drawing the polyline of the last route in the Google Map
                if (lineOptions != null) {
                    // map was set in onMapReady before this chain could start, so it is non-null
                    // here.
                    map.addPolyline(lineOptions);
                } else {
                    Log.d("onPostExecute", "without Polylines drawn");
                }
            }
        }


        @Override
        protected final Object doInBackground(Object[] jsonData) {
            return parseJson((String[]) jsonData);
        }
    }

    /**
     * Registers this activity for connection and failure callbacks; connect() returns immediately,
     * and the outcome arrives later in onConnected or onConnectionFailed.
     */
    private synchronized void buildGoogleApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        apiClient.connect();
    }

    /** The client and its location updates go with the screen. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // apiClient is still null if the map never became ready; location updates can only be
        // removed while the client is connected, hence the inner check.
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        Log.d("OnConnected fired","fired");
        // Asks for a fix about every 1000 ms at high accuracy.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);



        //if we have the permsion to access the location, then request the location updates
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Updates are requested only with fine-location permission; the last-location read
            // below runs either way.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);

        }

        // This is null when no fix has been cached yet; in that case the user sees "Failed" and no
        // route is built.
        currentLocation =
                LocationServices.FusedLocationApi.getLastLocation(apiClient);

        if (currentLocation != null) {
            latitudeText = String.valueOf(currentLocation.getLatitude());
            longitudeText = String.valueOf(currentLocation.getLongitude());

            currentLatLng = new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude());

            Toast.makeText(this, "Connected", Toast.LENGTH_SHORT).show();

            // On a later reconnect, the old points and every map overlay are cleared, so the list
            // again holds exactly two entries: 2, then 0, then 2.
            if(routePoints.size()>1)
            {
                routePoints.clear();
                map.clear();
            }

            routePoints.add(currentLatLng);
            // Built from the intent coordinates, which are (0.0, 0.0) if none were sent.
            destination = new LatLng(latitude,longitude);
            routePoints.add(destination);

            MarkerOptions options = new MarkerOptions();
            options.position(currentLatLng);
            // The second position call replaces the first, so this marker is placed on the
            // destination.
            options.position(destination);

            // routePoints holds two entries at this point, so the hue-0 (red) branch is the one
            // taken.
            if(routePoints.size()==1)
            {
                options.icon(BitmapDescriptorFactory.defaultMarker(120F));
            }
            else if(routePoints.size()==2)
            {

                options.icon(BitmapDescriptorFactory.defaultMarker(0F));
            }

            // This marker is not kept in currentMarker, so onLocationChanged never removes it.
            map.addMarker(options);

            if (routePoints.size() >= 2) {
                LatLng origin = routePoints.get(0);
                LatLng dest = routePoints.get(1);

                // Getting URL to the Google Directions API
                String url = buildDirectionsUrl(origin, dest);
                Log.d("onMapClick", url.toString());
                new DownloadTask().execute(new String[]{url});

                // Centres on the current position, then animates to zoom 11.
                map.moveCamera(CameraUpdateFactory.newLatLng(origin));
                map.animateCamera(CameraUpdateFactory.zoomTo(11F));
            }

        } else {
            Toast.makeText(this, "Failed", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the previous "Current Position" marker and re-centres the camera; after the
        // first fix, updates are switched off.
        currentLocation = location;

        if (currentMarker != null) {
            currentMarker.remove();
        }

        // This local hides the field of the same name, so the field keeps the position set in
        // onConnected.
        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        MarkerOptions options = new MarkerOptions();
        options.position(currentLatLng);
        options.title("Current Position");
        // Hue 120 gives a green marker, which sets the current position apart from the red
        // destination marker.
        options.icon(BitmapDescriptorFactory.defaultMarker(120F));
        // Stored so that the next call can remove this marker before adding a new one.
        currentMarker = map.addMarker(options);
        map.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
        map.animateCamera(CameraUpdateFactory.zoomTo(11F));

        if (apiClient != null) {
            // Removing updates here means the 1000 ms requests yield only one callback.
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission,
                                            int[] grantResults) {

        // Only request code 99 is handled; any other code is ignored.
        switch (requestCode) {
            case 99: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The fine-location permission is checked again, because the first grant
                    // result may belong to a different permission.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // The client is built here only if onMapReady has not already done so.
                        if (apiClient == null) {
                            buildGoogleApiClient();
                        }

                        map.setMyLocationEnabled(true);
                    }

                } else  {

                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Returning false tells the NavigationView not to show the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        return false;
    }
}
