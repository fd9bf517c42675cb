package com.zenrivio.activation;

import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsarix.activities.DialogListener;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.unifiedregistration.resources.R;

/**
 * The credentials screen (state 4): the account's e-mail and its PIN, typed twice for a new account.
 * A new account confirms the PIN in a popup (15) before registering (7); a known one registers at once.
 */
public class CredentialsView {

	private static final int PIN_MIN = 4;

	private static CredentialsView sInstance;

	/** Set while the credentials must stay on screen. */
	public boolean forceShow;

	private final ActivationActivity activity;
	private final DialogListener listener;
	private boolean newAccount;
	private EditText email;
	private EditText pin1;
	private EditText pin2;
	private TextView hint;

	private CredentialsView(ActivationActivity activity, DialogListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public static synchronized CredentialsView create(ActivationActivity activity, DialogListener listener) {
		sInstance = new CredentialsView(activity, listener);
		return sInstance;
	}

	public static synchronized void release() {
		sInstance = null;
	}

	public void setup(boolean newAccount, String credentialsHint) {
		this.newAccount = newAccount;
		activity.setContentView(R.layout.ui_activation_credentials);
		activity.setScreenState(4);
		email = activity.findViewById(R.id.activation_email);
		pin1 = activity.findViewById(R.id.activation_pin1);
		pin2 = activity.findViewById(R.id.activation_pin2);
		hint = activity.findViewById(R.id.activation_hint);
		pin2.setVisibility(newAccount ? View.VISIBLE : View.GONE);
		hint.setText(credentialsHint);
		hint.setVisibility(TextUtils.isEmpty(credentialsHint) ? View.GONE : View.VISIBLE);
		activity.findViewById(R.id.activation_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	public void showCredentials() {
		RegistrationStorage storage = RegistrationStorage.getInstance(activity);
		forceShow = true;
		setup(!storage.isCredentialsSaved(), storage.getCredentialsHint());
	}

	/** The keyboard takes the lower screen: the hint gives up its room. */
	public void onKeyboardShown() {
		if (hint != null) {
			hint.setVisibility(View.GONE);
		}
	}

	public String getPin1() {
		return pin1 == null ? null : pin1.getText().toString();
	}

	public String getPin2() {
		return pin2 == null ? null : pin2.getText().toString();
	}

	public void setPin1(String pin) {
		if (pin1 != null) {
			pin1.setText(pin);
		}
	}

	public void setPin2(String pin) {
		if (pin2 != null) {
			pin2.setText(pin);
		}
	}

	private void submit() {
		String mail = email.getText().toString().trim();
		String pin = getPin1();
		if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
			listener.showMessage(activity.getString(R.string.activation_error_email), Toast.LENGTH_SHORT);
			return;
		}
		if (pin.length() < PIN_MIN || !TextUtils.isDigitsOnly(pin)) {
			listener.showMessage(activity.getString(R.string.activation_error_pin), Toast.LENGTH_SHORT);
			return;
		}
		if (newAccount && !pin.equals(getPin2())) {
			listener.showMessage(activity.getString(R.string.activation_error_pin_mismatch), Toast.LENGTH_SHORT);
			return;
		}
		RegistrationStorage.getInstance(activity).saveCredentials(mail, pin);
		forceShow = false;
		ActivationManager.getInstance(activity).setState(newAccount ? 15 : 7);
	}
}
