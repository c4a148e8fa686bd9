/*
 * Reports whether the active network is connected, using the application-wide context so callers
 * need no Context; a missing ConnectivityManager or no active network both count as offline.
 */
package com.fennorex.dabkalibanaisewithout;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils
{
    public static boolean isOnline()
    {
        ConnectivityManager manager = (ConnectivityManager)AndromoApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
