package com.ixsarix.c2dm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.activities.WaitDialog;
import com.zenrivio.commandService.NetworkUtils;
import com.ixsarix.utils.Constants;

/**
 * Shows C2DM registration progress and its result as dialogs. Closing the result dialog finishes
 * the activity.
 */
public class C2DMRegistrationActivity extends BaseActivity implements ActionBarListener, ActivityPlugin,
		C2dmRegistrationManager.RegistrationListener {
	
	/**
	 * Static so a running registration survives recreation of the activity. It is released only
	 * when the activity is finishing.
	 */
	private static C2dmRegistrationManager c2dmManager;
	private int dialogId;
	private Dialog dialog;
	private String regState = "STATE_PROGRESSING";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.c2dm_registration_view);
	
        // A restored state keeps showing the same result after recreation. Only the progressing
        // state resumes registration.
        if (savedInstanceState != null) {
        	regState = savedInstanceState.getString("RegActivity.reg_state", regState);
        }
        if ("STATE_PROGRESSING".equals(regState)) {
			if (!NetworkUtils.isNetworkAvailable(this)) {
				// Registration is not started. onResume then shows the no-internet dialog for this
				// state.
				regState = "STATE_NOT_NETWORK";
				return;
			}
			if (c2dmManager == null) {
				c2dmManager = new C2dmRegistrationManager(this);
			}
			c2dmManager.setListener(this);
			String state = c2dmManager.getState();
			// Registration starts only from the initial state. Otherwise the activity adopts the
			// state of an ongoing or finished registration.
			if ("STATE_INITIAL".equals(state)) {
				c2dmManager.start();
			} else {
				regState = state;
			}
        }
	}
		
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (c2dmManager != null) {
	        // Detaches the listener so a destroyed instance gets no state callbacks.
	        c2dmManager.setListener((C2dmRegistrationManager.RegistrationListener) null);
	        // On a configuration change the manager is kept for the next instance. It is released
	        // only when the user leaves.
	        if (isFinishing()) {
	        	c2dmManager.release();
	        	c2dmManager = null;
	        }
        }
    }

	@Override 
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("RegActivity.reg_state", regState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		showStateDialog();
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		String productName = com.zenrivio.config.ProductConfig.getString(this, "product_name");
    	// Id 0 is the wait dialog, matching dialogIdForState for STATE_PROGRESSING.
    	if (id == 0) {
    		return WaitDialog.create(this, productName,
    				getText(R.string.ws_c2md_registring_in_progress));
		}
    	// An id matched by no branch below yields an empty message.
    	String result = "";
		if (Constants.DialogID.C2DM_SUCCESS.ordinal() == id)
			result = getString(R.string.ws_c2dm_success);
		else if (Constants.DialogID.C2DM_SERVICE_NOT_AVAILABLE_ERROR.ordinal() == id)
			result = getString(R.string.ws_c2dm_service_not_available_error);
		else if (Constants.DialogID.C2DM_ACCOUNT_MISSING_ERROR.ordinal() == id)
			result = getString(R.string.ws_c2dm_account_missing_error);
		else if (Constants.DialogID.C2DM_AUTHENTICATION_FAILED_ERROR.ordinal() == id)
			result = getString(R.string.ws_c2dm_authentication_failed_error);
		else if (Constants.DialogID.C2DM_TOO_MANY_REGISTRATIONS_ERROR.ordinal() == id)
			result = getString(R.string.ws_c2dm_too_many_registrations_error);
		else if (Constants.DialogID.C2DM_INVALID_SENDER_ERROR.ordinal() == id)
			result = getString(R.string.ws_c2dm_invalid_sender_error);
		else if (Constants.DialogID.C2DM_PHONE_REGISTRATION_ERROR.ordinal() == id)
			result = getString(R.string.ws_c2dm_phone_registration_error);
		else if (Constants.DialogID.C2DM_TIMEOUT_ERROR.ordinal() == id)
			result = getString(R.string.ws_c2dm_timeout_error);
		else if (Constants.DialogID.ERROR_NO_INTERNET.ordinal() == id)
			result = getString(R.string.ws_activation_sms_error_timeout);
		if (Logger.isLoggable("C2DMRegistrationActivity", Log.DEBUG))
			Logger.debug("C2DMRegistrationActivity", "show reult: " + result);
		return new AlertDialogCompat.AlertDialogBuilder(this).setMessage(result)
				.setTitle(productName)
    			.setCancelable(false)
    			.setDialogType(AlertDialogCompat.DEFAULT_TYPE)
    			.setButton(R.string.ok_string, 1, 
    						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface aDialog, int aWhichButton) {
						// The dialog is not cancelable, so OK is the only way to close it and the
						// activity.
						finish();
					}
				})
    			.create();
	}

	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog1, Bundle args) {
        super.onPrepareDialog(id, dialog1, args);
        // Remembers the last prepared dialog and its id so showStateDialog can skip showing it
        // again.
        this.dialog = dialog1;
        this.dialogId = id;
	}

	@Override
	public void onStateChanged() {
		if (c2dmManager != null) {
			regState = c2dmManager.getState();
			showStateDialog();
		}
	}
	
	private void showStateDialog() {
		int id = dialogIdForState(regState);
		// onResume and onStateChanged may both ask for the current state. The same dialog is not
		// shown twice.
		if (dialog != null && dialogId == id) {
			return;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		showDialog(id);
	}

	private static int dialogIdForState(String state) {
		if ("STATE_PROGRESSING".equals(state)) {
			return 0;
		}
		if ("STATE_SUCCESS".equals(state)) {
			return Constants.DialogID.C2DM_SUCCESS.ordinal();
		}
		if ("STATE_TIMEOUT".equals(state)) {
			return Constants.DialogID.C2DM_TIMEOUT_ERROR.ordinal();
		}
		if ("STATE_NOT_NETWORK".equals(state)) {
			return Constants.DialogID.ERROR_NO_INTERNET.ordinal();
		}
		if ("SERVICE_NOT_AVAILABLE".equals(state)) {
			return Constants.DialogID.C2DM_SERVICE_NOT_AVAILABLE_ERROR.ordinal();
		}
		if ("AUTHENTICATION_FAILED".equals(state)) {
			return Constants.DialogID.C2DM_AUTHENTICATION_FAILED_ERROR.ordinal();
		}
		if ("INVALID_SENDER".equals(state)) {
			return Constants.DialogID.C2DM_INVALID_SENDER_ERROR.ordinal();
		}
		if ("ACCOUNT_MISSING".equals(state)) {
			return Constants.DialogID.C2DM_ACCOUNT_MISSING_ERROR.ordinal();
		}
		if ("TOO_MANY_REGISTRATIONS".equals(state)) {
			return Constants.DialogID.C2DM_TOO_MANY_REGISTRATIONS_ERROR.ordinal();
		}
		// Any other state, including STATE_INITIAL and unrecognised error codes, shows the phone
		// registration error.
		return Constants.DialogID.C2DM_PHONE_REGISTRATION_ERROR.ordinal();
	}
}
