/*
 * Shows the setup error screen, in the orientation ScreenUtil chooses, with its error URL text
 * view handed to TextLinkHelper.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.view.TextLinkHelper;

public class SetupErrorActivity extends Activity {

	private TextView errorUrlView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_setup_layout);
		setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

		errorUrlView = findViewById(R.id.setup_error_url);

		// Passes the phone_number_error_url string and the URL from AppStateUtil.getSetupErrorUrl
		// to TextLinkHelper.applyLink, with a LinkClickListener bound to this activity.
		TextLinkHelper.applyLink(errorUrlView, getString(R.string.phone_number_error_url), AppStateUtil.getSetupErrorUrl(this),
				new LinkClickListener(this));
	}
}
