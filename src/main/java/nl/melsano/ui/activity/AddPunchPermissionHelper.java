/*
 * Gates the camera, gallery and location actions of AddPunchActivity behind runtime permissions,
 * using request codes 4, 5 and 6. A request method calls the activity directly when the
 * permissions are already held. Otherwise it asks the platform, and for camera and gallery it
 * first stores a callback in a static pending field. handlePermissionResult must receive the
 * activity's permission results: it runs the stored callback, or requestLocation for code 6, only
 * if every permission was granted, and it always clears the camera or gallery slot afterwards.
 */
package nl.melsano.ui.activity;

import android.view.View;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class AddPunchPermissionHelper {

    /**
     * Runs the deferred gallery pick after permission is granted. The weak references, to the
     * activity and to the tapped view that holds it, stop the static pending field from keeping a
     * destroyed activity alive. If the activity has been destroyed or collected, the callback does
     * nothing.
     */
    static final class GalleryCallback implements GrantableRequest {
        private final WeakReference<AddPunchActivity> activityRef;
        private final WeakReference<View> viewRef;

        private GalleryCallback(AddPunchActivity activity, View view) {
            this.activityRef = new WeakReference<>(activity);
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void grant() {
            AddPunchActivity activity = activityRef.get();
            if (activity == null || activity.isDestroyed()) return;
            activity.dispatchGallery(viewRef.get());
        }

        // Only grant() is called; the helper asks again on the next tap instead.
        @Override
        public void proceed() {
        }

        @Override
        public void cancel() {
        }
    }

    private static final String[] LOCATION_PERMISSIONS = new String[] {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * Besides CAMERA, both location permissions must be held before dispatchCamera runs, both here
     * and after a grant.
     */
    private static final String[] CAMERA_PERMISSIONS = new String[] {
            "android.permission.CAMERA",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    private static final String[] GALLERY_PERMISSIONS = new String[] {
            "android.permission.READ_EXTERNAL_STORAGE"
    };


    static void requestLocationPermission(AddPunchActivity activity) {
        // check permission
        if (PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
            // request location
            activity.requestLocation();
        } else {
            // No callback is stored for location. On a grant for code 6, handlePermissionResult
            // calls requestLocation on the activity passed to it, which may be a newer instance
            // than this one.
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 6);
        }
    }

    /**
     * One static slot for all AddPunchActivity instances. A request made before the previous
     * result arrives overwrites the previous one, so only the most recent tapped view is used.
     */
    private static GrantableRequest pendingCameraCallback;
    static void requestCameraPermission(AddPunchActivity activity, View view) {
        // check permission
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.dispatchCamera(view);
        } else {
            pendingCameraCallback = new CameraCallback(activity, view);
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 4);
        }
    }

    /**
     * Same scheme as GalleryCallback, but grant opens the camera for the weakly held view.
     */
    static final class CameraCallback implements GrantableRequest {
        private final WeakReference<AddPunchActivity> activityRef;
        private final WeakReference<View> viewRef;

        private CameraCallback(AddPunchActivity activity, View view) {
            this.activityRef = new WeakReference<>(activity);
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void grant() {
            AddPunchActivity activity = activityRef.get();
            if (activity == null || activity.isDestroyed()) return;
            activity.dispatchCamera(viewRef.get());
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
    static void requestGalleryPermission(AddPunchActivity activity, View view) {
        // check permission
        if (PermissionUtils.hasSelfPermissions(activity, GALLERY_PERMISSIONS)) {
            activity.dispatchGallery(view);
        } else {
            pendingGalleryCallback = new GalleryCallback(activity, view);
            ActivityCompat.requestPermissions(activity, GALLERY_PERMISSIONS, 5);
        }
    }

    /**
     * Unknown codes drop through the switch untouched, so every permission result of the activity
     * can be passed in. The codes 4 to 6 do not overlap the other helpers' codes.
     */
    static void handlePermissionResult(AddPunchActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 4:
                // camera permission
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingCameraCallback != null) pendingCameraCallback.grant();
                }
                // Reset on both outcomes, so a denied request leaves nothing behind for a later
                // result to run.
                pendingCameraCallback = null;
                break;
            case 5:
                // gallery permission
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingGalleryCallback != null) pendingGalleryCallback.grant();
                }
                pendingGalleryCallback = null;
                break;
            case 6:
                // location permission
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.requestLocation();
                }
                break;
        }
    }
}
