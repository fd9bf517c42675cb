package com.zenrivio.vsmandroid;

import android.os.Bundle;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list adapter whose items can be selected. Items are kept sorted by {@link #compare}; the
 * selection is kept by each item's threat path, so it survives a reload and a saved state.
 */
public abstract class SelectableListAdapter<T> extends BaseAdapter implements Comparator<T> {
    private static final String KEY_SELECTED = "SelectableListAdapter.selected";

    private final List<T> items = new ArrayList<T>();
    private final Set<String> selected = new HashSet<String>();

    /** The path that names the item in the selection. */
    public abstract String getThreatPath(T item);

    /** Replaces the items; the selection keeps only the paths still listed. */
    public void setItems(List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        Collections.sort(items, this);
        Set<String> paths = new HashSet<String>();
        for (T item : items) {
            paths.add(getThreatPath(item));
        }
        selected.retainAll(paths);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isSelected(int position) {
        return selected.contains(getThreatPath(items.get(position)));
    }

    public void toggleSelection(int position) {
        String path = getThreatPath(items.get(position));
        if (!selected.remove(path)) {
            selected.add(path);
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (T item : items) {
            selected.add(getThreatPath(item));
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        selected.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /** The selected items, in list order, in the given array (sized to {@link #getSelectedCount}). */
    public T[] getSelectedItems(T[] out) {
        int i = 0;
        for (T item : items) {
            if (selected.contains(getThreatPath(item)) && i < out.length) {
                out[i++] = item;
            }
        }
        return out;
    }

    public void saveState(Bundle outState) {
        outState.putStringArrayList(KEY_SELECTED, new ArrayList<String>(selected));
    }

    public void restoreState(Bundle savedState) {
        if (savedState != null && savedState.getStringArrayList(KEY_SELECTED) != null) {
            selected.addAll(savedState.getStringArrayList(KEY_SELECTED));
        }
    }
}
