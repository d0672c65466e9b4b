/*
 * Tests the RPC path from a page's rpc.call and from RpcManager.post through a local HTTP gateway.
 * DnsManager fetches and speed-tests the gateway's IP list, requests are signed and posted, and
 * failures reach the page as error codes. Gateway records each posted request, and useGateway
 * points the app's preferences at it and waits for the speed test. call and post send a request,
 * then wait on the main looper through await until the answer shows. setUp must run first, since
 * the bridge's WebView comes from the CommonWebFragment it attaches.
 */
package com.wellebex.servicegmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.SharedPreferencesManager;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.servicegmu.rpc.callback.StringCallback;
import com.wellebex.servicegmu.rpc.dns.DnsManager;
import com.wellebex.servicegmu.rpc.dns.IpModel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okio.Okio;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RpcCallTest {
    private static final String SECRET = "s3cret";
    private static final String OK_CALL = "{\"path\":\"user/getInfo\",\"data\":{\"id\":7}}";
    private Application app;
    private Gateway gw;
    private Gateway gw2;
    private WebView web;
    private int calls;

    /** The RPC gateway: /gs/mgw.htm gives the IP list, any other path `status` and `answer`; records what was posted. */
    static class Gateway implements HttpHandler {
        final HttpServer server;
        /**
         * The server's own thread fills this queue and the test thread reads it, so it is a
         * blocking queue. IP-list requests are left out, so its size counts RPC posts only.
         */
        final BlockingQueue<Map<String, String>> posted = new LinkedBlockingQueue<>();
        /**
         * Volatile because the handler thread reads what the test sets between calls.
         */
        volatile int status = 200;
        volatile String answer = "{\"ok\":1}";
        volatile String ips = "";

        Gateway(String ip, int port) throws IOException {
            // Port 0 lets the system choose a free port, which port() reads back. A second Gateway
            // can bind another loopback IP on that same port, as the interceptor test does.
            server = HttpServer.create(new InetSocketAddress(ip, port), 0);
            server.createContext("/", this);
            server.start();
        }

        int port() {
            return server.getAddress().getPort();
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            boolean dns = ex.getRequestURI().getPath().equals("/gs/mgw.htm");
            Map<String, String> r = new HashMap<>();
            r.put("path", ex.getRequestURI().getRawPath());
            r.put("query", ex.getRequestURI().getRawQuery());
            r.put("host", ex.getRequestHeaders().getFirst("Host"));
            r.put("type", ex.getRequestHeaders().getFirst("Content-Type"));
            // The whole body is read before answering, so the recorded body is what the client
            // sent.
            r.put("body", Okio.buffer(Okio.source(ex.getRequestBody())).readUtf8());
            if (!dns) posted.add(r);
            byte[] out = (dns ? ips : answer).getBytes("UTF-8");
            // The IP list always answers 200, so a status set to fail RPC calls does not break the
            // speed test.
            ex.sendResponseHeaders(dns ? 200 : status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HybridCore.initHybridFramework(app);
        gw = new Gateway("127.0.0.1", 0);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CommonWebFragment page = new CommonWebFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The fragment's root view is the WebView whose JS bridge call() uses and whose loaded
        // URLs carry the answers.
        web = (WebView) page.getView();
    }

    @After
    public void tearDown() {
        gw.server.stop(0);
        if (gw2 != null) gw2.server.stop(0);
    }

    /** Points the app at the gateway through its preferences and waits for the speed test of the IP list. */
    private List<IpModel> useGateway(String... ips) throws Exception {
        StringBuilder list = new StringBuilder();
        // Each IP becomes {"ip":…,"port":<gateway port>}, with a comma only between entries, so
        // two IPs read {…},{…}.
        for (String ip : ips) list.append(list.length() == 0 ? "" : ",").append("{\"ip\":\"").append(ip).append("\",\"port\":").append(gw.port()).append('}');
        gw.ips = "{\"err_no\":0,\"data\":{\"list\":[" + list + "]}}";
        // The server and secret are saved before LightRequestHelper and RpcManager are
        // initialised, because those read them; the current host is cleared so that a host kept by
        // an earlier test is not used.
        SharedPreferencesManager.setPreferenceValue("light_mgw_server", "http://127.0.0.1:" + gw.port());
        SharedPreferencesManager.setPreferenceValue("light_mgw_appsecret", SECRET);
        LightRequestHelper.getInstance().init(app);
        DnsManager.getInstance().setCurrentHost(null);
        RpcManager.initConfig(app);
        // The wait ends only when every given IP on the gateway's port has a success or error
        // count, that is, when the two counts joined no longer read "00". The tested models are
        // returned so the test can set their rtt.
        final int n = ips.length;
        return await(new Callable<List<IpModel>>() {
            public List<IpModel> call() {
                List<IpModel> tested = new ArrayList<>();
                for (IpModel m : DnsManager.getInstance().getIps())
                    if (m.port == gw.port() && !(m.success_num + m.err_num).equals("00")) tested.add(m);
                return tested.size() == n ? tested : null;
            }
        });
    }

    /** Runs the main looper until the condition gives a value. */
    private static <T> T await(Callable<T> condition) throws Exception {
        // At most 500 rounds of about 10 ms, some five seconds. Each round drains the main looper
        // so posted callbacks run; a null from the condition means keep waiting.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** rpc.call from the page through its JS bridge; gives the answer that reaches the page. */
    private JSONObject call(String params) throws Exception {
        // Each call gets its own callback id (cb1, cb2, …), so an answer to an earlier call is
        // never taken for this one.
        final String id = "cb" + (++calls);
        ((CommonWebFragment.JSBridge) shadowOf(web).getJavascriptInterface(CommonWebFragment.JS_BRIDGE_NAME)).callNative("rpc.call", params, id);
        String url = await(new Callable<String>() {
            public String call() {
                String url = shadowOf(web).getLastLoadedUrl();
                // The answer is a URL loaded into the WebView with the id as its first argument,
                // ("cbN",{json}).
                return url != null && url.contains("(\"" + id + "\",") ? url : null;
            }
        });
        // The JSON lies between the first comma and the closing bracket, e.g. …("cb1",{"info":…})
        // gives {"info":…}.
        return new JSONObject(url.substring(url.indexOf(',') + 1, url.length() - 1));
    }

    private void assertError(String params, String code, String text) throws Exception {
        JSONObject info = call(params).getJSONObject("info");
        assertEquals(code, info.getString("error_code"));
        assertEquals(text, info.getString("error_extinfo"));
    }

    @Test
    public void rpcCallFromPageGetsTheServerJsonPostedWithASignatureTheGatewayCanCheck() throws Exception {
        useGateway("127.0.0.1");
        gw.answer = "{\"name\":\"张三\"}";
        JSONObject answer = call(OK_CALL);
        assertEquals("0", answer.getJSONObject("info").getString("error_code"));
        assertEquals("张三", answer.getJSONObject("data").getString("name"));
        Map<String, String> r = gw.posted.poll();
        // A two-part path a/b is posted as /<package>/a/v/b, so user/getInfo becomes
        // /<package>/user/v/getInfo; the data object is the raw body.
        assertEquals("/" + app.getPackageName() + "/user/v/getInfo", r.get("path"));
        assertEquals("{\"id\":7}", r.get("body"));
        String query = r.get("query");
        // Rebuilds the signature: HMAC-SHA1 keyed with the secret plus "&", over POST&, the
        // URL-encoded path, the body and the URL-encoded query before &Signature=. substring(at +
        // 11) skips the 11 characters of "&Signature=", and the value is URL-decoded Base64.
        int at = query.indexOf("&Signature=");
        String signed = query.substring(0, at);
        assertTrue(signed, signed.contains("app_key=" + app.getPackageName()));
        String text = "POST&" + URLEncoder.encode(r.get("path"), "UTF-8") + "&" + r.get("body") + "&" + URLEncoder.encode(signed, "UTF-8");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((SECRET + "&").getBytes("UTF-8"), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes("UTF-8"))), URLDecoder.decode(query.substring(at + 11), "UTF-8"));
    }

    @Test
    public void badCallsAndServerErrorsReachThePageWithTheirCodes() throws Exception {
        useGateway("127.0.0.1");
        // A missing path or data gives 10001; a three-part path, or data that is an array, gives
        // 10002.
        assertError("{\"data\":{}}", "10001", "缺少必要的参数:[path]");
        assertError("{\"path\":\"a/b/c\"}", "10001", "缺少必要的参数:[data]");
        assertError("{\"path\":\"a/b/c\",\"data\":{}}", "10002", "参数格式不正确:[path]");
        assertError("{\"path\":\"a/b\",\"data\":[1]}", "10002", "参数格式不正确:[data]");
        gw.status = 500;
        // A non-200 answer reaches the page as its status code, with the HTTP reason phrase as
        // text.
        assertError(OK_CALL, "500", "Internal Server Error");
        // Only the 500 call was posted, because the four bad calls were rejected before any
        // request.
        assertEquals(1, gw.posted.size());
        // the only IP does not answer
        gw.server.stop(0);
        // Clearing the kept host makes the next call try the IP list, whose only entry is now
        // closed.
        DnsManager.getInstance().setCurrentHost(null);
        assertError(OK_CALL, "10004", "API内部错误:no ip answered");
        // no gateway configured
        SharedPreferencesManager.setPreferenceValue("light_mgw_server", "");
        LightRequestHelper.getInstance().init(app);
        // LightBaseUrl is cleared too, so the base must be read again from the now empty
        // preference.
        RpcManager.LightBaseUrl = "";
        assertError(OK_CALL, "10001", "10001[rpcServer]");
        // Still one, because with no server nothing is sent.
        assertEquals(1, gw.posted.size());
    }

    @Test
    public void formPostSendsTheDataAsFormFields() throws Exception {
        useGateway("127.0.0.1");
        assertEquals("{\"ok\":1}", post("form", new JSONObject("{\"name\":\"a b\"}")));
        Map<String, String> r = gw.posted.poll();
        assertTrue(r.get("type").startsWith("application/x-www-form-urlencoded"));
        // A space in a form value is sent as %20, not +.
        assertEquals("name=a%20b", r.get("body"));
        // no data, and a base not read yet from the saved gateway
        RpcManager.LightBaseUrl = "";
        // With null data the post still goes out, to the user/save path, with the base rebuilt
        // from the saved gateway.
        assertEquals("{\"ok\":1}", post("json", null));
        assertEquals("/" + app.getPackageName() + "/user/v/save", gw.posted.poll().get("path"));
    }

    /** RpcManager.post of user/save from native code; gives the answer, or "error " and the failure. */
    private String post(String dataType, JSONObject data) throws Exception {
        // A one-element array, because the anonymous callback can only write through a final
        // reference; await polls it until either callback has filled it.
        final String[] got = new String[1];
        RpcManager.post("user/save", dataType, data, new StringCallback() {
            public void onError(Call call, Exception e, int id) {
                got[0] = "error " + e;
            }

            public void onResponse(String response, int id) {
                got[0] = response;
            }
        });
        return await(new Callable<String>() {
            public String call() {
                return got[0];
            }
        });
    }

    @Test
    public void interceptorMovesToTheNextIpAndKeepsTheOneThatAnswered() throws Exception {
        gw2 = new Gateway("127.0.0.2", gw.port());
        gw2.status = 503;
        List<IpModel> ips = useGateway("127.0.0.2", "127.0.0.1");
        ips.get(0).rtt = "1";
        ips.get(1).rtt = "2";
        assertEquals("0", call(OK_CALL).getJSONObject("info").getString("error_code"));
        // the IP goes in the url, the gateway's host in the Host header
        assertEquals("127.0.0.1:" + gw.port(), gw2.posted.poll().get("host"));
        assertEquals(1, gw.posted.size());
        assertEquals("127.0.0.1:" + gw.port(), DnsManager.getInstance().getCurrentHost());
        assertEquals("0", call(OK_CALL).getJSONObject("info").getString("error_code"));
        assertEquals(2, gw.posted.size());
        assertEquals(0, gw2.posted.size());
        // no IP answers 200: none is kept
        DnsManager.getInstance().setCurrentHost(null);
        gw.status = 503;
        // With every IP failing, the last status reaches the page and no host is kept.
        assertEquals("503", call(OK_CALL).getJSONObject("info").getString("error_code"));
        assertNull(DnsManager.getInstance().getCurrentHost());
    }

    @Test
    public void speedTestDropsUnreachableIpsAndTheFastestIsChosen() throws Exception {
        List<IpModel> ips = useGateway("127.0.0.3", "127.0.0.1");
        assertEquals("9999", ips.get(0).rtt);
        assertEquals("127.0.0.1", DnsManager.getInstance().getFastIp().ip);
        // Only the reachable IP is offered for the gateway's host.
        assertEquals(1, DnsManager.getInstance().getDomainServerIp(RpcManager.LightBaseHost).size());
        // compared as numbers: "120" sorts before "45" as text
        ips.get(0).rtt = "45";
        ips.get(1).rtt = "120";
        assertEquals("127.0.0.3", DnsManager.getInstance().getFastIp().ip);
    }
}
