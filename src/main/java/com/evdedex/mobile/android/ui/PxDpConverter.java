/*
 * Converts between density-independent pixels (dp) and physical pixels using a single
 * DisplayMetrics chosen at construction. The three constructors differ only in where that metrics
 * object comes from: passed in directly, filled from an Activity's default display, or taken from
 * Resources. Conversions to pixels go through TypedValue.applyDimension and round to the nearest
 * int. The padding and margin helpers apply that conversion to each side before writing it onto a
 * view or its layout params.
 */
package com.evdedex.mobile.android.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

public class PxDpConverter {

	/**
	 * Set once by a constructor and read by every conversion through getDisplayMetrics.
	 */
	private DisplayMetrics displayMetrics;

	public PxDpConverter(DisplayMetrics displayMetrics) {
		this.displayMetrics = displayMetrics;
	}

	public PxDpConverter(Activity activity) {
		// Fills a fresh metrics object from the window's default display instead of sharing one
		// owned by the system.
		this.displayMetrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(this.displayMetrics);
	}

	public PxDpConverter(Resources resources) {
		this.displayMetrics = resources.getDisplayMetrics();
	}

	public DisplayMetrics getDisplayMetrics() {
		return this.displayMetrics;
	}

	/**
	 * With density 2.0, 1.5 dp becomes 3.0 px and rounds to 3; with density 1.5, 1 dp is 1.5 px
	 * and Math.round gives 2.
	 */
	public int dpToPx(float dp) {
		return Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics()));
	}

	public float pxToDp(int px) {
		// Plain division with no rounding, e.g. 3 px at density 2.0 gives 1.5 dp.
		return ((float) px) / getDisplayMetrics().density;
	}

	/**
	 * Set padding given in dp
	 * 
	 * @param view
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setPaddingDp(View view, float left, float top, float right,
			float bottom) {
		// Each side is converted separately and rounded only when passed to setPadding, so one
		// side's rounding never shifts another.
		float leftPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, left, getDisplayMetrics());
		float topPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, top, getDisplayMetrics());
		float rightPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, right, getDisplayMetrics());
		float bottomPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, bottom, getDisplayMetrics());

		view.setPadding(Math.round(leftPx), Math.round(topPx),
				Math.round(rightPx), Math.round(bottomPx));
	}

	/**
	 * Set margins givens as dp
	 * 
	 * @param marginParams
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setMarginsDp(ViewGroup.MarginLayoutParams marginParams, float left,
			float top, float right, float bottom) {
		float leftPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, left, getDisplayMetrics());
		float topPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, top, getDisplayMetrics());
		float rightPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, right, getDisplayMetrics());
		float bottomPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, bottom, getDisplayMetrics());

		// Only writes the rounded values into the given params object; a view using these params
		// picks them up on its next layout pass.
		marginParams.setMargins(Math.round(leftPx), Math.round(topPx),
				Math.round(rightPx), Math.round(bottomPx));
	}

}
