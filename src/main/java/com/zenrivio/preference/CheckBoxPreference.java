/*
 * Provides a check box preference that a feature URI from its XML can disable, and that reads
 * summary-on and summary-off strings from the same attributes. Every constructor leads to the
 * three-argument one, which builds the FeatureUri checker and then applies the shared attributes.
 * When attached to an activity, the preference is disabled if the feature is not available.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.feature.FeatureUri;
import com.zenrivio.plugin.resources.R;

public class CheckBoxPreference extends android.preference.CheckBoxPreference
    implements FeatureGated {
    
    /**
     * Built once in the constructor from the featureUri attribute, which is passed through as is,
     * even when it is absent and null.
     */
    private final FeatureUri featureChecker;
    
    public CheckBoxPreference(Context context) {
        this(context, null);
    }
    
    public CheckBoxPreference(Context context, AttributeSet attrs) {
        // Falls back to the platform check box style, so attributes not set in XML come from the
        // theme.
        this(context, attrs, android.R.attr.checkBoxPreferenceStyle);
    }
    
    public CheckBoxPreference(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.FeaturePreference, defStyle, 0);
        String uri = a.getString(R.styleable.FeaturePreference_featureUri);
        featureChecker = new FeatureUri(context, uri);
        a.recycle();
        // Runs after the checker exists; it reads attrs again for the general and the check-box
        // values.
        applyCheckBoxAttributes(this, context, attrs, defStyle);
    }
    
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        // Only availability disables the row; isFeatureEnabled is exposed through FeatureGated but
        // is not checked here.
        if (!isFeatureAvailable()) {
            setEnabled(false);
        }
    }
    
    @Override
    public boolean isFeatureEnabled() {
        return featureChecker.isEnabled();
    }
    
    public boolean isFeatureAvailable() {
        return featureChecker.isAvailable();
    }
    
    /**
     * Static and typed to the platform class, so any platform check box preference can use it, not
     * only this subclass.
     */
    public static final void applyCheckBoxAttributes(android.preference.CheckBoxPreference pref, 
            Context context, AttributeSet attrs, int defStyle) {
        Preference.applyAttributes(pref, context, attrs, defStyle);
        
        // Read the check box summaries
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CheckBoxPreference, defStyle, 0);
        
        int resId = a.getResourceId(R.styleable.CheckBoxPreference_android_summaryOn, 0);
        // Resource id 0 means the attribute is absent or not a resource, and the current summary
        // is left alone.
        if (resId != 0) {
            pref.setSummaryOn(resId);
        }
        
        resId = a.getResourceId(R.styleable.CheckBoxPreference_android_summaryOff, 0);
        if (resId != 0) {
            pref.setSummaryOff(resId);
        }

        a.recycle();
    }

}
