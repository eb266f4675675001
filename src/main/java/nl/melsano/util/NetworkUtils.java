/*
 * Reports whether the device has an active network that is connected or still connecting, using
 * the application instance's connectivity service.
 */
package nl.melsano.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import nl.melsano.PrinceApplication;

public final class NetworkUtils
{
    public static boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) PrinceApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network gives null here, which counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
