package com.dramelix.KallysMashup2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the connectivity service, through the application context, whether a network is up.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads need nothing more than a network.
     */
    static boolean isDownloadAllowed() {
        return isNetworkAvailable();
    }
}
