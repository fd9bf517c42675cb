/*
 * Binds the filter_elements layout: the element list, its label, two sort choices, a save button
 * and a close icon, all looked up once in the constructor. Callers inflate it, with or without a
 * parent, or bind a view that is already inflated, and every path ends in the private constructor.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavevex.suite.R;

/** View binding of layout filter_elements: its root and the views the code uses. */
public final class FilterElementsBinding {
    private final View rootView;
    public final View layoutMain;
    public final TextView tvElement;
    public final RecyclerView rvElements;
    public final TextView tvSortMostRecent;
    public final TextView tvSortAlphabetical;
    public final TextView btnSave;
    public final TextView closeIcon;

    private FilterElementsBinding(View rootView) {
        this.rootView = rootView;
        this.layoutMain = rootView.findViewById(R.id.layout_main);
        // Field names differ from the layout ids here: tvElement reads tv_elementView, btnSave
        // reads tv_btn_save and closeIcon reads tv_closeIcon, so a renamed id must be changed in
        // these lookups.
        this.tvElement = rootView.findViewById(R.id.tv_elementView);
        this.rvElements = rootView.findViewById(R.id.rv_elements);
        this.tvSortMostRecent = rootView.findViewById(R.id.tv_sort_most_recent);
        this.tvSortAlphabetical = rootView.findViewById(R.id.tv_sort_alphabetical);
        // This field and closeIcon are both typed TextView, so the layout's views at these ids
        // must be TextViews or subclasses.
        this.btnSave = rootView.findViewById(R.id.tv_btn_save);
        this.closeIcon = rootView.findViewById(R.id.tv_closeIcon);
    }

    public View getRoot() {
        return rootView;
    }

    public static FilterElementsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FilterElementsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.filter_elements, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FilterElementsBinding bind(View rootView) {
        return new FilterElementsBinding(rootView);
    }
}
