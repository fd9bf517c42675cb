/*
 * Four feature groups, each mapped to its localized title string by getFeatureCategoryTitle.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;

import com.zenrivio.framework.resources.R;

public enum FeatureCategory {
    FEATURE_CATEGORY_SECURITY, FEATURE_CATEGORY_ANTITHEFT,
    FEATURE_CATEGORY_PRIVACY, FEATURE_CATEGORY_PERFORMANCE;

    /**
     * The switch uses the category argument, not this constant, so any constant can look up any
     * title. The empty default is returned only if no case matches, and a null category throws
     * when switched on.
     */
    public String getFeatureCategoryTitle(Context context,
                                          FeatureCategory category) {
        String categoryTitle = "";
        switch (category) {
            case FEATURE_CATEGORY_SECURITY:
                categoryTitle = context.getString(R.string.feature_category_security);
                break;
            case FEATURE_CATEGORY_ANTITHEFT:
                categoryTitle = context.getString(R.string.feature_category_antitheft);
                break;
            case FEATURE_CATEGORY_PRIVACY:
                categoryTitle = context.getString(R.string.feature_category_privacy);
                break;
            case FEATURE_CATEGORY_PERFORMANCE:
                categoryTitle = context.getString(R.string.feature_category_performance);
                break;
            default:
                break;
        }
        return categoryTitle;
    }
}
