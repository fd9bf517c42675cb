/*
 * Groups callbacks and acts as one callback itself: run passes the same input to each registered
 * callback in the order they were added, and clear drops them all.
 */
package com.renratro.psscore.utils;

import java.util.ArrayList;

public class CallbackCollector<T> implements Callback<T>, CallbackCollector2<T> {

    private ArrayList<Callback<T>> mCallbacks = new ArrayList<>();

    @Override
    public CallbackCollector<T> addCallback(Callback<T> callback) {
        mCallbacks.add(callback);
        return this;
    }

    @Override
    public void run(T input) {
        for(Callback<T> callback: mCallbacks) {
            callback.run(input);
        }
    }

    @Override
    public void clear() {
        mCallbacks.clear();
    }
}
