/*
 * Prepares share images: writes a bitmap to a PNG file, shrinks one until its JPEG encoding fits a
 * size limit, and encodes one as JPEG bytes, which is also how getZoomImage measures size.
 */
package com.wellebex.sharegmu.utils;

import android.graphics.Bitmap;

import com.wellebex.gmubase.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @desc 分享图片处理
 */
public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * 保存为 PNG 文件
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        File file = new File(path);
        // Creates missing parent directories; if that fails, the FileOutputStream below throws and
        // the method returns false.
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtils.e(TAG, "saveBitmapToFile: " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 按比例缩小，使 JPEG 大小不超过 maxKb (KB)。没有图片时返回 null。
     */
    public static Bitmap getZoomImage(Bitmap bitmap, double maxKb) {
        if (bitmap == null) {
            return null;
        }
        // Size is measured as a quality-90 JPEG without recycling, since the bitmap may be
        // returned unchanged.
        double kb = bitmapToByteArray(bitmap, false).length / 1024.0;
        if (kb <= maxKb) {
            return bitmap;
        }
        // Both sides shrink by the square root so the area, and roughly the byte count, shrinks by
        // kb/maxKb: 400 KB with a 100 KB limit gives scale 2, so 800x600 becomes 400x300. The
        // result is not measured again.
        double scale = Math.sqrt(kb / maxKb);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() / scale)),
                Math.max(1, (int) (bitmap.getHeight() / scale)), true);
    }

    /**
     * JPEG 字节；needRecycle 为 true 时随后回收图片。没有图片时返回 null。
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
