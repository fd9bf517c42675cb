/*
 * A ringtone preference that reads a feature URI from XML, disables itself when that feature is
 * unavailable, and applies the shared base attributes from Preference.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.feature.FeatureUri;
import com.zenrivio.plugin.resources.R;

/**
 * Extended version of RingtonePreference
 */
public class RingtonePreference extends android.preference.RingtonePreference implements
		FeatureGated {

	private final FeatureUri feature;

	public RingtonePreference(Context context) {
		this(context, null);
	}

	public RingtonePreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.ringtonePreferenceStyle);
	}

	public RingtonePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		/*
		 * feature gated extensions
		 */
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FeaturePreference, defStyle,
				0);
		feature = new FeatureUri(context, a.getString(R.styleable.FeaturePreference_featureUri));
		a.recycle();

		/*
		 * base preference extensions
		 */
		Preference.applyAttributes(this, context, attrs, defStyle);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A defaultValue given as a string resource reference is resolved to its text here; a
		// literal value yields 0 and goes to the superclass instead.
		final int resId = a.getResourceId(index, 0);
		if (resId != 0) {
			return getContext().getString(resId);
		} else {
			return super.onGetDefaultValue(a, index);
		}
	}

	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();

		/*
		 * feature gate enhanced preference enforcement
		 */
		if (!isFeatureAvailable()) {
			// Only the enabled state changes; the preference stays on its screen.
			setEnabled(false);
		}
	}

	@Override
	public boolean isFeatureEnabled() {
		return feature.isEnabled();
	}

	public boolean isFeatureAvailable() {
		return feature.isAvailable();
	}

}
