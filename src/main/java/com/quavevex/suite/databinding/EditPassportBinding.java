/*
 * Inflates edit_passport and collects its header and its save and remove buttons in one
 * constructor pass; there is no bind method, so only inflate creates this binding.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavevex.suite.R;

/** View binding of layout edit_passport: its header, the save and remove buttons. */
public final class EditPassportBinding {
    private final View rootView;
    public final IdentityDialogHeaderBinding header;
    public final Button saveButton;
    public final Button removeButton;

    private EditPassportBinding(View rootView) {
        this.rootView = rootView;
        this.header = IdentityDialogHeaderBinding.bind(rootView.findViewById(R.id.header));
        this.saveButton = rootView.findViewById(R.id.saveButton);
        this.removeButton = rootView.findViewById(R.id.removeButton);
    }

    public View getRoot() {
        return rootView;
    }

    public static EditPassportBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater returns the layout's own root because it receives false; when attaching,
        // the root is added to parent afterwards, so parent must not be null in that case.
        View root = inflater.inflate(R.layout.edit_passport, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new EditPassportBinding(root);
    }
}
