package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;

/**
 * Confirmation shown after a permission is denied. Continue and close are handled by separate
 * listeners given this activity.
 */
public class PermissionDenyContinueActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_permission_deny_confirmation);
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

        final Button continueButton = findViewById(R.id.permission_deny_continue);
        continueButton.setOnClickListener(new ContinueClickListener(this));

        final TextView closeLabel = findViewById(R.id.permission_deny_close);
        closeLabel.setOnClickListener(new CloseClickListener(this));
    }

    @Override
    public void onBackPressed() {
        // Back reports result code 301 to the caller, the same code PermissionSetupGuideActivity
        // returns.
        setResult(301);
        super.onBackPressed();
    }
}
