/*
 * Holds the views of one breach-history entry, inflated from dw_individual_breach_history or
 * wrapped around a view that already exists. Every lookup happens once in the constructor, so a
 * caller inflates or binds and then reaches the title, addressed, value, email and asset texts,
 * the divider and the steps container through the fields.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavevex.suite.R;

/** View binding of layout dw_individual_breach_history: its root and the views the code uses. */
public final class DWIndividualBreachHistoryBinding {
    private final View rootView;
    public final TextView breachTitle;
    public final TextView addressedText;
    public final TextView valueText;
    public final TextView emailText;
    public final TextView assetLabel;
    public final View divider;
    /**
     * Typed as ViewGroup, so children can be added to it; the view with this id must be a
     * ViewGroup, or the implicit cast of findViewById's result throws ClassCastException.
     */
    public final ViewGroup stepsContainer;

    private DWIndividualBreachHistoryBinding(View rootView) {
        this.rootView = rootView;
        this.breachTitle = rootView.findViewById(R.id.breachTitle);
        this.addressedText = rootView.findViewById(R.id.addressedText);
        this.valueText = rootView.findViewById(R.id.valueText);
        this.emailText = rootView.findViewById(R.id.emailText);
        this.assetLabel = rootView.findViewById(R.id.assetLabel);
        this.divider = rootView.findViewById(R.id.divider);
        this.stepsContainer = rootView.findViewById(R.id.stepsContainer);
    }

    public View getRoot() {
        return rootView;
    }

    public static DWIndividualBreachHistoryBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent and does not attach, so the caller adds the root to a container
        // later.
        return inflate(inflater, null, false);
    }

    public static DWIndividualBreachHistoryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dw_individual_breach_history, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DWIndividualBreachHistoryBinding bind(View rootView) {
        return new DWIndividualBreachHistoryBinding(rootView);
    }
}
