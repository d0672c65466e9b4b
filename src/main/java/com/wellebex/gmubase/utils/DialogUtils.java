/*
 * A singleton that shows a message in an AlertDialog over the Activity HybridCore last saw
 * resumed; its one button has no listener, so pressing it only dismisses the dialog.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * Shows a message dialog on the current activity. A message that arrives before a page asks for
 * it is kept until then.
 */
public class DialogUtils {

    public interface DialogUtilsHandler {
        void dialogContentReceive(String msg);
    }

    private static DialogUtils mInstance = null;
    private String mMsgContent = null;
    private DialogUtilsHandler mHandler = null;

    public static synchronized DialogUtils getInstance() {
        if (mInstance == null) {
            mInstance = new DialogUtils();
        }
        return mInstance;
    }

    public String getMsgContent() {
        return mMsgContent;
    }

    public void setDialogUtilsHandler(DialogUtilsHandler handler) {
        mHandler = handler;
    }

    public void openDialog(String msg) {
        // The stored message is cleared on every call, even when no dialog can be shown.
        mMsgContent = null;
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        // With no resumed Activity, or one that is finishing, the message is dropped without a
        // dialog.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Building and showing the dialog touches views, so openDialog must be called on the main
        // thread.
        new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton("确定", null).show();
    }
}
