/*
 * Shows an error screen whose message and optional error code come from the "ErrorMessage" and
 * "ErrorCode" string extras of the launching intent. The layout, the view lookups, the code format
 * and whether the "data_settings" flag is read are all overridable methods, so a subclass can
 * reuse onCreate with its own layout. A BluetoothDeviceStore listener built with this activity is
 * attached to the OK button.
 */
package com.renratro.android.common.ui.v1.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.common.ui.v1.UiResources;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ErrorScreenActivity extends Activity {

	private static final Logger log = LoggerFactory.getLogger(ErrorScreenActivity.class);

	/**
	 * Stays false unless the extras exist, isDataSettingsAllowed returns true and the
	 * "data_settings" extra is true.
	 */
	protected boolean dataSettings = false;

	/**
	 * The args become format arguments of the ERROR_CODE string resource, so the raw code is shown
	 * inside that template text.
	 */
	protected String formatErrorCode(Object... args) {
		return getString(UiResources.string.ERROR_CODE, args);
	}

	protected TextView getErrorCodeView() {
		return (TextView) findViewById(UiResources.id.textview_error_code);
	}

	protected TextView getErrorMessageView() {
		return (TextView) findViewById(UiResources.id.textview_error_message);
	}

	protected int getLayoutId() {
		return UiResources.layout.layout_error;
	}

	protected Button getOkButton() {
		return (Button) findViewById(UiResources.id.button_ok);
	}

	protected boolean isDataSettingsAllowed() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutId());
		log.info("ErroScreen activiated");
		TextView errorMessage = getErrorMessageView();
		TextView errorCode = getErrorCodeView();

		// Without extras nothing is filled in, and the layout's default text and visibility
		// remain.
		Bundle extras = getIntent().getExtras();
		if (null != extras) {
			String lineUp = extras.getString("ErrorMessage");
			if (null != lineUp) {
				errorMessage.setText(lineUp);
			}

			String pinCode = extras.getString("ErrorCode");
			if (null != pinCode) {
				// The code view is shown only when a code was passed, so the layout can keep it
				// hidden by default.
				errorCode.setText(formatErrorCode(pinCode));
				errorCode.setVisibility(View.VISIBLE);
			}

			if (isDataSettingsAllowed()) {
				dataSettings = extras.getBoolean("data_settings", false);
			}
		}

		// A subclass layout may have no view with this id, and then findViewById returns null, so
		// the listener is attached only when the button exists.
		Button okButton = getOkButton();
		if (null != okButton) {
			okButton.setOnClickListener(new BluetoothDeviceStore(this));
		}
	}
}
