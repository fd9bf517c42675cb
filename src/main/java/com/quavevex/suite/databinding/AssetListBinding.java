/*
 * Inflates the asset list layout without a parent and finds the add button, the list and two text
 * views for the empty and limit states, exposing each as a field.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.recyclerview.widget.RecyclerView;
import com.zenrivio.verizon.view.VZWTextView;

import com.quavevex.suite.R;

/** View binding of layout asset_list: its root, the list, the add button, the empty and limit texts. */
public final class AssetListBinding {
    private final View rootView;
    public final Button addButton;
    public final RecyclerView recyclerView;
    public final VZWTextView emptyAssetsText;
    public final VZWTextView maxLimitText;

    private AssetListBinding(View rootView) {
        this.rootView = rootView;
        this.addButton = rootView.findViewById(R.id.addButton);
        // The lookup returns null when the layout has no view with the list's id, and the same
        // holds for each other field.
        this.recyclerView = rootView.findViewById(R.id.recyclerView);
        this.emptyAssetsText = rootView.findViewById(R.id.emptyAssetsText);
        this.maxLimitText = rootView.findViewById(R.id.maxLimitText);
    }

    public View getRoot() {
        return rootView;
    }

    public static AssetListBinding inflate(LayoutInflater inflater) {
        // Inflating with a null parent drops the root view's XML layout parameters.
        return new AssetListBinding(inflater.inflate(R.layout.asset_list, null, false));
    }
}
