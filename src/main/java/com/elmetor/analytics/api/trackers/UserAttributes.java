package com.elmetor.analytics.api.trackers;

import android.text.TextUtils;

import com.elmetor.analytics.api.Keys;
import com.elmetor.analytics.framework.Tracker;

import java.util.HashMap;
import java.util.Map;

public class UserAttributes extends Tracker {
    private static final String TAG = UserAttributes.class.getSimpleName();

    private Map<String, String> userAttributes = new HashMap<String, String>() ;
    private final static String DATA_SET = "DataSet";
    private boolean isEnabled;

    /**
     * This call goes through the overriding add below, so the type value must be non-empty or it
     * is silently skipped.
     */
    public UserAttributes() {
        this.isEnabled = true;
        add(Keys.TYPE.value,AnalyticsTracker.AnalyticsTrackerType.USER_ATTRIBUTE.value);
    }
    @Override
    public UserAttributes add(Map<String,String> map){
            if(map != null){
                super.add(map);
            }
            return this;
        }

    /**
     * Adds or sets a String key value pair in the tracker.
     *
     * @param key the key by which to identify the value
     * @param value the value to be stored or changed
     * @return tracker instance to chain calls
     */
    @Override
    @SuppressWarnings("unchecked")
    public UserAttributes add(String key, String value) {
        // Pairs with a null or empty key or value are dropped without error, so existing values
        // cannot be cleared through this method.
        if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
        {
            super.add(key, value);
        }
        return this;
    }

    /**
     * Adds the name of a dataset to the enrichment data of this tracker.
     * Null or empty names are ignored.
     *
     * @param dataSetName The name of the dataset.
     *
     * @return this tracker instance to chain calls
     */
    public UserAttributes dataSet(String dataSetName) {
        if(!TextUtils.isEmpty(dataSetName)) {
            getEnrichmentData(DATA_SET).add(dataSetName);
        }

        return this;
    }


}
