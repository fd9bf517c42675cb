/*
 * Asks the user to rate the app in the store it most likely came from. onCreate chooses a message
 * resource, a store display name and a store URI prefix: one set if the app was installed from
 * Amazon or runs on an Amazon device, and another set otherwise. It then fills the store name, and
 * for the subtitle also the app name, into the text already in the layout. All three buttons
 * finish the screen: Rate opens this package's store page and turns the popup off, Later saves
 * state, and Never turns the popup off. onDestroy saves state on every exit.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.app.MessageToast;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.apprating.RateTheApp;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

public class AppRatingActivity extends IxsaRixActivity {

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_rating_view);

        // android.R.id.title may be absent from this window, which is why the lookup is
        // null-checked before styling.
        TextView textView = findViewById(android.R.id.title);
        if (textView != null) {
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextColor(Color.parseColor("#FF4A4A4A"));
        }

        // The activity is kept in a field so the anonymous listeners and onDestroy can reach it.
        activity = this;

        // These are final locals so the anonymous Rate listener can capture them after the branch
        // assigns them.
        final int messageRes;
        final String storeMarketName;
        final String marketsPrefix;
        if (CommonPhoneUtils.isInstalledFromAmazon(this) || RateTheApp.isAmazonDevice(activity)) {
            messageRes = R.string.ws_user_feedback_rate_mms_msg_amazon;
            storeMarketName = "Amazon Market";
            marketsPrefix = "amzn://apps/android?p=";
        } else {
            messageRes = R.string.ws_user_feedback_rate_mms_msg_playstore;
            storeMarketName = "Google Play";
            marketsPrefix = "market://details?id=";
        }

        TextView scrTitle = findViewById(R.id.ScreenSubTitle);
        String sub_title= scrTitle.getText().toString();
        // The subtitle's layout text acts as the template; the app name is the first argument and
        // the store name the second.
        sub_title= StringFormatter.format(sub_title,new String[] { SettingsStore.getInstance(this).getAppName(), storeMarketName});
        scrTitle.setText(sub_title);


        //Modify default title of Rate-the-app button
        Button rateButton = findViewById(R.id.button_rate);
        String title = rateButton.getText().toString();
        // The button's own label is the template, and the store name is its only argument.
        title = StringFormatter.format(title,new String[] {storeMarketName});
        rateButton.setText(title);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (messageRes != -1) {
                    MessageToast.makeText(activity, messageRes, Toast.LENGTH_LONG).show();
                }
                String url = getApplicationContext().getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(marketsPrefix + url));
                // NEW_TASK opens the store activity in its own task rather than on top of this
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                RateTheApp.turnOffPopup(activity, false);
                finish();
            }
        });
        ((Button) findViewById(R.id.button_later)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RateTheApp.saveState(activity);
                        finish();
                    }
                });

        ((Button)findViewById(R.id.ws_user_feedback_never_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateTheApp.turnOffPopup(activity, false);
                finish();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // This runs after each button's finish() and on any other destroy, so saveState is also
        // called after Rate or Never have turned the popup off.
        RateTheApp.saveState(activity);
        super.onDestroy();
    }
}
