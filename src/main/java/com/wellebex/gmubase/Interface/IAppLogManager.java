package com.wellebex.gmubase.Interface;

/**
 * The app-log module, absent from this program.
 */
public interface IAppLogManager {
    String getLogTaskId();
}
