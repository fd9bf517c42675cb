/*
 * Keeps one process-wide Observable, created lazily under a lock. CDCInitializeTask calls
 * asyncNotifyObservers when it finishes, and every registered observer is then notified.
 */
package com.alvavo.csp;

import android.content.Context;

import com.zenrivio.android.logging.Logger;

import java.util.Observable;

public class CDCInitializeObserver extends Observable {

    private static final String TAG = "CDCInitializeObserver";
    private static CDCInitializeObserver sInstance = null;

    private CDCInitializeObserver(Context context){
    }

    public static synchronized CDCInitializeObserver getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CDCInitializeObserver(context);
        }
        return sInstance;
    }

    public void asyncNotifyObservers(){
        // Observable.notifyObservers does nothing unless the changed flag is set, so setChanged
        // must come first.
        setChanged();
        notifyObservers();
        Logger.debug(TAG,"Notified observers.");
    }

}
