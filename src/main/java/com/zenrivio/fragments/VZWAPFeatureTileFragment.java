/*
 * Supplies the privacy scan tile's title, icon and an enabled or disabled indicator. bindView
 * makes the status icon visible and sets it from the enabled state in AppPrivacyManager, and
 * onResume sets it again, so each return to the screen shows the current state.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.view.View;

import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;
import com.zenrivio.ap.fragments.APFeatureTileFragment;
import com.zenrivio.widget.ImageView;
import com.quavevex.suite.R;

/**
 * Privacy scan feature tile.
 */
public class VZWAPFeatureTileFragment extends APFeatureTileFragment {

    /**
     * Assigned in bindView, which must run before updateStatusIcon reads it.
     */
    private ImageView statusIcon;

    @Override
    public CharSequence getTileTitle(Context context) {
        return getString(R.string.privacy_scan_banner_title);
    }

    @Override
    public int getTileIcon(Context context) {
        return R.drawable.privacy_scan_main;
    }

    @Override
    protected void bindView(View parent) {
        super.bindView(parent);
        statusIcon = parent.findViewById(R.id.title_status_icon);
        statusIcon.setVisibility(View.VISIBLE);
        // Only right padding, of 5 pixels, is set; any padding from the layout is replaced.
        statusIcon.setPadding(0, 0, 5, 0);
        updateStatusIcon();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume picks up privacy changes made while the tile was not visible.
        updateStatusIcon();
    }
    private void updateStatusIcon() {
        if (AppPrivacyManager.getInstance(getContext()).isEnabled()) {
            statusIcon.setImageResource(R.drawable.feature_enabled_indicator);
        } else {
            statusIcon.setImageResource(R.drawable.feature_disabled_indicator);
        }
    }

    /**
     * No tip icon for this tile.
     */
    @Override
    public int getTileTipIcon (Context context ) {
        return 0;
    }
}
