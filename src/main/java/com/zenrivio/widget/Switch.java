/*
 * Switch subclass that, after normal construction, applies shared text attributes and then sets
 * its on and off labels from the textOn and textOff attributes of its own styleable. Its default
 * style comes from a switchStyle attribute id that is looked up lazily.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.plugin.resources.R;

public class Switch extends android.widget.Switch {

	// Reads the framework's internal switchStyle attribute through reflection
	private static final int getAndroidInternalSwitchStyle() {
		// Zero marks the id as not yet looked up, so a successful reflective read happens once per
		// process. On any exception, the public platform attribute is cached instead.
		if (cachedSwitchStyle == 0) try {
			Class<?> cls = Class.forName("com.android.internal.R$attr");
			cachedSwitchStyle = (Integer) cls.getField("switchStyle").get(null);
		} catch (Exception e) {
			cachedSwitchStyle = android.R.attr.switchStyle;
		}
		return cachedSwitchStyle;
	}

	public static final void applyTextAttributes(android.widget.Switch switchView, Context context, AttributeSet attrs, int defStyle) {
		TextView.applyTextAttributes(switchView, context, attrs, defStyle);
		// Only non-zero resource ids replace the labels, so a missing attribute keeps the label
		// the superclass already set.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Switch, defStyle, 0);
		int textId = typedArray.getResourceId(R.styleable.Switch_android_textOn, 0);
		if (textId != 0)
			switchView.setTextOn(context.getText(textId));
		textId = typedArray.getResourceId(R.styleable.Switch_android_textOff, 0);
		if (textId != 0)
			switchView.setTextOff(context.getText(textId));
		typedArray.recycle();
	}

	private static int cachedSwitchStyle;

	public Switch(Context context) {
		this(context, null);
	}

	public Switch(Context context, AttributeSet attrs) {
		this(context, attrs, getAndroidInternalSwitchStyle());
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTextAttributes(this, context, attrs, defStyle);
	}

}
