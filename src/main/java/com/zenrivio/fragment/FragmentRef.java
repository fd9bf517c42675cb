/*
 * Holds one androidx Fragment behind an Object-typed constructor and getter, so callers need not
 * name the Fragment class; every query forwards to that fragment.
 */
package com.zenrivio.fragment;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A reference to a fragment of the app, whatever its fragment class.
 */
public class FragmentRef {
    private final Fragment mFragment;

    public FragmentRef(Object fragment) {
        // A non-Fragment argument fails here with a ClassCastException, so from then on the
        // wrapped object is a Fragment.
        mFragment = (Fragment) fragment;
    }

    public Object get() {
        return mFragment;
    }

    /**
     * Returns the same object as get().
     */
    public Object getFragment() {
        return mFragment;
    }

    public int getId() {
        return mFragment.getId();
    }

    public String getTag() {
        return mFragment.getTag();
    }

    public boolean isHidden() {
        return mFragment.isHidden();
    }

    public boolean isVisible() {
        return mFragment.isVisible();
    }

    public boolean isResumed() {
        return mFragment.isResumed();
    }

    public boolean isAdded() {
        return mFragment.isAdded();
    }

    public Activity getActivity() {
        return mFragment.getActivity();
    }

    public void setArguments(Bundle args) {
        mFragment.setArguments(args);
    }

    /** The fragment's id (its view id in the layout). */
    public int getFragmentId() {
        return getId();
    }
}
