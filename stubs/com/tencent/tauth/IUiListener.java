// Stand-in for the QQ open SDK's IUiListener: hears the QQ app's answer.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
