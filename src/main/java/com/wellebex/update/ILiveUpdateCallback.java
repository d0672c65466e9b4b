/*
 * Receives the integer result code of a live update.
 */
package com.wellebex.update;

public interface ILiveUpdateCallback {
    void onLiveUpdateResult(int resultCode);
}
