/*
 * Wraps a header view that is already placed inside another layout, which other bindings pass to
 * bind; it only looks up the back button and title text within that view, and it has no inflate
 * method.
 */
package com.quavevex.suite.databinding;

import android.view.View;
import com.zenrivio.verizon.view.VZWTextView;

import com.quavevex.suite.R;

/** View binding of layout identity_dialog_header (included as a dialog's header): back and title. */
public final class IdentityDialogHeaderBinding {
    private final View rootView;
    public final View backButton;
    public final VZWTextView titleText;

    private IdentityDialogHeaderBinding(View rootView) {
        this.rootView = rootView;
        // findViewById searches only this header's own subtree.
        this.backButton = rootView.findViewById(R.id.backButton);
        this.titleText = rootView.findViewById(R.id.titleText);
    }

    public View getRoot() {
        return rootView;
    }

    public static IdentityDialogHeaderBinding bind(View rootView) {
        return new IdentityDialogHeaderBinding(rootView);
    }
}
