package com.wellebex.gmubase.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.wellebex.JSAPI.IPluginCallback;

import org.json.JSONObject;

/**
 * Where WeChat sends the pay answer. WxpayManager hands over its IWXAPI and the page's callback; errCode 0 is a
 * success, any other code a failure with that code and the answer's text.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static IWXAPI mWXAPI;
    private static IPluginCallback mPluginCallback;

    public static void setWXAPI(IWXAPI api) {
        mWXAPI = api;
    }

    public static void setPluginCallback(IPluginCallback callback) {
        mPluginCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWXAPI.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (mPluginCallback == null) {
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            mPluginCallback.sendSuccessInfoJavascript(new JSONObject());
        } else {
            mPluginCallback.sendFailInfoJavascript(null, String.valueOf(resp.errCode), resp.errStr);
        }
    }
}
