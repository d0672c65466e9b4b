package com.wellebex.gmubase.Interface;

/**
 * The push module's entry. No push module is part of this program, so getInstance() gives null
 * and its callers skip push.
 */
public abstract class AbstractPushManager {

    private static AbstractPushManager mInstance = null;

    public static AbstractPushManager getInstance() {
        return mInstance;
    }

    public abstract void registerPush(HLPushRegisterCallBack callBack);

    public abstract void setReceivePushCallBack(HLPushReceiveCallBack callBack);

    public abstract boolean isStop();

    public abstract void startPushService();

    public abstract void stopPushService();
}
