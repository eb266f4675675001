/*
 * Opens findings or attachments for a workfolder record only once storage read and write access is
 * held. If both permissions are already granted, the fragment's action runs at once. Otherwise the
 * action is stored as a callback in a static slot, and the fragment requests the permissions with
 * code 10 for attachments or 11 for findings. handlePermissionResult later takes that code with
 * the grant results, runs the stored callback if everything was granted, and empties the slot.
 * Each code has one slot, so a second request made before the first result arrives replaces the
 * earlier action.
 */
package nl.melsano.ui.fragment;

import android.Manifest;

import java.lang.ref.WeakReference;

import nl.melsano.models.records2.WorkfolderRecord;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

public final class WorkfolderPermissionHelper {

    /**
     * Deferred openFindings call for one record, run by grant() once permission arrives.
     */
    static final class PendingDownloadCallback implements GrantableRequest {

        /**
         * The callback sits in a static field, so it holds the fragment weakly and does not keep
         * it alive after the fragment is gone.
         */
        private final WeakReference<WorkfoldersBaseFragment> fragmentRef;
        private final WorkfolderRecord workfolderItem;

        PendingDownloadCallback(final WorkfoldersBaseFragment fragment, final WorkfolderRecord workfolderItem) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.workfolderItem = workfolderItem;
        }

        @Override
        public final void grant() {
            WorkfoldersBaseFragment fragment = fragmentRef.get();
            // If the fragment was collected while the permission dialog was open, the action is
            // dropped without notice.
            if (fragment == null) {
                return;
            }
            fragment.openFindings(workfolderItem);
        }

        // Only grant() is used: no rationale is shown before the permission request.
        @Override
        public final void proceed() {
        }

        /**
         * Denial needs no handling here, because handlePermissionResult simply does not call
         * grant() when any result is refused.
         */
        @Override
        public final void cancel() {
        }
    }

    /**
     * Same as PendingDownloadCallback, but it also carries the flag handed to openAttachments.
     */
    static final class PendingDownloadWithFlagCallback implements GrantableRequest {

        private final WeakReference<WorkfoldersBaseFragment> fragmentRef;
        private final WorkfolderRecord workfolderItem;
        /**
         * Boxed, so it may be null, and it is passed on unchanged.
         */
        private final Boolean flag;

        PendingDownloadWithFlagCallback(final WorkfoldersBaseFragment fragment, final WorkfolderRecord workfolderItem, Boolean flag) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.workfolderItem = workfolderItem;
            this.flag = flag;
        }

        @Override
        public final void grant() {
            WorkfoldersBaseFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.openAttachments(workfolderItem, flag);
        }

        @Override
        public final void proceed() {
        }

        @Override
        public final void cancel() {
        }
    }

    /**
     * Checked and requested by the attachments path under request code 10.
     */
    private static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Holds the same two permissions as storagePermissions and serves the findings path under
     * request code 11.
     */
    private static final String[] storagePermissionsCopy = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Waiting findings action for code 11, or null when nothing is pending.
     */
    private static GrantableRequest pendingCallback;
    /**
     * Waiting attachments action for code 10, or null when nothing is pending.
     */
    private static GrantableRequest pendingFlaggedCallback;

    public static void ensureStorageAccessWithFlag(final WorkfoldersBaseFragment fragment, final WorkfolderRecord workfolderItem, Boolean flag) {
        // hasSelfPermissions is true only when both permissions are already granted, and it uses
        // the fragment's activity as the context.
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), storagePermissions)) {
            fragment.openAttachments(workfolderItem, flag);
        } else {
            // Stored before the request is made, so the callback is in place when the result comes
            // back.
            pendingFlaggedCallback = new PendingDownloadWithFlagCallback(fragment, workfolderItem, flag);
            fragment.requestPermissions(storagePermissions, 10);
        }
    }

    public static void ensureStorageAccess(final WorkfoldersBaseFragment fragment, final WorkfolderRecord workfolderItem) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), storagePermissionsCopy)) {
            fragment.openFindings(workfolderItem);
        } else {
            pendingCallback = new PendingDownloadCallback(fragment, workfolderItem);
            fragment.requestPermissions(storagePermissionsCopy, 11);
        }
    }

    /**
     * Runs the action that waited for the permission request with this code, once it is granted.
     * Either way the waiting action is dropped.
     */
    static void handlePermissionResult(int requestCode, int[] grantResults) {
        // Picks the slot for the code: 10 gives the flagged callback and 11 the plain one. Any
        // other code, such as 12, gives null, so nothing runs.
        GrantableRequest pending = requestCode == 10 ? pendingFlaggedCallback : requestCode == 11 ? pendingCallback : null;
        // verifyPermissions requires every entry to be granted. If READ is granted but WRITE is
        // denied, the action does not run.
        if (pending != null && PermissionUtils.verifyPermissions(grantResults)) {
            pending.grant();
        }
        // Only the slot for this code is cleared, so a result for code 11 leaves a pending code 10
        // action untouched.
        if (requestCode == 10) {
            pendingFlaggedCallback = null;
        } else if (requestCode == 11) {
            pendingCallback = null;
        }
    }
}
