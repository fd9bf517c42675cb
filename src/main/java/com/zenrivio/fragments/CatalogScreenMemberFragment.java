/*
 * Shows an informational catalog screen to an existing member: a header with the app name inserted
 * and an HTML-formatted body. A continue or close action opens the dashboard and closes the host
 * activity. When the screen was opened from an upsell notification, an analytics event is sent as
 * the text is filled in.
 */
package com.zenrivio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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
import com.ixsarix.utils.StringFormatter;
import com.quavevex.suite.R;

public class CatalogScreenMemberFragment extends BaseFragment implements View.OnClickListener{

    /**
     * The tag comes from CatalogScreenFragment, so this class's logs appear under that class's
     * name.
     */
    private static final String TAG = CatalogScreenFragment.class.getSimpleName();
    private TextView headerText;
    private TextView bodyText;
    private Button continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.catalog_screen_member, container, false);
        headerText = view.findViewById(R.id.catalog_info_text_header);
        bodyText = view.findViewById(R.id.body_text);
        // Filling the text also sends the upsell analytics event, so the event fires on each view
        // creation.
        populateText();
        continueButton = view.findViewById(R.id.catalog_continuee);

        // The continue button uses its own listener rather than this fragment's onClick, though
        // both do the same thing.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDashboard();
                // The dashboard is started before the host activity is finished, so the user lands
                // on the dashboard.
                getActivity().finishFromChild(getActivity());
            }
        });

        return view;
    }

    private void populateText() {
        reportUpsellNotification();
        String name= getString(R.string.app_name);
        String header=getString(R.string.catalog_screen_info);
        // The app name is inserted into the header template through StringFormatter.
        String formattedHeader = StringFormatter.format(header, new String[] {name});
        String body=getString(R.string.catalog_member_text);
        headerText.setText(formattedHeader);
        // The body string resource holds HTML markup, so it is parsed before display.
        bodyText.setText(Html.fromHtml(body));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.catalog_continuee:
            case R.id.close:
                openDashboard();
                getActivity().finishFromChild(getActivity());
                break;
        }
    }

    private void openDashboard() {
        Intent intobj = IntentFactory.createIntent(getActivity(), "mcafee.vzwmms.intent.action.dashboard");
        // SINGLE_TOP reuses a dashboard already on top instead of stacking a new one; NO_ANIMATION
        // suppresses the transition.
        intobj.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intobj);
    }

    /**
     * A null launch intent or a missing extra both count as false, so the event goes only when the
     * launch intent explicitly carries true.
     */
    private void reportUpsellNotification() {
        boolean isUpsellToPaidNotification;
        Intent intent= getActivity().getIntent();
        if(intent!=null) {
            isUpsellToPaidNotification= intent.getBooleanExtra("isUpsellToPaidNotification",
                    false);
        } else {
            isUpsellToPaidNotification= false;
        }

        if(isUpsellToPaidNotification) {
            Logger.debug(TAG, "reporting upsell system notification to GA");
            AnalyticsEvents.trackEvent(getActivity().getApplicationContext(),
                    VZGAEvent.UPSELL_SYSTEM_NOTIFICATION_SELECTED, getString(R.string.upsell_system_notification_trigger_type),
                    null, getString(R.string.str_catalog_screen));
        }
    }
}
