package com.zenrivio.identity.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

/** Waits for the screen that the app starts next while the stand-in servers answer. */
public final class Started {
    private Started() {
    }

    /** The next started activity that names its class. */
    public static Intent nextScreen(Application app) throws InterruptedException {
        return next(app, true);
    }

    /** The next started activity, also one named only by its action. */
    public static Intent nextStarted(Application app) throws InterruptedException {
        return next(app, false);
    }

    private static Intent next(Application app, boolean named) throws InterruptedException {
        for (int i = 0; i < 2400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && (!named || next.getComponent() != null)) return next;
            Thread.sleep(25);
        }
        throw new AssertionError("no next screen");
    }
}
