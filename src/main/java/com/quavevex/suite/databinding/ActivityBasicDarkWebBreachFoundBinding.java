/*
 * Inflates the breach-found layout without a parent and looks up the title, breach-count and
 * continue views once, exposing them as fields.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavevex.suite.R;

/** View binding of layout activity_basic_dark_web_breach_found: its root and the views the code uses. */
public final class ActivityBasicDarkWebBreachFoundBinding {
    private final View rootView;
    public final TextView titleView;
    public final TextView breachCountView;
    public final Button continueButton;

    private ActivityBasicDarkWebBreachFoundBinding(View rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id the layout lacks, so any of these fields may be
        // null.
        this.titleView = rootView.findViewById(R.id.titleView);
        this.breachCountView = rootView.findViewById(R.id.breachCountView);
        this.continueButton = rootView.findViewById(R.id.continueButton);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityBasicDarkWebBreachFoundBinding inflate(LayoutInflater inflater) {
        // Because there is no parent, the layout parameters on the root element in the XML are not
        // applied.
        View root = inflater.inflate(R.layout.activity_basic_dark_web_breach_found, null, false);
        return new ActivityBasicDarkWebBreachFoundBinding(root);
    }
}
