/*
 * Asks the user to make the app a device administrator through the system activation screen, then
 * closes when that screen returns.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.receiver.DeviceManagerSettingsReceiver;

public class StartDeviceAdminActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ComponentName devAdminRecdReceiver = new ComponentName(this, DeviceManagerSettingsReceiver.class);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			final int settingsAdminStatus = ActionCounter.getAdminStatus(this.getApplicationContext(), DeviceManagerSettingsReceiver.class);
			// On Froyo and newer, an admin status of 2 or 0 causes the receiver component to be
			// enabled before the request is made.
			if ((settingsAdminStatus == 2 || settingsAdminStatus == 0)) {
				ActionCounter.enableComponent(getApplicationContext(), DeviceManagerSettingsReceiver.class.getName());
			}

		}

		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		String explanation = getString(R.string.device_admin_text_activate);
		// The receiver named here is the admin component being activated; the explanation string
		// is shown on the system screen.
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, devAdminRecdReceiver);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
		startActivityForResult(intent, 1);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the activation screen, and the activity finishes whether or not the
		// user accepted.
		if (1 == requestCode) {
			finish();
		}
	}
}
