/*
 * Frame layout that, whenever its window loses focus, broadcasts ACTION_CLOSE_SYSTEM_DIALOGS so
 * that system dialogs opened over it are dismissed.
 */
package com.ixsarix.activities;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zenrivio.android.logging.Logger;

public class LockFrameLayout extends FrameLayout {

	private static final String TAG = LockFrameLayout.class.getSimpleName();
	
	/**
	 * The three constructors mirror FrameLayout's, so the view can be built in code or inflated
	 * from XML, with or without a default style.
	 */
	public LockFrameLayout(Context context) {
		super(context);
	}

	public LockFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus is taken as a sign that another window, such as a system dialog, has come
        // over the view.
        if (!hasFocus) {
        	Logger.debug(TAG, "Dialog shown in lock view. Closing it immediately.");
            // Close every kind of system dialog
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); 
            getContext().sendBroadcast(closeDialog);
        }
    }

}
