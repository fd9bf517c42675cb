package com.zenrivio.widget;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentTransactionEx;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands fragments to a view that shows them all at once (GridFragmentsView): each item is the
 * fragment getItem makes, added into its own cell of the container; the changes of one update
 * (startUpdate ... finishUpdate) are committed together.
 */
public abstract class FragmentAdapter {
    private final FragmentManagerEx mFragmentManager;
    private final Map<Object, View> mCells = new HashMap<Object, View>();
    private FragmentTransactionEx mTransaction;

    protected FragmentAdapter(FragmentManagerEx fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public abstract int getCount();

    /** A new fragment for the item at position. */
    public abstract Object getItem(int position);

    public void startUpdate(ViewGroup container) {
    }

    public Object instantiateItem(ViewGroup container, ViewGroup.LayoutParams params, int position) {
        FrameLayout cell = new FrameLayout(container.getContext());
        cell.setId(View.generateViewId());
        container.addView(cell, params);
        Object fragment = getItem(position);
        transaction().add(cell.getId(), fragment, null);
        mCells.put(fragment, cell);
        return fragment;
    }

    public void destroyItem(ViewGroup container, int position, Object item) {
        transaction().remove(item);
        View cell = mCells.remove(item);
        if (cell != null) {
            container.removeView(cell);
        }
    }

    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
        }
    }

    /** The fragments keep their own state in the fragment manager: the adapter has none. */
    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable state) {
    }

    private FragmentTransactionEx transaction() {
        if (mTransaction == null) {
            mTransaction = mFragmentManager.beginTransaction();
        }
        return mTransaction;
    }
}
