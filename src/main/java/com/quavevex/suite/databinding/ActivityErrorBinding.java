/*
 * Binds the error layout: inflate creates the view tree and can attach it to a parent, and bind
 * then looks up the extra, message, retry and error-code views on the root. bind also works on a
 * root that was inflated elsewhere.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavevex.suite.R;

/** View binding of layout activity_error: its root and the views the code uses. */
public final class ActivityErrorBinding {
    private final View rootView;
    public final View extraView;
    public final TextView messageView;
    public final Button retryButton;
    public final TextView errorCodeView;

    private ActivityErrorBinding(View rootView) {
        this.rootView = rootView;
        this.extraView = rootView.findViewById(R.id.extraView);
        this.messageView = rootView.findViewById(R.id.messageView);
        this.retryButton = rootView.findViewById(R.id.retryButton);
        this.errorCodeView = rootView.findViewById(R.id.errorCodeView);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityErrorBinding inflate(LayoutInflater inflater) {
        // With no parent, the root view's XML layout parameters are dropped.
        return inflate(inflater, null, false);
    }

    public static ActivityErrorBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated unattached and added by hand only when asked, so
        // attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_error, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Performs no inflation; rootView must already contain these ids, or the matching fields hold
     * null.
     */
    public static ActivityErrorBinding bind(View rootView) {
        return new ActivityErrorBinding(rootView);
    }
}
