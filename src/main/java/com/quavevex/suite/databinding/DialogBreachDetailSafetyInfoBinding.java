/*
 * Binds the breach safety-info dialog layout. The constructor finds the included header and hands
 * it to IdentityDialogHeaderBinding, which looks up the back button and title inside it. It then
 * finds the subheading, bottom text, close button and description container. inflate is the only
 * path that creates the layout, and bind wraps one that is already inflated.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.zenrivio.verizon.view.VZWTextView;

import com.quavevex.suite.R;

/** View binding of layout dialog_breach_detail_safety_info: its root and the views the code uses. */
public final class DialogBreachDetailSafetyInfoBinding {
    private final View rootView;
    public final IdentityDialogHeaderBinding header;
    public final VZWTextView aboutBreachesSubheading;
    public final VZWTextView bottomDescription;
    public final View closeButton;
    public final LinearLayout descriptionContainer;

    private DialogBreachDetailSafetyInfoBinding(View rootView) {
        this.rootView = rootView;
        // The layout must contain a view with id header, because bind receives whatever
        // findViewById returns and calls findViewById on it, so a missing header fails at this
        // line.
        this.header = IdentityDialogHeaderBinding.bind(rootView.findViewById(R.id.header));
        this.aboutBreachesSubheading = rootView.findViewById(R.id.aboutBreachesSubheading);
        this.bottomDescription = rootView.findViewById(R.id.bottomDescription);
        this.closeButton = rootView.findViewById(R.id.closeButton);
        this.descriptionContainer = rootView.findViewById(R.id.descriptionContainer);
    }

    public View getRoot() {
        return rootView;
    }

    public static DialogBreachDetailSafetyInfoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_breach_detail_safety_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogBreachDetailSafetyInfoBinding bind(View rootView) {
        return new DialogBreachDetailSafetyInfoBinding(rootView);
    }
}
