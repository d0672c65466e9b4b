package com.wellebex.gmubase.widget;

import static com.wellebex.gmubase.AppDriver.idle;
import static com.wellebex.gmubase.AppDriver.openHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.HybridCore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonWebFragmentTest {

    @Test
    public void pageCallIsAnsweredOnThePage() throws Exception {
        openHome(new JSONObject());
        CommonWebFragment page = (CommonWebFragment) HybridCore.getInstance().getPageManager().getCurrentPage();
        WebView webView = (WebView) page.getView();
        assertTrue(page.isLoading());
        CommonWebFragment.JSBridge bridge = (CommonWebFragment.JSBridge) shadowOf(webView).getJavascriptInterface("WellebexJSBridge");

        // An unknown action answers with error 10002 in info. The quote in the callback id has to
        // come back escaped inside the JavaScript string literal.
        bridge.callNative("foo.bar.run", "{}", "cb\"1");
        idle(0);
        String answer = shadowOf(webView).getLastLoadedUrl();
        String prefix = "javascript:LightJSBridge.callbackFromNative(\"cb\\\"1\",";
        assertTrue(answer, answer.startsWith(prefix));
        JSONObject info = new JSONObject(answer.substring(prefix.length(), answer.length() - 1)).getJSONObject("info");
        assertEquals("10002", info.getString("error_no"));
        assertEquals("参数错误", info.getString("error_info"));

        // the javascript: URL is percent-decoded before it runs, so a % in the answer must stay a %
        bridge.callNative("foo.bar.100%25", "{}", "cb");
        // The URL is decoded once here. The action name must still read 100%25 afterwards, so the
        // answer's % signs must have been encoded in the loaded URL.
        idle(0);
        answer = Uri.decode(shadowOf(webView).getLastLoadedUrl());
        prefix = "javascript:LightJSBridge.callbackFromNative(\"cb\",";
        info = new JSONObject(answer.substring(prefix.length(), answer.length() - 1)).getJSONObject("info");
        assertEquals("unknown action foo.bar.100%25", info.getString("error_extinfo"));
    }
}
