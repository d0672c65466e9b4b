/*
 * Shows a GMU's start page in a WebView and lets that page call native handlers. onCreateView
 * builds the WebView, registers JSBridge and loads the URL found through GmuManager from the
 * fragment arguments; page start and finish events set mLoading and notify the loading listener. A
 * bridge call from JavaScript is posted to the main thread, where callNative finds the handler
 * class by reflection, gives it a callback tied to the call's id and invokes the named method,
 * reporting failures to the page with code 10002 or 10004.
 */
package com.wellebex.gmubase.widget;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.plugin.ClassUtil;
import com.wellebex.plugin.WellebexJSBridgeCallback;

import org.json.JSONObject;

/**
 * A web page of a GMU. Its page calls native code through the bridge object "WellebexJSBridge":
 * callNative(action, paramsJson, callbackId) runs the action's handler, which answers through
 * WellebexJSBridgeCallback.
 */
public class CommonWebFragment extends Fragment {

    public interface OnPageLoadingListener {
        void onLoading(boolean isloading);
    }

    public interface TabBarStatusListener {
        void setStatus(int status);
    }

    public static final String JS_BRIDGE_NAME = "WellebexJSBridge";

    /**
     * Created in onCreateView, and also given to each call's callback as the view to answer into.
     */
    private WebView mWebView;
    /**
     * True from the moment a URL is loaded until the page finishes.
     */
    private boolean mLoading = false;
    private OnPageLoadingListener mPageLoadingListener;
    private TabBarStatusListener mTabBarStatusListener;
    /**
     * Handler on the main looper, used to move bridge calls off the WebView's JavaScript thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        // JavaScript must be enabled for the page to reach the bridge object at all.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // The page sees this object as the global named WellebexJSBridge.
        mWebView.addJavascriptInterface(new JSBridge(), JS_BRIDGE_NAME);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start, including navigations inside the page, marks loading and
                // notifies the listener.
                setLoading(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setLoading(false);
            }
        });
        String url = getPageUrl();
        if (url != null && url.length() > 0) {
            // mLoading is set before loadUrl so isLoading is true at once; the listener hears
            // nothing until onPageStarted.
            mLoading = true;
            mWebView.loadUrl(url);
        }
        return mWebView;
    }

    /**
     * The URL this page loads: its GMU's web page.
     */
    private String getPageUrl() {
        Bundle args = getArguments();
        // Without arguments the lookup runs with a null GMU URL.
        String gmuUrl = args == null ? null : args.getString(GmuManager.BUNDLE_KEY_GMU_URL);
        GmuConfig config = GmuManager.getInstance().getGmuConfigOfUrl(gmuUrl);
        // No config means a null URL, and onCreateView then loads nothing.
        return config == null ? null : config.getStartPage();
    }

    /**
     * Keeps the flag and the listener in step; with no listener, only the flag changes.
     */
    private void setLoading(boolean loading) {
        mLoading = loading;
        if (mPageLoadingListener != null) {
            mPageLoadingListener.onLoading(loading);
        }
    }

    public boolean isLoading() {
        return mLoading;
    }

    public void setPageLoadingListener(OnPageLoadingListener listener) {
        mPageLoadingListener = listener;
    }

    public void setTabBarStatusListener(TabBarStatusListener listener) {
        mTabBarStatusListener = listener;
    }

    /**
     * Runs a page's call on the main thread: the handler class of the action, a new instance given
     * the callback, then the method named by the action's last part with the params.
     */
    void callNative(String action, String params, String callbackId) {
        // The callback ties the answer to the page's callbackId and this WebView, so every outcome
        // below is reported through it.
        IPluginCallback callback = new WellebexJSBridgeCallback(callbackId, mWebView);
        try {
            String className = ClassUtil.getClassFromName(action);
            // An action that ClassUtil doesn't map to a class is reported as error 10002.
            if (className == null) {
                callback.sendFailInfoJavascript(null, "10002", "unknown action " + action);
                return;
            }
            Class<?> cls = Class.forName(className);
            // A new handler instance is created for each call, so handlers keep no state between
            // calls; newInstance needs a public no-arg constructor.
            Object handler = cls.newInstance();
            // Every handler class must have setPluginCallback(IPluginCallback); without it a
            // NoSuchMethodException ends in error 10002.
            cls.getMethod("setPluginCallback", IPluginCallback.class).invoke(handler, callback);
            // The method name is the text after the last dot: "device.getInfo" calls getInfo, and
            // an action without a dot is used whole.
            String method = action.substring(action.lastIndexOf('.') + 1);
            // Null or empty params become an empty object; malformed JSON throws and is reported
            // as error 10004.
            JSONObject param = params == null || params.length() == 0 ? new JSONObject() : new JSONObject(params);
            cls.getMethod(method, JSONObject.class).invoke(handler, param);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            callback.sendFailInfoJavascript(null, "10002", "unknown action " + action);
        } catch (Exception e) {
            LogUtils.e("CommonWebFragment", action + ": " + e);
            // Other failures, including exceptions thrown inside the handler, are sent as error
            // 10004; String.valueOf turns a null message into "null".
            callback.sendFailInfoJavascript(null, "10004", String.valueOf(e.getMessage()));
        }
    }

    public class JSBridge {

        @JavascriptInterface
        public void callNative(final String action, final String params, final String callbackId) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CommonWebFragment.this.callNative(action, params, callbackId);
                }
            });
        }
    }
}
