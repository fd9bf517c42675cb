package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.renratro.android.common.util.PermissionHandler;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.psscore.utils.ConfigurationManager;

/**
 * Guides the user through granting permissions in system settings.
 */
public class PermissionSetupGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_steps_to_grant_permission);
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

        Button settingsButton = findViewById(R.id.go_to_settings);
        settingsButton.setOnClickListener(new SettingsGuideClickListener(this));
    }

    @Override
    public void onBackPressed() {
        // Back reports result code 301, matching PermissionDenyContinueActivity.
        setResult(301);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume so the guide closes on return from settings once the phone
        // permission is granted. This applies only when the "Android_M_Permission" setting is
        // true, and it defaults to false.
        if (ConfigurationManager.getInstance().get("Android_M_Permission", Boolean.class,
                false)) {

            PermissionHandler handler = PermissionHandler.getInstance(getApplicationContext());
            if (handler.hasPermission(PermissionHandler.PermissionList.PERMISSION_PHONE)) {
                finish();
            }
        }
    }
}
