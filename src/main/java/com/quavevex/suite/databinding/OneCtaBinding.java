/*
 * Binds the one-button dialog layout: a title, a message, a primary button and a divider, all
 * found once in the constructor. Callers inflate the layout or bind a view that is already
 * inflated, and both routes end in the same constructor.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavevex.suite.R;

/** View binding of layout one_cta: its root and the views the code uses. */
public final class OneCtaBinding {
    private final View rootView;
    public final TextView title;
    public final TextView message;
    public final Button btnPrimary;
    public final View divider;

    private OneCtaBinding(View rootView) {
        this.rootView = rootView;
        this.title = rootView.findViewById(R.id.title);
        this.message = rootView.findViewById(R.id.message);
        // btnPrimary must be a Button in one_cta; two_cta uses the same id, and each binding
        // searches only its own root.
        this.btnPrimary = rootView.findViewById(R.id.btnPrimary);
        this.divider = rootView.findViewById(R.id.divider);
    }

    public View getRoot() {
        return rootView;
    }

    public static OneCtaBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root is neither sized by a container nor attached.
        return inflate(inflater, null, false);
    }

    public static OneCtaBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.one_cta, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static OneCtaBinding bind(View rootView) {
        return new OneCtaBinding(rootView);
    }
}
