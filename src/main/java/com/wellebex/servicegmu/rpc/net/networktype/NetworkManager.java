/*
 * Holds the application context and asks ConnectivityManager for the active network.
 * CreateInstance must run before getInstance, which returns null until then. Calling
 * CreateInstance again replaces the instance.
 */
package com.wellebex.servicegmu.rpc.net.networktype;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The rpc client's view of the device's network. */
public class NetworkManager {
    private static NetworkManager mInstance;
    private Context mContext;

    private NetworkManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void CreateInstance(Context context) {
        mInstance = new NetworkManager(context);
    }

    public static NetworkManager getInstance() {
        return mInstance;
    }

    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active.
        return cm.getActiveNetworkInfo();
    }
}
