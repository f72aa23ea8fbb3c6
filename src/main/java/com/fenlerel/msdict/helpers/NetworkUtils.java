package com.fenlerel.msdict.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * Last recorded connection state, shared across the process; it starts out false.
     */
    private static boolean connectedFlag;

    /**
     * Checks if device is connected to the Internet.
     *
     * @param context The Context of the Activity.
     */
    public static boolean isOnline(final Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as offline.
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Checks if a device is connected to the Internet.
     *
     * @param context The Context of the Activity.
     * @return true if connected and the connection state changed.
     */
    public static boolean isOnlineAndStateChanged(final Context context) {
        // Both steps always run; the result is true only when the device is connected and the
        // state changed.
        final boolean connected = isOnline(context);
        final boolean stateChanged = updateConnectionState(connected);
        return connected && stateChanged;
    }

    /**
     * Update the local connected state.
     *
     * @param connected The new connected state.
     * @return Connection state changed.
     */
    public static boolean updateConnectionState(final boolean connected) {
        // Compared against the stored flag before the flag is touched.
        final boolean stateUpdated = connectedFlag != connected;
        if (stateUpdated) {
            connectedFlag = !connectedFlag;
        }
        return stateUpdated;
    }

    /**
     * Checks if a WiFi Internet connection is available.
     */
    public static boolean isWifiConnected(final Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the WiFi network is checked; a mobile data connection does not count.
        final NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

}
