/*
 * Exercises the log collector's crash records, JavaScript exception records and launch-time
 * uploads against a local HttpServer named by light_loggw_server. setUp clears the collector's
 * static fields by reflection so each test starts fresh. The server records each call as path,
 * decoded query and body, and answers from a queue of replies per path, defaulting to err_no 0
 * with data /files/1. Uploads run on UploadLogManager's handler thread, and drain idles its looper
 * before the assertions read calls or files.
 */
package com.wellebex.logcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.HandlerThread;

import com.sun.net.httpserver.HttpServer;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.logcollector.capture.CrashHandler;
import com.wellebex.logcollector.capture.LogFileStorage;
import com.wellebex.logcollector.upload.UploadLogManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The log gateway is a local server, named by the preference light_loggw_server. */
@RunWith(RobolectricTestRunner.class)
public class LogCollectorTest {

    private static final String BASE = "/cs/v2/applog";
    /**
     * A record goes out first as a text file upload. The data path that answer returns is then
     * posted as crashFile to SAVE_LOG.
     */
    private static final String UPLOAD = BASE + "/file/upload/txt";
    private static final String SAVE_LOG = BASE + "/save_applog_info";
    private static final String SAVE_LAUNCH = BASE + "/save_applaunch_info";

    private final List<String[]> calls = Collections.synchronizedList(new ArrayList<String[]>());
    /**
     * Each path's replies are used in order, and once its queue is empty the default reply is
     * used.
     */
    private final Map<String, ArrayDeque<String>> answers = new ConcurrentHashMap<>();
    private HttpServer server;
    private Thread.UncaughtExceptionHandler previousHandler;
    private Application app;
    private File logs;

    @Before
    public void setUp() throws Exception {
        // the collector's singletons keep the context of the test before
        reset(LogCollector.class, "mContext", "isInit");
        reset(UploadLogManager.class, "sInstance", "mHandler", "mHandlerThread", "AppID");
        reset(CrashHandler.class, "sInstance");
        reset(LogFileStorage.class, "sInstance");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            calls.add(new String[]{path, ex.getRequestURI().getQuery(), read(ex.getRequestBody())});
            ArrayDeque<String> q = answers.get(path);
            // For example, a queue holding only err_no 1 gives that reply once, and later calls to
            // the same path get err_no 0 with /files/1.
            String answer = q != null && !q.isEmpty() ? q.poll() : "{\"err_no\":0,\"data\":\"/files/1\"}";
            byte[] b = answer.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        String gateway = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        logs = new File(app.getFilesDir(), "logs");
        // Saved before the framework starts, so tearDown can put back the default handler that was
        // set before this test.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        HybridCore.initHybridFramework(app);
        SharedPreferencesManager.setPreferenceValue("light_loggw_server", gateway);
        LightRequestHelper.getInstance().init(app);
        // no licence: the token request goes to the local gateway too (its answer holds no token)
        LightRequestHelper.TOKEN_SERVERURL = gateway + LightRequestHelper.API_DEFULT_GET_TOKEN;
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        // The upload thread is quit so its looper stops with the test. The next setUp also resets
        // the static field.
        if (uploadThread() != null) {
            uploadThread().quit();
        }
        server.stop(0);
    }

    @Test
    public void jsonExceptionIsSavedUploadedAndDeletedWhenAccepted() throws Exception {
        // a record without crashSource is dropped
        LogCollector.getInstance().uploadJsonException(new JSONObject()
                .put("crashType", "js").put("crashTime", "1700").put("error", "TypeError"));
        // The record lacks crashSource, so nothing is sent and no logs directory is created.
        assertEquals(0, calls.size());
        assertFalse(logs.exists());

        // the gateway refuses the record: both files stay
        answers.put(SAVE_LOG, new ArrayDeque<>(Arrays.asList("{\"err_no\":1}")));
        LogCollector.getInstance().uploadJsonException(record("1701"));
        drain();
        assertTrue(new File(logs, "last_crash_1701.log").exists());
        assertTrue(new File(logs, "last_crash_1701.txt").exists());

        calls.clear();
        LogCollector.getInstance().uploadJsonException(record("1702"));
        drain();
        // An accepted record sends exactly one upload, whose multipart body names the .txt file
        // and holds the error text, then one SAVE_LOG post.
        String[] upload = only(UPLOAD);
        assertTrue(upload[2].contains("filename=\"last_crash_1702.txt\""));
        assertTrue(upload[2].contains("TypeError: x is undefined"));
        assertTrue(upload[1].contains("Signature="));
        JSONObject posted = new JSONObject(only(SAVE_LOG)[2]);
        assertEquals("/files/1", posted.getString("crashFile"));
        assertEquals("page", posted.getString("crashSource"));
        assertEquals("js", posted.getString("crashType"));
        assertEquals("1702", posted.getString("crashTime"));
        assertEquals(app.getPackageName(), posted.getString("appId"));
        // Both files are deleted once the gateway accepts the record.
        assertFalse(new File(logs, "last_crash_1702.log").exists());
        assertFalse(new File(logs, "last_crash_1702.txt").exists());
    }

    @Test
    public void launchTimesAreSentUntilTheFirstFailure() throws Exception {
        SharedPreferences sp = app.getSharedPreferences("gmu", 0);
        // the framework's start recorded this launch
        Set<String> pending = new HashSet<>(sp.getStringSet("tempStartTime", new HashSet<String>()));
        assertEquals(1, pending.size());
        pending.addAll(Arrays.asList("100", "200"));
        sp.edit().putStringSet("tempStartTime", pending).commit();

        // The first SAVE_LAUNCH is accepted and the second refused. Sending stops at the refusal,
        // so two calls go out and only the first one's time leaves the set.
        answers.put(SAVE_LAUNCH, new ArrayDeque<>(Arrays.asList("{\"err_no\":0}", "{\"err_no\":9}")));
        LogCollector.getInstance().upload();
        drain();
        List<String[]> sent = of(SAVE_LAUNCH);
        assertEquals(2, sent.size());
        JSONObject first = new JSONObject(sent.get(0)[2]);
        assertEquals(app.getPackageName(), first.getString("appId"));
        assertTrue(first.has("buildNo") && first.has("udid") && first.has("model"));
        pending.remove(first.getString("startTime"));
        assertEquals(pending, sp.getStringSet("tempStartTime", null));

        // The second run sends the two remaining times with the default reply, and the set ends
        // empty.
        calls.clear();
        LogCollector.getInstance().upload();
        drain();
        assertEquals(2, of(SAVE_LAUNCH).size());
        assertTrue(sp.getStringSet("tempStartTime", null).isEmpty());
    }

    @Test
    public void uncaughtExceptionLeavesACrashLogForTheNextUpload() throws Exception {
        // The throw on a new thread reaches the default uncaught handler, which leaves two files
        // in logs.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        t.join();
        String[] saved = logs.list();
        assertEquals(2, saved.length);
        // a record whose error text is gone is skipped and kept
        File orphan = new File(logs, "last_crash_5.log");
        // An empty .log with no .txt beside it, named like a crash record.
        new FileOutputStream(orphan).close();

        // the gateway refuses the record: its error text stays with it
        answers.put(SAVE_LOG, new ArrayDeque<>(Arrays.asList("{\"err_no\":1}")));
        LogCollector.getInstance().upload();
        drain();
        // After the refusal, the crash's two files and the orphan remain: three in all.
        assertEquals(3, logs.list().length);
        calls.clear();
        // This upload answer gives the crashFile path checked below.
        answers.put(UPLOAD, new ArrayDeque<>(Arrays.asList("{\"err_no\":0,\"data\":\"/files/crash\"}")));
        LogCollector.getInstance().upload();
        drain();
        assertTrue(only(UPLOAD)[2].contains("IllegalStateException: boom"));
        JSONObject posted = new JSONObject(only(SAVE_LOG)[2]);
        assertEquals("/files/crash", posted.getString("crashFile"));
        assertEquals("java.lang.IllegalStateException", posted.getString("crashType"));
        // Only the orphan is left: the accepted crash's files are deleted and the orphan is
        // skipped untouched.
        assertEquals(Arrays.asList(orphan.getName()), Arrays.asList(logs.list()));
    }

    private static JSONObject record(String time) throws Exception {
        return new JSONObject().put("crashSource", "page").put("crashType", "js")
                .put("crashTime", time).put("error", "TypeError: x is undefined");
    }

    /**
     * Returns the calls to one path in arrival order. It locks calls because the server thread may
     * append while this iterates.
     */
    private List<String[]> of(String path) {
        List<String[]> result = new ArrayList<>();
        synchronized (calls) {
            for (String[] c : calls) {
                if (c[0].equals(path)) {
                    result.add(c);
                }
            }
        }
        return result;
    }

    private String[] only(String path) {
        List<String[]> found = of(path);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Reads UploadLogManager's static mHandlerThread by reflection. tearDown checks it for null,
     * since setUp resets it.
     */
    private static HandlerThread uploadThread() throws Exception {
        Field f = UploadLogManager.class.getDeclaredField("mHandlerThread");
        f.setAccessible(true);
        return (HandlerThread) f.get(null);
    }

    /** Waits until the collector's upload thread has handled all it was sent. */
    private static void drain() throws Exception {
        // Idling the upload thread's looper runs every message already queued there before this
        // returns.
        shadowOf(uploadThread().getLooper()).idle();
    }

    private static void reset(Class<?> c, String... fields) throws Exception {
        for (String name : fields) {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // Boolean fields go back to false and every other named field to null.
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops at end of stream and decodes the body as UTF-8, so the tests can search it as
        // text.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
