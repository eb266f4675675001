/*
 * Gates the camera, gallery and location actions of SwitchNDEActivity behind runtime permissions,
 * using request codes 7, 8 and 9. Each request method acts at once when the permissions are
 * already held. Otherwise it asks the platform, and for camera and gallery it first stores a
 * callback in a static pending slot. The activity forwards its results to handlePermissionResult,
 * which runs that callback or requestLocation only on a full grant, then empties the camera or
 * gallery slot.
 */
package nl.melsano.ui.activity;

import android.view.View;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class SwitchNDEPermissionHelper {

    private static final String[] LOCATION_PERMISSIONS = new String[] {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * Location permissions are bundled with CAMERA, so denying location also blocks the camera.
     */
    private static final String[] CAMERA_PERMISSIONS = new String[] {
            "android.permission.CAMERA",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    private static final String[] GALLERY_PERMISSIONS = new String[] {
            "android.permission.READ_EXTERNAL_STORAGE"
    };


    static void requestLocationPermission(SwitchNDEActivity activity) {
        // check permission
        if (PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
            // request location
            activity.requestLocation();
        } else {
            // Location stores no callback; a grant for code 9 makes handlePermissionResult call
            // requestLocation on the activity given to it.
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 9);
        }
    }

    /**
     * Static and shared by all SwitchNDEActivity instances. A newer camera request replaces an
     * older pending one.
     */
    private static GrantableRequest pendingCameraCallback;
    static void requestCameraPermission(SwitchNDEActivity activity, View view) {
        // check permission
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.dispatchCamera(view);
        } else {
            pendingCameraCallback = new CameraCallback(activity, view);
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 7);
        }
    }

    /**
     * Holds the activity weakly so the static pending field does not keep it alive. If it has been
     * collected, grant() does nothing.
     */
    static final class CameraCallback implements GrantableRequest {
        private final WeakReference<SwitchNDEActivity> activityRef;
        private final View view;

        private CameraCallback(SwitchNDEActivity activity, View view) {
            this.activityRef = new WeakReference<>(activity);
            this.view = view;
        }

        @Override
        public void grant() {
            SwitchNDEActivity activity = activityRef.get();
            if (activity == null) return;
            activity.dispatchCamera(view);
        }

        // Only grant() is called; the helper asks again on the next tap instead.
        @Override
        public void proceed() {
        }

        @Override
        public void cancel() {
        }
    }


    private static GrantableRequest pendingGalleryCallback;
    static void requestGalleryPermission(SwitchNDEActivity activity, View view) {
        // check permission
        if (PermissionUtils.hasSelfPermissions(activity, GALLERY_PERMISSIONS)) {
            activity.dispatchGallery(view);
        } else {
            pendingGalleryCallback = new GalleryCallback(activity, view);
            ActivityCompat.requestPermissions(activity, GALLERY_PERMISSIONS, 8);
        }
    }

    /**
     * Mirrors CameraCallback: the activity is held weakly, the tapped view directly, and grant
     * opens the gallery.
     */
    static final class GalleryCallback implements GrantableRequest {
        private final WeakReference<SwitchNDEActivity> activityRef;
        private final View view;

        private GalleryCallback(SwitchNDEActivity activity, View view) {
            this.activityRef = new WeakReference<>(activity);
            this.view = view;
        }

        @Override
        public void grant() {
            SwitchNDEActivity activity = activityRef.get();
            if (activity == null) return;
            activity.dispatchGallery(view);
        }

        // Only grant() is called; the helper asks again on the next tap instead.
        @Override
        public void proceed() {
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Only codes 7, 8 and 9 are handled; any other code matches no case and changes nothing.
     */
    static void handlePermissionResult(SwitchNDEActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 7:
                // camera permission
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingCameraCallback != null) pendingCameraCallback.grant();
                }
                // Cleared after a grant or a denial alike, so a stale callback can never run for a
                // later result.
                pendingCameraCallback = null;
                break;
            case 8:
                // gallery permission
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingGalleryCallback != null) pendingGalleryCallback.grant();
                }
                pendingGalleryCallback = null;
                break;
            case 9:
                // location permission
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.requestLocation();
                }
                break;
        }
    }
}
