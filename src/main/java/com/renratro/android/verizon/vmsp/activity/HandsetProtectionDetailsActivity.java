/*
 * Shows a screen with four buttons: one closes the activity, and each of the other three opens a
 * fixed web address from string resources in whatever app handles a view intent. onCreate inflates
 * the layout, sets orientation from ScreenUtil and registers this activity as the click listener
 * of every button, so onClick tells them apart by view id alone.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class HandsetProtectionDetailsActivity extends Activity implements View.OnClickListener {
    private static final Logger logger = LoggerFactory.getLogger(HandsetProtectionDetailsActivity.class);

    private Button backButton;
    private Button nyButton;
    private Button flButton;
    private Button allButton;
    /**
     * Rebuilt on every link click and used only to launch that click's request; no earlier value
     * is read.
     */
    private Intent browserIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.handset_protection_details_layout);
        // Set after the layout so the screen follows the orientation ScreenUtil computes from the
        // application context.
        this.setRequestedOrientation(ScreenUtil.getOrientation(this.getApplicationContext()));

        nyButton = findViewById(R.id.handset_protection_details_ny_button);
        nyButton.setOnClickListener(this);

        flButton = findViewById(R.id.handset_protection_details_fl_button);
        flButton.setOnClickListener(this);

        allButton = findViewById(R.id.handset_protection_details_all_button);
        allButton.setOnClickListener(this);

        backButton = findViewById(R.id.handset_protection_details_back_button);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An id not listed here falls through with no action, so a new button needs its own case
        // as well as a listener in onCreate.
        switch (v.getId()) {
            case R.id.handset_protection_details_back_button:
                finish();
                break;
            case R.id.handset_protection_details_ny_button:
                // The three link cases differ only in which string resource supplies the address
                // that Uri.parse turns into the intent data.
                browserIntent = new Intent("android.intent.action.VIEW");
                browserIntent.setData(Uri.parse(getString(R.string.handset_protection_ny_url)));
                startActivity(browserIntent);
                break;
            case R.id.handset_protection_details_fl_button:
                browserIntent = new Intent("android.intent.action.VIEW");
                browserIntent.setData(Uri.parse(getString(R.string.handset_protection_fl_url)));
                startActivity(browserIntent);
                break;
            case R.id.handset_protection_details_all_button:
                browserIntent = new Intent("android.intent.action.VIEW");
                browserIntent.setData(Uri.parse(getString(R.string.handset_protection_other_url)));
                startActivity(browserIntent);
                break;
        }
    }
}
