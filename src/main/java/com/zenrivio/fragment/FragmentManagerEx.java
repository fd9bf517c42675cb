/*
 * Wraps one androidx FragmentManager so that callers deal in FragmentRef and FragmentTransactionEx
 * rather than Fragment. Each call passes straight through to the manager given at construction.
 * Lookups return null, not an empty FragmentRef, when no fragment matches.
 */
package com.zenrivio.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The fragment manager of an activity or a fragment, handing out {@link FragmentRef}s.
 */
public class FragmentManagerEx {
    private final FragmentManager mManager;

    public FragmentManagerEx(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransactionEx beginTransaction() {
        return new FragmentTransactionEx(mManager.beginTransaction());
    }

    public FragmentRef findFragmentById(int id) {
        Fragment f = mManager.findFragmentById(id);
        return f != null ? new FragmentRef(f) : null;
    }

    public FragmentRef findFragmentByTag(String tag) {
        Fragment f = mManager.findFragmentByTag(tag);
        return f != null ? new FragmentRef(f) : null;
    }

    public boolean executePendingTransactions() {
        return mManager.executePendingTransactions();
    }

    public int getBackStackEntryCount() {
        return mManager.getBackStackEntryCount();
    }

    public void popBackStack() {
        mManager.popBackStack();
    }

    public void popBackStack(String name, int flags) {
        mManager.popBackStack(name, flags);
    }

    public void popBackStack(int index, int flags) {
        // Turns a back-stack position into that entry's id and pops by id. For example, index 0
        // with POP_BACK_STACK_INCLUSIVE pops every entry from the oldest up. The index must lie in
        // 0 to getBackStackEntryCount()-1.
        mManager.popBackStack(mManager.getBackStackEntryAt(index).getId(), flags);
    }

    public void putFragmentRef(Bundle bundle, String key, Object fragment) {
        // The object must be a Fragment that is added to this manager. It stores a reference that
        // getFragmentRef can resolve from the same bundle and key once the activity is recreated.
        mManager.putFragment(bundle, key, (Fragment) fragment);
    }

    public FragmentRef getFragmentRef(Bundle bundle, String key) {
        Fragment f = mManager.getFragment(bundle, key);
        return f != null ? new FragmentRef(f) : null;
    }

    public FragmentManager.BackStackEntry getBackStackEntryAt(int index) {
        return mManager.getBackStackEntryAt(index);
    }

    /** Pops the back stack down to the entry of the id (with POP_BACK_STACK_INCLUSIVE, that entry too). */
    public void popBackStackById(int id, int flags) {
        mManager.popBackStack(id, flags);
    }
}
