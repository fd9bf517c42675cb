/*
 * Banner that warns about an expiring or expired subscription and links to the post-registration
 * screen. shouldShowBanner decides from the license type, the days left and two configured day
 * thresholds. onLicenseChanged combines that result with the ODT_ALLOWED flag and a session close
 * flag. refreshBanner then picks the risk level, title and summary: expired licenses get a
 * non-closeable Risk banner, others a closeable Reminding banner, and each is reported as a screen
 * event. A user close survives configuration changes through saved state and is persisted as
 * ODT_RENEWAL_BANNER_CLOSED, which shouldShowBanner clears again once the license leaves the
 * reminder window.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

public class RenewalExpiredBannerFragment extends BannerFragment implements
        LicenseListener {

    /**
     * Posted to the UI thread when the license changes while the banner is already visible.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            refreshBanner();
        }
    };

    /**
     * Session close flag restored from saved state; it is separate from the persisted
     * bannerClosed.
     */
    private boolean closedByUser = false;
    protected FeatureConfig subscriptionInfo;
    private ConfigManager configManager;
    /**
     * Both day thresholds are read once in onCreate, so config changes apply only when the
     * fragment is recreated.
     */
    private int renewalCheckDay;
    private int renewalReminderDay;
    /**
     * In-memory copy of the persisted closed flag; saveClosedState keeps the two in step.
     */
    private boolean bannerClosed;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.renewal_banner;
        Context applicationContext = context.getApplicationContext();
        // The banner targets the post-registration intent's action and carries a data-trail extra
        // naming this banner.
        mAttrIntent = CommonPhoneUtils.getPostRegistrationIntent(applicationContext)
                .getAction();
        Bundle data = new Bundle();
        data.putString("ga_data_trail", "Renewal Expired banner");
        mAttrExtras = data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context appContext = getActivity().getApplicationContext();
        subscriptionInfo = new LicenseManager(appContext);
        configManager = ConfigManager.getInstance(appContext);
        renewalCheckDay = configManager.getIntConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);
        renewalReminderDay = configManager.getIntConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_REAPPER_DAY);
        bannerClosed = configManager.getBoolConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // keep user's "close" action on configuration changes
        outState.putBoolean("mfe:savedClosedByUser", closedByUser);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            closedByUser = savedInstanceState.getBoolean("mfe:savedClosedByUser");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        subscriptionInfo.addListener(this);
        // Calling this right after registering syncs visibility with the current license without
        // waiting for a change.
        onLicenseChanged();
    }

    @Override
    public void onStop() {
        subscriptionInfo.removeListener(this);
        super.onStop();
    }

    @Override
    protected void hideBanner() {
        super.hideBanner();
        closedByUser = true;
        saveClosedState(true);
    }

    @Override
    protected void onVisibilityChanged(int visibility) {
        super.onVisibilityChanged(visibility);
        if (View.VISIBLE == visibility) { // only handle showing events
            // The license or the day count may have changed while the banner was hidden, so each
            // show is checked again.
            if (shouldShowBanner()) {
                refreshBanner();
            } else {
                setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLicenseChanged() {
        Activity activity = getActivity();
        if (activity != null) {
            Context appContext = activity.getApplicationContext();
            // All three conditions must hold. Through short-circuiting, shouldShowBanner, which
            // may reset the persisted closed flag, runs only when ODT_ALLOWED is set and the user
            // has not closed the banner.
            boolean shouldShow = ConfigManager.getInstance(appContext).getBoolConfig(ConfigManager.Configuration.ODT_ALLOWED)
                    && !closedByUser && shouldShowBanner();
            // The hidden state is toggled only on a mismatch; if the banner is already visible and
            // still wanted, only its contents are refreshed.
            if (shouldShow == isHidden()) {
                setHidden(!shouldShow);
            } else if (shouldShow) {
                activity.runOnUiThread(updateRunnable);
            }
        }
    }

    /**
     * in UI thread
     */
    public void refreshBanner() {
        if (getActivity() == null) {
            // the fragment may already be detached when this runs
            return;
        }
        ConfigManager configManager = ConfigManager.getInstance(getActivity());

        // With purchase and promotion controls disabled, the banner keeps its current contents; a
        // null ConfigManager does not block the refresh.
        if ((configManager != null)
                && !configManager.getBoolConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS)) {
            return;// do nothing in case it's disabled
        }

        final int status = subscriptionInfo.getLicenseType();
        final long remainingTime = subscriptionInfo.getExpiryTime()
                - System.currentTimeMillis();
        long days = 1;

        // Days left round up: 1.5 days remaining gives (1.5 d + 1 d − 1 ms) / 1 d = 2. An expiry
        // now or in the past leaves days at 1, so the singular strings are used.
        if (0L < remainingTime) {
            days = (remainingTime + 86400000L - 1)
                    / 86400000L;
        }
        final RiskLevel level;
        final String summary;
        String title;
        final Context context = getActivity();
        // License type 2 is the expired case; subtype 1 selects the trial wording and any other
        // subtype the subscription wording.
        if (2 == status) {
            // available when subscription is expired
            int typeStringId = (1 == subscriptionInfo
                    .getSubType()) ? R.string.ws_renewal_trial_title_expired
                    : R.string.ws_renewal_subscription_title_expired;
            int summaryId = (1 == subscriptionInfo
                    .getSubType()) ? R.string.ws_renewal_trial_summary_expired
                    : R.string.ws_renewal_subscription_summary_expired;
            title = context.getString(typeStringId);
            level = RiskLevel.Risk;
            summary = context.getString(summaryId);
        } else {
            level = RiskLevel.Reminding;
            // For other types, one day selects the singular strings, which take no argument, and
            // otherwise the plural strings formatted with days; status 1 selects the trial
            // wording.
            int typeStringId = 1 == days ? ((1 == status) ? R.string.ws_renewal_trial_title_one
                    : R.string.ws_renewal_subscription_title_one)
                    : ((1 == status) ? R.string.ws_renewal_trial_title_other
                            : R.string.ws_renewal_subscription_title_other);
            title = (1 == days) ? context.getString(typeStringId) : context
                    .getString(typeStringId, days);

            int summaryId = (1 == status) ? R.string.ws_renewal_trial_summary
                    : R.string.ws_renewal_subscription_summary;
            summary = context.getString(summaryId);
        }
        reportBannerEvent(level);
        setRiskLevel(level);
        setTitle(title);
        setSummary(summary);
        // Risk banners cannot be closed; Reminding banners can.
        setCloseButtonVisible(RiskLevel.Risk != level);
    }

    /**
     * Sends a screen report only for Risk or Reminding and only when the report session is
     * enabled, with trigger Red or Orange.
     */
    protected void reportBannerEvent(RiskLevel level){
        
        if (level == RiskLevel.Risk || level == RiskLevel.Reminding) {
            ReportSession session = new ReportSessionImpl(getContext());
            if (session.isEnabled()) {
                Report report = ReportFactory.createReport("screen");
                report.putField("feature", "General");
                report.putField("screen", "Payment - Expiry Alert - Banner");
                report.putField("userInitiated", "");
                
                if (level == RiskLevel.Risk) {
                    report.putField("trigger", "Red");
                    
                } else if (level == RiskLevel.Reminding) {
                    report.putField("trigger", "Orange");
                } 
                session.send(report);
            }
        }
    }
    protected boolean shouldShowBanner() {
        
        // Unregistered users never see the banner.
        boolean userRegistrationState = PreferenceReader.getBoolean(getActivity(), "user_registered");
        
        if (userRegistrationState) {
            final int status = subscriptionInfo.getLicenseType();
            final long expiringTime = subscriptionInfo.getExpiryTime()
                    - System.currentTimeMillis();
            // Here an expiry now or in the past gives 0 days, unlike refreshBanner's 1; e.g. 2.2
            // days remaining rounds up to 3.
            long days = 0;
            if (0L < expiringTime) {
                days = (expiringTime + 86400000L - 1) / 86400000L;
            }
            // Outside the reminder window (type neither 1 nor 3, or days beyond both thresholds),
            // only type 2 shows, and a stored close is cleared. Inside it, with check day 7 and
            // reminder day 3, 5 days left shows unless closed and 2 days left shows even if
            // closed.
            if ((1 != status && 3 != status)
                    || (days > renewalReminderDay && days > renewalCheckDay)) {
                if (2 == status) {
                	// Always need to show expired banner.
                    return true;
                }
                if (bannerClosed) {
                    saveClosedState(false);
                }
            } else if (days <= renewalReminderDay || !bannerClosed) {
                return true;
            }
        }
        return false;
    }

    private void saveClosedState(boolean closed) {
        // The field is set before writing, so the in-memory value changes even when setConfig
        // throws UseConfigSpecificMethod, which is ignored.
        this.bannerClosed = closed;
        try {
            configManager.setConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CLOSED,
                    String.valueOf(bannerClosed));
        } catch (UseConfigSpecificMethod e) {
        }
    }
}
