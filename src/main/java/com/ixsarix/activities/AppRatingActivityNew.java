/*
 * Shows a simpler rate-this-app screen with a rate button and a dismiss button. onCreate picks the
 * store URI prefix and toast message in the same way as AppRatingActivity, but shows no store
 * name. Dismissing the screen and destroying it both save state through RateTheApp.
 */
package com.ixsarix.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrivio.app.MessageToast;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.apprating.RateTheApp;
import com.ixsarix.utils.CommonPhoneUtils;

public class AppRatingActivityNew extends IxsaRixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_rating_view_new);

        final int messageRes;
        final String marketsPrefix;
        if (CommonPhoneUtils.isInstalledFromAmazon(this) || RateTheApp.isAmazonDevice(this)) {
            messageRes = R.string.ws_user_feedback_rate_mms_msg_amazon;
            marketsPrefix = "amzn://apps/android?p=";
        } else {
            messageRes = R.string.ws_user_feedback_rate_mms_msg_playstore;
            marketsPrefix = "market://details?id=";
        }



        // The button is typed only as a View, so the layout may use any clickable widget for it.
        View rateButton = findViewById(R.id.button_rate);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (messageRes != -1) {
                    MessageToast.makeText(AppRatingActivityNew.this, messageRes, Toast.LENGTH_LONG).show();
                }
                // The package name is appended to the chosen prefix to form the listing URI.
                // NEW_TASK opens the store in its own task.
                String url = getApplicationContext().getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(marketsPrefix + url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppRatingActivityNew.this.startActivity(intent);
                RateTheApp.turnOffPopup(AppRatingActivityNew.this, false);
                finish();
            }
        });

        ((ImageButton)findViewById(R.id.dismiss)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing saves state and closes the screen. onDestroy then saves state a
                // second time.
                RateTheApp.saveState(AppRatingActivityNew.this);
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Runs on every exit, including after the rate and dismiss buttons.
        RateTheApp.saveState(AppRatingActivityNew.this);
        super.onDestroy();
    }
}
