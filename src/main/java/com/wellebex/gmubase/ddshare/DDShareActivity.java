/*
 * Opens only to pass its launching intent to the DingTalk share API with itself as the event
 * handler, then finishes at once.
 */
package com.wellebex.gmubase.ddshare;

import android.app.Activity;
import android.os.Bundle;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.wellebex.sharegmu.widget.DingDingShareWidget;

/**
 * Where DingTalk sends the share answer; its code goes to DingDingShareWidget.
 */
public class DDShareActivity extends Activity implements IDDAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DDShareApiFactory.createDDShareApi(this, null, false).handleIntent(getIntent(), this);
        // Finishing inside onCreate, right after handleIntent, keeps the activity from staying on
        // screen.
        finish();
    }

    @Override
    public void onResp(SendMessageToDD.Resp resp) {
        // Only the response's error code is passed on; DingDingShareWidget decides what it means.
        DingDingShareWidget.callBackFromDD(resp.mErrCode);
    }
}
