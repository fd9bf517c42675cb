/*
 * A switch preference that reads a feature URI from XML, disables itself when that feature is
 * unavailable, and extends the shared base attributes with switch-specific ones. applyAttributes
 * is public and static, so the same resolution can be applied to any framework switch preference.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.feature.FeatureUri;
import com.zenrivio.plugin.resources.R;

/**
 * Extended version of SwitchPreference
 */
public class SwitchPreference extends android.preference.SwitchPreference implements FeatureGated {

	private final FeatureUri feature;

	public SwitchPreference(Context context) {
		this(context, null);
	}

	public SwitchPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.switchPreferenceStyle);
	}

	public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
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
		applyAttributes(this, context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();

		/*
		 * feature gate enhanced preference enforcement
		 */
		if (!isFeatureAvailable()) {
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

	/**
	 * Runs the base Preference step first, then handles the four switch attributes.
	 */
	public static final void applyAttributes(android.preference.SwitchPreference preference,
			Context context, AttributeSet attrs, int defStyle) {

		/*
		 * base preference extensions
		 */
		Preference.applyAttributes(preference, context, attrs, defStyle);

		/*
		 * switch preference extensions
		 */
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchPreference, defStyle,
				0);

		// Each summary and switch-text value is set only from a string resource reference; an
		// absent or literal value yields 0 here and keeps whatever the framework constructor
		// already set.
		int resId = a.getResourceId(R.styleable.SwitchPreference_android_summaryOn, 0);
		if (resId != 0) {
			preference.setSummaryOn(resId);
		}

		resId = a.getResourceId(R.styleable.SwitchPreference_android_summaryOff, 0);
		if (resId != 0) {
			preference.setSummaryOff(resId);
		}

		resId = a.getResourceId(R.styleable.SwitchPreference_android_switchTextOn, 0);
		if (resId != 0) {
			preference.setSwitchTextOn(resId);
		}

		resId = a.getResourceId(R.styleable.SwitchPreference_android_switchTextOff, 0);
		if (resId != 0) {
			preference.setSwitchTextOff(resId);
		}

		a.recycle();
	}

}
