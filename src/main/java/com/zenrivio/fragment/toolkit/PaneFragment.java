/*
 * Tracks the child inflated with the paneMenus id and ties its visibility to this pane's menu
 * visibility, showing or hiding it in a child transaction. When the pane's own hidden state
 * changes and such a child exists, the activity's view backgrounds are refreshed.
 */
package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.framework.resources.R;
import com.zenrivio.utils.ViewBackgrounds;

/**
 * A group fragment whose menu child is shown or hidden along with the menu visibility
 * of the pane.
 *
 */
public class PaneFragment extends GroupFragment {
    private Object mMenuGroup;

    @Override
    protected void onFragmentInfalted(FragmentRef fragment) {
        super.onFragmentInfalted(fragment);

        if (fragment.getId() == R.id.paneMenus) {
            mMenuGroup = fragment.getFragment();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (null != mMenuGroup) {
            ViewBackgrounds.refresh(getActivity());
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        // Skipped until the menu child has been inflated and the pane is added; commitNow applies
        // the change at once, before super records the new visibility.
        if (null != mMenuGroup && isAdded()) {
            FragmentTransactionEx t = getChildFragmentManagerEx().beginTransaction();
            if (visible)
                t.show(mMenuGroup);
            else
                t.hide(mMenuGroup);
            t.commitNow();
        }

        super.setMenuVisibility(visible);
    }
}
