/*
 * Confirms a subscription start. The title is built from the product name plus one of two suffixes
 * chosen by license type, and the screen closes at once for any license type outside the four
 * listed. The learn-more text is built from a configured URL; anchors parsed from its HTML are
 * underlined, and a tap opens the URL in a browser. The last-trigger-action extra controls both
 * the continue route and whether onboarding is required: when it equals the registration string,
 * continue tries the next step and onboarding is skipped. The request and response callbacks do
 * nothing.
 */
package com.zenrivio.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.verizon.models.AbstractBaseResponse;
import com.zenrivio.verizon.view.VZWTextView;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.quavevex.suite.R;

public class SubscriptionStartActivity extends UpgradeBaseActivity implements View.OnClickListener, ActionBarListener2,ActivityPlugin {
    /**
     * Taken from the SHOW_BACK_BUTTON extra, false if absent, and returned by showBackButton.
     */
    private boolean showBackButtonFlag;
    private VZWTextView titleView;
    private static final String TAG = SubscriptionStartActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_start_screen);
        titleView = findViewById(R.id.catalog_confirm_title);

        final String learnMoreLink = ConfigManager.getInstance(this)
                .getStringConfig(ConfigManager.Configuration.CATALOG_LEARN_MORE_URL);
        final TextView learnMoreTextView = findViewById(R.id.txtLearnmore);
        // The string resource is formatted with the configured URL, parsed as HTML, and each link
        // range is underlined.
        learnMoreTextView.setText(linkifyWithUnderline(getString(R.string.vz_consolidated_permission_needed_learn_more, learnMoreLink)));
        learnMoreTextView.setHighlightColor(Color.TRANSPARENT);
        learnMoreTextView.setLinkTextColor(Color.BLACK);
        learnMoreTextView.setOnClickListener(this);
        int license = ConfigManager.getInstance(this).getLicenseTypeSafe();
        Logger.debug(TAG, "License type: " + license);
        // 1005 and 1025 use the SL suffix; 1015 and 1030 use the lowercased account-level suffix.
        // Any other type calls finish, but onCreate keeps running, so readBackButtonExtra still
        // executes.
        switch (license) {
            case 1005:
                setFinishTitleWithSl();
                break;
            case 1015:
                setFinishTitleForAccount();
                break;
            case 1025:
                setFinishTitleWithSl();
                break;
            case 1030:
                setFinishTitleForAccount();
                break;
            default:
                finish();
                break;
        }
        readBackButtonExtra();
    }

    private void readBackButtonExtra() {
        final Intent starterIntent = getIntent();
        showBackButtonFlag = starterIntent.getBooleanExtra("SHOW_BACK_BUTTON", false);
    }

    private SpannableString linkifyWithUnderline(String currentText) {
        final Spanned sequence = Html.fromHtml(currentText);
        SpannableString stringBuilder = new SpannableString(sequence);
        // Each URLSpan created by Html.fromHtml gets an UnderlineSpan over the same start and end
        // with flags 0; for "Learn <a href=...>more</a>", only "more" is underlined.
        URLSpan[] urls = stringBuilder.getSpans(0, stringBuilder.length(), URLSpan.class);

        for (URLSpan span : urls) {
            UnderlineSpan underlSpan = new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint mTextPaint) {
                    mTextPaint.setUnderlineText(true);
                }
            };

            stringBuilder.setSpan(underlSpan, stringBuilder.getSpanStart(span),
                    stringBuilder.getSpanEnd(span), 0);
        }
        return stringBuilder ;
    }

    /**
     * For a registration trigger, launchNextStep is tried first and the dashboard is the fallback
     * when it returns false; any other trigger goes straight to the dashboard.
     */
    public void handleContinue(View v) {
        if (this.isRegistrationTrigger()) {
            if (!launchNextStep(this)) {
                openDashboard();
            }

        } else {
            openDashboard();
        }
    }

    private void openDashboard() {
        // Opens the dashboard with clear-top, single-top and no-animation flags, then closes this
        // screen.
        startActivity(IntentFactory.createIntent(this, "mcafee.vzwmms.intent.action.dashboard").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        finish();
    }

    private boolean isRegistrationTrigger() {
        // hasExtra is checked before getStringExtra, so a missing extra yields false rather than
        // calling equals on null.
        return getIntent() != null &&
                getIntent().hasExtra(getString(R.string.last_trigger_action)) &&
                getIntent().getStringExtra(getString(R.string.last_trigger_action))
                        .equals(getString(R.string.registration));
    }

    private void setFinishTitleWithSl() {

        String productName = DataStorage.getInstance(this).getProductName();
        String finishTitle =
                getString(R.string.catalog_finish_title, productName,
                        getString(R.string.catalog_finish_title_sl));
        titleView.setText(finishTitle);
    }

    private void setFinishTitleForAccount() {

        String productName = DataStorage.getInstance(this).getProductName();
        String finishTitle =
                getString(R.string.catalog_finish_title, productName,
                        getString(R.string.account_level_user).toLowerCase());
        titleView.setText(finishTitle);

    }

    @Override
    public boolean showBackButton() {
        return showBackButtonFlag;
    }

    @Override
    protected boolean requiresOnboarding() {
        // Repeats the registration-trigger test. Onboarding is required only when the trigger is
        // not registration and the parent also requires it.
        boolean requiresOnBoarding = !(getIntent() != null &&
                getIntent().hasExtra(getString(R.string.last_trigger_action)) &&
                getIntent().getStringExtra(getString(R.string.last_trigger_action))
                        .equals(getString(R.string.registration)) );
        return requiresOnBoarding && super.requiresOnboarding();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.txtLearnmore) {
            String url = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.CATALOG_LEARN_MORE_URL);

            // The URL is read again from config at click time, and no view is started when it is
            // empty or null.
            if (!(TextUtils.isEmpty(url))) {
                Uri uri = Uri.parse(url);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }
    }

    @Override
    public AbstractBaseResponse buildRequest(Object o) throws Exception {
        return null;
    }

    @Override
    public void onResponseReceived(Object o, AbstractBaseResponse abstractBaseResponse) {

    }

    @Override
    public void onResponseError(Object o, AbstractBaseResponse abstractBaseResponse) {

    }
}
