/*
 * Shows a bottom upsell card and routes taps into one of two purchase flows. onCreateView looks up
 * the views, creates a LicenseManager and calls updateCardView; onResume calls it again so the
 * card follows license and settings changes. updateCardView sets the card's visibility, its title
 * and description for the current license type, and its click listeners. launchUpsellFlow tests
 * the same license values as the description branch for premium text and starts either
 * CDCSliderActivity or the post-registration purchase activity.
 */
package com.zenrivio.verizon.wifi.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavo.cdc.ui.CDCSliderActivity;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class VPNUpsellCardFragment extends StatusFeatureFragment {
    private static final String logTag = VPNUpsellCardFragment.class.getSimpleName();
    /**
     * Kept so onResume can refresh the same views; null when onCreateView got no view.
     */
    private View rootView;
    private TextView learnMoreView;
    private TextView safeWifiView;
    private String learnMoreText;
    private LinearLayout bannerLayout;
    /**
     * Created only in onCreateView; updateCardView and launchUpsellFlow both depend on it being
     * set.
     */
    protected FeatureConfig productStatus;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.vpn_upsell_bottom_card;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // With no root view nothing is looked up, and onResume skips the refresh because rootView
        // stays null.
        if (rootView != null) {
            learnMoreView = rootView.findViewById(R.id.vpn_learn_more);
            safeWifiView = rootView.findViewById(R.id.vpn_safe_wifi);
            bannerLayout = rootView.findViewById(R.id.vpn_upsell_banner);
            productStatus = new LicenseManager(getActivity());
            updateCardView(rootView);
        }

        return rootView;
    }

    private void updateCardView(View view) {

        bannerLayout.setSelected(false);
        learnMoreView.setSelected(false);
        int currVersionFeatureSuiteStatus = productStatus.getLicenseType();
        // Either source is enough to show the card.
        boolean isUpsellAvailable = LaunchIntents.isUpsellEligible(getActivity())
                || VerizonSettings.getInstance(getActivity()).isUpsellEnabled();
        // The whole root view is hidden, not just the banner.
        view.setVisibility(isUpsellAvailable ? View.VISIBLE : View.GONE);
        learnMoreText = getString(R.string.upsell_banner_learn_more);
        learnMoreView.setText(learnMoreText);
        // Each refresh replaces the previous listeners, so taps on the card or on learn-more
        // always run launchUpsellFlow once.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               launchUpsellFlow();
            }
        });

        learnMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              launchUpsellFlow();
            }
        });
        TextView upsellTitle = view.findViewById(R.id.upsell_title);
        // This is the same view id as safeWifiView.
        TextView vpnDesc = view.findViewById(R.id.vpn_safe_wifi);
        // License type 4 gets the basic-upgrade text. The listed values, a premium account or the
        // wireline flow get the premium line-level text. Any other value leaves the texts as the
        // layout or an earlier refresh set them.
        if (currVersionFeatureSuiteStatus == 4) {
            upsellTitle.setText(getString(R.string.hamburger_upgrade_basic_title));
            vpnDesc.setText(getString(R.string.upsell_secure_snp_premium_desc));
        } else if (currVersionFeatureSuiteStatus == 1005 || currVersionFeatureSuiteStatus == 1015
                || currVersionFeatureSuiteStatus == 1025 || currVersionFeatureSuiteStatus == 1030
                || LaunchIntents.isPremiumAccount(getActivity())
                || ConfigManager.getInstance(getActivity()).isWirelineFlow()) {
            upsellTitle.setText(getString(R.string.premium_secure_acc_line_level_title));
            vpnDesc.setText(getString(R.string.premium_secure_acc_line_level_desc));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        View v = rootView;
        if (v != null) {
            updateCardView(v);
        }
    }

    private void launchUpsellFlow() {
        int currVersionFeatureSuiteStatus = productStatus.getLicenseType();
        // Matches the second branch of updateCardView; type 4 is absent, so such users go to the
        // purchase flow below.
        boolean isPremiumExpired
                =  (currVersionFeatureSuiteStatus == 1015 ||
                currVersionFeatureSuiteStatus == 1005 ||
                currVersionFeatureSuiteStatus == 1025 ||
                currVersionFeatureSuiteStatus == 1030 ||
                LaunchIntents.isPremiumAccount(getActivity()) ||
                ConfigManager.getInstance(getActivity()).isWirelineFlow()) ? true : false;
        if (isPremiumExpired) {
            AnalyticsEvents.trackEvent(getActivity(),
                    VZGAEvent.PROTECT_MORE_DEVICES_CLICKED,
                    getString(R.string.protect_more_dashboard_trigger), null,
                    getString(R.string.application_dashboard_report));
            Intent intent = new Intent(getActivity(),
                    CDCSliderActivity.class);
            // setFlags replaces any existing flags, then NEW_TASK is added alongside SINGLE_TOP.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // This flow tracks a purchase-desired event instead of the protect-more-devices event.
            AnalyticsEvents.trackEvent(getActivity().getApplicationContext(),
                    VZGAEvent.PURCHASE_DESIRED, getString(R.string.application_dashboard_report),
                    null, null);

            Intent intent = QuaveVexIntents.POST_REGISTRATION_ACTIVITY
                    .getIntentObj(getActivity());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The dashboard trigger is passed as an extra and also stored in settings just below.
            intent.putExtra(getString(R.string.last_trigger_action),
                    getString(R.string.dashboard));
            // All four settings are written before the activity starts.
            VerizonSettings.getInstance(getActivity())
                    .setLastTriggerAction(getString(R.string.dashboard));
            VerizonSettings.getInstance(getActivity())
                    .setPurchaseInitiated(true);
            VerizonSettings.getInstance(getActivity())
                    .setUpsellShown(true);
            VerizonSettings.getInstance(getActivity())
                    .setUpgradeRequested(true);
            startActivity(intent);
        }
    }
}
