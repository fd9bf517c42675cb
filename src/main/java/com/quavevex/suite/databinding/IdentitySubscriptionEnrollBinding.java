/*
 * Binds the subscription enrollment screen: a title, two subtexts, a tell-me-more link, an error
 * text, an email field and two buttons. inflate(inflater) delegates to the three-argument form
 * with no parent, and that form inflates the layout and passes the root to bind. Every path
 * therefore builds the binding through the constructor's single lookup pass.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavevex.suite.R;

/** View binding of layout identity_subscription_enroll: its root and the views the code uses. */
public final class IdentitySubscriptionEnrollBinding {
    private final View rootView;
    public final TextView tvTitle;
    public final TextView tvSubtext1;
    public final TextView tvSubtext2;
    public final TextView tvTellMeMore;
    public final TextView tvError;
    public final EditText etEmail;
    public final Button btnLetsCheck;
    public final Button btnNotNow;

    private IdentitySubscriptionEnrollBinding(View rootView) {
        this.rootView = rootView;
        this.tvTitle = rootView.findViewById(R.id.tvTitle);
        this.tvSubtext1 = rootView.findViewById(R.id.tvSubtext1);
        this.tvSubtext2 = rootView.findViewById(R.id.tvSubtext2);
        this.tvTellMeMore = rootView.findViewById(R.id.tvTellMeMore);
        this.tvError = rootView.findViewById(R.id.tvError);
        // etEmail must be an EditText in the layout, because findViewById's result is cast to the
        // field type; a plain TextView with this id would throw ClassCastException.
        this.etEmail = rootView.findViewById(R.id.etEmail);
        this.btnLetsCheck = rootView.findViewById(R.id.btnLetsCheck);
        this.btnNotNow = rootView.findViewById(R.id.btnNotNow);
    }

    public View getRoot() {
        return rootView;
    }

    public static IdentitySubscriptionEnrollBinding inflate(LayoutInflater inflater) {
        // With a null parent and false, the root gets no layout parameters from a parent and is
        // not attached.
        return inflate(inflater, null, false);
    }

    public static IdentitySubscriptionEnrollBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.identity_subscription_enroll, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static IdentitySubscriptionEnrollBinding bind(View rootView) {
        return new IdentitySubscriptionEnrollBinding(rootView);
    }
}
