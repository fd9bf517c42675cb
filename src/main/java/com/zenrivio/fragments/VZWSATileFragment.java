/*
 * Web security tile whose status icon shows protection as active only when the stored "protection"
 * flag is set and the accessibility check reports false. The icon is bound in bindView and
 * refreshed on resume.
 */
package com.zenrivio.fragments;

import android.content.Context;
import android.view.View;

import com.zenrivio.android.device.DeviceAdminChecker;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.android.mmssuite.SATileFragment;
import com.zenrivio.widget.ImageView;
import com.quavevex.suite.R;

public class VZWSATileFragment extends SATileFragment {

    private ImageView statusIcon;

    @Override
    public CharSequence getTileTitle(Context context) {
        return getString(R.string.web_security_title);
    }

    @Override
    public int getTileIcon(Context context) {
        return R.drawable.web_security_main;
    }

    @Override
    public int getTileTipIcon(Context context) {
        return 0;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The tag is set after the superclass handles the click, so it applies to later uses, not
        // to this click's handling.
        mAttrFragmentTag = getString(R.string.web_security_title);
    }

    @Override
    protected void bindView(View view) {
        super.bindView(view);
        statusIcon = view.findViewById(R.id.title_status_icon);
        statusIcon.setVisibility(View.VISIBLE);
        // Leaves 5 pixels between the status icon and the title on the right.
        statusIcon.setPadding(0, 0, 5, 0);
        updateStatusIcon();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatusIcon();
    }

    /**
     * Expects statusIcon to have been bound already by bindView.
     */
    private void updateStatusIcon() {
        if (isProtectionActive()) {
            statusIcon.setImageResource(R.drawable.feature_enabled_indicator);
        } else {
            statusIcon.setImageResource(R.drawable.feature_disabled_indicator);
        }
    }

    /**
     * Both conditions must hold; for example, protection stored as true with the accessibility
     * check reporting true shows the disabled indicator.
     */
    private boolean isProtectionActive() {
        return (DeviceAdminChecker.isAccessibilityDisabled(getContext()) == false &&
                (SAStorageAgent.getSettingsStorage(getContext())).getBoolean(
                        "protection", false));
    }

}
