/*
 * Shows a renewal banner whose wording depends on license type and time to expiry, and which opens
 * the post-registration screen. Between onStart and onStop it listens for license changes. Each
 * change recomputes visibility from three inputs: the ODT_ALLOWED config, whether the user closed
 * the banner, and LaunchIntents.shouldShowRenewalBanner. A close is remembered in instance state
 * across recreation and in the ODT_RENEWAL_BANNER_CLOSED config, which
 * OOBERegistrationCheckFragment reads when counting launches.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;

import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.quavevex.suite.R;

public class RenewalExpiredBannerFragment extends BannerFragment implements LicenseListener {
    protected FeatureConfig subscriptionInfo;
    /**
     * Set once the user closes the banner; it survives recreation under the mfe:savedClosedByUser
     * key and keeps onLicenseChanged from showing the banner again.
     */
    private boolean closedByUser = false;

    /**
     * checkDay, reappearDay and bannerClosed are loaded from config in onCreate; bannerClosed is
     * also written by setBannerClosed.
     */
    private int checkDay;
    private int reappearDay;
    private boolean bannerClosed;
    private ConfigManager configManager;

    private final Runnable updateBannerRunnable = new Runnable() {
        @Override
        public void run() {
            updateBannerContent();
        }
    };

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.renewal_banner;
        // The banner targets the action of the post-registration intent, passing a data-trail
        // label and a last-trigger extra that name this banner.
        mAttrIntent = CommonPhoneUtils.getPostRegistrationIntent(context.getApplicationContext()).getAction();

        Bundle activityExtras = new Bundle();
        activityExtras.putString("ga_data_trail", "Renewal Expired banner");
        activityExtras.putString(getString(R.string.last_trigger_action), "renewal expired banner");

        mAttrExtras = activityExtras;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getActivity().getApplicationContext();
        // subscriptionInfo must exist before onStart, which registers on it and reads it through
        // onLicenseChanged.
        subscriptionInfo = new LicenseManager(context);

        configManager = ConfigManager.getInstance(context);
        checkDay = configManager.getIntConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);
        reappearDay = configManager.getIntConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_REAPPER_DAY);
        bannerClosed = configManager.getBoolConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("mfe:savedClosedByUser", closedByUser);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh instance has no saved state and keeps the default false.
        if (savedInstanceState != null) {
            closedByUser = savedInstanceState.getBoolean("mfe:savedClosedByUser");
        }
    }

    public void onStart() {
        super.onStart();

        subscriptionInfo.addListener(this);
        // Called once on start so the banner matches the current license without waiting for a
        // change event.
        onLicenseChanged();
    }

    public void onStop() {
        // Pairs with addListener in onStart so each start/stop cycle registers exactly once.
        subscriptionInfo.removeListener(this);

        super.onStop();
    }

    @Override
    protected void hideBanner() {
        super.hideBanner();

        // Closing is treated as the user's decision: it blocks reappearance in this instance and
        // persists the closed flag.
        closedByUser = true;

        setBannerClosed(true);
    }

    @Override
    protected void onVisibilityChanged(int visibility) {
        super.onVisibilityChanged(visibility);

        // A request to show the banner is turned back to GONE whenever shouldShowBanner returns
        // false.
        if (visibility == View.VISIBLE) {
            if (!shouldShowBanner()) {
                setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLicenseChanged() {
        final Activity activity = getActivity();

        if (activity != null) {
            boolean shouldShow = ConfigManager.getInstance(
                    activity.getApplicationContext()).getBoolConfig(ConfigManager.Configuration.ODT_ALLOWED)
                    && !closedByUser
                    && shouldShowBanner();

            // Equal values here mean the hidden state disagrees with shouldShow, so visibility is
            // flipped. If they already agree and the banner should show, only its text is
            // refreshed on the UI thread.
            if (shouldShow == isHidden()) {
                setHidden(!shouldShow);
            }
            else if (shouldShow) {
               activity.runOnUiThread(updateBannerRunnable);
            }
        }
    }

    public void updateBannerContent() {

        final Activity activity = getActivity();
        if(activity == null)
            return;

        ConfigManager configManager = ConfigManager.getInstance(getActivity());
        // Content stays unchanged when purchase and promotion controls are disabled.
        if((configManager != null) && (!configManager.getBoolConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS))) {
            return;
        }

        int licenseType = subscriptionInfo.getLicenseType();
        // Example: with 36 hours left, the expression below gives (36h + 24h − 1 ms) / 24h = 2
        // days, while exactly 24 hours gives 1. An expiry already passed falls back to 1, which
        // selects the singular title.
        long timeLeftinMillis = subscriptionInfo.getExpiryTime() - System.currentTimeMillis();
        // Round the remaining time up to whole days
        long daysLeft = timeLeftinMillis > 0 ? (timeLeftinMillis + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS : 1;

        boolean isExpired = (2 == licenseType);
        boolean isTrial = (1 == licenseType);

        final RiskLevel riskLevel;
        final String title;
        final String summary;

        if (isExpired){
            // For type 2 the sub-type chooses the wording, with sub-type 1 taking the trial
            // strings.
            isTrial = (subscriptionInfo.getSubType() == 1);

            riskLevel = RiskLevel.Risk;
            title = getString(isTrial ? R.string.ws_renewal_trial_title_expired: R.string.ws_renewal_subscription_title_expired);
            summary = getString(isTrial ? R.string.ws_renewal_trial_summary_expired: R.string.ws_renewal_subscription_summary_expired);
        }
        else{

            riskLevel = RiskLevel.Reminding;
            // daysLeft 1 picks the singular string; any other count, for example 5, is formatted
            // into the plural one.
            title = (1 == daysLeft ? getString(isTrial ? R.string.ws_renewal_trial_title_one: R.string.ws_renewal_subscription_title_one) : getString(isTrial ? R.string.ws_renewal_trial_title_other: R.string.ws_renewal_subscription_title_other, daysLeft) );
            summary = getString(isTrial ? R.string.ws_renewal_trial_summary: R.string.ws_renewal_subscription_summary);
        }


        setRiskLevel(riskLevel);
        setTitle(title);
        setSummary(summary);
        // Risk-level banners (type 2) hide the close button, while reminder banners can be closed.
        setCloseButtonVisible(RiskLevel.Risk != riskLevel);

    }
    protected boolean shouldShowBanner() {
        int licenseType = subscriptionInfo.getLicenseType();
        // The banner may show only when LaunchIntents approves the current license type.
        return  LaunchIntents.shouldShowRenewalBanner(getActivity(),licenseType) ;
    }

    /**
     * Keeps the field and the ODT_RENEWAL_BANNER_CLOSED config in step, storing the value as the
     * string "true" or "false".
     */
    private void setBannerClosed(boolean isClosed) {
        this.bannerClosed = isClosed;
        try {
            configManager.setConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED,String.valueOf(this.bannerClosed));
        } catch (UseConfigSpecificMethod useConfigSpecificMethod) {
        }
    }

}
