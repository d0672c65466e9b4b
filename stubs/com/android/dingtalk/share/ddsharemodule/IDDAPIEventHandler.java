// Stand-in for the DingTalk share SDK's event handler: receives DingTalk's answers.
package com.android.dingtalk.share.ddsharemodule;

import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

public interface IDDAPIEventHandler {
    void onResp(SendMessageToDD.Resp resp);
}
