/*
 * A preference category that reads its own feature URI, disables itself when that feature is
 * unavailable, and refuses any child preference whose feature gate reports the feature as not
 * enabled.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.feature.FeatureUri;
import com.zenrivio.plugin.resources.R;

public class PreferenceCategory extends android.preference.PreferenceCategory implements
		FeatureGated {

	private final FeatureUri feature;

	public PreferenceCategory(Context context) {
		this(context, null);
	}

	public PreferenceCategory(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceCategoryStyle);
	}

	public PreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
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
	protected boolean onPrepareAddPreference(android.preference.Preference pref) {
		// Returning false keeps the child out of the category; children that do not implement
		// FeatureGated skip this check and follow the framework's usual rules.
		if (pref instanceof FeatureGated) {
			if (!((FeatureGated) pref).isFeatureEnabled()) {
				return false;
			}
		}
		return super.onPrepareAddPreference(pref);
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

}
