/*
 * Coordinates push registration. The framework inflater feeds in services, observers and an
 * optional strategy through addItem, which puts them in static lists shared by every instance.
 * initialize runs register on a background thread. register first looks for a cached token,
 * otherwise asks the strategy to fetch one, and passes any non-empty token to every observer
 * through reportToken. Because the lists are static, a manager created later, such as the one
 * DefaultMessagingClient builds, sees the same services and observers.
 */
package com.zenrivio.messaging;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.android.component.Component;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.framework.ItemInflater;
import com.zenrivio.android.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Push messaging: the services (Message2), the observers and the registration strategy that the
 * framework list names inside its element. At start it registers with a service; incoming
 * messages and new tokens go to every observer.
 */
public class MessagingManager implements ItemInflater.Parent<Object>, Component {

    private static final String TAG = "MessagingManager";
    /**
     * These lists are static and copy-on-write, so items added through one instance are visible to
     * every other instance, and the lists can be iterated while items are added.
     */
    private static final List<Message2> SERVICES = new CopyOnWriteArrayList<Message2>();
    private static final List<MessageObserver> OBSERVERS = new CopyOnWriteArrayList<MessageObserver>();
    private static volatile RetryRegistrationStrategy sStrategy;

    private final Context context;

    public MessagingManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public MessagingManager(Context context, AttributeSet attrs) {
        this(context);
    }

    @Override
    public void addItem(Object item) {
        // Duplicates are skipped within each list. Because of the else-if chain, an item that is
        // both a service and an observer lands only in SERVICES.
        if (item instanceof Message2 && !SERVICES.contains(item)) {
            SERVICES.add((Message2) item);
        } else if (item instanceof MessageObserver && !OBSERVERS.contains(item)) {
            OBSERVERS.add((MessageObserver) item);
        } else if (item instanceof RetryRegistrationStrategy) {
            sStrategy = (RetryRegistrationStrategy) item;
        }
    }

    @Override
    public void initialize() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                register();
            }
        });
    }

    @Override
    public void reset() {
    }

    /** Reports a kept registration, or asks a service for one. */
    public void register() {
        // Without an inflated strategy, each call builds a default one on DefaultRetryPolicy.
        RetryRegistrationStrategy strategy = sStrategy != null ? sStrategy
                : new RetryRegistrationStrategy(context, new DefaultRetryPolicy());
        MessageResult.Outcome outcome = strategy.getRegistration(SERVICES);
        try {
            if (outcome == null && strategy.canRegister(SERVICES)) {
                outcome = strategy.register(SERVICES);
            }
        } catch (Exception e) {
            Logger.warning(TAG, "register()", e);
        }
        if (outcome != null && outcome.getToken() != null && outcome.getToken().length() > 0) {
            reportToken(outcome.getService(), outcome.getToken());
        }
    }

    public void dispatchMessage(String service, Bundle data) {
        for (MessageObserver observer : OBSERVERS) {
            observer.onMessage(service, data);
        }
    }

    public void reportToken(String service, String token) {
        for (MessageObserver observer : OBSERVERS) {
            observer.onRegistered(service, token);
        }
    }
}
