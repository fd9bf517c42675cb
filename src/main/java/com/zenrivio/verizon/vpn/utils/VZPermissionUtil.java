/*
 * Classifies one permission for an activity as accepted, needed, or permanently refused. The
 * special key "AllFilesAccess" is first checked through AllFilesAccessHelper. After that, the
 * normal runtime-permission check runs, and a stored "already asked" flag plus the rationale check
 * separate a first request from a permanent refusal.
 */
package com.zenrivio.verizon.vpn.utils;

import android.app.Activity;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.utils.AllFilesAccessHelper;
import com.zenrivio.utils.PermissionHelper;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.verizon.vpn.storageManager.VpnStorage;

public class VZPermissionUtil {

    public enum PermissionStatus {
        PERMISSION_ACCEPTED(0),
        PERMISSION_NEEDED(1),
        NEVER_ASK_PERMISSION_AGAIN(2);

        private int severity;

        private PermissionStatus(int severity) {
            this.severity = severity;
        }

        public int getSeverity() {
            return severity;
        }
    }

    private static final String logTag = VZPermissionUtil.class.getSimpleName();

    public static PermissionStatus getPermissionStatus(Activity activity, String permission) {
        PermissionStatus status;

        AllFilesAccessHelper accessHelper = new AllFilesAccessHelper(new PermissionHelper());

        // If all-files access is not required, the same string falls through to the ordinary
        // hasPermission check below.
        if (permission.equals("AllFilesAccess")) {
            if (accessHelper.isAccessRequired()) {
                return PermissionStatus.PERMISSION_NEEDED;
            }
        }

        if (!PermissionUtils.hasPermission(activity, permission)) {
            // Before any request, Android's rationale check also returns false, so the stored flag
            // must be checked first. Otherwise a first-time permission would be reported as
            // NEVER_ASK_PERMISSION_AGAIN.
            if (VpnStorage.getInstance(activity).isPermissionAsked()) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    status = PermissionStatus.NEVER_ASK_PERMISSION_AGAIN;
                } else {
                    status = PermissionStatus.PERMISSION_NEEDED;
                }
            } else {
                // This early return skips the debug log, as does the all-files return above.
                return PermissionStatus.PERMISSION_NEEDED;
            }
        } else {
            status = PermissionStatus.PERMISSION_ACCEPTED;
        }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "Permission: " + permission + ". Status: " + status);
        }
        return status;
    }
}
