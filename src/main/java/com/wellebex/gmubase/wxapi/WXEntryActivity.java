/*
 * Receives WeChat's answers to login and share requests and routes them by type. onCreate hands
 * the launching intent to the WeChat API, which delivers the answer to onResp, then finishes at
 * once, so the activity shows nothing. A successful auth answer passes its code to WeiXinLogin. A
 * share answer goes with its error code, whatever it is, to the timeline widget or the chat widget
 * according to its scene.
 */
package com.wellebex.gmubase.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wellebex.sharegmu.login.WeiXinLogin;
import com.wellebex.sharegmu.widget.FriendsCircleShareWidget;
import com.wellebex.sharegmu.widget.WeiXinShareWidget;

/**
 * Where WeChat sends its login and share answers: a login code goes to WeiXinLogin, a share result to the widget
 * of the scene it was shared to.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // Failed or cancelled logins are dropped, so WeiXinLogin hears only of success.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                WeiXinLogin.callBackFromWXEntryActivity(((SendAuth.Resp) resp).code);
            }
        } else if (resp instanceof SendMessageToWX.Resp) {
            // Any scene other than the timeline goes to WeiXinShareWidget.
            if (((SendMessageToWX.Resp) resp).scene == SendMessageToWX.Req.WXSceneTimeline) {
                FriendsCircleShareWidget.callBackFromCircle(resp.errCode);
            } else {
                WeiXinShareWidget.callBackFromWXEntry(resp.errCode);
            }
        }
    }
}
