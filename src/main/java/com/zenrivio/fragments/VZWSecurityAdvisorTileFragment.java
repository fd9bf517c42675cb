/*
 * Drives the Security Advisor dashboard tile. bindView marks the tile enabled only when the
 * feature is on. When the identity license is exhausted it shows an exhausted message, and when an
 * upgrade is possible it shows an upsell. takeAction opens the knowledge portal when the feature
 * is enabled and otherwise starts the post-registration purchase flow, under the same upgrade and
 * license checks that bindView uses.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.fragment.toolkit.FeatureStatus;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizon.view.VZWTextView;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class VZWSecurityAdvisorTileFragment extends TileFeatureFragment {
    private LinearLayout tile;
    private VZWTextView tileTitle;
    private ImageView statusIcon;

    @Override
    public String getFeatureUri(Context context) {
        return getString(R.string.feature_security_advisor);
    }

    @Override
    public CharSequence getTileTitle(Context context) {
        return getString(R.string.security_advisor_tile_title);
    }

    @Override
    public int getTileIcon(Context context) {
        return R.drawable.ic_vs_security_advisor;
    }

    @Override
    protected void bindView(View view, FeatureStatus.Status state) {
        super.bindView(view, state);

        // Case table: enabled gives a clickable tile with the next arrow. Disabled and exhausted
        // gives the exhausted text, the next arrow, and no click on the tile. Disabled, not
        // exhausted and upgradeable gives an upsell tile that still accepts taps. Any other case
        // gives a disabled tile with no click target.
        boolean showExhaust = LaunchIntents.isIdentityLicenseExhausted(getActivity()) && !state.enabled;
        boolean showUpsell = !state.enabled && LaunchIntents.canUpgrade(getActivity()) && !showExhaust;

        boolean showNext = (state.enabled || showExhaust)? true: false;
        boolean enableTile = state.enabled ? true : false;

        tileTitle = view.findViewById(R.id.tile_title);
        tile = view.findViewById(R.id.tile);

        statusIcon = view.findViewById(R.id.title_status_icon);
        // INVISIBLE keeps the icon's space in the layout, so the title stays in place even though
        // this tile shows no status indicator.
        statusIcon.setVisibility(View.INVISIBLE);

        view.setEnabled(enableTile);
        view.setClickable(enableTile || showUpsell);
        tile.setFocusable(enableTile || showUpsell);
        tile.setClickable(enableTile || showUpsell);
        setEnableTitleAndIcon(enableTile);
        int iconColor = enableTile ? getActivity().getResources().getColor(R.color.black) : getActivity().getResources().getColor(R.color.text_disable_color);
        ImageView tileIcon = view.findViewById(R.id.tile_icon);
        tileIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        View nextIcon = view.findViewById(R.id.next);

        nextIcon.setVisibility(showNext ? View.VISIBLE : View.GONE);

        View updateTimeStamp = view.findViewById(R.id.update_ts);
        updateTimeStamp.setVisibility(showUpsell ? View.VISIBLE : View.GONE);

        TextView tileDesc = view.findViewById(R.id.tile_desc);
        tileDesc.setVisibility(View.VISIBLE);
        tileDesc.setText(R.string.security_advisor_sub_text);

        // The exhausted case switches off tile focus and click, overriding the values set above.
        if (showExhaust) {
            tileDesc.setText(R.string.idtp_license_exhaust_msg);
            tile.setFocusable(false);
            tile.setClickable(false);
        } else {
            tileDesc.setText(R.string.security_advisor_sub_text);
            tileDesc.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean takeAction() {

        if (isFeatureEnable())
        {
            // The portal activity is started by class name and not through a QuaveVexIntents
            // entry.
            startActivity(new Intent().setClassName(getActivity(), "com.zenrivio.securityadvisor.knowledgeportal.KnowledgePortalActivity"));
        }
        else if (LaunchIntents.canUpgrade(getActivity())
                && !LaunchIntents.isIdentityLicenseExhausted(getActivity())) {
            Intent intent = QuaveVexIntents.POST_REGISTRATION_ACTIVITY.getIntentObj(getActivity());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The purchase flow is tagged with the identity upgrade trigger. Unlike Safe Wi-Fi,
            // this tile sends no analytics event and stores no last trigger action in settings.
            intent.putExtra(getString(R.string.last_trigger_action), getString(R.string.idtp_upgrade));
            startActivity(intent);
            VerizonSettings.getInstance(getActivity()).setPostRegistrationLaunched(true);
            VerizonSettings.getInstance(getActivity()).setUpgradeRequested(true);
            VerizonSettings.getInstance(getActivity()).setPurchaseStarted(true);
            reportEvent();
        }


        // The result always comes from super.takeAction(), whichever branch ran, including when
        // the feature is disabled and no upgrade is allowed.
        return super.takeAction();
    }

    @Override
    public FeatureCategory getFeatureCategory() {
        return null;
    }

    @Override
    public String getTargetIntent(Context context) {
        return null;
    }

    @Override
    public boolean showEmptyView() {
        return false;
    }

    @Override
    public int getTileTipIcon(Context context) {
        return 0;
    }

    public VZWTextView getTileTitleView() {
        return tileTitle;
    }
}
