// Stand-in for the DingTalk share SDK's SendMessageToDD: a share request and DingTalk's answer ("dd_err_code",
// "dd_err_str" in the Intent it sends back).
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public class SendMessageToDD {

    public static class Req {
        public DDMediaMessage mMediaMessage;

        public void toBundle(Bundle bundle) {
            if (mMediaMessage != null) {
                mMediaMessage.toBundle(bundle);
            }
        }
    }

    public static class Resp {
        public int mErrCode;
        public String mErrStr;

        public void fromBundle(Bundle bundle) {
            mErrCode = bundle.getInt("dd_err_code");
            mErrStr = bundle.getString("dd_err_str");
        }
    }
}
