/*
 * Adapter for the list of all apps. It reads apps through a lazily created AppListFilter, sorts
 * them by the sort type stored in the privacy manager, and splits them into named groups kept in
 * the inherited mGroups and mGroupApps. initList sorts the full list, applies the initial keywords
 * and then groups. filterFinish repeats the read, sort and group steps and notifies the list when
 * a filter completes. getItem maps flat positions through the groups for sort types 4 and 5, and
 * the SectionIndexer methods map first letters to positions.
 */
package com.zenrivio.ap.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.SectionIndexer;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppListFilter;
import com.zenrivio.ap.data.AppDataFilter.AppFilterListener;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.cloudscan.mc20.ReputationDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class AllAppListAdapter extends ExpandableAppListAdapter implements
        SectionIndexer {
	private static final String TAG = "AllAppListAdapter";
	/**
	 * Created in initList; until then the filter, listener and pending-request methods do nothing.
	 */
	private AppListFilter mAppListFilter;
    private String mInitFilterkeyWords;
	
	  public AllAppListAdapter(Context ctx) {
	     super(ctx);
	  }
	  
      /**
       * Reloads the sort type from the manager before the base sort, then regroups and notifies so
       * the groups follow the new order.
       */
      @Override
      protected void resortAppList() {
          mSortType = AppPrivacyManager.getInstance(mContext).getSortType();
          super.resortAppList();
          groupingApps();
          notifyDataSetChanged();
      }
      
      @Override
      protected void sortAppList() {
          mSortType = AppPrivacyManager.getInstance(mContext).getSortType();
          super.sortAppList();
      }      
      
      public void setInitFilterKeywords(String keyWords) {
    	  mInitFilterkeyWords = keyWords;
      }

	  /**
	   * mAppList is read twice: once after reset for naming and sorting, then again after the
	   * initial keywords are applied, and only that second list is grouped.
	   */
	  @Override
	  protected void initList() {
	     if (mAppListFilter == null) {
	         mAppListFilter = new AppListFilter(mContext);
	     }
	     
	     mAppListFilter.reset();
	     mAppList = mAppListFilter.getFilteredList();
	     
	     initAppName();
	     sortAppList();
	     
	     mAppListFilter.setKeywords(mInitFilterkeyWords);
	     mAppList = mAppListFilter.getFilteredList();
	     
	     groupingApps();
	  }
	  
    /**
     * Rebuilds the groups from scratch on every call; an empty or null list leaves no groups at
     * all.
     */
    private void groupingApps() {
          mGroups.clear();
          mGroupApps.clear();

          if (mAppList == null || mAppList.size() <= 0) {
              return;
          }

          mSortType = AppPrivacyManager.getInstance(mContext).getSortType();
          // Sort types 2 and 1 place the whole list, the same list object, in one default group.
          if (mSortType == 2
                  || mSortType == 1) {
              Group grp = new Group("APDefaultAppGroup", true);
              mGroups.add(grp);
              mGroupApps.put(grp.name, mAppList);
          } else if (mSortType == 5) {
              ArrayList<AppData> groupApps = new ArrayList<AppData>();

              for(AppData apps : mAppList) {
                  if (apps.isSystemApp) {
                      groupApps.add(apps);
                  }
              }

              Group grp = new Group("APDefaultAppGroup", true);
              mGroups.add(grp);
              mGroupApps.put(grp.name, groupApps);
          } else if (mSortType == 3) {
              String curGrpName = mAppList.get(0).appCategory;
              ArrayList<AppData> groupApps = new ArrayList<AppData>();

              for (AppData apps : mAppList) {

                  if (curGrpName.equals(apps.appCategory)) {
                      groupApps.add(apps);
                  } else {
                      Group curGroup = new Group(curGrpName, true);
                      mGroups.add(curGroup);
                      mGroupApps.put(curGrpName, groupApps);

                      curGrpName = apps.appCategory;
                      groupApps = new ArrayList<AppData>();
                      groupApps.add(apps);
                  }

              }

              Group curGroup = new Group(curGrpName, true);
              mGroups.add(curGroup);
              mGroupApps.put(curGrpName, groupApps);
          } 
          else if(mSortType == 4){
              String othersGrpName = mContext.getString(R.string.others);
              Group othersGroup = new Group(othersGrpName, true);

              ArrayList<AppData> othersGroupApps = new ArrayList<AppData>();
              for (AppData apps : mAppList) {

                  if (apps.descList == null) {
                      othersGroupApps.add(apps);
                      continue;
                  }

                  for (ReputationDesc desc : apps.descList) {
                      String curGrpName = desc.group;

                      ArrayList<AppData> groupApps = null;
                      if (mGroupApps.containsKey(curGrpName)) {
                          groupApps = mGroupApps.get(curGrpName);
                      } else {
                          groupApps = new ArrayList<AppData>();
                          mGroupApps.put(curGrpName, groupApps);

                          Group curGroup = new Group(curGrpName, true);
                          mGroups.add(curGroup);
                      }

                      groupApps.add(apps);
                  }
              }
              
              Collections.sort(mGroups, new Comparator<Group>() {
                  @Override
                  public int compare(Group lhs, Group rhs) {
                      return lhs.name.compareTo(rhs.name);
                  }
              });

              // Others is added after the name sort, so it is always the last group.
              mGroups.add(othersGroup);
              mGroupApps.put(othersGrpName, othersGroupApps);
          }

          Logger.d(TAG, "groupingApps finish");

        }

    /**
     * For sort types 4 and 5 the position is found by subtracting group sizes in order. With group
     * sizes 3 and 2, position 4 leaves offset 1 after the first group and returns item 1 of the
     * second group.
     */
    public Object getItem(int nPos) {
        if (mSortType == 4
                || mSortType == 5) {
            int nOffset = nPos;

            ArrayList<AppData> childrenList = null;
            for (Group grp : mGroups) {

                String grpName = grp.name;
                childrenList = mGroupApps.get(grpName);

                int nChildSize = childrenList.size();

                if (nChildSize > nOffset) {
                    break;
                }

                nOffset -= nChildSize;
            }

            if (childrenList != null) {
                return childrenList.get(nOffset);
            }

            return null;
        }

        return super.getItem(nPos);
    }
	  
	  
    public int getPositionForSection(int sectionIndex) {
       int nAppCount = getCount();
       // '#' becomes 0 to match the Latin-1 initials set to 0 below, and '…' becomes '[', the
       // character right after 'Z'.
       if (sectionIndex == '#') {
    	   sectionIndex = 0;
       }
       if (sectionIndex == '…') {
    	   sectionIndex = '[';
       }
       
       // Assumes mAppList is sorted by name. The result is the first app with a matching initial,
       // or for '…' the first app with an initial above 'Z'. Apps with empty names are skipped.
       // Otherwise it is the app before the first greater initial, or 0 when that is the first
       // app. If no initial reaches the section, the result is -1.
       for (int i = 0; i< nAppCount; i++) {
          AppData app = mAppList.get(i);
          if (TextUtils.isEmpty(app.appName)) {
             continue;
          }
          char c = app.appName.toUpperCase().charAt(0);
          // Latin-1 supplement characters
          if (c >= 0x80 && c < 0x100) {
        	  // Setting these initials to 0 makes them match section '#', which was mapped to 0
        	  // above.
        	  c = 0;
          }
          if (c == sectionIndex || (sectionIndex == '[' && c > 'Z')) {
             return i;
          }
          if (c > sectionIndex) {
        	 return i <= 0 ? 0 : i - 1;
          }
       }
       return -1;
    }

    /**
     * Returns the section as a character code: "apple" gives 'A' (65), "é" (0xE9) or a digit gives
     * '#', and an initial above 'Z' gives '…'. A position past the end gives -1, and a null app or
     * empty name gives 0.
     */
    public int getSectionForPosition(int position) {
        if (position >= mAppList.size()) {
            return -1;
        }
        char c;
        AppData app = mAppList.get(position);
        if (app == null) {
        	return 0;
        }
        
        String sortKey = app.appName;

        if (TextUtils.isEmpty(sortKey)) {
        	return 0;
        } else {
	        // Latin-1 supplement or non-letter characters
	    	 c = sortKey.toUpperCase().charAt(0);
	    	 if (c >= 0x80 && c < 0x100 || c < 'A') {
	    		 c = '#';
	    	 } else if (c > 'Z') {
	    		 c = '…';
	    	 }
	    	 return c;
        }
    }
    
	  /**
	   * Adding a listener before initList has created the filter has no effect.
	   */
	  @Override
	  public void regFilterListener(AppFilterListener listener) {
		 if (mAppListFilter != null) {
		     mAppListFilter.addListener(listener);
		 }
	  }
	
	  @Override
	  public void unregFilterListener(AppFilterListener listener) {
		 if (mAppListFilter != null) {
			 mAppListFilter.removeListener(listener);
		 }
	  }
	  
	    /**
	     * Only passes the keywords to the filter; the adapter's list changes when filterFinish
	     * runs.
	     */
	    @Override
	    public void filterData(String filterStr) {
	        if(Logger.isLoggable(TAG, Log.DEBUG)){
	            Logger.d(TAG, "filterData filterStr: " + filterStr);
	        }
	        if (mAppListFilter != null) {
	            if(Logger.isLoggable(TAG, Log.DEBUG)){
	                Logger.d(TAG, "filterData doFilter: " + filterStr);
	            }
	            mAppListFilter.filter(filterStr);
	        }
	    }
	    
	    @Override         
	    public boolean hasPendingFilterRequest() {
	       return (mAppListFilter != null) ? mAppListFilter.hasPendingRequest() : false;
	    }
	    
	    /**
	     * Reads the filtered list again, sorts it, regroups it and notifies, in the same order as
	     * initList.
	     */
	    @Override
	    public void filterFinish() {
	    	Logger.d(TAG, "filterFinish ");
	    	if (mAppListFilter != null) {
	            Logger.d(TAG, "filterFinish notify the list data change");
	    		mAppList = mAppListFilter.getFilteredList();
	    		sortAppList();
	    		groupingApps();
	    		notifyDataSetChanged();
	    	}
	    }

		/**
		 * No section objects are supplied; sections are identified only by the character codes
		 * returned above.
		 */
		@Override
		public Object[] getSections() {
			return null;
		}
	  
}
