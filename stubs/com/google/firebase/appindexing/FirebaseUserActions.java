// Stand-in for Firebase app indexing's user action log (Firebase app indexing is not served here): keeps the ended actions.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();
    private final List<Action> ended = new CopyOnWriteArrayList<>();

    public static FirebaseUserActions getInstance(Context context) {
        return INSTANCE;
    }

    public Task<Void> end(Action action) {
        ended.add(action);
        return Tasks.forResult(null);
    }

    public List<Action> ended() {
        return ended;
    }
}
