/*
 * Adapts a shared device-admin request screen by supplying its layout, activate button, text id
 * and next screen, and by defining what happens on decline or on a returned result. The
 * "setup_complete" extra is read before the base onCreate runs, and launchNextActivity passes it
 * on to the next screen.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.NotificationUtil;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

public class DeviceManagerSettingsActivity extends com.renratro.android.common.activity.DeviceManagerSettingsActivity
{
	private VerizonAppPrefs prefs;
	private boolean setupComplete;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so these fields are already filled in if the base onCreate
		// calls the overridden hooks.
		prefs = (VerizonAppPrefs) AppSettings.getInstance(getApplicationContext());

		Bundle bundle = getIntent().getExtras();
		if(null != bundle)
		{   
			// Defaults to false when the extra is absent.
			setupComplete = bundle.getBoolean("setup_complete");
		}
		
		super.onCreate(savedInstanceState);
        
		// Set UI
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.device_administrator_request_access_layout;
	}

	@Override
	protected Button getActivateButton()
	{
		return findViewById(R.id.create_device_admin_settings);
	}

	@Override
	protected Class<?> getNextActivityClass()
	{
		return SubscriptionUtil.getNextActivityClass(getApplicationContext());
	}

	@Override
	protected int getActivateTextId()
	{
		return R.string.device_admin_text_activate;
	}

	@Override
	protected void onDeclined()
	{
		// Declining posts a notification through NotificationUtil with the fixed arguments shown
		// and no extra data.
		NotificationUtil.showNotification(getApplicationContext(), -269488145, 4, null);
	}	

	@Override
	protected void launchNextActivity()
	{
		Intent newActivityIntent = new Intent(getApplicationContext(), getNextActivityClass());

		if(setupComplete)
		{
			newActivityIntent.putExtra("setup_complete", true);
		}

		// CLEAR_TOP is set, the next screen is started with request code 1000, and this screen
		// finishes right away.
		newActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(newActivityIntent, 1000);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// These three checks are independent. A result for request code 1 launches the next screen
		// even when it was canceled, and a canceled result also calls onDeclined.
		switch (requestCode)
		{
			case 1:
				launchNextActivity();
				break;
		}

		if(resultCode == RESULT_CANCELED)
		{
			onDeclined();
		}
		
	    // Result code 2000 is passed back to this screen's caller with the same data, and this
	    // screen then closes.
	    if(resultCode == 2000)
	    {
	       setResult(2000, data);
	       finish();
	    }
	}
}
