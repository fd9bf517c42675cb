package com.zenrivio.app;

import android.content.Context;
import android.content.Intent;

/**
 * Makes the intents that open the app's screens: an action becomes an intent for that action
 * within this app's package (the action string is kept), a class an explicit intent.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    public static Intent createIntent(Context context, String action) {
        return new Intent(action).setPackage(context.getPackageName());
    }

    public static Intent createIntent(Context context, Class<?> cls) {
        return new Intent(context, cls);
    }

    /** An intent for the action that any app may answer. */
    public static Intent createIntentWithoutApplication(Context context, String action) {
        return new Intent(action);
    }

    public static Intent create(Context context, String action) {
        return createIntent(context, action);
    }

    public static Intent create(Context context, Class<?> cls) {
        return createIntent(context, cls);
    }

    public static Intent get(Context context, String action) {
        return createIntent(context, action);
    }

    public static Intent getIntent(Context context, String action) {
        return createIntent(context, action);
    }

    public static Intent forAction(Context context, String action) {
        return createIntent(context, action);
    }

    public static Intent createForAction(Context context, String action) {
        return createIntent(context, action);
    }

    public static Intent forClass(Context context, Class<?> cls) {
        return createIntent(context, cls);
    }

    public static Intent createForClass(Context context, Class<?> cls) {
        return createIntent(context, cls);
    }
}
