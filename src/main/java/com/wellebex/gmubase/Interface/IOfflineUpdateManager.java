package com.wellebex.gmubase.Interface;

import android.content.Context;

/**
 * The offline update module, absent from this program.
 */
public interface IOfflineUpdateManager {
    void fullPackUpdate(Context context);
}
