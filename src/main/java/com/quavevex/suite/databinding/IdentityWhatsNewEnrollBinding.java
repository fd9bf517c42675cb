/*
 * Inflates the what's-new enrollment screen with no parent and gathers its title, description,
 * email text, info container and the continue and enroll buttons. The single inflate method is the
 * only way to build this binding.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quavevex.suite.R;

/** View binding of layout identity_whats_new_enroll: its root and the views the code uses. */
public final class IdentityWhatsNewEnrollBinding {
    private final View rootView;
    public final TextView titleText;
    public final TextView descriptionText;
    public final TextView emailText;
    public final View infoContainer;
    public final View continueButton;
    public final View enrollButton;

    private IdentityWhatsNewEnrollBinding(View rootView) {
        this.rootView = rootView;
        this.titleText = rootView.findViewById(R.id.titleText);
        this.descriptionText = rootView.findViewById(R.id.descriptionText);
        this.emailText = rootView.findViewById(R.id.emailText);
        this.infoContainer = rootView.findViewById(R.id.infoContainer);
        this.continueButton = rootView.findViewById(R.id.continueButton);
        this.enrollButton = rootView.findViewById(R.id.enrollButton);
    }

    public View getRoot() {
        return rootView;
    }

    public static IdentityWhatsNewEnrollBinding inflate(LayoutInflater inflater) {
        // The root is never attached here, so the caller must add getRoot to a container, and that
        // container supplies the layout parameters a null parent leaves unset.
        View root = inflater.inflate(R.layout.identity_whats_new_enroll, null, false);
        return new IdentityWhatsNewEnrollBinding(root);
    }
}
