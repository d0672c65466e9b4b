package com.wellebex.gmubase.Interface;

import android.content.Context;

import com.wellebex.update.IOnlineUpdateCallback;

/**
 * The online update module, absent from this program.
 */
public interface IOnlineUpdateManager {
    void setOnlineUpdateCallback(IOnlineUpdateCallback callback);

    void checkApplicationVersion(Context context);
}
