package com.zenrivio.features;

import androidx.fragment.app.Fragment;

import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.widget.FragmentAdapter;

import java.util.List;

/**
 * Hands a grid the fragments of a feature list, in the list's order.
 */
public class FeatureTilesAdapter extends FragmentAdapter {
    private final List<Fragment> fragments;

    public FeatureTilesAdapter(FragmentManagerEx fragmentManager, FeatureTiles tiles) {
        super(fragmentManager);
        fragments = tiles.getFragments();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Object getItem(int position) {
        return fragments.get(position);
    }
}
