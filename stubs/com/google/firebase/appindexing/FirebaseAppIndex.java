// Stand-in for Firebase app indexing's on-device index (Firebase app indexing is not served here): keeps the items by URL.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();
    private final Map<String, Indexable> items = new ConcurrentHashMap<>();

    public static FirebaseAppIndex getInstance(Context context) {
        return INSTANCE;
    }

    public Task<Void> update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            items.put(indexable.getUrl(), indexable);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> remove(String... urls) {
        for (String url : urls) {
            items.remove(url);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeAll() {
        items.clear();
        return Tasks.forResult(null);
    }

    /** The indexed items by URL. */
    public Map<String, Indexable> items() {
        return items;
    }
}
