/*
 * Requests every permission that PermissionUtils reports as denied, and closes itself once the
 * permission manager finds nothing missing. onCreate reads the optional "launched_frm" extra. When
 * that extra is non-empty, it reports the denied permissions before asking and reports the grant
 * results after. If nothing is missing, it finishes without asking; otherwise the result callback
 * may show a tip and then finishes. onResume repeats the missing check, so coming back with
 * everything granted also closes the screen.
 */
package com.zenrivio.permission.reminders;

import android.os.Bundle;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.MessageToast;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.utils.PermissionManager;
import com.zenrivio.utils.PermissionUtils;

public class PhonePermissionReqActivity extends BaseActivity implements ActionBarListener {

    private PermissionManager permissionManager;
    /**
     * Starts empty so the isEmpty checks below skip all reporting when the intent carries no
     * "launched_frm" extra.
     */
    private String launchedFrom = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        permissionManager = new PermissionManager(this);

        // Computed once and reused for the request and both reports, so the report after the
        // result covers exactly the permissions that were asked for.
        final String [] permissions = PermissionUtils.getDeniedPermissions(this);

        if(getIntent().hasExtra("launched_frm"))
        {
            launchedFrom = getIntent().getStringExtra("launched_frm");
        }

        if(!launchedFrom.isEmpty())
        {
            // This first report passes null as the grant results, since no request has been made
            // yet.
            PermissionUtils.reportPermissions(this,launchedFrom,permissions,null);
        }

        // Finishing and returning here ensures the permission request below is only made when
        // something is still missing.
        if(!permissionManager.hasMissingPermissions())
        {
            finish();
            return;
        }

        requestPermissions(permissions, new PermissionResultListener() {
            @Override
            public void onRequestPermissionsResult(String[] permissionStrings,
                                                   boolean[] accessGranted, String[] extraKyes, boolean[] extraValues) {
                if(Logger.isLoggable("PhonePermissionReqActivity",3)){
                    Logger.d("PhonePermissionReqActivity","in call to on permission result PhonePermissionReqActivity");
                }
                if(!launchedFrom.isEmpty()) {
                    // Only the first extra value decides whether the no-permissions tip is shown;
                    // accessGranted is passed to the report as it arrives.
                    boolean phoneGranted = extraValues[0];
                    if (!phoneGranted) {
                        MessageToast.makeText(PhonePermissionReqActivity.this, getString(R.string.ws_no_permissions_tips), 1).show();
                    }
                    PermissionUtils.reportPermissions(PhonePermissionReqActivity.this, launchedFrom, permissions, accessGranted);
                }
                    // Runs whether or not reporting happened, so the screen closes after any
                    // result, even with an empty launchedFrom.
                    finish();
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        //checking permission manager every time the activity resumes
        //if no permission is missing anymore, just finish the activity
        if(!permissionManager.hasMissingPermissions())
        {
            finish();
        }
    }

}
