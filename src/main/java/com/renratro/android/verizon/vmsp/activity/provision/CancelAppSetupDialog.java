/*
 * Confirmation dialog for abandoning app setup. Yes optionally stores a persistent cancelled flag
 * through AlarmCanceller and returns result 4. Back returns RESULT_CANCELED. Result 2000 from a
 * child activity is passed back up with its data.
 */
package com.renratro.android.verizon.vmsp.activity.provision;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.AlarmCanceller;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class CancelAppSetupDialog extends Activity implements View.OnClickListener
{
	private static final Logger log = LoggerFactory.getLogger(CancelAppSetupDialog.class);

	private Button yesButton;
	private Button backButton;
	private CheckBox checkBox;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This must come before setContentView, because Android rejects window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.cancel_app_setup_dialog);
		setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

		yesButton = findViewById(R.id.button_yes);
		yesButton.setOnClickListener(this);
		backButton = findViewById(R.id.button_back);
		backButton.setOnClickListener(this);

		checkBox = findViewById(R.id.cancel_app_setup_dialog_checkbox);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.button_yes)
		{
			// The flag is written only when the box is ticked, so an unticked box leaves any
			// earlier stored value as it was.
			if (checkBox.isChecked())
			{
				AlarmCanceller.setAppSetupCancelled(getApplicationContext(), true);
			}

			// result 4 tells the caller the user cancelled setup
			setResult(4);

			finish();
		}
		else if (v.getId() == R.id.button_back)
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other result code is ignored, and the dialog stays open.
		if (resultCode == 2000)
		{
			setResult(2000, data);
			finish();
		}
	}
}
