/*
 * Small Android helpers: converting dp to pixels by the screen density, turning an image file into
 * a drawable (null when the file is missing or can't be decoded), and showing a short toast.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

public class GmuUtils {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating: 1 dp at
        // density 1.5 gives 1.5 + 0.5 = 2.0, so 2 px rather than 1.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The image file at path as a drawable; null when there is none.
     */
    public static Drawable getDrawable(Context context, String path) {
        // An empty or null path, or a file that doesn't exist, returns null before any decoding is
        // attempted.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // BitmapFactory.decodeFile returns null for a file it can't decode, and that null is
        // passed on.
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
