/*
 * Makes a text view that handles its own taps by passing its hosting activity to a
 * ForgotPinHandler. The view creates the handler once, at construction. Callers register a
 * callback through registerCallback2, ask isRecoveryAvailable, which reflects whether the handler
 * is showing, and call reset to dismiss it. All three are passed straight to the handler.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;

public class ForgotPinTextView extends TextView implements View.OnClickListener {

    private static String logTag = "ForgotPinTextView";
    /**
     * Created once in init and used by every other method, so none of them runs before
     * construction finishes.
     */
    ForgotPinHandler handler;

    public ForgotPinTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor runs init, so a view built from any inflation path has both the click
        // listener and the handler.
        init();
    }

    public ForgotPinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ForgotPinTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.debug(logTag, "init()");
        this.setOnClickListener(this);
        handler = new ForgotPinHandler();
    }

    @Override
    public void onClick(View v) {
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.debug(logTag, "onClick() " + v);
        // The cast assumes the view was inflated with an Activity context; any other context type
        // throws ClassCastException here.
        handler.attach((Activity) v.getContext());
    }
    public void registerCallback2(ForgotPinCallback callback) {
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.debug(logTag, "registerCallback() " + callback);
        handler.registerCallback(callback);
    }

    /**
     * Reports the handler's showing state, so this is true only while the handler shows its
     * recovery UI.
     */
    public boolean isRecoveryAvailable() {
        return handler.isShowing();
    }

    public void reset() {
        handler.dismiss();
    }

}
