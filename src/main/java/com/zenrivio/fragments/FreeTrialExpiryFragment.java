/*
 * Shows a free-trial expiry screen with a heading, a body with the price, and two buttons. Each of
 * the four texts comes from an overridable getter, so subclasses can change them without touching
 * the layout. The primary button starts the post-registration flow with the eligibility data from
 * the launch intent. The secondary button opens the dashboard. Either button then finishes the
 * host activity.
 */
package com.zenrivio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.models.CheckEligibilityResponse;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class FreeTrialExpiryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Protected so subclasses can reach the views and the role type from their overrides.
     */
    protected TextView headingView;
    protected TextView bodyView;
    protected Button primaryButton;
    protected Button secondaryButton;
    protected int roleType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.free_trial_expiry_screen, container, false);

        headingView = view.findViewById(R.id.trial_expiry_heading_text);
        bodyView = view.findViewById(R.id.trial_expiry_body_text);
        primaryButton = view.findViewById(R.id.btnPrimary);
        secondaryButton = view.findViewById(R.id.btnSecondary);

        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        VerizonSettings settings = VerizonSettings.getInstance(getActivity());
        // The role type is read again on every start, and the texts are refilled then, so they
        // reflect current settings each time the screen becomes visible.
        roleType  = settings.getRoleType();
        Logger.debug(getClass().getSimpleName(), "Role type: " + roleType);
        populateViews();
    }

    /**
     * The texts are filled from the four getters in a fixed order; a subclass changes the content
     * only by overriding them.
     */
    protected void populateViews(){
        String heading = getExpiryHeading();
        String body = getBodyText();
        String primary = getPrimaryLabel();
        String secondary = getSecondaryLabel();
        headingView.setText(heading);
        bodyView.setText(body);
        primaryButton.setText(primary);
        secondaryButton.setText(secondary);
    }

    protected String getExpiryHeading() {
        return LaunchIntents.getTrialExpiryHeading(getActivity());
    }

    /**
     * If the launch intent carries a non-empty "VZWDisplayPrice", such as "9.99", it is inserted
     * into the body template. Otherwise the template is returned unformatted, placeholder
     * included.
     */
    protected String getBodyText() {

        String value = getActivity().getIntent().getStringExtra("VZWDisplayPrice");
        Logger.debug("FreeTrialExpiryFragment", "displayprice :" + value);
        String price = getString(R.string.vz_owner_body_text);
        if(!TextUtils.isEmpty(value)) {
            String[] valueVar = {value};
            price = StringFormatter.format(getString(R.string.vz_owner_body_text), valueVar);
        }
        return price;

    }

    protected String getPrimaryLabel() {
       return getString(R.string.subscribe);
    }

    protected String getSecondaryLabel() {
       return getString(R.string.not_now);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnPrimary:
                onSubscribe();
                break;
            case R.id.btnSecondary:
                onNotNow();
                break;
        }
        // The activity finishes after any click, including one from a view id neither case
        // matches.
        getActivity().finish();
    }

    protected void onSubscribe() {
        // The flags are set on the intent before the extras below are added to it.
        Intent intent = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(getActivity()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Intent launchIntent = getActivity().getIntent();
       if (launchIntent != null)
       {
           // The eligibility result is passed on as is, even when the launch intent did not carry
           // it and the value is null.
           CheckEligibilityResponse checkEligibilityResponse = launchIntent.getParcelableExtra("CheckEligibilityResult");
           Logger.debug("FreeTrialExpiryFragment", "checkEligibilityResponse : " + checkEligibilityResponse);
           intent.putExtra("CheckEligibilityResult", checkEligibilityResponse);
       }

        // The extra key is spelled "UpgradeSubscriptinType", and the receiver must use that same
        // spelling.
        intent.putExtra("UpgradeSubscriptinType", 4);
        intent.putExtra(getString(R.string.last_trigger_action), "free trial expiry banner");
        startActivity(intent);
        // The click is reported after the activity is started.
        reportExpiryBannerClick();
    }

    private void reportExpiryBannerClick() {
        AnalyticsEvents.trackEvent(getActivity(), VZGAEvent.ONBOARDING_LICENSE_CHANGED, getString(R.string.str_expiry_notification_trigger),
                getString(R.string.str_free_trial_expiry_screen), getString(R.string.str_free_trial_expiry_screen));
    }

    protected void onNotNow() {
        // The intent is built from the application context but started through the fragment, so it
        // joins the current task.
        Intent intobj = IntentFactory.createIntent(getActivity().getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard");
        intobj.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intobj);
    }
}
