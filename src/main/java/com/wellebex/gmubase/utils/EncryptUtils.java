package com.wellebex.gmubase.utils;

import android.content.Context;

import com.wellebex.gmubase.network.LightRequestHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an AES-encrypted file (the licence). The key comes from the app's meta-data
 * LIGHT_LICENSE_KEY; without the file or the key there is nothing to read.
 */
public class EncryptUtils {

    public static String decryptAES(String path, Context context) throws IOException {
        String key = BaseTool.getApplicationMetaData(context, "LIGHT_LICENSE_KEY", "string");
        FileInputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            if (key == null) {
                throw new IOException("no licence key");
            }
            return LightRequestHelper.decrypt(out.toString("UTF-8").trim(), key);
        } finally {
            in.close();
        }
    }
}
