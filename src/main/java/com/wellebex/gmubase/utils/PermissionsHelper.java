/*
 * Requests only the permissions not yet granted. If none are missing, the callback fires at once
 * and synchronously. Otherwise one tagged, view-less PermissionFragment is found or added to the
 * activity, given the callback, and asked to request the missing ones. Its
 * onRequestPermissionsResult reports success only when every result is granted, and it clears the
 * callback so each request is answered once.
 */
package com.wellebex.gmubase.utils;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions through a headless Fragment of the activity. All granted calls
 * onSucessed, any refused calls onFailed.
 */
public class PermissionsHelper {

    private static final String FRAGMENT_TAG = "gmu_permissions_fragment";
    private static final int REQUEST_CODE = 1;

    public static void checkPermission(FragmentActivity activity, String[] permissions, PermissionCallBack callBack) {
        // Collects only the permissions not yet granted, so already-granted ones aren't asked
        // again.
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With nothing missing, including an empty permissions array, the callback runs at once on
        // the caller's thread and no dialog is shown.
        if (missing.isEmpty()) {
            callBack.onSucessed(new Bundle());
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Reusing the fragment found by its tag keeps repeated calls from stacking several
        // permission fragments on one activity.
        PermissionFragment fragment = (PermissionFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new PermissionFragment();
            // commitNowAllowingStateLoss attaches the fragment synchronously, so it is attached to
            // the activity before requestPermissions runs on the next lines.
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        }
        // Only one callback is held, so a second call before the first answer replaces the first
        // caller's callback.
        fragment.mCallBack = callBack;
        fragment.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    public static class PermissionFragment extends Fragment {

        PermissionCallBack mCallBack;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // Without a pending callback (for example after it was already delivered), the result
            // is ignored; the request code is not checked.
            if (mCallBack == null) {
                return;
            }
            // An empty grantResults, as when the request is interrupted, counts as refused.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            // The field is cleared before the call, so the same result can't reach the callback
            // twice.
            PermissionCallBack callBack = mCallBack;
            mCallBack = null;
            if (granted) {
                callBack.onSucessed(new Bundle());
            } else {
                callBack.onFailed(new Bundle());
            }
        }
    }
}
