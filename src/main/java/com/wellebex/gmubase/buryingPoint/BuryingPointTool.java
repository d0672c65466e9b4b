package com.wellebex.gmubase.buryingPoint;

import android.content.Context;

import com.wellebex.gmubase.utils.LogUtils;

import java.util.HashMap;

/**
 * App events; there is no analytics server, so each event is recorded in the log.
 */
public class BuryingPointTool {

    private static BuryingPointTool mInstance = null;

    public static synchronized BuryingPointTool getInstance() {
        if (mInstance == null) {
            mInstance = new BuryingPointTool();
        }
        return mInstance;
    }

    public void appEventBuryingPoint(Context context, String eventId, HashMap<String, String> params) {
        LogUtils.d("BuryingPoint", eventId + " " + params);
    }
}
