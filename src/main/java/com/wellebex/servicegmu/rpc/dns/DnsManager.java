/*
 * Keeps a process-wide list of server IPs for RpcManager.LightBaseHost and ranks them by measured
 * round-trip time, so callers can pick the fastest. checkUpdates fetches the list from
 * RpcManager.LightIpBaseUrl on a new thread. SpeedTestTask then probes each entry through
 * ISpeedtest on RealTimeThreadPool and writes rtt and success or failure counters into it. A Timer
 * started by the constructor queues more speed tests, and a reconnect refetches the list and
 * clears currentHost.
 */
package com.wellebex.servicegmu.rpc.dns;

import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.servicegmu.RpcManager;
import com.wellebex.servicegmu.rpc.speedtest.ISpeedtest;
import com.wellebex.servicegmu.rpc.speedtest.SpeedtestManager;
import com.wellebex.servicegmu.rpc.utils.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsManager {
    private static final String TAG_RPCSDK = "RpcSDK";
    private static final String IP_LIST_URL = "/gs/mgw.htm";
    /**
     * Shared static list, replaced with clear and addAll by both getHttpDnsData and SpeedTestTask;
     * getIps hands out copies of it.
     */
    private static ArrayList<IpModel> ipList = new ArrayList<>();
    private static String currentHost = null;
    public static int timer_interval = 60 * 1000;

    private static DnsManager Instance = null;
    private static Object lock = new Object();
    private long lastSpeedTime, lastLogTime;
    private static int visualCount = 0;
    public ISpeedtest speedtestManager = null;
    /**
     * Holds one UpdateTask per host while its fetch is in flight. The runnable removes its own
     * entry when done, so the next checkUpdates builds a fresh task.
     */
    private ConcurrentHashMap<String, UpdateTask> mRunningTasks = new ConcurrentHashMap<>();

    /**
     * Copies timer_interval once at construction, so later changes to timer_interval do not alter
     * an existing instance's period.
     */
    public final int sleepTime = timer_interval;
    private Timer timer = null;
    /**
     * The new list holds the same IpModel objects, so a speed test that edits an entry is visible
     * through earlier copies too.
     */
    public ArrayList<IpModel> getIps() {
        ArrayList<IpModel> ans = new ArrayList<>();
        ans.addAll(ipList);
        return ans;
    }

    /**
     * Starts the timer at once; its first tick has no delay and may queue a speed test before any
     * IP list is loaded.
     */
    public DnsManager() {
        speedtestManager = new SpeedtestManager();
        startTimer();
    }

    public static DnsManager getInstance() {
        if (Instance == null) {
            synchronized (lock) {
                if (Instance == null) {
                    Instance = new DnsManager();
                }
            }
        }

        return Instance;
    }

    public void preLoadDomains(String[] domains) {
        for (String host : domains) {
            checkUpdates(host, true);
        }
    }

    public void preLoadDomains() {
        checkUpdates( RpcManager.LightBaseHost, true );
    }

    /**
     * Picks the entry with the lowest rtt parsed as a float: with rtts "120", "45" and "300" it
     * returns the "45" entry, and ties keep the earlier entry. Returns null when no valid entry
     * exists or an rtt fails to parse.
     */
    public IpModel getFastIp() {
        try {
            ArrayList<IpModel> arrayList = getDomainServerIp( RpcManager.LightBaseHost );
            if ( arrayList != null && arrayList.size() > 0 ) {
                IpModel fastModel = arrayList.get(0);
                float fastSpeed = Float.parseFloat( fastModel.rtt );
                for ( IpModel ipModel : arrayList ) {
                    Log.d(TAG_RPCSDK, "getFastIp: ipModel ip:" + ipModel.ip + " rtt:" + ipModel.rtt );
                    float tempSpeed = Float.parseFloat( ipModel.rtt );
                    if ( fastSpeed > tempSpeed ) {
                        fastModel = ipModel;
                        fastSpeed = tempSpeed;
                    }
                }
                Log.d(TAG_RPCSDK, "getFastIp: fastModel ip:" + fastModel.ip + " rtt:" + fastModel.rtt );

                return fastModel;
            }

        }catch ( Exception e ) {
            Log.e(TAG_RPCSDK, "getFastIp Exception: " + e.getMessage() );
        }


        return null;
    }

    public void setCurrentHost(String host) {
        DnsManager.currentHost = host;
    }

    public String getCurrentHost() {
        return DnsManager.currentHost;
    }

    /**
     * Serves only URLs containing LightBaseHost and returns null for any other URL. The list it
     * returns leaves out entries whose last probe failed.
     */
    public ArrayList<IpModel> getDomainServerIp(String url) {
        ArrayList<IpModel> arrayList = null;

        if ( url.contains(RpcManager.LightBaseHost) ) {
            if (getIps().size() == 0) {
                // The refresh runs on its own thread, so the recheck just after may still see an
                // empty list and return null for this call.
                checkUpdates(Tools.getHostName(url), true);
                if (getIps().size() == 0) return arrayList;
            }
            return filterInvalidIp(getIps());
        }

        return arrayList;
    }

    private ArrayList<IpModel> filterInvalidIp(ArrayList<IpModel> ipModelArr) {
        ArrayList<IpModel> ans = new ArrayList<>();
        for (IpModel i : ipModelArr) {
            // "9999" is the rtt SpeedTestTask writes after a failed probe, so such entries stay in
            // ipList but are not offered to callers.
            if (!"9999".equals(i.rtt)) {
                ans.add(i);
            }
        }

        return ans;
    }

    /**
     * Starts a fetch for host unless one is already registered. A registered task older than 30000
     * ms is run again on another new thread, while a younger one is left alone.
     */
    private void checkUpdates(final String host, final boolean needSpeedTest) {
        UpdateTask task = mRunningTasks.get(host);
        if (task == null) {
            task = new UpdateTask(
                    new Runnable() {
                        @Override
                        public void run() {
                            Thread.currentThread().setName("RpcSDKGetIps");
                            getHttpDnsData(host);
                            mRunningTasks.remove(host);
                            // Queues a speed test after the fetch so the fresh entries get rtt
                            // values.
                            if (needSpeedTest) RealTimeThreadPool.getInstance().execute(new SpeedTestTask());
                        }
                    });
            mRunningTasks.put(host, task);
            task.start();
        } else {
            long beginTime = task.getBeginTime();
            long curTime = System.currentTimeMillis();
            if (curTime - beginTime > 30000) {
                task.start();
            }
        }
    }

    class SpeedTestTask implements Runnable {
        @Override
        public void run() {
            getIps();
            updateSpeedInfo(getIps());
        }

        /**
         * Edits the copied entries in place. A probe result above -1 becomes the rtt and bumps
         * success_num; anything else sets rtt to 9999 and bumps err_num, each with a timestamp.
         * The copy then replaces ipList's contents.
         */
        private void updateSpeedInfo(ArrayList<IpModel> arrIps) {
            for (IpModel i : arrIps) {
                int rtt = speedtestManager.speedTest(i.ip, RpcManager.LightBaseHost );
                Log.i(TAG_RPCSDK, "speedTest ip:" + i.ip + " rtt:" + rtt);
                boolean succ = rtt > -1 ? true : false;
                if (succ) {
                    i.rtt = String.valueOf(rtt);
                    i.success_num = String.valueOf(Integer.valueOf(i.success_num) + 1);
                    i.finally_success_time = String.valueOf(System.currentTimeMillis());
                } else {
                    i.rtt = String.valueOf(9999);
                    i.err_num = String.valueOf(Integer.valueOf(i.err_num) + 1);
                    i.finally_fail_time = String.valueOf(System.currentTimeMillis());
                }
            }
            ipList.clear();
            ipList.addAll(arrIps);
        }
    }

    /**
     * 更新任务
     *
     */
    static class UpdateTask {
        public Runnable runnable;
        public long beginTime;

        public UpdateTask(Runnable runnable) {
            this.runnable = runnable;
            beginTime = System.currentTimeMillis();
        }

        /**
         * Each call runs the runnable on a brand-new thread, so repeated calls can run the same
         * fetch more than once.
         */
        public void start() {
            Thread thread = new Thread(runnable);
            thread.start();
        }

        public long getBeginTime() {
            return beginTime;
        }
    }

    /**
     * Entries with an empty ip are skipped, and port is -1 when absent. ipList is replaced
     * whenever the fetched array is non-empty, even if every entry is skipped. A null or empty
     * result, or an exception, leaves it untouched.
     */
    private final List<IpModel> getHttpDnsData(String host) {
        List<IpModel> list = new ArrayList<>();

        try {

            JSONArray jsonArr = getIPArrayByHost();
            if ( jsonArr != null && jsonArr.length() > 0 ) {

                for ( int i = 0; i < jsonArr.length(); i++ ) {
                    JSONObject ipObj = jsonArr.getJSONObject(i);
                    String ip = ipObj.optString("ip", "");
                    int port = ipObj.optInt("port", -1);
                    if ( !TextUtils.isEmpty(ip) ) {
                        list.add(new IpModel(ip, port));
                    }
                }

                DnsManager.ipList.clear();
                DnsManager.ipList.addAll( list );
            }

            Log.i(TAG_RPCSDK, "getHttpDnsData: count" + DnsManager.ipList.size());
        } catch (Exception e) {
            Log.e(TAG_RPCSDK, "getHttpDnsData Exception:" + e.getMessage());
        }

        return list;
    }

    /**
     * Makes a synchronous GET, so it must run off the main thread. Returns data.list from a body
     * shaped like {"err_no":0,"data":{"list":[...]}}, or an empty array when LightIpBaseUrl is
     * unset. A failed request, I/O or parse error, or a differently shaped body gives null.
     */
    public static JSONArray getIPArrayByHost() {

        if ( TextUtils.isEmpty( RpcManager.LightIpBaseUrl ) ) {
            return new JSONArray();
        }

        String url = RpcManager.LightIpBaseUrl;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        Response response = null;
        try {
            response = okHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject jsonObj = new JSONObject(result);
                if ( jsonObj.has("err_no") && jsonObj.optInt("err_no") == 0 ) {
                    JSONObject dataObj = jsonObj.optJSONObject("data");
                    if ( dataObj != null && dataObj.has("list") ) {
                        return dataObj.optJSONArray("list");
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the response on every path, including the early return.
            if (response != null) response.close();
        }
        return null;
    }

    /***
     * 启动定时服务
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(task, 0, sleepTime);
    }

    private TimerTask task = new TimerTask() {

        @Override
        public void run() {
            try {
                TimerTaskOldRunTime = System.currentTimeMillis();
                long currentTime = System.currentTimeMillis();

                // Queues a speed test only when more than SpeedtestManager.time_interval - 3 has
                // passed since the last one, so closer ticks are skipped.
                if (currentTime - lastSpeedTime > SpeedtestManager.time_interval - 3) {
                    lastSpeedTime = currentTime;

                    RealTimeThreadPool.getInstance().execute(new SpeedTestTask());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public long TimerTaskOldRunTime = 0;
    /**
     * Gives the seconds until the next tick: with sleepTime 60000 and the last tick 15000 ms ago,
     * (60000 - 15000) / 1000 gives 45.
     */
    public long getTimerDelayedStartTime() {
        return (sleepTime - (System.currentTimeMillis() - TimerTaskOldRunTime)) / 1000;
    }

    /**
     * Acts only on an available, connected network, and networkInfo must not be null. The IP list
     * is refetched and retested, and currentHost is cleared so routing starts over.
     */
    public void onNetworkStatusChanged(final NetworkInfo networkInfo) {
        if (networkInfo.isAvailable() && networkInfo.isConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        /**
                         * 1,更新默认域名的serverip列表，更新后立即重测一遍速度
                         * 2, 清空当前路由
                         */
                        checkUpdates( RpcManager.LightBaseHost, true);
                        setCurrentHost(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
