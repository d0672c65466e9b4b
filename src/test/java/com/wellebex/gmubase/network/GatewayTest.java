/*
 * Runs LightRequestHelper's POST, GET, upload and sync calls against an HttpServer on a free
 * loopback port and checks what arrives there, then launches the app to see the home page's notice
 * dialog. The handler records every request except /gs/mgw.htm into seen, as method, path, raw
 * query, body and Content-Type. It answers from the answers map by path, or with 200 and err_no 0
 * when the path has no entry. setUp calls point, which rewrites the three gateway preferences,
 * clears the static token and re-inits the helper, so a test's first request is preceded by a
 * token request. Async callbacks are read through Cb.await, which idles the main looper while it
 * polls.
 */
package com.wellebex.gmubase.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.AppDriver;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.widget.CommonSplashActivity;
import com.wellebex.gmubase.widget.CommonWebFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Gateway requests (LightRequestHelper) against a local server, and the home page's notice. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    private HttpServer server;
    private String base;
    /**
     * Entries are {method, path, raw query, body, Content-Type}. The server thread adds them, so
     * this is a blocking queue that next polls with a timeout.
     */
    private final BlockingQueue<String[]> seen = new LinkedBlockingQueue<String[]>();
    /**
     * Maps a path to {status as Integer, body as String}. A path with no entry gets status 200 and
     * err_no 0.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
    private LightRequestHelper helper;

    @Before
    public void setUp() throws Exception {
        // The framework is set up before point writes preferences and initialises the helper.
        HybridCore.initHybridFramework(RuntimeEnvironment.getApplication());
        // Port 0 lets the OS pick a free port, and the real port is read back after start to build
        // base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // the rpc client (servicegmu) fetches its IP list from the mgw server on its own
                if (!ex.getRequestURI().getPath().equals("/gs/mgw.htm"))
                seen.add(new String[]{ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                        new String(read(ex.getRequestBody()), "ISO-8859-1"), ex.getRequestHeaders().getFirst("Content-Type")});
                // The lookup uses the path only, so the query string never changes which answer is
                // sent.
                Object[] answer = answers.get(ex.getRequestURI().getPath());
                byte[] out = (answer == null ? "{\"err_no\":0}" : (String) answer[1]).getBytes("UTF-8");
                ex.sendResponseHeaders(answer == null ? 200 : (Integer) answer[0], out.length);
                ex.getResponseBody().write(out);
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // point also builds TOKEN_SERVERURL from base, so base has to be set before this call.
        point(base);
    }

    @After
    public void tearDown() {
        // A zero delay closes the port at once, and the next test's setUp binds a new one.
        server.stop(0);
    }

    /** Points the gateway preferences at a server, drops the token, and reloads the helper. */
    private void point(String gw) {
        // These are the gateway names that request, requestGet and upload take as their first
        // argument below.
        for (String name : new String[]{"deploygw", "loggw", "mgw"}) {
            SharedPreferencesManager.setPreferenceValue("light_" + name + "_server", gw);
        }
        // Clearing the static token and its expiry makes the helper fetch a token before its next
        // request. That is why the tests consume the token path with next before the real path.
        LightRequestHelper.LIGHT_TOKEN = "";
        LightRequestHelper.LIGHT_TOKEN_EXPIREIN = 0;
        helper = LightRequestHelper.getInstance();
        helper.init(RuntimeEnvironment.getApplication());
        // The token URL always points at base, not at gw. So even when gw is a closed port, the
        // token answer still comes from the local server.
        LightRequestHelper.TOKEN_SERVERURL = base + LightRequestHelper.API_DEFULT_GET_TOKEN;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream, so an empty body gives an empty array.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Holds one callback result. Both fields are volatile so the polling loop in await sees the
     * write whichever thread makes it.
     */
    private static class Cb implements LightRequestCallback {
        volatile boolean done;
        volatile JSONObject result;

        @Override
        public void onResult(JSONObject r) {
            result = r;
            done = true;
        }

        JSONObject await() throws InterruptedException {
            // Up to 500 rounds of idling the main looper and sleeping 20 ms, about 10 seconds,
            // before done is asserted. The idling lets callbacks posted to the main thread run.
            for (int i = 0; i < 500 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(done);
            return result;
        }
    }

    private String[] next(String path) throws InterruptedException {
        // Waits up to 10 seconds for the next recorded request and asserts its path, so requests
        // must be consumed in the order they reached the server.
        String[] r = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals(path, r[1]);
        return r;
    }

    /** Checks the signing fields and recomputes the Signature as the server would; returns the query. */
    private static Map<String, String> checkSigned(String[] r, String key) throws Exception {
        // q gets every parameter URL-decoded. args keeps the raw, still-encoded pairs except
        // Signature, which are sorted to rebuild the string that was signed.
        Map<String, String> q = new HashMap<String, String>();
        List<String> args = new ArrayList<String>();
        for (String arg : r[2].split("&")) {
            String[] kv = arg.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            if (!kv[0].equals("Signature")) {
                args.add(arg);
            }
        }
        Collections.sort(args);
        // The canonical string is the method, '&', the URL-encoded path, the raw body for POST
        // only, then '&' and the URL-encoded sorted query. For example, GET /api/get with a=1 and
        // b=2 gives GET&%2Fapi%2Fget&a%3D1%26b%3D2.
        StringBuilder canon = new StringBuilder(r[0]).append('&').append(URLEncoder.encode(r[1], "UTF-8"));
        if (r[0].equals("POST")) {
            canon.append('&').append(r[3]);
        }
        StringBuilder query = new StringBuilder();
        for (String arg : args) {
            query.append(query.length() == 0 ? "" : "&").append(arg);
        }
        canon.append('&').append(URLEncoder.encode(query.toString(), "UTF-8"));
        Mac mac = Mac.getInstance("HmacSHA1");
        // The HMAC-SHA1 key is the given key followed by '&'. The Base64 of the digest must equal
        // the Signature parameter.
        mac.init(new SecretKeySpec((key + "&").getBytes("UTF-8"), "HmacSHA1"));
        assertEquals(java.util.Base64.getEncoder().encodeToString(mac.doFinal(canon.toString().getBytes("UTF-8"))), q.get("Signature"));
        assertEquals("1.1", q.get("SignatureVersion"));
        // Nonce and timestamp are only checked to be all digits; their values are not compared
        // with anything.
        assertTrue(q.get("SignatureNonce").matches("\\d+") && q.get("TimeStamp").matches("\\d+"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), q.get("appId"));
        return q;
    }

    /** A token answer as the auth gateway gives it: the token encrypted with the (empty) app key padded with zeros. */
    private String tokenAnswer(String token, String gw) throws Exception {
        // Builds the ciphertext the helper is expected to decrypt: AES in CBC mode with PKCS5
        // padding and a fixed IV, then Base64.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0000000000000000".getBytes("UTF-8"), "AES"),
                new IvParameterSpec("light-2018-light".getBytes("UTF-8")));
        String cipherToken = java.util.Base64.getEncoder().encodeToString(cipher.doFinal(token.getBytes("UTF-8")));
        JSONObject server = new JSONObject().put("server", gw);
        // All three gateways point at gw. mgw also carries an appsecret, which the token test
        // later reads back from SERVER_RPC_APP_SECRET.
        JSONObject config = new JSONObject().put("deploygw", server).put("loggw", server)
                .put("mgw", new JSONObject().put("server", gw).put("appsecret", "s3"));
        // The answer nests token, expireIn and config under data. The notice test passes this data
        // object straight to setConfig.
        return new JSONObject().put("data", new JSONObject().put("token", cipherToken).put("expireIn", 3600).put("config", config)).toString();
    }

    @Test
    public void signedPostAndGet() throws Exception {
        Cb post = new Cb();
        // No token is held yet, so the server sees the token request first and then the POST, and
        // both are consumed with next in that order.
        helper.request("mgw", "/api/post", new JSONObject().put("a", "1"), post);
        assertEquals(0, post.await().getInt("err_no"));
        next(LightRequestHelper.API_DEFULT_GET_TOKEN);
        String[] r = next("/api/post");
        // The POST body goes as JSON and is part of the signed string, since checkSigned appends
        // r[3] for POST.
        assertEquals("application/json", r[4]);
        Map<String, String> q = checkSigned(r, "");
        JSONObject body = new JSONObject(r[3]);
        assertEquals("1", body.getString("a"));
        // The helper adds a timestamp to the JSON body that equals the TimeStamp query parameter.
        assertEquals(q.get("TimeStamp"), body.getString("timestamp"));

        Cb get = new Cb();
        // This value mixes non-ASCII text, spaces and an ampersand. It must arrive percent-encoded
        // for the split on '&' in checkSigned to keep it as one value.
        helper.requestGet("deploygw", "/api/get", new JSONObject().put("a", "1").put("b", "张三 & 李四"), get);
        assertEquals(0, get.await().getInt("err_no"));
        // The default answer held no token, so the GET is again preceded by a token request.
        next(LightRequestHelper.API_DEFULT_GET_TOKEN);
        r = next("/api/get");
        q = checkSigned(r, "");
        assertEquals("1", q.get("a"));
        assertEquals("张三 & 李四", q.get("b"));
        assertEquals(q.get("TimeStamp"), q.get("timestamp"));
    }

    @Test
    public void tokenSetsServersAndSigns() throws Exception {
        // Binding port 0 and closing it yields a port with nothing listening, so the preferences
        // point at a dead gateway.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        point("http://127.0.0.1:" + closed.getLocalPort());
        // The token answer, fetched from base through TOKEN_SERVERURL, names base for all three
        // gateways, and that is the only way later requests can reach the server.
        answers.put(LightRequestHelper.API_DEFULT_GET_TOKEN, new Object[]{200, tokenAnswer("tok-1", base)});
        Cb post = new Cb();
        helper.request("loggw", "/api/log", null, post);
        assertEquals(0, post.await().getInt("err_no"));
        next(LightRequestHelper.API_DEFULT_GET_TOKEN);
        // The log request reached the local server only because the token answer replaced the dead
        // gateway, and it is signed with the issued token as key.
        checkSigned(next("/api/log"), "tok-1");
        assertTrue(LightRequestHelper.checkTokenValid());
        assertEquals(base, SharedPreferencesManager.getStringPreferenceSaveValue("light_mgw_server"));
        assertEquals("s3", LightRequestHelper.SERVER_RPC_APP_SECRET);

        // sync request with the valid token: no new token asked for
        assertEquals(0, helper.syncRequest(new URL(base + "/api/sync"), null, new JSONObject()).getInt("err_no"));
        // With the token valid, the sync call records only its own request, which next confirms by
        // its path.
        checkSigned(next("/api/sync"), "tok-1");

        // sync token after the token was dropped
        LightRequestHelper.LIGHT_TOKEN = "";
        // Fetches the token again without a callback. next then confirms the token request, and
        // checkTokenValid passes once the new token is held.
        helper.syncGetToken();
        next(LightRequestHelper.API_DEFULT_GET_TOKEN);
        assertTrue(LightRequestHelper.checkTokenValid());
    }

    @Test
    public void errors() throws Exception {
        // These paths answer with 4xx statuses, and each callback below reports that HTTP status
        // as err_no.
        answers.put("/api/404", new Object[]{404, "{}"});
        answers.put("/api/400", new Object[]{400, "{}"});
        Cb post404 = new Cb();
        Cb post400 = new Cb();
        Cb get404 = new Cb();
        helper.request("mgw", "/api/404", null, post404);
        helper.request("mgw", "/api/400", null, post400);
        helper.requestGet("deploygw", "/api/404", null, get404);
        assertEquals(404, post404.await().getInt("err_no"));
        assertEquals(400, post400.await().getInt("err_no"));
        assertEquals(404, get404.await().getInt("err_no"));
        // syncRequest reports an HTTP error status the same way as the async calls.
        assertEquals(404, helper.syncRequest(new URL(base + "/api/404"), null, new JSONObject()).getInt("err_no"));

        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // With every gateway on a port that refuses connections, the POST, GET and upload
        // callbacks report err_no -1.
        point("http://127.0.0.1:" + closed.getLocalPort());
        Cb down = new Cb();
        helper.request("mgw", "/api/post", null, down);
        assertEquals(-1, down.await().getInt("err_no"));
        Cb getDown = new Cb();
        Cb uploadDown = new Cb();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.log");
        // upload is given a path to an existing file, so an empty one is created first.
        file.createNewFile();
        helper.requestGet("deploygw", "/api/get", null, getDown);
        helper.upload("loggw", "/api/upload", file.getAbsolutePath(), null, uploadDown);
        assertEquals(-1, getDown.await().getInt("err_no"));
        assertEquals(-1, uploadDown.await().getInt("err_no"));

        // no network
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // After the active network is removed, request and requestGet also report err_no -1.
        Cb offline = new Cb();
        Cb offlineGet = new Cb();
        helper.request("mgw", "/api/post", null, offline);
        helper.requestGet("deploygw", "/api/get", null, offlineGet);
        assertEquals(-1, offline.await().getInt("err_no"));
        assertEquals(-1, offlineGet.await().getInt("err_no"));
    }

    @Test
    public void upload() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.log");
        // The content has a zero byte, 0xff and CRLF. The server reads bodies as ISO-8859-1, which
        // maps each byte to one char, so the endsWith check compares the file byte for byte.
        byte[] bytes = {'l', 'o', 'g', 0, (byte) 0xff, '\r', '\n'};
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        Cb cb = new Cb();
        helper.upload("loggw", "/api/upload", file.getAbsolutePath(), new JSONObject().put("a", "1"), cb);
        assertEquals(0, cb.await().getInt("err_no"));
        next(LightRequestHelper.API_DEFULT_GET_TOKEN);
        String[] r = next("/api/upload");
        assertTrue(r[4].startsWith("multipart/form-data;boundary="));
        // The boundary comes from the Content-Type header. It must open the first part and close
        // the body with a trailing --.
        String boundary = r[4].substring("multipart/form-data;boundary=".length());
        assertTrue(r[3].startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"crash.log\"\r\n"));
        assertTrue(r[3].endsWith("\r\n\r\n" + new String(bytes, "ISO-8859-1") + "\r\n--" + boundary + "--\r\n"));
        // The JSON params travel in the signed query string, not in the multipart body.
        assertTrue(r[2].contains("a=1") && r[2].contains("SignatureVersion=1.1"));
    }

    /** Launches the app from its splash (permissions allowed) and lets the first page finish loading. */
    private GMUActivity launch() throws Exception {
        // runSplash answers the permission prompt, and its Intent builds the home activity.
        Intent home = AppDriver.runSplash(Robolectric.buildActivity(CommonSplashActivity.class).setup());
        GMUActivity activity = Robolectric.buildActivity(GMUActivity.class, home).setup().get();
        WebView page = (WebView) ((CommonWebFragment) HybridCore.getInstance().getPageManager().getCurrentPage()).getView();
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand with the last
        // URL loaded, as a finished page load would call it.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // the log collector's launch record goes to the same local gateway first
        String[] r;
        // Skips recorded requests, such as the launch record, until the notice request arrives.
        // Each wait allows up to 10 seconds.
        do {
            r = seen.poll(10, TimeUnit.SECONDS);
            assertNotNull(r);
        } while (!r[1].equals("/as/v2/notice/notice.json"));
        // About a second of idling and sleeping lets the notice answer reach the main thread and
        // show its dialog.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void notice() throws Exception {
        // Only mode changes between the two cases. The id, title, content and href stay the same.
        String notice = "{\"data\":{\"id\":\"7\",\"title\":\"公告\",\"content\":\"维护\",\"href\":\"https://127.0.0.1/n\",\"mode\":\"%s\"}}";
        answers.put("/as/v2/notice/notice.json", new Object[]{200, String.format(notice, "0")});
        // Stores the gateway config directly, with every gateway at base, so the notice request
        // from launch reaches the local server.
        LightRequestHelper.setConfig(new JSONObject(tokenAnswer("tok-2", base)).getJSONObject("data"));
        GMUActivity first = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("公告", shadowOf(dialog).getTitle().toString());
        assertEquals("维护", shadowOf(dialog).getMessage().toString());
        // The positive button starts an activity from the home page with the notice's href as its
        // GMU URL.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://127.0.0.1/n", shadowOf(first).getNextStartedActivity().getStringExtra(GmuManager.EXTRA_GMU_URL));
        // With mode 0 a second launch shows the same notice again, making two shown dialogs.
        launch();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // With mode 1, two more launches add only one dialog, taking the count from two to three.
        answers.put("/as/v2/notice/notice.json", new Object[]{200, String.format(notice, "1")});
        launch();
        launch();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }
}
