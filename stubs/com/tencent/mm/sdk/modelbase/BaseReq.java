// Stand-in for the WeChat open SDK's BaseReq: a request the app hands to WeChat, written into the Intent's extras.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public static final String KEY_TYPE = "wx_command_type";
    public static final String KEY_TRANSACTION = "wx_transaction";

    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_TYPE, getType());
        bundle.putString(KEY_TRANSACTION, transaction);
    }
}
