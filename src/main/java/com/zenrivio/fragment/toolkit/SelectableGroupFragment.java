/*
 * Keeps at most one child selected. onClick is the ClickObserver callback that onPostInflation
 * registers on each Clickable child; it moves selectedIndex, clears the previous child's selected
 * state and sets the new child's. Dismissible children are activated while any selection exists
 * and deactivated when updateItemBackgrounds clears it. The index is kept across recreation in the
 * instance-state bundle and applied to the children in onPostInflation.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentRef;

/**
 * Extension class for ListGroupFragment, it only manages one child fragment at
 * the same time, i.e. one of the child fragment is selected.
 */
public class SelectableGroupFragment extends ListGroupFragment implements
        Clickable.ClickObserver {
    /**
     * Position of the selected child, or -1 when none is selected.
     */
    private int selectedIndex;

    public SelectableGroupFragment() {
        this.selectedIndex = -1;
    }

    /**
     * Selects the specified child, and unselects the previous selected child.
     *
     * @param index The index of the child to be selected
     *
     * @return <code>true</code> if the specified child is selected successfully, <code>false</code> otherwise.
     */
    public boolean selectChild(int index) {
        // Fails for a missing child, a child that is not Clickable, a hidden FragmentEx child, or
        // one whose isClickable() is false. Success only calls click(); selectedIndex is changed
        // in onClick, not here.
        FragmentRef childRef = getChildAt(index);
        if (childRef != null) {
            Object f = childRef.get();
            if ((f instanceof Clickable)) {
                // A hidden child can not be selected.
                if (f instanceof FragmentEx && ((FragmentEx)f).isHidden())
                    return false;
                Clickable s = (Clickable) f;
                if (s.isClickable()) {
                    s.click();
                    if (Logger.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
                        Logger.debug("SelectableGroupFragment", "setSelected(" + Integer.toString(index) + ") succeeded");
                    }
                    return true;
                }
            }
        }
        if (Logger.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
            Logger.debug("SelectableGroupFragment", "setSelected(" + Integer.toString(index) + ") failed");
        }
        return false;
    }

    /**
     * Clears the current selection and deactivates all children.
     */
    public void updateItemBackgrounds() {
        // Does nothing when no child is selected.
        if (-1 != selectedIndex) {
            FragmentRef childRef = getChildAt(selectedIndex);
            if (childRef != null && (childRef.get() instanceof Activatable)) {
                ((Activatable) childRef.get()).setSelected(false);
            }
            selectedIndex = -1;
            setChildrenActivated(false);
        }
    }

    /**
     * Saves the current selected child index.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mfe:selectable:savedSelected", selectedIndex);
    }

    /**
     * Restores the last saved child index.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt(
                    "mfe:selectable:savedSelected", selectedIndex);
            if (Logger.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
                Logger.debug("SelectableGroupFragment", "Restored: selected = "
                        + Integer.toString(selectedIndex));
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
            Object f = getChildAt(i).get();
            if ((f instanceof Clickable)) {
                ((Clickable) f).setOnClickObserver(this);
            }
            // Only the child at selectedIndex is marked selected; all children are unselected when
            // it is -1.
            if (f instanceof Activatable) {
                ((Activatable) f).setSelected(i == selectedIndex);
            }
            // Dismissible children are activated exactly when some child is selected.
            if (f instanceof Dismissible) {
                ((Dismissible) f).setActivated(-1 != selectedIndex);
            }
        }
    }

    @Override
    public boolean onClick(FragmentRef item) {
        // On the first selection all Dismissible children become activated; otherwise only the
        // previously selected child is unselected, and activation stays as it is.
        if (-1 == selectedIndex) {
            setChildrenActivated(true);
        } else {
            FragmentRef childRef = getChildAt(selectedIndex);
            if (childRef != null && (childRef.get() instanceof Activatable)) {
                ((Activatable) childRef.get()).setSelected(false);
            }
        }
        Object f = item.get();
        if (Logger.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
            Logger.debug("SelectableGroupFragment", "onClick(" + f.toString() + "), (pre) selected = "
                    + Integer.toString(selectedIndex));
        }
        // Example: with child 2 selected, a click on child 0 unselects child 2, sets selectedIndex
        // to 0 and selects child 0. Clicking the child that is already selected unselects it and
        // then selects it again.
        selectedIndex = getChildPos(item);
        if (f instanceof Activatable) {
             ((Activatable) f).setSelected(true);
        }
        if (Logger.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
            Logger.debug("SelectableGroupFragment", "onClick(), (post) selected = "
                    + Integer.toString(selectedIndex));
        }
        // Returns false in every case.
        return false;
    }

    /**
     * Sets the activated state of every Dismissible child; other children are untouched.
     */
    private void setChildrenActivated(boolean activated) {
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            Object f = getChildAt(i).get();
            if ((f instanceof Dismissible)) {
                ((Dismissible) f).setActivated(activated);
            }
        }
    }
}
