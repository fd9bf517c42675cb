/*
 * Inflates the post-upgrade enroll layout without a parent and finds its title, subtitle and
 * enroll button once, keeping them as public fields for the activity.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavevex.suite.R;

/** View binding of layout activity_basic_scan_post_upgrade_enroll: its root and the views the code uses. */
public final class ActivityBasicScanPostUpgradeEnrollBinding {
    private final View rootView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final Button enrollButton;

    private ActivityBasicScanPostUpgradeEnrollBinding(View rootView) {
        this.rootView = rootView;
        // Each lookup yields null if the inflated layout has no view with that id.
        this.titleView = rootView.findViewById(R.id.titleView);
        this.subtitleView = rootView.findViewById(R.id.subtitleView);
        this.enrollButton = rootView.findViewById(R.id.enrollButton);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityBasicScanPostUpgradeEnrollBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root view's XML layout parameters are dropped and the view is
        // left unattached.
        View root = inflater.inflate(R.layout.activity_basic_scan_post_upgrade_enroll, null, false);
        return new ActivityBasicScanPostUpgradeEnrollBinding(root);
    }
}
