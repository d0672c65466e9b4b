/*
 * Exercises the share and login JS APIs of LightJSAPI under Robolectric. Apps are faked as
 * installed packages, and each hand-off is read as the next started Intent. The replies of WeChat,
 * QQ, Weibo and DingTalk are played back into the activities that receive them. start must be
 * called first: it opens the home page, installs the given apps and hooks a callback whose WebView
 * records each URL instead of loading it, and results turns those URLs into short strings. Static
 * state (answers, page, home and the https routing) is shared across tests and with other test
 * classes that import these helpers.
 */
package com.wellebex.sharegmu.JSAPI;

import static com.wellebex.gmubase.AppDriver.app;
import static com.wellebex.gmubase.AppDriver.idle;
import static com.wellebex.gmubase.AppDriver.openHome;
import static com.wellebex.gmubase.AppDriver.writeGmuConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.ddshare.DDShareActivity;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.CommonWebFragment;
import com.wellebex.gmubase.wxapi.WXEntryActivity;
import com.wellebex.plugin.WellebexJSBridgeCallback;
import com.wellebex.sharegmu.R;
import com.wellebex.sharegmu.activity.QQShareActivity;
import com.wellebex.sharegmu.activity.WBShareActivity;
import com.wellebex.sharegmu.manager.ShareManager;
import com.wellebex.sharegmu.widget.QZoneShareWidget;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LightJSAPITest {
    /**
     * Package names used as the installed WeChat, QQ, Weibo and DingTalk apps.
     */
    static final String[] APPS = {"com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo", "com.alibaba.android.rimet"};
    /**
     * A share request left open after "channel":, so SHARE + "\"weixin\"}" is a whole JSON object
     * for one channel.
     */
    static final String SHARE = "{\"title\":\"T\",\"content\":\"D\",\"url\":\"http://x/u\",\"image\":\"menu_0\",\"channel\":";
    /**
     * Each URL the page's WebView was asked to load, that is, each answer sent to the page, in
     * order; results() empties it.
     */
    static final List<String> answers = new ArrayList<String>();
    public static IPluginCallback page;
    static Activity home;
    /**
     * Port of the local server that qq.com https requests go to; 0 turns the routing off.
     */
    static int graphPort;
    /**
     * Set once the URL stream handler factory is installed, because the JVM accepts only one
     * factory.
     */
    static boolean routed;
    /**
     * Created at class load, so every test shares one external storage directory.
     */
    static final Path EXTERNAL = tempDir();

    static Path tempDir() {
        try {
            return Files.createTempDirectory("external");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the home page (with a share config when given), installs apps; the page's answers are kept. */
    public static LightJSAPI start(String shareConfig, String... apps) throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL); // one place, as on a device
        if (shareConfig != null) {
            // The config is written before the home page opens.
            writeGmuConfig("share", shareConfig);
        }
        home = openHome(new JSONObject()).get();
        install(apps);
        // Answers left from a previous test are dropped.
        answers.clear();
        // The WebView override records each answer URL instead of loading it; "cb" is the callback
        // id in those URLs.
        page = new WellebexJSBridgeCallback("cb", new WebView(home) {
            @Override
            public void loadUrl(String url) {
                answers.add(url);
            }
        });
        // LightJSAPI reaches the page through this static callback, so start replaces it every
        // time.
        LightJSAPI.setPluginCallback(page);
        return new LightJSAPI();
    }

    static void install(String... apps) {
        for (String app : apps) {
            // Each package is faked as version 5.0 through the shadow package manager, with no APK
            // needed.
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.versionName = "5.0";
            shadowOf(app().getPackageManager()).installPackage(info);
        }
    }

    /** The page's answers since the last call: a status, an error "code(text)", "ok" or the data. */
    public static String results() throws Exception {
        // Pending main-looper work runs first, so answers posted to it are counted.
        idle(0);
        List<String> out = new ArrayList<String>();
        for (String url : answers) {
            // The answer JSON is taken from between the first comma and the final bracket of the
            // URL.
            JSONObject answer = new JSONObject(url.substring(url.indexOf(',') + 1, url.length() - 1));
            JSONObject info = answer.getJSONObject("info"), data = answer.optJSONObject("data");
            // An error (error_code other than "0") shows as error_no(text). A success shows "ok"
            // without data, the status when data has one, or else the data itself; e.g. a share
            // hand-off reads 0 and a bad channel 10002(…).
            out.add(!"0".equals(info.get("error_code")) ? info.get("error_no") + "(" + info.optString("error_extinfo") + ")"
                    : data == null ? "ok" : data.has("status") ? data.get("status").toString() : data.toString());
        }
        answers.clear();
        return out.toString();
    }

    public static Intent next() {
        // Started activities queue in order, and each call takes one; null means none is left.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The Intent's package (or activity) and the named extras. */
    public static String extras(Intent intent, String... keys) {
        // An Intent sent to an app carries its package; one aimed at an activity of this app shows
        // by its short class name.
        StringBuilder s = new StringBuilder(intent.getPackage() != null ? intent.getPackage() : intent.getComponent().getShortClassName());
        for (String key : keys) {
            s.append('|').append(intent.getExtras().get(key));
        }
        return s.toString();
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        // create() is followed by idle, so work the activity posts in onCreate has run when the
        // test looks.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).create();
        idle(0);
        return controller;
    }

    static void answerFromWeChat(BaseResp resp) {
        Bundle bundle = new Bundle();
        // WeChat's reply goes through a Bundle, the form in which WXEntryActivity receives it.
        resp.toBundle(bundle);
        launch(WXEntryActivity.class, new Intent().putExtras(bundle));
    }

    static GridView sheet() {
        // The share sheet's grid, taken from the latest dialog shown.
        return (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.share_gridView);
    }

    static String names(GridView grid) {
        List<CharSequence> names = new ArrayList<CharSequence>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Item names as the adapter builds each view, in sheet order.
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.itemName)).getText());
        }
        return names.toString();
    }

    @Test
    public void sheetFromThePageListsTheChannelsAndSharesThroughThem() throws Exception {
        start(null, "com.tencent.mobileqq");
        WebView web = (WebView) ((CommonWebFragment) HybridCore.getInstance().getPageManager().getCurrentPage()).getView();
        CommonWebFragment.JSBridge bridge = (CommonWebFragment.JSBridge) shadowOf(web).getJavascriptInterface("WellebexJSBridge");
        bridge.callNative("social.share", "{\"title\":\"T\",\"url\":\"http://x/u\"}", "c1");
        idle(0);
        // The page is answered with status 0 as soon as the sheet opens, before any channel is
        // picked.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("\"data\":{\"status\":0}})"));
        GridView grid = sheet();
        // With no config every channel is listed, though only QQ is installed.
        assertEquals("[微信, 朋友圈, QQ, 微博, 钉钉, 复制, 更多]", names(grid));

        // Item 5 is the copy entry: it closes the sheet, puts the url on the clipboard and shows a
        // toast.
        grid.performItemClick(null, 5, 5);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://x/u", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        // a channel the app adds goes before "更多", and shares through QQ, only with a picture
        QZoneShareWidget qzone = new QZoneShareWidget("QQ空间", R.drawable.qii_qq_icon);
        // The widget reads the same share config as the built-in channels.
        qzone.init(home, GmuManager.getInstance().parseGmuConfig("share", null, null).getConfig());
        ShareManager.getInstance().addShareWidget(qzone);
        ShareManager.getInstance().showShareDialog();
        grid = sheet();
        assertEquals("[微信, 朋友圈, QQ, 微博, 钉钉, 复制, QQ空间, 更多]", names(grid));
        grid.performItemClick(null, 6, 6);
        idle(0);
        // Without a picture, the QQ Zone item starts nothing.
        assertEquals(null, next());
        // With a 1×1 bitmap set, the share goes to QQ's package with the default app id, title and
        // target url.
        qzone.setParams(home, "T", "http://x/u", "", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "webpage");
        qzone.share();
        idle(0);
        assertEquals("com.tencent.mobileqq|1100000001|T|http://x/u", extras(next(), "qq_app_id", "title", "targetUrl"));
    }

    @Test
    public void oneKeyShareReachesEachAppAndItsAnswerReachesThePage() throws Exception {
        LightJSAPI api = start(null, APPS);
        // A chat share uses scene 0 and the default app id. The page gets 0 at hand-off and 1 when
        // WeChat's reply, here a default Resp, arrives.
        api.share(new JSONObject(SHARE + "\"weixin\"}"));
        assertEquals("com.tencent.mm|wx00a1b2c3d4e5f601|0|T|D|http://x/u",
                extras(next(), "wx_app_id", "wx_scene", "wx_title", "wx_description", "wx_webpage_url"));
        assertEquals("[0]", results());
        answerFromWeChat(new SendMessageToWX.Resp());
        assertEquals("[1]", results());

        api.share(new JSONObject(SHARE + "\"weixin_timeline\"}"));
        // For Moments (scene 1), title and content are joined with a newline into the title, and
        // the description is left empty.
        assertEquals("com.tencent.mm|1|T\nD||http://x/u", extras(next(), "wx_scene", "wx_title", "wx_description", "wx_webpage_url"));
        SendMessageToWX.Resp cancelled = new SendMessageToWX.Resp();
        cancelled.scene = SendMessageToWX.Req.WXSceneTimeline;
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answerFromWeChat(cancelled);
        // A cancel from WeChat reaches the page as 2, after the hand-off's 0.
        assertEquals("[0, 2]", results());

        api.share(new JSONObject(SHARE + "\"qq\"}"));
        // QQ is reached through QQShareActivity, which starts the Intent to QQ and gets QQ's reply
        // as an activity result; ret 0 reads 1.
        ActivityController<QQShareActivity> qq = launch(QQShareActivity.class, next());
        Intent toQQ = next();
        assertEquals("com.tencent.mobileqq|T|D|http://x/u", extras(toQQ, "title", "summary", "targetUrl"));
        assertEquals("[0]", results());
        shadowOf(qq.get()).receiveResult(toQQ, Activity.RESULT_OK, new Intent().putExtra("qq_response", "{\"ret\":0}"));
        assertEquals("[1]", results());

        api.share(new JSONObject(SHARE + "\"weibo\"}"));
        ActivityController<WBShareActivity> weibo = launch(WBShareActivity.class, next());
        // Weibo also joins title and content with a newline.
        assertEquals("com.sina.weibo|2100000001|T\nD|http://x/u", extras(next(), "wb_app_key", "wb_text", "wb_webpage_url"));
        // Weibo's reply comes back as a new Intent to the open WBShareActivity.
        weibo.newIntent(new Intent().putExtra("wb_result", 0));
        assertEquals("[0, 1]", results());
        // the app was killed while in Weibo: the screen the system recreates closes
        Field widget = WBShareActivity.class.getDeclaredField("widgetItem");
        widget.setAccessible(true);
        widget.set(null, null);
        assertTrue(launch(WBShareActivity.class, new Intent()).get().isFinishing());

        api.share(new JSONObject(SHARE + "\"dingtalk\"}"));
        assertEquals("com.alibaba.android.rimet|T|D|http://x/u", extras(next(), "dd_title", "dd_content", "dd_webpage_url"));
        // DingTalk's reply comes as DDShareActivity started with dd_err_code 0.
        launch(DDShareActivity.class, new Intent().putExtra("dd_err_code", 0));
        assertEquals("[0, 1]", results());

        api.share(new JSONObject("{\"type\":\"image\",\"image\":\"menu_0\",\"channel\":\"system\"}"));
        // the picture goes as a content URI that the receiving app is allowed to read
        Intent system = next();
        Uri image = system.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, system.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI opens the saved screenshot shot_more_share.png in external storage, and its
        // stream has the file's size.
        assertEquals(new File(EXTERNAL.toFile(), "shot_more_share.png").length(), app().getContentResolver().openInputStream(image).available());
    }

    @Test
    public void shareRules() throws Exception {
        LightJSAPI api = start(null, "com.tencent.mm");
        // An unknown or blank channel, and a url that climbs with ../, are each refused with
        // 10002.
        api.share(new JSONObject("{\"channel\":\"fax\"}"));
        api.share(new JSONObject("{\"channel\":\" \"}"));
        api.share(new JSONObject("{\"type\":\"file\",\"url\":\"../a.pdf\",\"channel\":\"weixin\"}"));
        assertEquals("[10002(参数格式不正确:[channel]), 10002(参数格式不正确:[channel]), 10002(参数格式不正确:[url])]", results());

        // a file goes to a WeChat chat by its path; Moments, QQ and Weibo refuse it
        api.share(new JSONObject("{\"type\":\"file\",\"url\":\"/a.pdf\",\"channel\":\"weixin\"}"));
        // The leading-slash path is resolved under a download directory.
        assertTrue(extras(next(), "wx_file_path").endsWith("/download/a.pdf"));
        // a file that is no local path: nothing goes to WeChat, and the share fails
        ShareManager.getInstance().share("weixin", home, "T", "http://x/a.pdf", "", null, "file");
        assertEquals(null, next());
        api.share(new JSONObject("{\"type\":\"file\",\"url\":\"a.pdf\",\"channel\":\"weixin_timeline\"}"));
        api.share(new JSONObject("{\"type\":\"file\",\"url\":\"a.pdf\",\"channel\":\"qq\"}"));
        launch(QQShareActivity.class, next());
        api.share(new JSONObject("{\"type\":\"file\",\"url\":\"a.pdf\",\"channel\":\"weibo\"}"));
        launch(WBShareActivity.class, next());
        // The statuses of the five file shares are read together, with refusals and the failed
        // remote file giving 2.
        assertEquals("[0, 2, 2, 0, 0, 2, 0, 2]", results());
        assertEquals("不支持分享文件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // no picture for QQ; Weibo and DingTalk not installed
        api.share(new JSONObject("{\"title\":\"T\",\"channel\":\"qq\"}"));
        launch(QQShareActivity.class, next());
        // QQ needs a picture; without an image the screenshot fails and a toast says so.
        assertEquals("获取分享截图失败", ShadowToast.getTextOfLatestToast());
        api.share(new JSONObject(SHARE + "\"weibo\"}"));
        launch(WBShareActivity.class, next());
        // Weibo reports the missing app from WBShareActivity, DingTalk before anything is started.
        assertEquals("请确认您手机上已安装新浪微博", ShadowToast.getTextOfLatestToast());
        api.share(new JSONObject(SHARE + "\"dingtalk\"}"));
        assertEquals("请确认您手机上已安装钉钉", ShadowToast.getTextOfLatestToast());
        // DingTalk installed, no picture: failed, and nothing goes to DingTalk
        install("com.alibaba.android.rimet");
        api.share(new JSONObject("{\"title\":\"T\",\"channel\":\"dingtalk\"}"));
        assertEquals("获取分享截图失败", ShadowToast.getTextOfLatestToast());
        // DingTalk also needs a picture, and nothing is started when it is missing.
        assertEquals(null, next());
        assertEquals("[0, 2, 0, 2, 2, 0, 2, 0]", results());
    }

    @Test
    public void shareFollowsTheConfig() throws Exception {
        // The config sets its own WeChat key and QQ id, lists only installed apps, turns system
        // share off, and supplies a default title, content and url.
        LightJSAPI api = start("{\"config\":{\"wechat_appKey\":\"wx1\",\"qq_appId\":\"101\",\"judgeAppIsInstalled\":true,"
                + "\"disableSystemShare\":true},\"inputParams\":{\"title\":\"IT\",\"content\":\"IC\",\"url\":\"http://x/i\"}}",
                "com.tencent.mobileqq");
        api.share(new JSONObject());
        // Only the installed QQ is listed, and the system entry is gone.
        assertEquals("[QQ]", names(sheet()));
        api.share(new JSONObject("{\"channel\":\"weixin\"}"));
        // With judgeAppIsInstalled, a missing WeChat gives a toast instead of a hand-off.
        assertEquals("应用未安装!", ShadowToast.getTextOfLatestToast());
        api.share(new JSONObject("{\"channel\":\"system\"}"));
        assertEquals("打开系统分享有误，原因:配置了disableSystemShare或使用分享文件", ShadowToast.getTextOfLatestToast());
        assertEquals("[0, 2, 0, 0]", results());

        api.share(new JSONObject("{\"image\":\"menu_0\",\"channel\":\"qq\"}"));
        launch(QQShareActivity.class, next());
        // The missing title, content and url are taken from inputParams, and qq_app_id is the
        // configured 101.
        assertEquals("com.tencent.mobileqq|101|IT|IC|http://x/i", extras(next(), "qq_app_id", "title", "summary", "targetUrl"));
    }

    @Test
    public void loginAndInstalledAppsThroughEachApp() throws Exception {
        LightJSAPI api = start(null);
        // The first pass runs before any app is installed and reads false for all three; the
        // second runs after install and reads true.
        for (int pass = 0; pass < 2; pass++) {
            for (String type : new String[] {"qq", "weibo", "weixin"}) {
                api.isAppInstalled(new JSONObject().put("type", type));
            }
            assertEquals(pass == 0 ? "[false, false, false]" : "[true, true, true]", results());
            install(APPS);
        }

        // QQ answers through the page's onActivityResult; its user info comes from a local server
        String info;
        // The server echoes the query it got, so the test sees what was sent for the user info.
        HttpServer server = serve(q -> "{\"nickname\":\"Nick\",\"figureurl_qq_2\":\"P\",\"q\":\"" + q + "\"}");
        try {
            info = loginByQQ(api, "1100000001");
        } finally {
            // Routing is turned off and the server stopped even when login fails, so later https
            // requests are not sent to a closed port.
            graphPort = 0;
            server.stop(0);
        }
        // openId comes from QQ's reply, and name and picture from the user-info reply, whose query
        // carried openid, access_token and appid.
        assertEquals("[{\"result\":{\"openId\":\"O1\",\"userName\":\"Nick\",\"userHeadPic\":\"P\",\"raw\":{\"nickname\":\"Nick\","
                + "\"figureurl_qq_2\":\"P\",\"q\":\"openid=O1&access_token=K1&appid=1100000001\"}}}]", info);

        // WeChat's code goes to the page as it is (no secret configured)
        api.login(new JSONObject("{\"type\":\"weixin\"}"));
        // WeChat login asks for the snsapi_userinfo scope.
        assertEquals("com.tencent.mm|snsapi_userinfo", extras(next(), "wx_auth_scope"));
        SendAuth.Resp code = new SendAuth.Resp();
        code.code = "C1";
        answerFromWeChat(code);
        assertEquals("[{\"result\":{\"code\":\"C1\"}}]", results());

        api.login(new JSONObject("{\"type\":\"weibo\"}"));
        Intent toWeibo = next();
        assertEquals("com.sina.weibo|2100000001", extras(toWeibo, "wb_app_key"));
        // Weibo's login reply arrives through the home activity's onActivityResult, with uid and
        // token.
        shadowOf(home).receiveResult(toWeibo, Activity.RESULT_OK, new Intent().putExtra("wb_uid", "U1").putExtra("wb_access_token", "K2"));
        api.login(new JSONObject("{\"type\":\"fax\"}"));
        // An unknown login type gives 10002.
        assertEquals("[{\"result\":{\"openId\":\"U1\",\"accessToken\":\"K2\"}}, 10002(参数格式不正确:[type])]", results());
    }

    @Test
    public void loginFailuresReachThePage() throws Exception {
        // With wechat_appSecret set, WeChat's code is exchanged over https; the QQ app id is 101.
        LightJSAPI api = start("{\"config\":{\"wechat_appKey\":\"wx1\",\"wechat_appSecret\":\"S1\",\"qq_appId\":\"101\"}}", APPS);
        String qq, weixin;
        // QQ's user-info request and WeChat's token exchange both get this error body.
        HttpServer server = serve(q -> "{\"ret\":100030,\"errcode\":40029}");
        try {
            qq = loginByQQ(api, "101");
            // with the app secret, the code from WeChat is exchanged for a token here
            api.login(new JSONObject("{\"type\":\"weixin\"}"));
            next();
            SendAuth.Resp code = new SendAuth.Resp();
            code.code = "C1";
            answerFromWeChat(code);
            weixin = awaitResults();
        } finally {
            graphPort = 0;
            server.stop(0);
        }
        assertEquals("[10004(API内部错误:{\"ret\":100030,\"errcode\":40029})]", qq);
        // WeChat's failed exchange reaches the page with the same error as QQ's.
        assertEquals(qq, weixin);
    }

    /** Signs in through QQ (as O1 with K1) and returns the page's answers once one has come. */
    static String loginByQQ(LightJSAPI api, String appId) throws Exception {
        api.login(new JSONObject("{\"type\":\"qq\"}"));
        Intent toQQ = next();
        assertEquals("com.tencent.mobileqq|" + appId, extras(toQQ, "qq_app_id"));
        // QQ's reply comes as a result to the home activity.
        shadowOf(home).receiveResult(toQQ, Activity.RESULT_OK,
                new Intent().putExtra("qq_response", "{\"openid\":\"O1\",\"access_token\":\"K1\"}"));
        return awaitResults();
    }

    static String awaitResults() throws Exception {
        // Up to 100 rounds of 50 ms, about five seconds, because the user-info request runs off
        // the main thread; the loop stops once any answer is recorded.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        return results();
    }

    /** A local server that answers every request with reply(query); https to *.qq.com goes to it. */
    static HttpServer serve(Function<String, String> reply) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same reply, built from the request's decoded query.
            byte[] body = reply.apply(exchange.getRequestURI().getQuery()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Routing starts only once the server is listening.
        routeQQGraph(server.getAddress().getPort());
        return server;
    }

    /** While graphPort is set, https requests to graph.qq.com and api.weixin.qq.com go to the local server instead. */
    static void routeQQGraph(int port) throws Exception {
        if (!routed) {
            final URL https = new URL("https://localhost/");
            // Only https is taken over; returning null leaves every other protocol to the JVM's
            // default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return graphPort != 0 && u.getHost().endsWith(".qq.com")
                            ? new URL("http://127.0.0.1:" + graphPort + u.getFile()).openConnection()
                            : new URL(https, u.toExternalForm()).openConnection();
                }
            });
            routed = true;
        }
        // Set on every call, so each new server takes the place of the last one's port.
        graphPort = port;
    }
}
