/*
 * Inflates or wraps the breach_overview layout and looks up its filter text and monitor-info
 * button once, so callers reach them as fields instead of calling findViewById again. Both inflate
 * overloads end in bind, which runs the lookups in the constructor.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.zenrivio.verizon.view.VZWTextView;

import com.quavevex.suite.R;

/** View binding of layout breach_overview: its root and the views the code uses. */
public final class BreachOverviewBinding {
    private final View rootView;
    public final VZWTextView breachFilterText;
    public final View monitorInfoButton;

    private BreachOverviewBinding(View rootView) {
        this.rootView = rootView;
        // findViewById returns null when the layout has no view with this id, so the field is then
        // null rather than the lookup failing.
        this.breachFilterText = rootView.findViewById(R.id.breachFilterText);
        this.monitorInfoButton = rootView.findViewById(R.id.monitorInfoButton);
    }

    public View getRoot() {
        return rootView;
    }

    public static BreachOverviewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BreachOverviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.breach_overview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static BreachOverviewBinding bind(View rootView) {
        return new BreachOverviewBinding(rootView);
    }
}
