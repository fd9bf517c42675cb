/*
 * An Android activity that asks the user to grant device admin rights and then hands off to an
 * uninstall-protection screen. On its first resume it posts a message to its handler, which builds
 * the admin-request intent with an explanation chosen by OS version and feature state, then starts
 * that request for a result. When the activity resumes after that screen, it starts the
 * uninstall-protection action with a dialog id that reflects whether admin is now enabled, and
 * finishes. Window flags let it show over the lock screen and wake the display.
 */
package com.ixsarix.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.WindowManager;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceAdminManager;
import com.ixsarix.utils.Constants;

public class DeviceAdminLauncherActivity extends BaseActivity implements ActionBarListener {
    private static String TAG = DeviceAdminLauncherActivity.class.getSimpleName();
    private Dialog dialog = null;

    /**
     * The request runs from a queued message, so it is handled after the current onResume call
     * returns rather than inside it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String appName = getResources().getString(R.string.app_short_name);
            String deviceAdminReason = "";
            // Below Android N the app's short name is formatted into the reason; from N on the
            // string is used as is, with a variant picked by whether the EMugshot feature is
            // enabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                deviceAdminReason = String.format(getString(R.string.ws_device_admin_reason), appName);
            } else {
                if (WSFeatureConfig.EMugshot.isEnabled(getApplicationContext())) {
                    deviceAdminReason = getString(R.string.ws_device_admin_reason);
                } else {
                    deviceAdminReason = getString(R.string.ws_device_admin_reason_no_capturecam);
                }
            }
            Intent adminIntent = DeviceAdminManager.getInstance(DeviceAdminLauncherActivity.this)
                    .buildAdminIntent(Html.fromHtml(deviceAdminReason));
            Logger.debug(TAG, "enableWSAdmin");
            startActivityForResult(adminIntent, 0);
            // This flag makes the next onResume, on return from the admin screen, take the
            // hand-off branch instead of asking again.
            launchedAdminSettings = true;
            super.handleMessage(msg);
        }
    };
    private boolean launchedAdminSettings = false;

    /**
     * Ends the activity once a dialog using this listener is cancelled.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            Logger.debug(TAG, "onCancelListener::onCancel");
            finish();
        }
    };

    /**
     * Cancels the stored dialog if one is set, null-checked because the field starts and is reset
     * to null.
     */
    private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Logger.debug(TAG, "okClickListener::onClick");
            if (DeviceAdminLauncherActivity.this.dialog != null) {
                DeviceAdminLauncherActivity.this.dialog.cancel();
            }
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(com.zenrivio.ixsarix.resources.R.layout.device_admin_launcher);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // setFinishOnTouchOutside exists only above GINGERBREAD_MR1; it stops taps outside the
        // window from closing it.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            setFinishOnTouchOutside(false);
        }
    }

    @Override
    protected void onDestroy() {
        dialog = null;
        launchedAdminSettings = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.debug(TAG, "resume");
        // A false flag means the admin request has not been started yet for this instance.
        if (!launchedAdminSettings) {
            handler.sendEmptyMessage(0);
        } else {
            // show the uninstall protection alert matching the admin state
            Intent intent = new Intent("com.ixsarix.show_uninstall_protection");
            if (!DeviceAdminManager.getInstance(this).isEnabled()) {
                intent.putExtra("uninstall.protection.dialog.id", Constants.DialogID.UNINSTALL_PROTECTION_NOT_ACTIVATED.getID());
            } else {
                intent.putExtra("uninstall.protection.dialog.id", Constants.DialogID.UNINSTALL_PROTECTION_ACTIVATED.getID());
            }
            startActivity(intent);
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed");
        // The default back handling finishes the activity; any stored dialog is cancelled
        // afterwards.
        super.onBackPressed();
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
