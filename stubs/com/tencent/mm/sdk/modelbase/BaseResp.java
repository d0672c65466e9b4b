// Stand-in for the WeChat open SDK's BaseResp: WeChat's answer, read from the extras of the Intent it sends back
// (command type, transaction, error code and text, as BaseReq wrote the request's); a missing error code reads as user cancel.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    public static final String KEY_ERR_CODE = "wx_err_code";
    public static final String KEY_ERR_STR = "wx_err_str";

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(BaseReq.KEY_TYPE, getType());
        bundle.putString(BaseReq.KEY_TRANSACTION, transaction);
        bundle.putInt(KEY_ERR_CODE, errCode);
        bundle.putString(KEY_ERR_STR, errStr);
    }

    public void fromBundle(Bundle bundle) {
        transaction = bundle.getString(BaseReq.KEY_TRANSACTION);
        errCode = bundle.getInt(KEY_ERR_CODE, ErrCode.ERR_USER_CANCEL);
        errStr = bundle.getString(KEY_ERR_STR);
    }
}
