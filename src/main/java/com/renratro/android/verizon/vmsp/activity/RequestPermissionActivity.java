package com.renratro.android.verizon.vmsp.activity;

import android.os.Bundle;
import android.widget.Button;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.actionbar.NoTabActionBarActivity;

/**
 * Reuses the setup-guide layout under the no-tab action bar, with its own settings listener and no
 * back or resume handling.
 */
public class RequestPermissionActivity extends NoTabActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_steps_to_grant_permission);

        Button settingsButton = findViewById(R.id.go_to_settings);
        settingsButton.setOnClickListener(new SettingsGuideClickListener(this));
    }
}
