/*
 * Times a TCP connect to a given IP on the port taken from RpcManager.LightBaseUrl and returns the
 * milliseconds, or -1 when anything fails, from a bad URL to a timeout.
 */
package com.wellebex.servicegmu.rpc.speedtest;

import android.util.Log;

import com.wellebex.servicegmu.RpcManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/** Times a TCP connect to an IP on the gateway's port. */
public class SpeedtestManager implements ISpeedtest {
    /** Period of the speed tests, in milliseconds. */
    public static int time_interval = 60 * 1000;
    private static final int TIMEOUT = 3000;

    @Override
    public int speedTest(String ip, String host) {
        Socket socket = new Socket();
        try {
            URL url = new URL(RpcManager.LightBaseUrl);
            // With no explicit port the scheme's default is used, e.g. an https base URL gives
            // 443.
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            long begin = System.currentTimeMillis();
            // Blocks at most TIMEOUT, 3000 ms; a slower connect throws and yields -1.
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
            return (int) (System.currentTimeMillis() - begin);
        } catch (Exception e) {
            Log.e("RpcSDK", "speedTest " + ip + " failed: " + e.getMessage());
            return -1;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }
}
