/*
 * Inflates the edit_health_id layout and exposes its shared dialog header and its save and remove
 * buttons; the header's back button and title come from IdentityDialogHeaderBinding.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavevex.suite.R;

/** View binding of layout edit_health_id: its header, the save and remove buttons. */
public final class EditHealthIdBinding {
    private final View rootView;
    public final IdentityDialogHeaderBinding header;
    public final Button saveButton;
    public final Button removeButton;

    private EditHealthIdBinding(View rootView) {
        this.rootView = rootView;
        this.header = IdentityDialogHeaderBinding.bind(rootView.findViewById(R.id.header));
        this.saveButton = rootView.findViewById(R.id.saveButton);
        this.removeButton = rootView.findViewById(R.id.removeButton);
    }

    public View getRoot() {
        return rootView;
    }

    public static EditHealthIdBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing the parent with false lets the inflater build the root's layout parameters for
        // that parent, while attaching is left to the explicit addView below; parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.edit_health_id, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new EditHealthIdBinding(root);
    }
}
