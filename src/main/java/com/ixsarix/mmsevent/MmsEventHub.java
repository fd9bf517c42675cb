package com.ixsarix.mmsevent;

/**
 * Where screens find the app's event bus (as its event bus or its dispatcher).
 */
public final class MmsEventHub {

    private static final MmsEventHub INSTANCE = new MmsEventHub();

    private MmsEventHub() {
    }

    public static MmsEventHub getInstance() {
        return INSTANCE;
    }

    public EventBus getEventBus() {
        return EventBus.getInstance();
    }

    public EventBus getDispatcher() {
        return EventBus.getInstance();
    }
}
