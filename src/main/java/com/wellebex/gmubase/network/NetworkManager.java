/*
 * Reports whether an active network is connected, using the application context held by
 * HybridCore, so HybridCore must be initialized first.
 */
package com.wellebex.gmubase.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wellebex.gmubase.manager.HybridCore;

public class NetworkManager {

    private static NetworkManager mInstance = null;

    public static synchronized NetworkManager getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkManager();
        }
        return mInstance;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) HybridCore.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager and no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
