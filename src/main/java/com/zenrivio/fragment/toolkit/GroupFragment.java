package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentRef;

import java.util.ArrayList;

/**
 * Keeps track of the child fragments inflated into this fragment.
 *
 */
public class GroupFragment extends NestedFragment {
    /**
     * Kept in inflation order; FlowFragment relies on this order for step indexes.
     */
    private final ArrayList<FragmentRef> mManagedFragments = new ArrayList<FragmentRef>();

    /**
     * Gets total number of managed fragment instances.
     *
     * @return number fragment instances
     */
    public int getChildCount() {
        return mManagedFragments.size();
    }

    /**
     * Gets managed fragment instance at specific index.
     *
     * @param index the index of the managed fragment instance
     * @return {@link com.zenrivio.fragment.FragmentRef} at specific index, null if it is out of range
     */
    public FragmentRef getChildAt(final int index) {
        if (index >= 0 && index < mManagedFragments.size()) {
            return mManagedFragments.get(index);
        }
        return null;
    }

    /**
     * Gets managed fragment instance by the specified name of {@link com.zenrivio.fragment.toolkit.FragmentPermissions}.
     *
     * @param name {@link com.zenrivio.fragment.toolkit.FragmentPermissions#getName()}
     * @return the matching reference or null if it is not found
     */
    public FragmentRef getChildByName(final String name) {
        // Returns the first match from the front, while getChildPos(String) returns the last. With
        // duplicate names the two can differ. name must not be null.
        for (FragmentRef ref : mManagedFragments) {
            final Object obj = ref.get();
            if (obj instanceof FragmentPermissions
                    && name.equals(((FragmentPermissions) obj).getName())) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Gets the position of the specified managed fragment instance.
     *
     * @param item {@link com.zenrivio.fragment.FragmentRef} reference of instance to be identified
     * @return index or -1 if it is not found
     */
    public int getChildPos(final FragmentRef item) {
        // Compares by identity and returns the last matching index.
        final Object obj = item.get();
        for (int i = mManagedFragments.size() - 1; i >= 0; i--) {
            if (mManagedFragments.get(i).get() == obj) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the position of the managed fragment instance specified by the name of {@link com.zenrivio.fragment.toolkit.FragmentPermissions}.
     *
     * @param name {@link com.zenrivio.fragment.toolkit.FragmentPermissions#getName()}
     * @return index or -1 if it is not found
     */
    public int getChildPos(final String name) {
        // Searches from the end, so with duplicate names the highest index wins.
        for (int i = mManagedFragments.size() - 1; i >= 0; i--) {
            final Object obj = mManagedFragments.get(i).get();
            if (obj instanceof FragmentPermissions
                    && name.equals(((FragmentPermissions) obj).getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds fragment to managed list on fragment inflation.
     *
     * @see {@link com.zenrivio.fragment.toolkit.NestedFragment#onFragmentInfalted(FragmentRef)}
     */
    @Override
    protected void onFragmentInfalted(final FragmentRef fr) {
        super.onFragmentInfalted(fr);
        // Appended without a duplicate check.
        mManagedFragments.add(fr);
    }

    /**
     * Clears the managed fragment instances when {@code added} is false.
     *
     * @see {@link com.zenrivio.fragment.toolkit.NestedFragment#onPostInflation(boolean)}
     */
    @Override
    protected void onPostInflation(final boolean added) {
        //If there is an old list discard it.
        if (!added) {
            // When added is true, inflated children are appended to the existing list.
            mManagedFragments.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mManagedFragments != null) {
            // Drops the references so destroyed children are not kept reachable.
            mManagedFragments.clear();
        }
    }
}
