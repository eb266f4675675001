/*
 * Gates the camera, gallery and location actions of AddItemActivity behind runtime permissions.
 * Each request method first checks the permissions it needs and, when all are held, calls the
 * activity at once. Otherwise it asks the platform with its own request code, and for camera and
 * gallery it also parks a callback in a static pending field. The activity must pass its
 * permission results to handlePermissionResult, which matches the code, runs the parked callback
 * or starts location updates when every permission was granted, and then clears the pending field.
 */
package nl.melsano.ui.activity;

import android.view.View;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class AddItemPermissionHelper {

    /**
     * Runs the deferred gallery pick after permission is granted. The weak references, to the
     * activity and to the tapped view that holds it, stop the static pending field from keeping a
     * destroyed activity alive. If the activity has been destroyed or collected, the callback does
     * nothing.
     */
    static final class GalleryCallback implements GrantableRequest {
        private final WeakReference<AddItemActivity> activityRef;
        private final WeakReference<View> viewRef;

        private GalleryCallback(AddItemActivity activity, View view) {
            this.activityRef = new WeakReference<>(activity);
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void grant() {
            AddItemActivity activity = activityRef.get();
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
     * Camera use also needs both location permissions, so a camera tap stays blocked until all
     * three are granted.
     */
    private static final String[] CAMERA_PERMISSIONS = new String[] {
            "android.permission.CAMERA",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    private static final String[] GALLERY_PERMISSIONS = new String[] {
            "android.permission.READ_EXTERNAL_STORAGE"
    };


    static void requestLocationPermission(AddItemActivity activity) {
        // check permission
        if (PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
            // request location
            activity.startLocationUpdates();
        } else {
            // Location parks no callback: on a grant for code 3, handlePermissionResult calls
            // startLocationUpdates on whichever activity it is given.
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 3);
        }
    }

    /**
     * Static, so every AddItemActivity instance shares it. A second camera request before the
     * first result arrives replaces the first, and only the latest tapped view reaches
     * dispatchCamera.
     */
    private static GrantableRequest pendingCameraCallback;
    static void requestCameraPermission(AddItemActivity activity, View view) {
        // check permission
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.dispatchCamera(view);
        } else {
            pendingCameraCallback = new CameraCallback(activity, view);
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 1);
        }
    }

    /**
     * Camera counterpart of GalleryCallback, with the same weak references and the same early
     * return when the activity is gone or destroyed.
     */
    static final class CameraCallback implements GrantableRequest {
        private final WeakReference<AddItemActivity> activityRef;
        private final WeakReference<View> viewRef;

        private CameraCallback(AddItemActivity activity, View view) {
            this.activityRef = new WeakReference<>(activity);
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void grant() {
            AddItemActivity activity = activityRef.get();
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
    static void requestGalleryPermission(AddItemActivity activity, View view) {
        // check permission
        if (PermissionUtils.hasSelfPermissions(activity, GALLERY_PERMISSIONS)) {
            activity.dispatchGallery(view);
        } else {
            pendingGalleryCallback = new GalleryCallback(activity, view);
            ActivityCompat.requestPermissions(activity, GALLERY_PERMISSIONS, 2);
        }
    }

    /**
     * Codes other than 1, 2 and 3 match no case and are ignored. That lets the activity forward
     * every permission result it receives, and each AddItemPermissionHelper code is distinct from
     * the codes the other helpers use.
     */
    static void handlePermissionResult(AddItemActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // camera permission
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingCameraCallback != null) pendingCameraCallback.grant();
                }
                // Cleared whether the request was granted or denied, so a denial drops the parked
                // tap and the user must tap again to be asked anew.
                pendingCameraCallback = null;
                break;
            case 2:
                // gallery permission
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingGalleryCallback != null) pendingGalleryCallback.grant();
                }
                pendingGalleryCallback = null;
                break;
            case 3:
                // location permission
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startLocationUpdates();
                }
                break;
        }
    }
}
