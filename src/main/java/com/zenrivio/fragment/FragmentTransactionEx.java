/*
 * Wraps one androidx FragmentTransaction. Each operation casts its Object argument to Fragment,
 * forwards it, and returns this so that calls can be chained until one of the commit methods.
 */
package com.zenrivio.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * A transaction of a {@link FragmentManagerEx}.
 */
public class FragmentTransactionEx {
    private final FragmentTransaction mTransaction;

    public FragmentTransactionEx(FragmentTransaction transaction) {
        mTransaction = transaction;
    }

    public FragmentTransactionEx add(int containerViewId, Object fragment, String tag) {
        mTransaction.add(containerViewId, (Fragment) fragment, tag);
        // Returning this allows chains such as beginTransaction().add(id, f,
        // tag).addToBackStack(null).commit().
        return this;
    }

    public FragmentTransactionEx add(Object fragment, String tag) {
        // Adds the fragment with no container, so it gets no view slot in the layout and is found
        // by its tag.
        mTransaction.add((Fragment) fragment, tag);
        return this;
    }

    public FragmentTransactionEx replace(int containerViewId, Object fragment, String tag) {
        mTransaction.replace(containerViewId, (Fragment) fragment, tag);
        return this;
    }

    public FragmentTransactionEx remove(Object fragment) {
        mTransaction.remove((Fragment) fragment);
        return this;
    }

    public FragmentTransactionEx show(Object fragment) {
        mTransaction.show((Fragment) fragment);
        return this;
    }

    public FragmentTransactionEx hide(Object fragment) {
        mTransaction.hide((Fragment) fragment);
        return this;
    }

    public FragmentTransactionEx addToBackStack(String name) {
        mTransaction.addToBackStack(name);
        return this;
    }

    public boolean isEmpty() {
        return mTransaction.isEmpty();
    }

    public int commit() {
        // Schedules the transaction and returns its back-stack id, or a negative value if it was
        // not added to the back stack.
        return mTransaction.commit();
    }

    public void commitNow() {
        // Runs the transaction at once instead of scheduling it; the platform rejects this for a
        // transaction added to the back stack.
        mTransaction.commitNow();
    }

    public int commitAllowingStateLoss() {
        return mTransaction.commitAllowingStateLoss();
    }

    public FragmentTransactionEx add(int containerViewId, Object fragment) {
        mTransaction.add(containerViewId, (Fragment) fragment);
        return this;
    }
}
