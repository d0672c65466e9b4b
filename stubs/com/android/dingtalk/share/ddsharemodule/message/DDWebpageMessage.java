// Stand-in for the DingTalk share SDK's DDWebpageMessage: a web page link in a share.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public class DDWebpageMessage implements DDMediaMessage.IMediaObject {
    public String mUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("dd_webpage_url", mUrl);
    }
}
