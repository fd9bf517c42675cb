package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.plugin.resources.R;

public class Switch extends android.widget.Switch {

	// Reads the framework's internal switchStyle attribute through reflection
	private static final int getAndroidInternalSwitchStyle() {
		if (cachedSwitchStyle == 0) try {
			Class<?> cls = Class.forName("com.android.internal.R$attr");
			cachedSwitchStyle = (Integer) cls.getField("switchStyle").get(null);
		} catch (Exception e) {
			cachedSwitchStyle = android.R.attr.switchStyle;
		}
		return cachedSwitchStyle;
	}

	/**
	 * A textOn or textOff resource id of 0 means the attribute was absent, so the widget's own
	 * text is kept.
	 */
	public static final void applyTextAttributes(android.widget.Switch switch1, Context context, AttributeSet attributeset, int i) {
		TextView.applyTextAttributes(switch1, context, attributeset, i);
		TypedArray typedarray = context.getTheme().obtainStyledAttributes(attributeset, R.styleable.Switch, i, 0);
		int j = typedarray.getResourceId(R.styleable.Switch_android_textOn, 0);
		if (j != 0)
			switch1.setTextOn(context.getText(j));
		j = typedarray.getResourceId(R.styleable.Switch_android_textOff, 0);
		if (j != 0)
			switch1.setTextOff(context.getText(j));
		typedarray.recycle();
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
