/*
 * Shows a single diagnostic screen: the app's package and version, build date, configuration, a
 * per-install ID, the Build fields, display metrics, fixed density constants, and internal and
 * external storage sizes. The first onCreateView call inflates the layout, keeps it in rootView,
 * looks up every label and fills them all in one try block. Later calls skip that work and return
 * the same view. getAppVersionInfo and getDeviceId each supply one label. getDeviceId keeps its ID
 * in a static field shared by all instances and persists it in SharedPreferences.
 */
package nl.melsano.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.UUID;

import nl.melsano.BuildDate;
import nl.melsano.princetime.R;
import nl.melsano.util.StorageUtils;

public class DeviceInformationsDialogFragment extends DialogFragment {
    private static final String TAG = DeviceInformationsDialogFragment.class.getSimpleName();
    private View rootView;
    /**
     * Reused buffer: getMetrics overwrites its fields in place, and the labels below read from it.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Takes no arguments, and the fragment reads none.
     */
    public static DeviceInformationsDialogFragment newInstance() {
        return new DeviceInformationsDialogFragment();
    }

    /**
     * Returns the cached rootView on every call after the first, so the labels show the values
     * captured when the view was first built.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Metrics are read on every call when getActivity() is not null, but only the first inflation
        // writes them into the labels. If getActivity() is null, every metric keeps its zero default.
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }

        // Inflation, lookups and filling happen only here, guarded by the cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_device_informations, container, false);

            TextView tvAppName = rootView.findViewById(R.id.tvAppName_fragment_device_informations);
            TextView tvSubDetail = rootView.findViewById(R.id.tvSubDetail_fragment_device_informations);

            // app_name must contain at least two space-separated words, because the next line
            // reads index 1 outside the try block. With one word, it throws
            // ArrayIndexOutOfBoundsException. For "alpha beta gamma" the label becomes "ALPHA
            // beta", and any words after the second are dropped.
            String[] splitedString = requireContext().getResources().getString(R.string.app_name).split(" ");

            tvAppName.setText(splitedString[0].toUpperCase()+ " " + splitedString[1]);

            tvSubDetail.setText("Registration time of PRINCE projects");

            // Get references to info panels widgets
            txtAppVersion = rootView.findViewById(R.id.txtAppVersion);
            txtBuildDate = rootView.findViewById(R.id.txtBuildDate);
            txtLocale = rootView.findViewById(R.id.txtLocale);
            // Unlike the other labels, this one is only a local, since it is filled once below and
            // never touched again.
            TextView txtDeviceId = rootView.findViewById(R.id.txtDeviceID);
            txtBoard = rootView.findViewById(R.id.txtBoard);
            txtBrand = rootView.findViewById(R.id.txtBrand);
            txtDevice = rootView.findViewById(R.id.txtDevice);
            txtModel = rootView.findViewById(R.id.txtModel);
            txtProduct = rootView.findViewById(R.id.txtProduct);
            txtTags = rootView.findViewById(R.id.txtTags);
            txtOSBuildRelease = rootView.findViewById(R.id.txtOSBuildRelease);
            txtOSDisplayBuild = rootView.findViewById(R.id.txtOSDisplayBuild);
            txtOSFingerPrint = rootView.findViewById(R.id.txtOSFingerPrint);
            txtOSBuildID = rootView.findViewById(R.id.txtOSBuildID);
            txtOSTime = rootView.findViewById(R.id.txtOSTime);
            txtOSType = rootView.findViewById(R.id.txtOSType);
            txtOSUser = rootView.findViewById(R.id.txtOSUser);
            txtDensity = rootView.findViewById(R.id.txtDensity);
            txtDensityDpi = rootView.findViewById(R.id.txtDensityDpi);
            txtScaledDensity = rootView.findViewById(R.id.txtScaledDensity);
            txtXDpi = rootView.findViewById(R.id.txtXDpi);
            txtYDpi = rootView.findViewById(R.id.txtYDpi);
            txtDensityDefault = rootView.findViewById(R.id.txtDensityDefault);
            txtDensityLow = rootView.findViewById(R.id.txtDensityLow);
            txtDensityMedium = rootView.findViewById(R.id.txtDensityMedium);
            txtDensityHigh = rootView.findViewById(R.id.txtDensityHigh);
            txtHeightPixels = rootView.findViewById(R.id.txtHeightPixels);
            txtWidthPixels = rootView.findViewById(R.id.txtWidthPixels);
            txtStorageInternalFree = rootView.findViewById(R.id.txtStorageInternalFree);
            txtStorageInternalUsed = rootView.findViewById(R.id.txtStorageInternalUsed);
            txtStorageInternalTotal = rootView.findViewById(R.id.txtStorageInternalTotal);
            txtStorageExternalFree = rootView.findViewById(R.id.txtStorageExternalFree);
            txtStorageExternalUsed = rootView.findViewById(R.id.txtStorageExternalUsed);
            txtStorageExternalTotal = rootView.findViewById(R.id.txtStorageExternalTotal);

            // The first exception stops all remaining setText calls, so later labels keep their
            // layout text. Only a fixed message is logged, and the exception itself is not passed
            // to Log.e.
            try {
                // Update values
                // [App summary]
                txtAppVersion.setText(getAppVersionInfo(requireContext().getPackageName()));

                // [System and OS]
                this.txtBuildDate.setText(BuildDate.buildDate.toString());
                // Configuration.toString prints the whole configuration (font scale, locale list,
                // screen sizes and so on), not just the locale.
                this.txtLocale.setText(requireContext().getResources().getConfiguration().toString());
                // If getActivity() is null and no ID is cached yet, getDeviceId dereferences the
                // null context and the NullPointerException lands in the catch below.
                txtDeviceId.setText(getDeviceId(getActivity()));
                this.txtBoard.setText(Build.BOARD);
                this.txtBrand.setText(Build.BRAND);
                this.txtDevice.setText(Build.DEVICE);
                this.txtModel.setText(Build.MODEL);
                this.txtProduct.setText(Build.PRODUCT);
                this.txtTags.setText(Build.TAGS);

                // [Build Version]
                this.txtOSBuildRelease.setText(Build.VERSION.RELEASE + ", Inc: '" + Build.VERSION.INCREMENTAL + "'");
                this.txtOSDisplayBuild.setText(Build.DISPLAY);
                this.txtOSFingerPrint.setText(Build.FINGERPRINT);
                this.txtOSBuildID.setText(Build.ID);
                // Build.TIME is milliseconds since the epoch, shown as a raw number rather than a
                // date.
                this.txtOSTime.setText(String.valueOf(Build.TIME));
                this.txtOSType.setText(Build.TYPE);
                this.txtOSUser.setText(Build.USER);

                // [System Densities]
                this.txtDensity.setText(String.valueOf(displayMetrics.density));
                this.txtDensityDpi.setText(String.valueOf(displayMetrics.densityDpi));
                this.txtScaledDensity.setText(String.valueOf(displayMetrics.scaledDensity));
                this.txtXDpi.setText(String.valueOf(displayMetrics.xdpi));
                this.txtYDpi.setText(String.valueOf(displayMetrics.ydpi));

                // [Densities constants]
                this.txtDensityDefault.setText("160");
                this.txtDensityLow.setText("120");
                this.txtDensityMedium.setText("160");
                this.txtDensityHigh.setText("240");

                // [Densities pixels]
                this.txtHeightPixels.setText(String.valueOf(displayMetrics.heightPixels));
                this.txtWidthPixels.setText(String.valueOf(displayMetrics.widthPixels));

                // [Storage Space]
                this.txtStorageInternalFree.setText(Formatter.formatFileSize(getActivity(), StorageUtils.getAvailableInternalBytes()));
                // Used space is derived as total minus available. For example, 64 GB total and 20
                // GB free gives 44 GB, which formatFileSize renders in a readable unit.
                this.txtStorageInternalUsed.setText(
                        Formatter.formatFileSize(
                                getActivity(),
                                StorageUtils.getTotalInternalBytes() - StorageUtils.getAvailableInternalBytes()));
                this.txtStorageInternalTotal.setText(Formatter.formatFileSize(getActivity(), StorageUtils.getTotalInternalBytes()));

                this.txtStorageExternalFree.setText(Formatter.formatFileSize(getActivity(), StorageUtils.getAvailableExternalBytes()));
                // Same derivation for external storage: total minus available.
                this.txtStorageExternalUsed.setText(
                        Formatter.formatFileSize(
                                getActivity(),
                                StorageUtils.getTotalExternalBytes() - StorageUtils.getAvailableExternalBytes()));
                this.txtStorageExternalTotal.setText(Formatter.formatFileSize(getActivity(), StorageUtils.getTotalExternalBytes()));

            } catch (Exception ex) {
                Log.e(TAG, "Device Info generation problem.");
            }
        }

        return rootView;
    }

    /**
     * The marker key is written only when super left the bundle empty, and this class never reads
     * it back.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle.isEmpty()) {
            // Put a marker so the saved bundle is never empty.
            bundle.putBoolean("bug:fix", true);
        }
    }

    /**
     * Builds "package versionName (versionCode)", for example "a.b 1.2 (12)". A missing package
     * yields an error string instead of an exception. The GET_ACTIVITIES flag fills the activities
     * list, which this method does not read.
     */
    private String getAppVersionInfo(final String packageName) {
        try {
            PackageInfo info = getActivity().getApplication().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return packageName + " " + info.versionName + " (" + info.versionCode + ")";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "Failed to get '" + packageName + "' info: " + e.getMessage();
        }
    }

    // Per-install unique ID, generated and stored in the preferences on first use.
    private static synchronized String getDeviceId(Context context) {
        // The static cache means SharedPreferences is read at most once per process. The
        // synchronized static method locks on the class, so two first calls cannot both generate
        // an ID.
        if (deviceId == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            // The preferences file and the key share the same name. A value stored by an earlier
            // launch is reused here.
            deviceId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
            if (deviceId == null) {
                // Only reached when nothing is stored yet, producing a random 36-character UUID
                // string.
                deviceId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("PREF_UNIQUE_ID", deviceId);
                // commit writes synchronously on the calling thread and returns a success flag,
                // which is not checked here.
                editor.commit();
            }
        }
        return deviceId;
    }

    /**
     * All of these stay null until the first onCreateView inflation assigns them.
     */
    private TextView txtAppVersion;
    private TextView txtBuildDate;
    private TextView txtLocale;
    private TextView txtBoard;
    private TextView txtBrand;
    private TextView txtDevice;
    private TextView txtModel;
    private TextView txtProduct;
    private TextView txtTags;
    private TextView txtOSBuildRelease;
    private TextView txtOSDisplayBuild;
    private TextView txtOSFingerPrint;
    private TextView txtOSBuildID;
    private TextView txtOSTime;
    private TextView txtOSType;
    private TextView txtOSUser;
    private TextView txtDensity;
    private TextView txtDensityDpi;
    private TextView txtScaledDensity;
    private TextView txtXDpi;
    private TextView txtYDpi;
    private TextView txtDensityDefault;
    private TextView txtDensityLow;
    private TextView txtDensityMedium;
    private TextView txtDensityHigh;
    private TextView txtHeightPixels;
    private TextView txtWidthPixels;
    private TextView txtStorageInternalFree;
    private TextView txtStorageInternalUsed;
    private TextView txtStorageInternalTotal;
    private TextView txtStorageExternalFree;
    private TextView txtStorageExternalUsed;
    private TextView txtStorageExternalTotal;

    /**
     * One value per process, shared by every instance of this dialog.
     */
    private static String deviceId;
}
