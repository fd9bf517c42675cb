/*
 * Provides a dialog preference that a feature URI from its XML can disable, and that reads the
 * dialog title, message and button texts from the same attributes. The constructors lead to the
 * three-argument one, which builds the FeatureUri checker, then runs the static helper, which
 * first applies the general preference attributes and then the dialog ones. When attached to an
 * activity, the preference is disabled if the feature is unavailable.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.feature.FeatureUri;
import com.zenrivio.plugin.resources.R;

public class DialogPreference extends android.preference.DialogPreference 
    implements FeatureGated {
    
    /**
     * Built once from the featureUri attribute; a missing attribute passes null to FeatureUri.
     */
    private final FeatureUri featureChecker;
    
    public DialogPreference(Context context) {
        this(context, null);
    }
    
    public DialogPreference(Context context, AttributeSet attrs) {
        // Falls back to the platform dialog preference style for attributes not given in XML.
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }
    
    public DialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.FeaturePreference, defStyle, 0);
        String uri = a.getString(R.styleable.FeaturePreference_featureUri);
        featureChecker = new FeatureUri(context, uri);
        a.recycle();
        // Called only after featureChecker is assigned, so the final field is set before any
        // attribute handling.
        applyDialogAttributes(this, context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        // Only availability is checked; being disabled keeps the row from opening its dialog.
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
     * Static and typed to the platform class, so other dialog preference subclasses can reuse the
     * same attribute handling.
     */
    public static final void applyDialogAttributes(android.preference.DialogPreference pref, 
            Context context, AttributeSet attrs, int defStyle) {
        Preference.applyAttributes(pref, context, attrs, defStyle);
        
        // Read the dialog title, message and button texts
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DialogPreference, defStyle, 0);
        
        int resId = a.getResourceId(R.styleable.DialogPreference_android_dialogTitle, 0);
        // Each of the four texts is set only when its attribute gives a nonzero resource id;
        // literal strings give 0 and are left to the base class.
        if (resId != 0) {
            pref.setDialogTitle(resId);
        }
        
        resId = a.getResourceId(R.styleable.DialogPreference_android_dialogMessage, 0);
        if (resId != 0) {
            pref.setDialogMessage(resId);
        }

        resId = a.getResourceId(R.styleable.DialogPreference_android_positiveButtonText, 0);
        if (resId != 0) {
            pref.setPositiveButtonText(resId);
        }

        resId = a.getResourceId(R.styleable.DialogPreference_android_negativeButtonText, 0);
        if (resId != 0) {
            pref.setNegativeButtonText(resId);
        }

        a.recycle();
    }

}
