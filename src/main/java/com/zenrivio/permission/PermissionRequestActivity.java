package com.zenrivio.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.utils.PermissionUtils;

/**
 * The request of a special access that the permission ticks open (DRAW_OVER_OTHER_APPS_REQUEST_ACTION,
 * APP_USAGE_PERMISSION_REQUEST_ACTIVITY): the system's page for it, then RESULT_OK once granted.
 */
public class PermissionRequestActivity extends Activity {
    private boolean overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlay = QuaveVexIntents.DRAW_OVER_OTHER_APPS_REQUEST_ACTION.toString().equals(getIntent().getAction());
        startActivityForResult(overlay
                ? new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))
                : new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean granted = overlay ? PermissionUtils.canDrawOverlays(this) : PermissionUtils.hasUsageAccess(this);
        setResult(granted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
