/*
 * Receives the integer result code of an online update.
 */
package com.wellebex.update;

public interface IOnlineUpdateCallback {
    void onOnlineUpdateResult(int resultCode);
}
