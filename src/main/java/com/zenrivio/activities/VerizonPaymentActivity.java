/*
 * Extends the payment screen with a license-status line and a bottom buy button. Every
 * refreshStatus call first hides the extra panes and texts, then rebuilds the status line from the
 * current license type. That type also sets the buy button's label and whether its pane is
 * visible. The activity observes license changes and re-runs refreshStatus on the UI thread when
 * notified. Tapping the buy button opens the post-registration screen and sends an analytics
 * event.
 */
package com.zenrivio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.verizon.license.LicenseChangeNotifier;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.activities.PaymentActivity;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

import java.util.Observable;
import java.util.Observer;

public class VerizonPaymentActivity extends PaymentActivity implements View.OnClickListener, Observer {
    private View buyNowPane2;
    private View updateNowPane2;
    private View enterKeyPane2;
    private View featuresPane2;
    private TextView registrationUrlText;
    private TextView typeText;
    private TextView statusText;
    private TextView daysText;
    private TextView unlimitedFreePoint;
    private TextView unlimitedFreePointHeading;

    private Button buyNowBottom;
    private View buyNowPaneBottom2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        buyNowPane2 = findViewById(R.id.buyNowPane);
        updateNowPane2 = findViewById(R.id.updateNowPane);
        enterKeyPane2 = findViewById(R.id.enterKeyPane);
        featuresPane2 = findViewById(R.id.featuresPane);
        registrationUrlText = findViewById(R.id.registrationUrlText);
        typeText = findViewById(R.id.typeText);
        statusText = findViewById(R.id.statusText);

        buyNowBottom = findViewById(R.id.buyNowBottom);
        // In the wireline flow the bottom button gets no click handler from this class, so tapping
        // it does nothing here.
        if (!ConfigManager.getInstance(this).isWirelineFlow()) {
            buyNowBottom.setOnClickListener(this);
        }
        buyNowPaneBottom2 = findViewById(R.id.buyNowPaneBottom);
        daysText = findViewById(R.id.daysText);

        unlimitedFreePointHeading = findViewById(R.id.unlimited_free_point_heading);
        unlimitedFreePoint = findViewById(R.id.unlimited_free_point);

        // Registers for license changes; update() then refreshes the screen.
        LicenseChangeNotifier.getInstance(this).addObserver(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        reportScreenView(this);
    }

    @Override
    protected void refreshStatus() {
        // The base refresh runs first, then these views are hidden, so the panes stay hidden
        // whatever the base set; showHelp makes the status text and possibly the buy pane visible
        // again.
        super.refreshStatus();

        // Hide all
        typeText.setVisibility(View.GONE);
        buyNowPane2.setVisibility(View.GONE);
        featuresPane2.setVisibility(View.GONE);
        updateNowPane2.setVisibility(View.GONE);
        enterKeyPane2.setVisibility(View.GONE);
        registrationUrlText.setVisibility(View.GONE);
        unlimitedFreePointHeading.setVisibility(View.GONE);
        unlimitedFreePoint.setVisibility(View.GONE);
        daysText.setVisibility(View.GONE);

        showHelp();
    }

    private void showHelp() {
        // Type 2 selects the free text, types 1 and 3 the trial text, and in all three the buy
        // pane is shown. Type 4 selects the full text and makes the buy pane invisible while
        // keeping its space. Any other type keeps the generic free text and leaves the buy pane as
        // it was.
        FeatureConfig conf = new LicenseManager(this);
        int statusFontColorResId = R.color.text_safe;
        int statusTextResId = R.string.ws_type_free;
        switch (conf.getLicenseType()) {
            case 2:
                statusTextResId = R.string.vzw_ws_type_free;
                buyNowBottom.setText(R.string.buy_button);
                buyNowPaneBottom2.setVisibility(View.VISIBLE);
                break;
            case 1:
            case 3:

                statusTextResId = R.string.vzw_ws_type_trial;
                buyNowBottom.setText(R.string.buy_button);
                buyNowPaneBottom2.setVisibility(View.VISIBLE);
                break;
            case 4:

                statusTextResId = R.string.vzw_ws_type_full;
                buyNowPaneBottom2.setVisibility(View.INVISIBLE);
                break;
        }

        // The mask drops the alpha byte so the color fits a six-digit HTML hex value; for example,
        // a color of 0xFF2E7D32 becomes "#2E7D32". The color is always text_safe, and only the
        // text varies.
        Spanned helpText = Html.fromHtml(
                String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
                        getString(R.string.ws_status),
                        0x00FFFFFF & getResources().getColor(statusFontColorResId),
                        getString(statusTextResId)));
        statusText.setText(helpText);
        statusText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buyNowBottom) {
            Intent intent = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(this);
            // SINGLE_TOP reuses an existing top instance of the target instead of stacking a new
            // one; NO_ANIMATION suppresses the transition.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(getString(R.string.last_trigger_action), "verizon payment banner");
            startActivity(intent);
            // The analytics event is sent after startActivity returns, for every tap on the
            // button.
            addPriceItems();
        }
    }

    private void addPriceItems() {
        AnalyticsEvents.trackEvent(this, VZGAEvent.ONBOARDING_LICENSE_CHANGED, getString(R.string.str_subcription_info_trigger), getString(R.string.str_catalog_screen), null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The observer is removed only when the subscription-info flag is set; otherwise this
        // instance stays registered with the notifier after it is destroyed.
        if (ConfigManager.getInstance(this).isVzwSubscriptionInfoShown()) {
            LicenseChangeNotifier.getInstance(this).deleteObserver(this);
            Logger.debug("VerizonPaymentActivity", "Deleted observer.");
        }
    }

    @Override
    public void update(Observable o, Object data) {

        // java.util.Observable calls update on whatever thread notifies, so the view changes are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshStatus();
            }
        });

    }
}
