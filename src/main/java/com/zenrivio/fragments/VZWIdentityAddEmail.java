/*
 * Configures a dashboard entry whose title starts either an add-email path or an upgrade screen,
 * depending on whether the identity component is enabled. onCreateView hides the icon, sets the
 * title text and enabled state, and sends title taps to onClick. onClick opens a flow chosen by
 * the stored enrollment state or, when the component is off, the post-registration upgrade screen.
 * If the component is off and no upgrade is possible, the entry is hidden.
 */
package com.zenrivio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.activities.identity.dialogs.AddEmailDialog;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.android.partner.analytics.VZGAEvent;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.identity.data.repository.BreachEmailRepository;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.sdk.dws.vault.VaultService;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

import java.util.List;

public class VZWIdentityAddEmail extends EntryFragment {
    private static final String tag = VZWIdentityAddEmail.class.getSimpleName();
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {

        View root = super.onCreateView(layoutinflater, viewgroup, bundle);

        ImageView imageView = root.findViewById(R.id.icon);
        imageView.setVisibility(View.GONE);

        TextView title = root.findViewById(R.id.title);
        if (MSSComponentConfig.EIDTP.isEnabled(getActivity())) {
            if (getActivity() != null) {
                // The limit is the configured monitor email count, compared with the assets held
                // by a newly created repository. For example, a limit of 5 with 5 stored emails
                // disables the title, while 4 leaves it enabled. With no activity, the title keeps
                // its layout text and state.
                int limit = ConfigManager.getInstance(getActivity()).getDwsMonitorEmailCount();
                BreachEmailRepository repository = new BreachEmailRepository(getActivity());
                List<VaultService.AssetResponse> emailList = repository.getAssets();
                title.setText(getResources().getString(R.string.add_an_email));
                // No more emails can be added once the monitored limit is reached
                if (emailList.size() >= limit) {
                    // A disabled title does not receive taps, even though the listener is attached
                    // below. Reaching or exceeding the limit disables it.
                    title.setEnabled(false);
                    title.setTextColor(getResources().getColor(R.color.text_disable_color));
                } else {
                    title.setEnabled(true);
                }
            }
        } else {
            if (com.zenrivio.launch.LaunchIntents.canUpgrade(getActivity())) {
                title.setText(getResources().getString(R.string.upgrade_identity_theft_protection));
            } else {
                // A hidden entry still gets the click listener attached below.
                setHidden(true);
            }
        }

        if (title != null) {
            title.setOnClickListener(this);
        }
        return root;
    }

    public void onClick(View view) {
        // The view id is the only check, so only taps on the title act.
        if (view.getId() == R.id.title) {
            openAddEmailFlow();
        }
    }

    /**
     * With the component enabled, state 1 opens enrollment, 2 shows the add-email dialog in the
     * child fragment manager, 6 opens the identity components, and any other state does nothing.
     * Without the component, the upgrade is tracked, stored as the last trigger action and
     * launched with the same string as an extra.
     */
    private void openAddEmailFlow() {
        if (MSSComponentConfig.EIDTP.isEnabled(getActivity())) {
            int status = IdentityStorage.getInstance(getContext()).getEnrollmentState();
            if (status == 1) {
                Intent intent = QuaveVexIntents.IDENTITY_ENROLL_ACTIVITY.getIntentObj(getContext());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else if (status == 2) {
                AddEmailDialog addEmailDialog = new AddEmailDialog();
                // The class log tag also serves as the dialog's fragment tag.
                addEmailDialog.show(getChildFragmentManager(), tag);
            } else if (status == 6) {
                Intent intent = QuaveVexIntents.IDENTITY_COMPONENTS_ACTIVITY.getIntentObj(getContext());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        } else {
            AnalyticsEvents.trackEvent(getActivity().getApplicationContext(), VZGAEvent.PURCHASE_DESIRED, getString(R.string.security_report_upsell), null, null);
            VerizonSettings.getInstance(getActivity()).setLastTriggerAction(getString(R.string.security_report_upsell));
            Intent intent = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(getActivity());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(getString(R.string.last_trigger_action), getString(R.string.security_report_upsell));
            startActivity(intent);
        }
    }
}
