/*
 * Result callback of PermissionsHelper.checkPermission; both methods receive an empty Bundle
 * there.
 */
package com.wellebex.gmubase.utils;

import android.os.Bundle;

public interface PermissionCallBack {
    void onSucessed(Bundle data);

    void onFailed(Bundle data);
}
