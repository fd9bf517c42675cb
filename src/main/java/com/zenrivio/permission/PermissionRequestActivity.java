package com.zenrivio.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.utils.PermissionUtils;

/**
 * The request of a special access that the permission ticks and steps open (DRAW_OVER_OTHER_APPS_REQUEST_ACTION,
 * APP_USAGE_PERMISSION_REQUEST_ACTIVITY, MODIFY_SYSTEM_SETTINGS_PERMISSION_REQUEST): the system's page for
 * it, then RESULT_OK once granted.
 */
public class PermissionRequestActivity extends Activity {
    private boolean overlay;
    private boolean writeSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlay = QuaveVexIntents.DRAW_OVER_OTHER_APPS_REQUEST_ACTION.toString().equals(getIntent().getAction());
        writeSettings = QuaveVexIntents.MODIFY_SYSTEM_SETTINGS_PERMISSION_REQUEST.toString().equals(getIntent().getAction());
        startActivityForResult(overlay || writeSettings
                ? new Intent(overlay ? Settings.ACTION_MANAGE_OVERLAY_PERMISSION : Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()))
                : new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean granted = overlay ? PermissionUtils.canDrawOverlays(this)
                : writeSettings ? PermissionUtils.canWriteSettings(this) : PermissionUtils.hasUsageAccess(this);
        setResult(granted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
