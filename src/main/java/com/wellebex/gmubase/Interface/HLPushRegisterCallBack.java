/*
 * The callback of AbstractPushManager.registerPush, handed one string, rid.
 */
package com.wellebex.gmubase.Interface;

public interface HLPushRegisterCallBack {
    void onResult(String rid);
}
