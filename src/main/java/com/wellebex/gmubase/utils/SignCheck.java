/*
 * Checks whether any signing certificate of the running app has a SHA1 digest equal to the
 * expected value. The expected value is normalised once; each signature is hashed, written as
 * uppercase hex and compared. A null expected value, missing signatures or any exception all give
 * false.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Compares the SHA1 of the app's signing certificate with the expected one (hex, colons and case
 * ignored).
 */
public class SignCheck {

    private Context context;
    private String realCer;

    public SignCheck(Context context, String realCer) {
        this.context = context;
        this.realCer = realCer;
    }

    public boolean check() {
        if (realCer == null) {
            return false;
        }
        // Normalises the expected value: "ab:CD:12 " becomes "ABCD12", so it can be compared with
        // the uppercase hex built below.
        String expected = realCer.replace(":", "").trim().toUpperCase();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return false;
            }
            for (Signature signature : info.signatures) {
                // The SHA1 is taken over the certificate bytes from Signature.toByteArray, giving
                // 20 bytes.
                byte[] digest = MessageDigest.getInstance("SHA1").digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    // Each byte becomes two uppercase hex digits, so a 20-byte digest yields a
                    // 40-character string with no separators.
                    hex.append(String.format("%02X", b));
                }
                // One matching signer is enough for true.
                if (hex.toString().equals(expected)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure, such as the package not being found, is logged and falls through to
            // false.
            LogUtils.e("SignCheck", e.getMessage());
        }
        return false;
    }
}
