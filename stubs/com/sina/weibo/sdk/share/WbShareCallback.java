// Stand-in for the Weibo SDK's WbShareCallback: hears Weibo's share answer.
package com.sina.weibo.sdk.share;

public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
