package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.framework.resources.R;

/**
 * This class is used to simplify the implement of selectable main pane.
 *
 */
public class MainPaneFragment extends PaneFragment {
    /**
     * Null until a child with id paneEntries that is a SelectableGroupFragment has been inflated.
     */
    protected SelectableGroupFragment entries;
    
    /**
     * Gets the count of children.
     * 
     * @return 0 if can not be found, or the count of children
     */
    public int getEntryCount() {
        if(null != entries){
            return entries.getChildCount();
        }

        return 0;
    }

    /**
     * Gets the child by the name of the child.
     * 
     * @param name The name of a child
     * 
     * @return <code>null</code> if can not be found, or it find the child.
     */
    public FragmentRef getEntryByName(String name) {
        return null != entries ? entries.getChildByName(name) : null;
    }

    /**
     * Selects the child by the index.
     * 
     * @param index The index of children to be selected
     * 
     * @return
     *   - true Succeeded
     *   - false Failed
     */
    public boolean selectEntry(int index){
        return null != entries ? entries.selectChild(index) : false;
    }

    /**
     * Selects the child by the name of the child.
     * 
     * @param name The name of a child
     * 
     * @return
     *   - true Succeeded
     *   - false Failed
     */
    public boolean selectEntryByName(String name){
        if(null != entries){
            // The position is passed to selectChild unchecked, so an unknown name is handled by
            // selectChild.
            int index = entries.getChildPos(name);
            return entries.selectChild(index);
        }
        return false;
    }
    
    /**
     * Reset the selection of all entries.
     */
    public void resetSelection(){
        // There is no null check here, so this needs entries to be set already.
        entries.updateItemBackgrounds();
    }

    @Override
    protected void onFragmentInfalted(FragmentRef fragment) {
        super.onFragmentInfalted(fragment);

        // Both the id and the type must match. Otherwise entries stays unchanged.
        if (fragment.getId() == R.id.paneEntries
                && fragment.getFragment() instanceof SelectableGroupFragment) {
            entries = (SelectableGroupFragment) fragment.getFragment();
        }
    }
    
}
