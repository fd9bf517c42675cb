/*
 * Shows the user's subscription type and, where allowed, a button to upgrade to premium.
 * LicenseManager is created in onCreate. The fragment listens for license changes from onResume
 * until onStop and re-runs refreshInfo when one arrives. refreshInfo maps the integer license type
 * to a label, and as a side effect it sets the upgrade container's visibility, the upgrade info
 * text and the app name. It then hides the container whenever LaunchIntents says no upgrade is
 * possible. Tapping the button records analytics, sets several upgrade flags in VerizonSettings,
 * and opens the post-registration activity.
 */
package com.zenrivio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class VZWSubscriptionInfoFragment extends BaseFragment implements View.OnClickListener, LicenseListener {

	TextView subscriptionTypeText;
	private TextView upgradeInfoText, appNameText;
	LinearLayout upgradeContainer;
	View rootView = null;
	protected LicenseManager licenseManager;
	Button upgradeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and used by refreshInfo and by the listener
        // registration.
        licenseManager = new LicenseManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.subscription_info_fragment, container, false);
		subscriptionTypeText = rootView.findViewById(R.id.subscription_type_text);
		upgradeInfoText = rootView.findViewById(R.id.upgrade_info_text);
		appNameText = (TextView) rootView.findViewById(R.id.app_name_text);
		upgradeContainer = rootView.findViewById(R.id.upgrade_to_premium_container);
		upgradeButton = rootView.findViewById(R.id.upgrade_to_premium_button);
        // The fragment itself handles the click and filters it by the button's id.
        upgradeButton.setOnClickListener(this);
		return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();
        refreshInfo();
        // The listener is added on each resume and removed in onStop, so license changes refresh
        // the screen only between those callbacks.
        licenseManager.addListener(this);
        refreshInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        licenseManager.removeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.upgrade_to_premium_button) {
            launchUpgrade();
        }
    }
    @Override
    public void onLicenseChanged() {
        // The refresh is posted through TaskRunner rather than run inside the callback, because it
        // touches views.
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                refreshInfo();
            }
        });
    }

    protected void refreshInfo() {
        String subscriptionLable = getSubscriptionLabel(licenseManager.getLicenseType());
        subscriptionTypeText.setText(subscriptionLable);

        // This check must run after getSubscriptionLabel, which may have just made the container
        // visible. Running it afterwards lets "cannot upgrade" override every case of the switch.
        if (!LaunchIntents.canUpgrade(getActivity())) {
            upgradeContainer.setVisibility(View.GONE);
        }
	}

    private String getSubscriptionLabel(int type) {
        String label;
        // Each license type sets the label, the upgrade container's visibility and the app name
        // together. Types 2, 3 and any unlisted value show the basic label with the container
        // visible. Types 4, 1005 and 1025 keep the container visible and also replace the upgrade
        // info text. Types 1010 to 1035 hide it. Cases that don't set upgradeInfoText leave it as
        // it was.
        switch (type) {
            case 2:
                label = getString(R.string.basic_user);
                upgradeContainer.setVisibility(View.VISIBLE);
                appNameText.setText(getString(R.string.app_name));
                break;
            case 3:
                label = getString(R.string.basic_user_trial);
                upgradeContainer.setVisibility(View.VISIBLE);
                appNameText.setText(getString(R.string.app_name));
                break;
            case 4:
                label = getString(R.string.basic_user_paid);
                upgradeContainer.setVisibility(View.VISIBLE);
                upgradeInfoText.setText(R.string.hamburger_upgrade_basic_title);
                appNameText.setText(getString(R.string.app_name));
                break;
            case 1005:
            case 1025:
                label = getString(R.string.line_level_user);
                upgradeContainer.setVisibility(View.VISIBLE);
                upgradeInfoText.setText(R.string.hamburger_upgrade_basic_title);
                appNameText.setText(getString(R.string.app_name));
                break;
            case 1010:
                label = getString(R.string.line_level_user);
                // Types 1010, 1020 and 1035 show the alternate app-name string; the other cases
                // show app_name.
                upgradeContainer.setVisibility(View.GONE);
                appNameText.setText(getString(R.string.verizon_protect_name));
                break;
            case 1015:
                label = getString(R.string.account_level_user_title);
                upgradeContainer.setVisibility(View.GONE);
                appNameText.setText(getString(R.string.app_name));
                break;
            case 1020:
                label = getString(R.string.account_level_user_title);
                upgradeContainer.setVisibility(View.GONE);
                appNameText.setText(getString(R.string.verizon_protect_name));
                break;
            case 1030:
                label = getString(R.string.account_level_user_title);
                upgradeContainer.setVisibility(View.GONE);
                appNameText.setText(getString(R.string.app_name));
                break;
            case 1035:
                label = getString(R.string.account_level_user_title);
                upgradeContainer.setVisibility(View.GONE);
                appNameText.setText(getString(R.string.verizon_protect_name));
                break;
            default:
                label = getString(R.string.basic_user);
                upgradeContainer.setVisibility(View.VISIBLE);
                appNameText.setText(getString(R.string.app_name));
                break;

        }
        return label;
    }

    private void launchUpgrade() {
        AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.PURCHASE_DESIRED, getString(R.string.upgrade_button), null, null);
        VerizonSettings.getInstance(getActivity()).setLastTriggerAction(getString(R.string.upgrade_button));
        // The upgrade label is stored as the last trigger action and is also passed to the
        // activity as an extra under the last_trigger_action key.
        Intent intent = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(getActivity().getApplicationContext());
        // SINGLE_TOP reuses an existing instance at the top of the stack instead of stacking a new
        // one, and NO_ANIMATION suppresses the transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(getString(R.string.last_trigger_action), getString(R.string.upgrade_button));
        // All three upgrade flags are set before startActivity, so they are already stored when
        // the launched activity starts.
        VerizonSettings.getInstance(getActivity()).setUpgradeInProgress(true);
        VerizonSettings.getInstance(getActivity()).setUpgradeLaunchedFromMenu(true);
        VerizonSettings.getInstance(getActivity()).setPurchaseDesired(true);
        startActivity(intent);
    }


}
