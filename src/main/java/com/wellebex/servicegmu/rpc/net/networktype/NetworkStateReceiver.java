/*
 * Registered at runtime on the application context for CONNECTIVITY_ACTION. On each broadcast it
 * reads the active network from NetworkManager, which must have been created first, and forwards
 * it to DnsManager.
 */
package com.wellebex.servicegmu.rpc.net.networktype;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wellebex.servicegmu.rpc.dns.DnsManager;

/** Tells DnsManager of each connectivity change, with the active network. */
public class NetworkStateReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        context.getApplicationContext().registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = NetworkManager.getInstance().getActiveNetworkInfo();
        // After losing all networks the active network is null and is not forwarded, so DnsManager
        // hears only of an active network.
        if (networkInfo != null) {
            DnsManager.getInstance().onNetworkStatusChanged(networkInfo);
        }
    }
}
