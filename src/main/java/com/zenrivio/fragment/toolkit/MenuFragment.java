package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.framework.resources.R;

/**
 * MenuFragment which creates an option menu and handles its event.
 * <p>It has an optional attribute as following in a XML layout file.
 * <p>menuRes="0x7f******" A reference ID to an option menu. If the value is missing, it
 * will create a default menu with the attributes of menuId, menuGroup, menuOrder, menuIcon, menuTitle.
 * <p>menuId="0x7f******" A resource ID or 0 to used as the identifier of the option menu.
 * <p>menuGroup="0x7f******" A resource ID or 0 to used as the group of option menu.
 * <p>menuOrder="0x7f******" A integer  to be an ordering key for the item.
 * <p>menuIcon="0x7f******" Specifies a shown icon or null for no icon.
 * <p>menuTitle="@string/********" Specifies a shown title or null for no title.
 *
 */
public class MenuFragment extends ActionFragment {
    /**
     * The menu resource to inflate, or 0 to create a single menu item.
     */
    protected int menuRes = 0;

    /**
     * The identifier of menu item.
     */
    protected int menuId = 0;

    /**
     * The id of a group, which the menu belongs to.
     */
    protected int menuGroup = 0;

    /**
     * An ordering key for the item. 0 if it can be ordered by default.
     */
    protected int menuOrder = 0;

    /**
     * The icon resource.
     */
    protected int menuIcon = 0;

    /**
     * The title text.
     */
    protected CharSequence menuTitle = null;
    
    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate2(context, attrs, savedInstanceState);
        
        // Only attributes present in the XML are visited. Fields for absent attributes keep their
        // current values.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuFragment);
        int n = a.getIndexCount();
        int index = 0;
        for(int i=0; i<n; ++i){
            index = a.getIndex(i);
            if(index == R.styleable.MenuFragment_menuRes){
                menuRes = a.getResourceId(index, 0);
            } else if(index == R.styleable.MenuFragment_menuId){
                menuId = a.getResourceId(index, 0);
            } else if(index == R.styleable.MenuFragment_menuGroup){
                menuGroup = a.getResourceId(index, 0);
            } else if(index == R.styleable.MenuFragment_menuOrder){
                menuOrder = a.getInt(index, 0);
            } else if(index == R.styleable.MenuFragment_menuIcon){
                menuIcon = a.getResourceId(index, 0);
            } else if(index == R.styleable.MenuFragment_menuTitle){
                menuTitle = a.getString(index);
            }
        }
        a.recycle();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment only contributes menu items, so its view is a hidden placeholder.
        View root = new View(getActivity().getApplicationContext());
        root.setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Visibility is checked once, when the view is created. A feature that becomes visible
        // later won't request the menu here.
        if (isFeatureVisible()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Checked again, because the menu can be rebuilt after the feature's visibility changes.
        if (isFeatureVisible()) {
            // A menu resource takes precedence over the single-item attributes. Clicks still only
            // act on items whose id equals menuId.
            if (0 != menuRes) {
                inflater.inflate(menuRes, menu);
            } else {
                // If an item with this id already exists, for example from another fragment using
                // the same menuId, nothing is added, which avoids duplicates.
                MenuItem item = menu.findItem(menuId);
                if (null == item) {
                    // Added with an empty title, which menuTitle replaces when it is set.
                    item = menu.add(menuGroup, menuId, menuOrder, "");

                    if (null != item) {
                        if (0 != menuIcon) {
                            item.setIcon(menuIcon);
                        }
                        if (null != menuTitle) {
                            item.setTitle(menuTitle);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Final, so subclasses react to clicks through takeAction() only.
        if (item.getItemId() == menuId ) {
            return takeAction();
        }

        return false;
    }
}
