package com.zenrivio.ap.data;

/**
 * A filter of the app list run off the UI thread; its listeners hear when a filter pass starts
 * and ends.
 */
public interface AppDataFilter {
    interface AppFilterListener {
        void onPreExcecute();

        void onPostExcecute();
    }
}
