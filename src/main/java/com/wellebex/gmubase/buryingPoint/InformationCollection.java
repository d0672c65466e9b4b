package com.wellebex.gmubase.buryingPoint;

import com.wellebex.gmubase.utils.LogUtils;

import java.util.HashMap;

/**
 * Collected events; there is no analytics server, so each event is recorded in the log.
 */
public class InformationCollection {

    private static InformationCollection mInstance = null;

    public static synchronized InformationCollection getInstance() {
        if (mInstance == null) {
            mInstance = new InformationCollection();
        }
        return mInstance;
    }

    public void sendEvent(String eventId, HashMap<String, String> params) {
        LogUtils.d("InformationCollection", eventId + " " + params);
    }
}
