/*
 * Shows only the first non-hidden HiddenChangeObservable child, in child order, and sets the
 * others GONE. The shown position is saved in the instance state and applied in onPostInflation,
 * while onHiddenChanged recomputes it and hides this group when no such child remains visible.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.FragmentRef;

/**
 * A <code>PriorityFragment</code> represents a fragment which will be shown
 * according to the order of the fragment.
 */
public class PrioritizedFragment extends GroupFragment {
    /**
     * Position of the child to show; it ends equal to the child count when onHiddenChanged finds
     * no visible observable child.
     */
    protected int visibleIndex;
    /**
     * Number of non-hidden observable children found by the last onHiddenChanged, including the
     * ones kept GONE; 0 until then.
     */
    protected int visibleCount;
    /**
     * Last value this class passed to setHidden.
     */
    protected boolean lastHidden;

    public PrioritizedFragment() {
        this.visibleIndex = 0;
        this.visibleCount = 0;
        this.lastHidden = false;
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    /**
     * Saves the current visible child index.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mfe:prioitized:savedVisibieFragment", visibleIndex);
    }

    /**
     * Restores the last saved child index.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Without the key the index is -1, so onPostInflation sets every observable child
            // GONE.
            visibleIndex = savedInstanceState.getInt("mfe:prioitized:savedVisibieFragment", -1);
            if (Logger.isLoggable("PrioritizedFragment", Log.DEBUG)) {
                Logger.debug("PrioritizedFragment", "Restored: visibleIndex = " + Integer.toString(visibleIndex));
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onPostInflation(boolean restored) {
        super.onPostInflation(restored);

        // default setting
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            Object fragment = getChildAt(i).get();
            if (fragment instanceof HiddenChangeObservable) {
                ((HiddenChangeObservable) fragment).setVisibility(i == visibleIndex ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onHiddenChanged(FragmentRef fr) {
        super.onHiddenChanged(fr);

        int count = getChildCount();
        visibleCount = 0;
        // Stops at the first non-hidden observable child; hidden ones before it are set GONE, and
        // children that are not observable are skipped and not counted.
        for (visibleIndex = 0; visibleIndex < count; ++visibleIndex) {
            FragmentRef child = getChildAt(visibleIndex);
            Object fragment = child.get();
            if (fragment instanceof HiddenChangeObservable) {
                if (!child.isHidden()) {
                    ((HiddenChangeObservable) fragment).setVisibility(View.VISIBLE);
                    ++visibleCount;
                    break;
                }
                ((HiddenChangeObservable) fragment).setVisibility(View.GONE);
            }
        }
        // Counts the remaining non-hidden children but keeps them GONE. Example: with A hidden and
        // B and C shown, visibleIndex is 1, only B is VISIBLE and visibleCount is 2.
        for (int i = visibleIndex + 1; i < count; ++i) {
            FragmentRef child = getChildAt(i);
            Object fragment = getChildAt(i).get();
            if (fragment instanceof HiddenChangeObservable) {
                if (!child.isHidden()) {
                    ++visibleCount;
                }
                ((HiddenChangeObservable) fragment).setVisibility(View.GONE);
            }
        }

        // True when at least one child is shown; the group is then unhidden, and it is hidden when
        // the count is 0.
        boolean hidden = visibleCount != 0;
        // setHidden runs when the target state differs from the current isHidden() or from the
        // last value set here.
        if ((hidden == lastHidden) || (hidden == isHidden())) {
            setHidden(!hidden);
            lastHidden = !hidden;
        }

        if (Logger.isLoggable("PrioritizedFragment", Log.DEBUG)) {
            Logger.debug("PrioritizedFragment", "onHiddenChanged(" + fr.get().toString() + ", " + fr.isHidden()
                    + "), mVisibleCount = " + Integer.toString(visibleCount)
                    + ", visibleIndex = " + Integer.toString(visibleIndex));
        }
    }
}
