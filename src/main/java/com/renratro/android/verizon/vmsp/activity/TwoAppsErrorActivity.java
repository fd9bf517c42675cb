/*
 * Shows an error screen with one of two layouts, chosen by the boolean extra
 * old_device_admin_enabled, which reads as false when the extras or the key are missing. Each
 * branch makes its own layout visible and hides the other, puts a clickable link inside the
 * uninstall message with its own listener class, and picks the relaunch text by whether setup is
 * complete in the app preferences. uninstallOwnPackage opens the system uninstall prompt for a
 * fixed package and closes this activity.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.view.LinkHelper;

public class TwoAppsErrorActivity extends Activity {
	private VerizonAppPrefs prefs;
	/**
	 * Set only from the extras; it defaults to false, which selects the regular layout.
	 */
	private boolean oldDeviceAdminEnabled;
	private LinearLayout adminLayout;
	private LinearLayout regularLayout;
	private TextView adminErrorText;
	private TextView errorText;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.two_apps_installed_error);
        setRequestedOrientation(ScreenUtil.getOrientation(this.getApplicationContext()));
		// The settings singleton is cast to the app's own preferences type to reach
		// isSetupComplete; the cast fails if the singleton is of another type.
		prefs = (VerizonAppPrefs)AppSettings.getInstance(getApplicationContext());
		
		Bundle extras = getIntent().getExtras();
        if (null != extras) {
        	oldDeviceAdminEnabled = extras.getBoolean("old_device_admin_enabled");
        }
        
        adminLayout = findViewById(R.id.twoapps_error_withdeviceadmin);
        regularLayout = findViewById(R.id.twoapps_error);
        if (true == oldDeviceAdminEnabled) {
        	adminLayout.setVisibility(View.VISIBLE);
        	regularLayout.setVisibility(View.GONE);
        	
        	adminErrorText = findViewById(R.id.twoapp_error_uninstall_oldapp_withadmin_text);
        	// setLinkText and setLink are given the same link string resource and color, so the
        	// click target attached by setLink matches the link text set just before it.
        	AppStateUtil.setLinkText(this, adminErrorText, R.string.two_app_error_uninstall_old_app_with_admin_text,
        			R.string.two_app_error_uninstall_old_app_link, getResources().getColor(R.color.COLOR_LINK), false);
            LinkHelper.setLink(adminErrorText, getString(R.string.two_app_error_uninstall_old_app_link), 
            		getResources().getColor(R.color.COLOR_LINK), new AdminUninstallListener(this));
            
            TextView relaunchAdminText = findViewById(R.id.twoapp_error_admin_relaunch_newapp_text);
            // Setup-complete and not-yet-complete states get different relaunch instructions.
            if (prefs.isSetupComplete()) {
            	relaunchAdminText.setText(R.string.two_app_error_admin_relaunch_setup_complete_newapp_text);
            } else {
            	relaunchAdminText.setText(R.string.two_app_error_admin_relaunch_newapp_text);
            }
        } else {
        	adminLayout.setVisibility(View.GONE);
        	regularLayout.setVisibility(View.VISIBLE);
        	
        	errorText = findViewById(R.id.twoapp_error_uninstall_oldapp_text);
        	AppStateUtil.setLinkText(this, errorText, R.string.two_app_error_uninstall_old_app_text,
        			R.string.two_app_error_uninstall_old_app_link, getResources().getColor(R.color.COLOR_LINK), false);
            // This branch attaches UninstallListener, while the admin branch attaches
            // AdminUninstallListener.
            LinkHelper.setLink(errorText, getString(R.string.two_app_error_uninstall_old_app_link), 
            		getResources().getColor(R.color.COLOR_LINK), new UninstallListener(this));
            
            TextView relaunchText = findViewById(R.id.twoapp_error_relaunch_newapp_text);
            if (prefs.isSetupComplete()) {
            	relaunchText.setText(R.string.two_app_error_relaunch_newapp_setup_complete_newapp_text);
            } else {
            	relaunchText.setText(R.string.two_app_error_relaunch_newapp_text);
            }
        }
	}
    
    final void uninstallOwnPackage() {
		// ACTION_DELETE with a package: URI opens the platform uninstall prompt, which the user
		// must confirm. finish removes this screen whatever the user chooses there.
		Uri packageUri = Uri.parse("package:com.renratro.android.verizon.vmsp");
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
		startActivity(uninstallIntent);
		finish();
	}
}
