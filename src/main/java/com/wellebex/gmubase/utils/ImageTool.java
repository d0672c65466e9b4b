/*
 * Three ways to get a Bitmap: download it over HTTP, decode a Base64 string, or read an icon from
 * the GMU icon directory that GmuManager resolves. The first two return null instead of throwing
 * when the source can't be read or decoded.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.wellebex.gmubase.manager.GmuManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageTool {

    /**
     * Downloads an image; null when it can't be had.
     */
    public static Bitmap getImageFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading are each capped at 5 seconds, so a stalled server ends in an
            // exception and a null result.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status other than 200 gives null, redirects and 204 included.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Every failure (a bad URL, a timeout, an I/O error) is only logged, and the caller
            // gets null.
            LogUtils.e("ImageTool", e.getMessage());
            return null;
        } finally {
            // This runs on every path, including the early null return, so the connection is
            // always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static Bitmap base64ToBitmap(String base64) {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which becomes
            // null; valid Base64 that isn't an image still yields null from decodeByteArray.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * An icon of the GMU icon folder by name (with or without ".png").
     */
    public static Bitmap getImageFromGmuIconFolder(Context context, String name) {
        // Strips one trailing ".png": "logo.png" becomes "logo" and "logo" stays as it is; a null
        // name throws.
        String icon = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        return BitmapFactory.decodeFile(GmuManager.getInstance().getGMUIconDirectory(icon));
    }
}
