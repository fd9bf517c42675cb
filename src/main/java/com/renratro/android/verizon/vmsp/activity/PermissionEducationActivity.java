package com.renratro.android.verizon.vmsp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;

import com.renratro.android.common.util.PermissionHandler;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.feature.FeatureFlags;

import java.util.List;

/**
 * Explains the runtime permissions before they are requested. Continue and later are handled by
 * listeners given this activity.
 */
public class PermissionEducationActivity extends Activity {
    /**
     * collectMissingPermissions appends to this, so it must hold a mutable list before that runs.
     */
    List<String> permissionsToRequest;
    protected boolean isNewUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(null != this.getIntent()) {
            // Defaults to false when the "newUser" extra is absent.
            isNewUser = this.getIntent().getBooleanExtra("newUser", false);
        }
        setContentView(R.layout.layout_androidm_permission_education);
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

        final Button continueButton = findViewById(R.id.button_continue);
        final Button laterButton = findViewById(R.id.button_later);
        continueButton.setOnClickListener(new ContinueListener(this));
        laterButton.setOnClickListener(new LaterClickListener(this));
    }

    /**
     * Adds one manifest permission per missing group, in the order SMS, contacts, storage,
     * location. Granted groups are skipped, and a repeated call appends the same entries again.
     */
    final void collectMissingPermissions() {
        PermissionHandler permissionHandler = PermissionHandler.getInstance(getApplicationContext());

        if(!permissionHandler.hasPermission(PermissionHandler.PermissionList.PERMISSION_SMS)) {
            permissionsToRequest.add(Manifest.permission.READ_SMS);
        }

        if(!permissionHandler.hasPermission(PermissionHandler.PermissionList.PERMISSION_CONTACT)) {
            permissionsToRequest.add(Manifest.permission.READ_CONTACTS);
        }

        if(!permissionHandler.hasPermission(PermissionHandler.PermissionList.PERMISSION_STORAGE)) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if(!permissionHandler.hasPermission(PermissionHandler.PermissionList.PERMISSION_LOCATION)) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Whatever the grant results are, feature flags are then set from stored preferences and the
     * next screen opens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3333: {
                for(int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED
                            || grantResults[i] != PackageManager.PERMISSION_DENIED) {
                    }
                }
                break;
            }
        }

        VerizonAppPrefs appPrefs = (VerizonAppPrefs)VerizonAppPrefs.getInstance(getApplicationContext());

        // Flags are only turned on here, never off.
        if(appPrefs.isAutoBackupEnabled())
            FeatureFlags.setEnabled(6, true);

        if(appPrefs.isRecentEventsEnabled())
            FeatureFlags.setEnabled(3, true);

        if(appPrefs.isLocationEnabled())
            FeatureFlags.setEnabled(4, true);

        // This screen finishes even when no next activity is found.
        openNextScreen();
        this.finish();
    }

    /**
     * Does nothing when SubscriptionUtil returns no next activity.
     */
    protected void openNextScreen() {
        Class activityClass = SubscriptionUtil
                .getNextActivityClass(getApplicationContext());

        if (activityClass != null) {
            startActivity(new Intent(getApplicationContext(), activityClass));
        }
    }
}
