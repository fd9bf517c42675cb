/*
 * Binds the breach list screen: a header, a sort button in its sort group, the list, an
 * empty-state view with its message and a change-email button. Only inflate creates the binding,
 * always without a parent, and the constructor looks every view up once.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.zenrivio.verizon.view.VZWTextView;

import com.quavevex.suite.R;

/** View binding of layout fragment_dw_breach_list: header, sort button, list, empty state and the primary email's change button. */
public final class FragmentDwBreachListBinding {
    private final View rootView;
    public final VZWTextView tvHeader;
    public final VZWTextView sortButton;
    public final RecyclerView rvBreachList;
    public final VZWTextView tvEmptyMessage;
    public final View emptyStateView;
    public final View sortGroup;
    public final VZWTextView changeEmailButton;

    private FragmentDwBreachListBinding(View rootView) {
        this.rootView = rootView;
        this.tvHeader = rootView.findViewById(R.id.tvHeader);
        this.sortButton = rootView.findViewById(R.id.sortButton);
        this.rvBreachList = rootView.findViewById(R.id.rvBreachList);
        this.tvEmptyMessage = rootView.findViewById(R.id.tvEmptyMessage);
        this.emptyStateView = rootView.findViewById(R.id.emptyStateView);
        this.sortGroup = rootView.findViewById(R.id.sortGroup);
        this.changeEmailButton = rootView.findViewById(R.id.changeEmailButton);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentDwBreachListBinding inflate(LayoutInflater inflater) {
        // With a null parent the inflater creates no layout parameters for the root, so the
        // container that later receives getRoot supplies them; there is no overload that attaches.
        return new FragmentDwBreachListBinding(inflater.inflate(R.layout.fragment_dw_breach_list, null, false));
    }
}
