package com.zenrivio.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds back the broadcasts of a {@link PostponableReceiver} while the framework is not yet
 * initialized: {@link EventPostponer} sends them again once it is.
 */
final class PostponeManager {
    private PostponeManager() {
    }

    /** @return true if the broadcast was handed to the postponer (the receiver drops it now). */
    static boolean shouldPostpone(Context context, BroadcastReceiver receiver, Intent intent) {
        return !EventPostponer.hasPostponedIntent(intent)
                && EventPostponer.postponeBroadcast(context, receiver, intent);
    }

    static boolean isPostponed(Intent intent) {
        return EventPostponer.hasPostponedIntent(intent);
    }

    static Intent unwrap(Intent intent) {
        return EventPostponer.getPostponedIntent(intent);
    }
}
