/*
 * A base preference that reads a feature URI from XML and, once attached, disables itself when
 * that feature is unavailable. Its static applyAttributes resolves title, summary, key and
 * dependency from resource references for any framework preference, and the other preference
 * classes in this package call it from their constructors.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.config.ProductConfig;
import com.zenrivio.feature.FeatureUri;
import com.zenrivio.plugin.resources.R;

public class Preference extends android.preference.Preference implements FeatureGated {

	private final FeatureUri feature;

	public Preference(Context context) {
		this(context, null);
	}

	public Preference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceStyle);
	}

	public Preference(Context context, AttributeSet attrs, int defStyle) {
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

	/**
	 * The enabled check is what PreferenceCategory uses to refuse children; the available check
	 * below decides disabling in onAttachedToActivity.
	 */
	@Override
	public boolean isFeatureEnabled() {
		return feature.isEnabled();
	}

	public boolean isFeatureAvailable() {
		return feature.isAvailable();
	}

	public static final void applyAttributes(android.preference.Preference preference,
			Context context, AttributeSet attrs, int defStyle) {

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Preference, defStyle,
				0);

		// Each attribute is applied only when given as a resource reference; getResourceId returns
		// 0 for literal or absent values, which are left to the framework.
		int resId = a.getResourceId(R.styleable.Preference_android_title, 0);
		if (resId != 0) preference.setTitle(resId);

		resId = a.getResourceId(R.styleable.Preference_android_summary, 0);
		if (resId != 0){
			String sumText = context.getString(resId);
			// Only the first "{0}" is replaced, and text without one is set straight from the
			// resource. Example: with product name "X", "About {0}" becomes "About X", while "{0}
			// and {0}" becomes "X and {0}".
			int beginIndex = sumText.indexOf("{0}");
	        if (-1 == beginIndex) {
	        	preference.setSummary(resId);
	        } else {
	        	// replace the "{0}" placeholder with the product name
	        	StringBuffer tmp = new StringBuffer(sumText.subSequence(0, beginIndex));
	        	tmp.append(ProductConfig.getString(context, "product_name"));
	        	tmp.append(sumText.substring(beginIndex + "{0}".length()));
	        	preference.setSummary(tmp.toString());
	        }
		}

		resId = a.getResourceId(R.styleable.Preference_android_key, 0);
		if (resId != 0) {
			preference.setKey(context.getString(resId));
		}
		//get the dependency
		resId = a.getResourceId(R.styleable.Preference_android_dependency, 0);
		if (resId != 0) {
			try {
				preference.setDependency(context.getString(resId));
			} catch (Exception e) {
			}
		}
		
		a.recycle();
	}

}
