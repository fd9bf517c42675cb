/*
 * Activity that inflates the wifi protection clear-list layout with no title bar, takes its
 * orientation from ScreenUtil, and hands clicks on the ok button to a DefaultActionClickListener
 * built around this activity.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;

/**
 * Shows the wifi protection cleared list
 */

public class WifiListClearDailog extends Activity
{

	private final View.OnClickListener okListener = new DefaultActionClickListener(this);

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		// The title-bar feature has to be requested before setContentView, because Android throws
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_protection_clearlist);
		setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

		//set the onclick listener for the button.
		Button okButton = findViewById(R.id.ok);
		okButton.setOnClickListener(okListener);

	}

}
