/*
 * The callback given to AbstractPushManager.setReceivePushCallBack; both methods carry a Bundle.
 */
package com.wellebex.gmubase.Interface;

import android.os.Bundle;

public interface HLPushReceiveCallBack {
    void onResult(String msgId, Bundle bundle);

    void onAction(String action, Bundle bundle);
}
