/*
 * A check box preference whose shown title ends with an on or off text that matches the checked
 * state. setTitle keeps the plain title in rawTitle and rebuilds the displayed one. setChecked and
 * onDependencyChanged call it again with rawTitle, so the suffix follows changes in checked and
 * enabled state. While enabled, the suffix is colored through an HTML font template; while
 * disabled, plain text with no color is used.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zenrivio.framework.resources.R;

public class OnOffPreference extends CheckBoxPreference {

	private String rawTitle;
	/**
	 * Arguments are the title, the color as six hex digits, and the state text.
	 */
	private String titleFormat = "<font>%s</font><font color=\"#%06X\"> %s</font>";
	private String disabledTitleFormat = "%s %s";
	private String onText = null;
	private String offText = null;
	/**
	 * Default 0 prints as "#000000", which is black.
	 */
	private int onColor = 0;
	private int offColor = 0;

	public OnOffPreference(Context context) {
		this(context, null);
	}

	public OnOffPreference(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.onOffPreferenceStyle);
	}

	public OnOffPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OnOffPreference, defStyle, 0);

		final int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int index = a.getIndex(i);
			if (index == R.styleable.OnOffPreference_titleFormat) {
				titleFormat = a.getString(index);
			} else if (index == R.styleable.OnOffPreference_onText) {
				onText = a.getString(index);
			} else if (index == R.styleable.OnOffPreference_offText) {
				offText = a.getString(index);
			} else if (index == R.styleable.OnOffPreference_onColor) {
				onColor = a.getColor(index, onColor);
			} else if (index == R.styleable.OnOffPreference_offColor) {
				offColor = a.getColor(index, offColor);
			}
		}
		a.recycle();

		setTitle(getTitle()); // re-apply the title so the on/off suffix is shown
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// setTitle reads isChecked, so it has to run after the new state is stored.
		setTitle(rawTitle);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		if (title == null) {
			// A null title clears rawTitle, so later refreshes also show no title.
			rawTitle = null;
			super.setTitle(title);
			return;
		}
		rawTitle = title.toString();
		boolean enabled = isChecked();
		// Disabled covers dependency-driven disabling too, which onDependencyChanged refreshes.
		if (!isEnabled()) {
			if (enabled && !TextUtils.isEmpty(onText)) {
				// Used when onText is set; an empty or missing text leaves the title bare.
				super.setTitle(String.format(disabledTitleFormat, title, onText));
			} else if (!enabled && !TextUtils.isEmpty(offText)) {
				super.setTitle(String.format(disabledTitleFormat, title, offText));
			} else {
				super.setTitle(title);
			}
		} else {
			if (enabled && !TextUtils.isEmpty(onText)) {
				// The mask drops alpha so %06X prints exactly six digits: 0xFF00FF00 becomes
				// 0x00FF00, giving "#00FF00".
				super.setTitle(Html.fromHtml(String.format(titleFormat, title, onColor & 0x00ffffff, onText)));
			} else if (!enabled && !TextUtils.isEmpty(offText)) {
				super.setTitle(Html.fromHtml(String.format(titleFormat, title, offColor & 0x00ffffff, offText)));
			} else {
				super.setTitle(title);
			}
		}
	}

	@Override
	public void onDependencyChanged(android.preference.Preference dependency, boolean disableDependent) {
		super.onDependencyChanged(dependency, disableDependent);
		// Runs after super so isEnabled already reflects the dependency's new state.
		setTitle(rawTitle);
	}

}
