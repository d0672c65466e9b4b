package com.wellebex.gmubase.Interface;

import android.content.Context;

import com.wellebex.update.ILiveUpdateCallback;

/**
 * The live update module, absent from this program.
 */
public interface ILiveUpdateManager {
    void setLiveUpdateCallback(ILiveUpdateCallback callback);

    void checkLiveUpdateVersion(Context context);
}
