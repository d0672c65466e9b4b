/*
 * Looks up resources of the app's own package by name; a name with no match gives id 0.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Resources looked up by name in the app's package.
 */
public class ResUtil {

    public static int getID(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // An unknown name gives an empty string rather than throwing.
        return id == 0 ? "" : context.getString(id);
    }

    public static Drawable getDrawable(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // An unknown name gives null; a known one is loaded through Resources.getDrawable.
        return id == 0 ? null : context.getResources().getDrawable(id);
    }
}
