/*
 * Keeps an ExpandableListAdapter and hands it to the ExpandableListView found under
 * android.R.id.list in the fragment's view. onChildClick returns false, so a child click is not
 * consumed here.
 */
package com.zenrivio.fragment.toolkit;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

/**
 * A fragment whose layout holds an ExpandableListView under android.R.id.list; a child click
 * comes to onChildClick.
 */
public class ExpandableListFragment extends BaseFragment implements ExpandableListView.OnChildClickListener {
    private ExpandableListAdapter mAdapter;

    public void setListAdapter(ExpandableListAdapter adapter) {
        // The adapter is stored even when there is no view, but the list receives it only when
        // this method is called while a view exists.
        mAdapter = adapter;
        ExpandableListView list = getExpandableListView();
        if (list != null) {
            list.setAdapter(adapter);
        }
    }

    public ExpandableListAdapter getExpandableListAdapter() {
        return mAdapter;
    }

    public ExpandableListView getExpandableListView() {
        View root = getView();
        // The cast requires the view under that id to be an ExpandableListView.
        return root == null ? null : (ExpandableListView) root.findViewById(android.R.id.list);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }
}
