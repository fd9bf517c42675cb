/*
 * Shows a premium-unlock screen that reads the premium_feature_key extra when created. Pressing
 * its submit button opens the dashboard with CLEAR_TOP and hands the same key back under the same
 * extra name.
 */
package com.quavevex.suite.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.mms.resources.R;

public class VsmPremiumUnlockActivity extends BaseActivity implements View.OnClickListener, ActionBarListener2 {

    /**
     * Null when the launching intent has no such extra; it is passed on unchanged.
     */
    private String premiumFeatureKey;
    private Button submitButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vsm_permium_unlock);
        premiumFeatureKey = getIntent().getStringExtra("premium_feature_key");
        submitButton = findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        openDashboardWithFeature();
    }

    private void openDashboardWithFeature() {

        // This activity is not finished after the dashboard launch.
        Intent intent = IntentFactory.createIntent(getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("premium_feature_key", premiumFeatureKey);
        startActivity(intent);
    }
}
