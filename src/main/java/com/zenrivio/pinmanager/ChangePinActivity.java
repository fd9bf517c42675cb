package com.zenrivio.pinmanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.Constants.DialogID;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.pinmanager.resources.R;
import com.zenrivio.utils.ErrorTextUtils;
import com.zenrivio.utils.PINUtils;

/**
 * Sets the anti-theft PIN (SHOW_CREATE_PIN), or changes it after the current one (CHANGE_PIN), or
 * after the temporary PIN that the lock screen's answered security questions hand on
 * (CHANGE_PIN_FROM_TEMP_PIN): the new PIN typed twice. A set PIN answers 3, which the screens that
 * ask for it take as passed.
 */
public class ChangePinActivity extends Activity {
    static final int RESULT_PIN_SET = 3;
    private boolean change;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_pin);
        String tempPin = QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN.toString().equals(getIntent().getAction())
                ? getIntent().getStringExtra(QuaveVexIntents.EXTRA_TEMP_PIN.toString()) : null;
        change = tempPin != null || QuaveVexIntents.CHANGE_PIN.toString().equals(getIntent().getAction());
        ((TextView) findViewById(R.id.current_pin)).setText(tempPin);
        findViewById(R.id.current_pin).setVisibility(change && tempPin == null ? View.VISIBLE : View.GONE);
        findViewById(R.id.save_pin).setOnClickListener(v -> save());
    }

    private void save() {
        String pin = text(R.id.new_pin);
        PINUtils.PIN_CHECK current = change ? PINUtils.verifyPin(text(R.id.current_pin)) : PINUtils.PIN_CHECK.CORRECT_PIN;
        DialogID error = current != PINUtils.PIN_CHECK.CORRECT_PIN && current != PINUtils.PIN_CHECK.TEMP_PIN_CORRECT
                ? DialogID.PIN_OLD_INCORRECT
                : PINUtils.validatePinFormat(pin) != PINUtils.PIN_CHECK.FORMAT_OK ? DialogID.CHANGE_PIN_FORMAT_ERROR
                : !pin.equals(text(R.id.confirm_pin)) ? DialogID.CHANGE_PIN_MISMATCH : null;
        if (error != null) {
            ((TextView) findViewById(R.id.pin_error)).setText(ErrorTextUtils.getErrorMessage(this, error));
            return;
        }
        DataStorage.getInstance(this).setPin(pin);
        setResult(RESULT_PIN_SET);
        finish();
    }

    private String text(int id) {
        return ((TextView) findViewById(id)).getText().toString();
    }
}
