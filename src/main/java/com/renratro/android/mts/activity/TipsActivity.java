/*
 * Shows one of three HTML tip pages (battery drain, slowness, freezing), chosen by the action of
 * the launching intent. The header text and the WebView body both come from string resources. The
 * application header is refreshed on every resume, with the help icon controlled by a
 * configuration flag that defaults to shown. The back button closes the screen.
 */
package com.renratro.android.mts.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.mts.R;
import com.renratro.psscore.utils.ConfigurationManager;

public class TipsActivity extends BaseActivityWithApplicationHeader implements View.OnClickListener {
    
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The window feature has to be requested before setContentView adds content, which is why
        // it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tips_screen);
        setupTips();
    }

    private void getApplicationHeaderView() {
        // The configuration lookup falls back to true, so the help icon is shown unless the
        // setting turns it off.
        boolean shouldShowHelpIcon = ConfigurationManager.getInstance().get(
            "Android_TipsActivity_ShouldShowHelpIcon", 
            Boolean.class, 
            true
        ).booleanValue();

        updateHeader(true, true, shouldShowHelpIcon);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getApplicationHeaderView();
    }

    private void setupTips() {
        // An action matching none of the three leaves the header and tips empty, but the back
        // button is still wired.
        String action = getIntent().getAction();
        if (action.equals("com.renratro.mts.ui.BATTERY_DIES_QUICKLY")) {
            showBatteryTips();
        } else
        if (action.equals("com.renratro.mts.ui.DEVICE_IS_RUNNING_SLOWLY")) {
            showSlowTips();
        } else
        if (action.equals("com.renratro.mts.ui.DEVICE_IS_FREEZING")) {
            showFreezingTips();
        }
        ((Button)findViewById(R.id.back_button)).setOnClickListener(this);
    }

    private void showBatteryTips() {
        ((TextView)findViewById(R.id.tips_header)).setText(R.string.battery_dies_quickly_header);
        ((WebView)findViewById(R.id.tips)).loadDataWithBaseURL("", getString(R.string.battery_dies_quickly_tips), "text/html", "UTF-8", "");
    }

    private void showSlowTips() {
        ((TextView)findViewById(R.id.tips_header)).setText(R.string.device_is_running_slowly_header);
        ((WebView)findViewById(R.id.tips)).loadDataWithBaseURL("", getString(R.string.device_is_running_slowly_tips), "text/html", "UTF-8", "");
    }

    private void showFreezingTips() {
        ((TextView)findViewById(R.id.tips_header)).setText(R.string.device_is_freezing_header);
        ((WebView)findViewById(R.id.tips)).loadDataWithBaseURL("", getString(R.string.device_is_freezing_tips), "text/html", "UTF-8", "");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_button) {
            finish();
        }
    }

}
