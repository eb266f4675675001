/*
 * Starts GPS location updates for AddAttachmentActivity, writing the location manager, the last
 * fix and the coordinates straight into the activity's fields. When the location permissions are
 * not yet held, it only asks for them with request code 0, and the outcome reaches the activity
 * through its own permission-result callback.
 */
package nl.melsano.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LocationPermissionHelper {

    private static final String[] LOCATION_PERMISSIONS = new String[] {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    static void requestLocation(AddAttachmentActivity activity) {
        // check permission
        if (PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
            // request location
            if (! activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
                Toast.makeText(activity, "Device doesn't support GPS", Toast.LENGTH_LONG).show();
                return;
            }

            activity.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            if (activity.locationManager != null && ! activity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Toast.makeText(activity, "GPS is not enabled", Toast.LENGTH_LONG).show();
                return;
            }

            // Updates go ahead if either fine or coarse location is granted; only when both are
            // missing does it stop here.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(activity, "Please, allow location permission", Toast.LENGTH_LONG).show();
                return;
            }

            // Updates are delivered to the activity's locationListener at most about once a second
            // (1000 ms) and only after at least one metre of movement.
            activity.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0F, activity.locationListener);

            // Seeds the coordinates from the last GPS fix. When there is none, longitude and
            // latitude keep the values they held before.
            activity.lastLocation = activity.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (activity.lastLocation != null) {
                activity.longitude =  activity.lastLocation.getLongitude();
                activity.latitude =  activity.lastLocation.getLatitude();
            }
        } else {
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 0);
        }
    }
}
