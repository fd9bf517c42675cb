/*
 * Binds the two-button dialog layout: title, message, and primary and secondary buttons. Both
 * inflate overloads funnel into bind, which calls the constructor that performs every lookup.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavevex.suite.R;

/** View binding of layout two_cta: its root and the views the code uses. */
public final class TwoCtaBinding {
    private final View rootView;
    public final TextView title;
    public final TextView message;
    public final Button btnPrimary;
    public final Button btnSecondary;

    private TwoCtaBinding(View rootView) {
        this.rootView = rootView;
        this.title = rootView.findViewById(R.id.title);
        this.message = rootView.findViewById(R.id.message);
        this.btnPrimary = rootView.findViewById(R.id.btnPrimary);
        // Both buttons are typed Button, so each id must name a Button or a subclass in two_cta.
        this.btnSecondary = rootView.findViewById(R.id.btnSecondary);
    }

    public View getRoot() {
        return rootView;
    }

    public static TwoCtaBinding inflate(LayoutInflater inflater) {
        // Calls the full form with a null parent and false, so nothing is attached and no parent
        // layout parameters apply.
        return inflate(inflater, null, false);
    }

    public static TwoCtaBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.two_cta, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static TwoCtaBinding bind(View rootView) {
        return new TwoCtaBinding(rootView);
    }
}
