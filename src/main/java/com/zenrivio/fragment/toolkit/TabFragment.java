/*
 * Builds a tabbed layout inside the fragment's view and remembers which tab is selected.
 * onCreateView locates the view with id android.R.id.tabhost and prepares it, then
 * onActivityCreated restores the saved tab tag and calls initTabHost. That method requires the
 * subclass's onCreateTabsArray to fill mTabs, inflates one indicator per tab, adds the tabs and
 * selects the current tag. The selected tag lives in mCurrentTab, which onTabChanged updates and
 * onSaveInstanceState writes out.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenrivio.framework.resources.R;

/**
 * Base class of tab fragments.
 */
public class TabFragment extends NestedFragment implements TabHost.OnTabChangeListener {

    protected TabHost mTabHost;
    /**
     * Must be filled by the subclass in onCreateTabsArray; a null or empty array makes initTabHost
     * throw IllegalStateException.
     */
    protected TabInfo mTabs[];
    /**
     * Tag of the selected tab; null until it is restored, chosen by onInitCurrentTab or set by a
     * tab change.
     */
    protected String mCurrentTab;
    /**
     * The layout must contain a TextView with id R.id.title, because createTabIndicators casts
     * that view and sets the tab title on it.
     */
    protected int mTabIndicatorResId = R.layout.tab_indicator;
    
    private final static String SAVED_CUR_TAB = "mfe:TabFragment:currentTab";

    /**
     * tag is the TabHost key that mCurrentTab stores, and contentId is the view id shown for the
     * tab; titleView and indicatorView stay null until createTabIndicators fills them.
     */
    public static class TabInfo {
        public int tabId;
        public String tag;
        public int titleResId;
        public int contentId;
        
        public TextView titleView;
        public View indicatorView;

        public TabInfo(int tabId, String tag, int titleResId, int contentId) {
            super();
            this.tabId = tabId;
            this.tag = tag;
            this.titleResId = titleResId;
            this.contentId = contentId;
        }
        
    }

    protected void onCreateTabsArray() {
        
    }
    
    /**
     * Runs only when no tab was restored; a subclass sets mCurrentTab here, and leaving it null
     * keeps the TabHost's own default tab.
     */
    protected void onInitCurrentTab(Context context) {
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        
        mTabHost = root.findViewById(android.R.id.tabhost);
        if (mTabHost != null) {
            // setup() must run before any tab is added; initTabHost calls it again before adding
            // tabs.
            mTabHost.setup();
        }
        
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            final TabWidget tabWidget = mTabHost.getTabWidget();
            if (tabWidget != null) {
                tabWidget.setDividerDrawable(R.drawable.tab_empty_divider);
            }
        }
        
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Restored before initTabHost, so a saved tag takes priority over onInitCurrentTab.
        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getString(SAVED_CUR_TAB);
        }
        
        initTabHost();
    }
    
    protected void initTabHost() {
        Activity activity = getActivity();
        onCreateTabsArray();
        if ((mTabs == null) || (mTabs.length == 0)) {
            throw new IllegalStateException("The attributes of tabs aren't initialized. mTabs = " + mTabs);
        }
        // Indicators must exist before addTab, because each TabSpec takes tab.indicatorView as its
        // indicator.
        createTabIndicators(activity);

        mTabHost.setup();
        for (TabInfo tab : mTabs) {
            addTab(tab);
        }

        // Attached after the tabs are added, so the TabHost's automatic selection of the first
        // added tab does not overwrite a restored mCurrentTab.
        mTabHost.setOnTabChangedListener(this);

        if (mCurrentTab == null) {
            onInitCurrentTab(activity);
        }
        
        if (mCurrentTab != null) {
            mTabHost.setCurrentTabByTag(mCurrentTab);
        }
    }
    
    protected void createTabIndicators(Context context) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup parent = null;
        for (TabInfo tab : mTabs) {
            // initialize tab indicators
            if (tab.indicatorView == null) {
                // The tabs container is looked up once and only lends layout parameters, because
                // inflate is called with attachToRoot false; getView() must already be non-null.
                if (parent == null) {
                    parent = getView().findViewById(android.R.id.tabs);
                }
                // Tabs that already have an indicator are skipped, so calling this again reuses
                // the existing views.
                tab.indicatorView = li.inflate(mTabIndicatorResId, parent, false);
                tab.titleView = (TextView)tab.indicatorView.findViewById(R.id.title);
                tab.titleView.setText(tab.titleResId);
            }
        }
    }
    
    private void addTab(TabInfo tab) {
        TabHost.TabSpec spec = mTabHost.newTabSpec(tab.tag).setIndicator(tab.indicatorView).setContent(tab.contentId);
        mTabHost.addTab(spec);
    }

    @Override
    public void onTabChanged(String tabId) {
        mCurrentTab = tabId;
    }

    public void setTabIndicator(int tabIndicatorResId) {
        // Only indicators inflated after this call use the new layout.
        mTabIndicatorResId = tabIndicatorResId;
    }

    public int getTabIndicator() {
        return mTabIndicatorResId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (outState != null) {
            outState.putString(SAVED_CUR_TAB, mCurrentTab);
        }
    }

}
