package com.zenrivio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/** Finds a service's start among those that the program's start may still be starting (CI runs on a busy machine). */
public final class StartedServices {
    private StartedServices() {
    }

    /**
     * The next start of one of the services (named by its class, or by an action that resolves to
     * it), past the other services started before it, which are passed over; null if there is none.
     */
    public static Intent next(Application app, Class<?>... services) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent() == null ? null : started.getComponent().getClassName();
            if (name == null) {
                ResolveInfo resolved = app.getPackageManager().resolveService(started, 0);
                name = resolved == null ? null : resolved.serviceInfo.name;
            }
            for (Class<?> service : services) {
                if (service.getName().equals(name)) {
                    return started;
                }
            }
        }
        return null;
    }
}
