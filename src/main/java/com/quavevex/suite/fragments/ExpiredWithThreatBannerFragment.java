/*
 * Picks the text, risk level and behaviour of a top subscription banner from the licence type, the
 * expiry time and several config flags, and decides whether the banner shows at all. refreshBanner
 * sets the title, summary, close button and an analytics bundle. It also records the trigger label
 * and the bannerEnabled flag that takeAction and sendPaymentReport read later. shouldShowBanner
 * applies registration, upsell-bar, grace-period and flex-subscription checks on top of the
 * parent's answer. The fragment registers as an upsell observer in onCreate and unregisters in
 * onDestroy, and upsell callbacks, taps and dismissals all lead back to onLicenseChanged so the
 * banner is worked out again.
 */
package com.quavevex.suite.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zenrivio.activation.fragments.RenewalExpiredBannerFragment;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.mms.resources.R;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationObserver;
import com.ixsarix.utils.AccountSubscription;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

public class ExpiredWithThreatBannerFragment extends RenewalExpiredBannerFragment implements UpsellNotificationObserver {
    private static final String TAG = ExpiredWithThreatBannerFragment.class.getSimpleName();

    private ImageView dismissButton;
    private ImageView nextIcon;
    private Button buyButton;

    /**
     * Set by each refreshBanner run and sent as the "trigger" field of the payment report, so it
     * always describes the banner variant shown most recently.
     */
    private String triggerLabel;
    /**
     * When false, takeAction returns true without running the parent action or sending a report,
     * so the banner shows but taps do nothing.
     */
    private boolean bannerEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate.");
        // Paired with removeNotificationObserver in onDestroy, so upsell callbacks arrive only
        // while the fragment exists.
        UpsellNotificationManager upsellNotificationManager = UpsellNotificationManager.getInstance(getActivity());
        upsellNotificationManager.addNotificationObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = super.onCreateView(inflater, container, savedInstanceState);
        buyButton = inflatedView.findViewById(R.id.btnBuy);
        nextIcon = inflatedView.findViewById(R.id.next);
        dismissButton = inflatedView.findViewById(R.id.dismiss);
        // The dismiss icon goes through the overridden hideBanner, which treats an upsell banner
        // differently from the other variants.
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBanner();
            }
        });
        return inflatedView;
    }

    @Override
    public void refreshBanner() {
        // Returns before reading anything when the fragment is detached, because every config and
        // string lookup below needs the activity.
        if (getActivity() == null)
            return;
        final int type = subscriptionInfo.getLicenseType();
        RiskLevel riskLevel;

        String subscriptionPeriodTitleText = null;
        // Despite its name, this holds the milliseconds left until expiry and can be negative once
        // expired.
        long daysleft = subscriptionInfo.getExpiryTime() - System.currentTimeMillis();
        long daysleftLong;
        // Rounds up to whole days: 36 hours is 129,600,000 ms, and (129,600,000 + 86,399,999) /
        // 86,400,000 gives 2. Zero or negative time counts as 1 day, so an expired licence gets
        // the singular wording.
        if (0L < daysleft) {
            daysleftLong = (daysleft + (24 * 3600 * 1000) - 1) / (24 * 3600 * 1000);
        } else {
            daysleftLong = 1;
        }
        String summaryText = null;

        // Upsell content is used for licence type 2, or when uptrade in an active subscription is
        // enabled and the upsell bar is currently showing; every other case gets the
        // about-to-expire reminder.
        if (2 == type
                || (ConfigManager.getInstance(getActivity()).getBoolConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)
                && UpsellNotificationManager.getInstance(getActivity()).isUpsellBarShowing())) {

            Bundle bundle = new Bundle();
            bundle.putString("ga_data_trail", "UpsellBanner");
            // mAttrExtras holds this same Bundle object, so the "ExpiredBanner" value written
            // later in the grace-period branch replaces the trail seen through mAttrExtras.
            mAttrExtras = bundle;
            subscriptionInfo.refresh();

            riskLevel = RiskLevel.Upsell;
            triggerLabel = "Go Premium Blue Banner";

            // In the plain upsell case the title stays null and only this rotating summary is
            // shown.
            summaryText = buildSummaryText();

            bannerEnabled = true;

            ConfigManager configManager = ConfigManager.getInstance(getActivity());
            long gracePeriodValue = configManager.getGracePeriod();

            // With no grace period, type 2 replaces the upsell content with the expired strings at
            // Risk level. Taps act only if the MSSB variant is off and purchase controls are
            // enabled.
            if (gracePeriodValue == 0 && 2 == type) {
                boolean supressExpiredBannerForMSSB = configManager.isMssb();
                boolean allowPurchase = configManager.getBoolConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS);
                bundle.putString("ga_data_trail", "ExpiredBanner");
                subscriptionPeriodTitleText = getString(supressExpiredBannerForMSSB ? R.string.ws_renewal_trial_title_expired_mssb :
                        R.string.ws_renewal_trial_title_expired);
                summaryText = getString(supressExpiredBannerForMSSB ? R.string.ws_renewal_trial_summary_expired_mssb :
                        R.string.ws_renewal_trial_summary_expired);
                bannerEnabled = !supressExpiredBannerForMSSB && allowPurchase;
                riskLevel = RiskLevel.Risk;
                triggerLabel = "Expired red top banner";
            }
        } else {
            bannerEnabled = true;
            final boolean isTrial = 1 == type;

            Bundle bundle = new Bundle();
            bundle.putString("ga_data_trail", "AboutToExpiryBanner");
            mAttrExtras = bundle;

            riskLevel = RiskLevel.Reminding;
            triggerLabel = "About-to-expire orange top banner";

            // Exactly one day left, including the expired case forced to 1 above, uses the
            // singular string; otherwise the day count is passed as a format argument.
            if (1L == daysleftLong) {
                subscriptionPeriodTitleText = getString(isTrial ? R.string.ws_renewal_trial_title_one :
                        R.string.ws_renewal_subscription_title_one);
            } else {
                subscriptionPeriodTitleText = getString(isTrial ? R.string.ws_renewal_trial_title_other :
                        R.string.ws_renewal_subscription_title_other, daysleftLong);
            }

            // In this branch the purchase-controls flag alone decides whether taps act, whatever
            // was assigned just above.
            boolean allowPurchase = ConfigManager.getInstance(getActivity()).getBoolConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS);
            bannerEnabled = allowPurchase;
        }


        setRiskLevel(riskLevel);
        setTitle(subscriptionPeriodTitleText);
        // Only the upsell summary, which comes from the upsell message arrays, is parsed as HTML;
        // the expired summary is set as plain text and the reminder summary stays null.
        if (riskLevel == RiskLevel.Upsell) {
            setSummary(Html.fromHtml(summaryText));
        } else {
            setSummary(summaryText);
        }

        // The close button appears only for an upsell banner where uptrade is supported; the
        // override below also flips the next arrow to match.
        setCloseButtonVisible((RiskLevel.Upsell == riskLevel) && ConfigManager.getInstance(getActivity()).getBoolConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED));
        reportBannerEvent(riskLevel);
        // Adds the risk level's ordinal as "banner_type" to whichever bundle this run stored.
        if (mAttrExtras != null) {
            mAttrExtras.putInt("banner_type", riskLevel.ordinal());
        }
    }

    @Override
    protected boolean shouldShowBanner() {
        // The parent's decision is a starting point that the checks below can overturn, in order,
        // with the flex check last so it always wins.
        boolean showBanner = super.shouldShowBanner();
        boolean userRegistered = PreferenceReader.getBoolean(getActivity(), "user_registered");
        if (userRegistered) {
            // For registered users, when the parent says no but uptrade in active subscriptions is
            // enabled, the banner follows the upsell bar. Otherwise type 2 also follows the upsell
            // bar, even if the parent said yes.
            if (!showBanner && ConfigManager.getInstance(getActivity()).getBoolConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)) {
                showBanner = (getActivity() != null) ? UpsellNotificationManager.getInstance(getActivity()).isUpsellBarShowing() : false;
            } else if (2 == subscriptionInfo.getLicenseType()) {
                showBanner = (getActivity() != null) ? UpsellNotificationManager.getInstance(getActivity()).isUpsellBarShowing() : false;
            }
        }

        // Type 2 with a zero grace period forces the banner on, overriding the upsell-bar result
        // above.
        if (2 == subscriptionInfo.getLicenseType()) {
            ConfigManager configManager = ConfigManager.getInstance(getActivity());
            long gracePeriodValue = configManager.getGracePeriod();

            if (gracePeriodValue == 0) {
                showBanner = true;
            }
        }

        int accountSubscription = ProductConfig.getInt(getActivity(), "product_account_subscription");
        boolean suppressBannerForFlex = ConfigManager.getInstance(getActivity()).getBoolConfig(ConfigManager.Configuration.SUPRESS_UPSELL_FOR_FLEX);
        // Flex subscribers with SUPRESS_UPSELL_FOR_FLEX enabled never see the banner, even when
        // the expired case forced it on.
        if (showBanner && suppressBannerForFlex && AccountSubscription.EFlex.isSubscriptionAvailable(accountSubscription)) {
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "Setting banner display to false because account subscription is flex");
            showBanner = false;
        }

        return showBanner;
    }

    @Override
    public void onLicenseRefresh() {
        onLicenseChanged();
    }

    @Override
    public void onLicenseRefreshAlt() {
        onLicenseChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UpsellNotificationManager upsellNotificationManager = UpsellNotificationManager.getInstance(getActivity());
        upsellNotificationManager.removeNotificationObserver(this);
    }

    @Override
    public boolean takeAction() {
        // Returning true here reports the tap as handled while skipping the purchase flow.
        if (!bannerEnabled) {
            return true;
        }

        boolean retvalue;
        retvalue = super.takeAction();
        sendPaymentReport();
        // After a purchase tap the upsell bar flag is cleared and the banner re-evaluated, so
        // shouldShowBanner and refreshBanner no longer take the upsell path on its account.
        UpsellNotificationManager upsellNotificationManager = UpsellNotificationManager.getInstance(getActivity());
        //toggle upsell bar condition off
        if (upsellNotificationManager.isUpsellBarShowing()) {
            upsellNotificationManager.setUpsellBarShowing(false);
            onLicenseChanged();
        }
        return retvalue;
    }

    /**
     * Starts from a warning string formatted with the product name, then replaces it with the
     * upsell message chosen by the stored "msgCounter" policy, using a separate array for
     * free-unlimited products.
     */
    private String buildSummaryText() {
        String messageText = getActivity().getString(R.string.ws_acenter_warning_expiry_sub);
        messageText = StringFormatter.format(messageText,
                new String[]{ProductConfig.getString(getActivity(), "product_name")});

        try {
            UpsellNotificationManager upsellNotificationManager = UpsellNotificationManager.getInstance(getActivity());
            int msgCount = upsellNotificationManager.getIntegerPolicy("msgCounter", 0);

            String messageArray[];
            if (ConfigManager.getInstance(getActivity()).getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT))
                messageArray = getActivity().getResources().getStringArray(R.array.upsell_bar_messages_full_free_unlimited);
            else
                messageArray = getActivity().getResources().getStringArray(R.array.upsell_bar_messages);

            if (messageArray != null && messageArray.length > 0) {
                // An out-of-range counter is reset to 0 and saved; with 3 messages a counter of 5
                // shows message 0, while a counter of 2 shows message 2. A missing resource keeps
                // the formatted warning text.
                if (msgCount >= messageArray.length || msgCount < 0) {
                    msgCount = 0;
                    //reset counter to default
                    upsellNotificationManager.setIntegerPolicy("msgCounter", msgCount);
                }
                messageText = messageArray[msgCount];
            }
        } catch (Resources.NotFoundException exception) {
            //do nothing use default message
        }
        return messageText;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void applyRiskLevel(RiskLevel level) {
        super.applyRiskLevel(level);
    }

    @Override
    public void setCloseButtonVisible(boolean visible) {
        // nextIcon is null until onCreateView runs. It is shown opposite to the close button and
        // removed entirely when purchase controls are disabled.
        if (nextIcon != null) {
            if (visible) {
                nextIcon.setVisibility(View.INVISIBLE);
            } else {
                nextIcon.setVisibility(View.VISIBLE);
            }
            if (!ConfigManager.getInstance(getActivity()).getBoolConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS)) {
                nextIcon.setVisibility(View.GONE);
            }
        }
        super.setCloseButtonVisible(visible);
    }

    @Override
    protected void hideBanner() {
        // Dismissing an upsell banner clears the upsell bar flag. If uptrade can still be shown,
        // the banner is re-evaluated instead of hidden, so it may switch to another variant.
        if (getRiskLevel() == RiskLevel.Upsell) {
            UpsellNotificationManager upsellNotificationManager = UpsellNotificationManager.getInstance(getActivity());
            upsellNotificationManager.setUpsellBarShowing(false);

            if (ConfigManager.getInstance(getActivity()).getBoolConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)
                    && CommonPhoneUtils.canShowUptrade(getActivity())) {
                onLicenseChanged();
            } else {
                super.hideBanner();
            }
        } else {
            super.hideBanner();
        }
    }

    private void sendPaymentReport() {
        // Sends nothing when the report session is disabled; otherwise it sends one interactive,
        // user-initiated payment-trigger event tagged with the current triggerLabel.
        ReportSession session = new ReportSessionImpl(getActivity());

        if (!session.isEnabled()) {
            return;
        }

        Report report = ReportFactory.createReport("event");
        report.putField("event", "payment_flow_trigger");
        report.putField("feature", "General");
        report.putField("category", "Payment");
        report.putField("action", "Payment Triggered");
        report.putField("trigger", triggerLabel);
        report.putField("interactive", String.valueOf(true));
        report.putField("userInitiated", String.valueOf(true));
        session.send(report);
    }
}
