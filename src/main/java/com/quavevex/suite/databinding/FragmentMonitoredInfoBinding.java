/*
 * Inflates fragment_monitored_info, whose root view is itself the list, so the binding keeps that
 * RecyclerView as both the list field and the root.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.quavevex.suite.R;

/** View binding of layout fragment_monitored_info: the list of monitored kinds (its root). */
public final class FragmentMonitoredInfoBinding {
    public final RecyclerView emailRecyclerView;

    private FragmentMonitoredInfoBinding(RecyclerView rootView) {
        this.emailRecyclerView = rootView;
    }

    public View getRoot() {
        return emailRecyclerView;
    }

    public static FragmentMonitoredInfoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The cast requires the layout's root to be a RecyclerView; any other root type throws
        // ClassCastException here.
        RecyclerView root = (RecyclerView) inflater.inflate(R.layout.fragment_monitored_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FragmentMonitoredInfoBinding(root);
    }
}
