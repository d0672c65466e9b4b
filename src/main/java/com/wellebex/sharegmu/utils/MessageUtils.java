/*
 * Shows user messages, either a short toast or an alert dialog with one positive button that runs
 * the given listener.
 */
package com.wellebex.sharegmu.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * @desc 提示信息
 */
public class MessageUtils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Arguments come as message, listener, title, button, unlike the builder's title-first order.
     */
    public static void showDialog(Context context, String message, DialogInterface.OnClickListener listener, String title, String button) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, listener)
                .show();
    }
}
