/*
 * Provides an edit text preference with the same feature gating as the other preferences in this
 * package, plus three changes. A default value given as a string resource is turned into its text.
 * Before the base class places the field, the dialog's edit-text container gets the platform's
 * internal id through reflection. The dialog is also kept from closing on an outside touch.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.feature.FeatureUri;
import com.zenrivio.plugin.resources.R;

import java.lang.reflect.Field;

public class EditTextPreference extends android.preference.EditTextPreference
    implements FeatureGated {
    
    private final FeatureUri featureChecker;
    /**
     * Static, so the reflective lookup runs at most once per process when it succeeds and is
     * shared by every instance; 0 means not yet found.
     */
    private static int cachedContainerId = 0;
    
    public EditTextPreference(Context context) {
        this(context, null);
    }
    
    public EditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }
    
    public EditTextPreference(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, 
                R.styleable.FeaturePreference, defStyle, 0);
        String uri = a.getString(R.styleable.FeaturePreference_featureUri);
        featureChecker = new FeatureUri(context, uri);
        a.recycle();
        // Only the general attributes are applied; there is no edit-text specific helper.
        Preference.applyAttributes(this, context, attrs, defStyle);
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Example: a default of @string/name gives the resolved string, while a literal default
        // has resource id 0 and goes to the base class.
        int resId = a.getResourceId(index, 0);
        if (resId != 0) {
            Context context = getContext();
            return context.getString(resId);
        }
        return super.onGetDefaultValue(a, index);
    }
    
    @Override
    protected void onAddEditTextToDialogView(View dialogView,
            EditText editText) {
        // The container is looked up by the app's own id; giving it the platform id before the
        // base call lets the platform implementation find it.
        View v = dialogView.findViewById(R.id.edittext_container);
        if (v != null) {
            try {
                // Give the container the platform's internal id, looked up once
                if (cachedContainerId == 0) {
                    Class<?> clazz = Class.forName("com.android.internal.R$id");
                    Field field = clazz.getField("edittext_container");
                    // If any step throws, the id stays 0, so the lookup is tried again for the
                    // next dialog; the error is logged only when error logging is enabled.
                    cachedContainerId = (Integer) field.get(null);
                }
                v.setId(cachedContainerId);
            } catch (Exception e) {
                if (Logger.isLoggable("EditTextPreference", Log.ERROR)) {
                    Logger.error("EditTextPreference", e.getMessage(), e);
                }
            }
        }
        super.onAddEditTextToDialogView(dialogView, editText);
    }
    
    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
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
    
    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // getDialog is only set once the base showDialog has run, so this has to come after it.
        getDialog().setCanceledOnTouchOutside(false);
    }
}
