package com.ixsarix.mmsevent;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Observer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's event bus: observers hear each posted {@link Event} on the main thread, in the order
 * they were added.
 */
public final class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    private final CopyOnWriteArrayList<Observer<Event>> observers = new CopyOnWriteArrayList<Observer<Event>>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    /** The bus's events (the bus itself). */
    public EventBus getEvents() {
        return this;
    }

    public void addObserver(Observer<Event> observer) {
        observers.addIfAbsent(observer);
    }

    public void removeObserver(Observer<Event> observer) {
        observers.remove(observer);
    }

    public void register(Observer<Event> observer) {
        addObserver(observer);
    }

    public void unregister(Observer<Event> observer) {
        removeObserver(observer);
    }

    public void post(final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Observer<Event> observer : observers) {
                    observer.onChanged(event);
                }
            }
        });
    }

    public void postEvent(Event event) {
        post(event);
    }
}
