package com.elmetor.analytics.api.trackers;

import android.content.Context;

import com.elmetor.analytics.api.Keys;

/**
 * Use this class to track screen views. This class create tracker with tracker name:
 * screen_view_<screenName>
 */
public class ScreenTracker extends AnalyticsTracker {

    /**
     * The tracker name is the screen name with a fixed prefix. For example, "home" gives
     * "screen_view_home", and a null name gives "screen_view_null".
     */
    public ScreenTracker(String name) {
        super(AnalyticsTrackerType.SCREEN,"screen_view_" + name);
        // The screen name is recorded on the tracker as well as being part of its name.
        super.screen(name);
    }
    
    @Deprecated
    public ScreenTracker(Context context, String name) {
        super(context,AnalyticsTrackerType.SCREEN,"screen_view_" + name);
        super.screen(name);
    }



     /**
     * Adds a category value to the tracker
     * @param category name of the category
     * @return this tracker instance to chain calls
     */
     public ScreenTracker category(String category){
        add(Keys.Event.CATEGORY.value,category);
        return this;
      }

  
     /**
     * Adds a action value to the tracker
     * @param action name of the action
     * @return this tracker instance to chain calls
     */     
      public ScreenTracker action(String action){
        add(Keys.Event.ACTION.value,action);
        return this;
      }

    
     /**
     * Adds a label value to the tracker
     * @param label name of the label
     * @return this tracker instance to chain calls
     */     
      public ScreenTracker label(String label){
        add(Keys.Event.LABEL.value,label);
        return this;
      }

 
    /**
     * Adds a value to track
     * @param value value to track
     * @return this tracker instance to chain calls
     */     
      public ScreenTracker value(int value){
        add(Keys.Event.VALUE.value,String.valueOf(value));
        return this;
      }



}
