/*
 * Inflates ssn_edit and collects its toolbar header and its save and remove buttons in one
 * constructor pass; there is no bind method, so only inflate creates this binding.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavevex.suite.R;

/** View binding of layout ssn_edit: its header, the save and remove buttons. */
public final class SsnEditBinding {
    private final View rootView;
    public final IdentityDialogHeaderBinding toolbar;
    public final Button saveButton;
    public final Button removeButton;

    private SsnEditBinding(View rootView) {
        this.rootView = rootView;
        this.toolbar = IdentityDialogHeaderBinding.bind(rootView.findViewById(R.id.toolbar));
        this.saveButton = rootView.findViewById(R.id.saveButton);
        this.removeButton = rootView.findViewById(R.id.removeButton);
    }

    public View getRoot() {
        return rootView;
    }

    public static SsnEditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent is never passed to the inflater; it only decides whether the root is
        // added to parent afterwards, so parent must be non-null when it is true.
        View root = inflater.inflate(R.layout.ssn_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new SsnEditBinding(root);
    }
}
