/*
 * Inflates the credit-card edit layout and exposes its title bar as an
 * IdentityDialogHeaderBinding, along with its save and remove buttons.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavevex.suite.R;

/** View binding of layout fragment_dw_edit_credit_card: its header, the save and remove buttons. */
public final class FragmentDwEditCreditCardBinding {
    private final View rootView;
    public final IdentityDialogHeaderBinding titleBar;
    public final Button btnSave;
    public final Button btnRemove;

    private FragmentDwEditCreditCardBinding(View rootView) {
        this.rootView = rootView;
        // The included header has id titleBar here, while other edit layouts use header or
        // toolbar; the view must exist, since the header binding looks up its children on it.
        this.titleBar = IdentityDialogHeaderBinding.bind(rootView.findViewById(R.id.titleBar));
        this.btnSave = rootView.findViewById(R.id.btnSave);
        this.btnRemove = rootView.findViewById(R.id.btnRemove);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentDwEditCreditCardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_dw_edit_credit_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FragmentDwEditCreditCardBinding(root);
    }
}
