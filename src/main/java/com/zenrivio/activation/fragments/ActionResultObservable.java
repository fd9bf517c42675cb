package com.zenrivio.activation.fragments;

import android.content.Context;

import java.util.Observable;

/**
 * The result of the one-click download's action, told to its observers; -1 while there is none.
 */
public final class ActionResultObservable extends Observable {

    private static ActionResultObservable sInstance;

    private int mActionResult = -1;

    private ActionResultObservable() {
    }

    public static synchronized ActionResultObservable getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ActionResultObservable();
        }
        return sInstance;
    }

    public synchronized int getActionResult() {
        return mActionResult;
    }
}
