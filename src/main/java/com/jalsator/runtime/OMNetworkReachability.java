/*
 * Reports whether the device's active network is Wi-Fi or Ethernet.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Check the state of the devices network or internet.
 */
public class OMNetworkReachability {
    
    /**
     * Returns true if the active network is wifi or ethernet.
     */
    public static boolean isLANConnected() {
        Context context = OMApplication.getApplicationContext();
        if(context == null) {
            Log.e("jalsator", "Could not get context.");
            return false;
        }

        ConnectivityManager connManager = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        if(netInfo == null)
        {
            Log.e("jalsator", "Could not get netInfo.");
            return false;
        }

        // Only the type is read, so mobile, Bluetooth or any other type gives false; for example,
        // an active Wi-Fi network gives true.
        switch(netInfo.getType()) {
        case ConnectivityManager.TYPE_ETHERNET:
        case ConnectivityManager.TYPE_WIFI:
            return true;
        }
        return false;
    }

    
}
