/*
 * A multi-select list preference that reads a feature URI from XML and disables itself when that
 * feature is unavailable. Its default value can come from a string-array resource, which is turned
 * into a set of strings. applyAttributes is public and static, so the same entry loading can be
 * applied to any framework multi-select preference.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.feature.FeatureUri;
import com.zenrivio.plugin.resources.R;

import java.util.HashSet;

public class MultiSelectListPreference extends android.preference.MultiSelectListPreference
		implements FeatureGated {

	private final FeatureUri feature;

	public MultiSelectListPreference(Context context) {
		this(context, null);
	}

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		/*
		 * feature gated extensions
		 */
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FeaturePreference, 0,
				0);
		feature = new FeatureUri(context, a.getString(R.styleable.FeaturePreference_featureUri));
		a.recycle();

		/*
		 * base preference extensions
		 */
		applyAttributes(this, context, attrs, 0);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A resource-reference default is read as a string array and copied into a HashSet, so
		// duplicates collapse and order is lost: an array of "a", "b", "a" yields the set {a, b}.
		// A literal value yields 0 here and is left to the framework.
		final int resId = a.getResourceId(index, 0);
		if (resId != 0) {
			final CharSequence[] defValues = getContext().getResources().getTextArray(resId);
			final HashSet<String> result = new HashSet<String>();
			for (CharSequence value : defValues) {
				result.add(value.toString());
			}
			return result;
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
			// Only the enabled state changes; the preference is not removed from its screen.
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

	public static final void applyAttributes(
			android.preference.MultiSelectListPreference preference, Context context,
			AttributeSet attrs, int defStyle) {

		/*
		 * base preference extensions
		 */
		Preference.applyAttributes(preference, context, attrs, defStyle);

		/*
		 * multi select list preference extensions
		 */
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MultiSelectListPreference, defStyle, 0);

		// Entries and entry values are set only when given as array resources; an absent attribute
		// leaves them unchanged.
		int resId = a.getResourceId(R.styleable.MultiSelectListPreference_android_entries, 0);
		if (resId != 0) {
			preference.setEntries(resId);
		}

		resId = a.getResourceId(R.styleable.MultiSelectListPreference_android_entryValues, 0);
		if (resId != 0) {
			preference.setEntryValues(resId);
		}

		a.recycle();
	}

}
