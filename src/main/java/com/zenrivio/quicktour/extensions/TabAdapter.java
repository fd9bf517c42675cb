package com.zenrivio.quicktour.extensions;

import android.view.View;

/**
 * Makes the tab view of each page of a FixedTabsView, given the page now selected.
 */
public interface TabAdapter {
    View getView(int position, int selectedPosition);
}
