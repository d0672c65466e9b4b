// Stand-in for the DingTalk share SDK's IDDShareApi.
package com.android.dingtalk.share.ddsharemodule;

import android.content.Intent;

import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

public interface IDDShareApi {
    boolean isDDAppInstalled();

    boolean isDDSupportAPI();

    boolean sendReq(SendMessageToDD.Req req);

    boolean handleIntent(Intent intent, IDDAPIEventHandler handler);
}
