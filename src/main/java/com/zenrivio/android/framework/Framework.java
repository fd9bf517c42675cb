/*
 * initialize() moves the state from none to initializing under the object's lock and posts build()
 * to a new HandlerThread. build() inflates the XML items and appends builder composites. It then
 * indexes named items into the service map and initializes each item. Last, it marks the state
 * initialized, tells and removes pending listeners, and releases the one-count latch. start(),
 * ensureInitialized() and waitUntilInitialized() block on that latch, so a listener calling them
 * from onInitialized would wait on itself. reset(), onConfigurationChanged() and onLowMemory()
 * walk the copy-on-write item list as it stands when they are called.
 */
package com.zenrivio.android.framework;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.zenrivio.android.component.Component;
import com.zenrivio.android.component.ComponentLifecycle;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.framework.Delegable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The app's framework: creates the items of the XML list that {@link FrameworkConfig} names (see
 * {@link ItemInflater}), adds what the {@link FrameworkBuilder} builds, and drives the items
 * (initialize, reset, onConfigurationChanged, onLowMemory). Initialization runs once, on its own
 * thread; listeners hear of its end on that thread.
 */
public class Framework {
    private static final String TAG = "Framework";

    /**
     * The state only moves forward, from none to initializing to initialized; configure() and
     * initialize() act only in the first.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_INITIALIZED = 2;

    protected final Context mContext;
    /**
     * Set by configure(), or for the config defaulted in initialize(); build() reads them on the
     * framework thread after the state has left none, when configure() no longer changes them.
     */
    private FrameworkConfig mConfig;
    private FrameworkBuilder mBuilder;
    /**
     * Volatile so that isInitialized() on any thread sees the write made on the framework thread
     * at the end of build().
     */
    private volatile int mState = STATE_NONE;
    /**
     * Counted down once, as the last step of build(), so waiters resume only after the state,
     * items and listeners are settled.
     */
    private final CountDownLatch mInitialized = new CountDownLatch(1);
    private final List<Object> mItems = new CopyOnWriteArrayList<Object>();
    /**
     * Maps a name to its item; build() fills it from items whose name is not null, and a later
     * item with the same name replaces an earlier one.
     */
    private final Map<String, Object> mServices = new ConcurrentHashMap<String, Object>();
    private final List<AppFramework.FrameworkInitListener> mListeners =
            new CopyOnWriteArrayList<AppFramework.FrameworkInitListener>();

    protected Framework(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Framework getInstance(Context context) {
        return AppFramework.getInstance(context);
    }

    /** Sets what initialize() builds from; has no effect once initialization has begun. */
    public synchronized void configure(FrameworkConfig config, FrameworkBuilder builder) {
        if (mState == STATE_NONE) {
            mConfig = config;
            mBuilder = builder;
        }
    }

    public boolean isInitialized() {
        return mState == STATE_INITIALIZED;
    }

    /** Starts initialization if it has not begun; returns at once. */
    public void initialize() {
        synchronized (this) {
            if (mState != STATE_NONE) {
                return;
            }
            // Claimed under the lock so that two threads calling initialize() together start only
            // one framework thread.
            mState = STATE_INITIALIZING;
            if (mConfig == null) {
                // Without configure(), the items come from the XML resource named framework in the
                // app's package.
                mConfig = new FrameworkConfig(mContext);
            }
        }
        // Nothing here quits this thread's looper, so the thread stays alive after build()
        // returns.
        HandlerThread thread = new HandlerThread("framework");
        thread.start();
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                build();
            }
        });
    }

    /** Initializes if needed and returns once the framework is initialized. */
    public void start() {
        initialize();
        waitUntilInitialized();
    }

    /** Initializes if needed and waits for the end of it. */
    public void ensureInitialized() {
        // Same steps as start(): both start initialization if needed and block until the latch
        // opens.
        initialize();
        waitUntilInitialized();
    }

    public void waitUntilInitialized() {
        boolean interrupted = false;
        // Loops because an interrupt ends await() early; the interrupt is remembered and restored
        // afterwards, so the caller still sees it while the wait itself is not cut short.
        while (mInitialized.getCount() > 0) {
            try {
                mInitialized.await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** A listener added after initialization hears of it at once. */
    public void addInitListener(AppFramework.FrameworkInitListener listener) {
        mListeners.add(listener);
        // remove() decides who tells the listener. If build() already walked the list, this call
        // removes and tells it. If build() claimed it first, remove returns false here, so the
        // listener is told once.
        if (isInitialized() && mListeners.remove(listener)) {
            listener.onInitialized();
        }
    }

    public void removeInitListener(AppFramework.FrameworkInitListener listener) {
        mListeners.remove(listener);
    }

    public Object getService(String name) {
        // A null name returns null because ConcurrentHashMap.get throws on a null key.
        return name != null ? mServices.get(name) : null;
    }

    public AppComponent getComponent(String name) {
        Object item = getService(name);
        return item instanceof AppComponent ? (AppComponent) item : null;
    }

    /** The items of the XML list and those built by the builder, in the order they were made. */
    public List<Object> getItems() {
        return new ArrayList<Object>(mItems);
    }

    private void build() {
        try {
            // XML items enter mItems first and builder composites after them, which gives the
            // creation order that getItems() reports.
            mItems.addAll(new ItemInflater(mContext).inflate(mConfig.getItemsResource()));
            if (mBuilder != null) {
                addComposites(mBuilder);
            }
            // Names are indexed only once all items exist, so composites added by the builder can
            // be found by name as well.
            for (Object item : mItems) {
                String name = getName(item);
                if (name != null) {
                    mServices.put(name, item);
                }
            }
            for (Object item : mItems) {
                // Each item's initialize() is guarded on its own, so a failing item is logged and
                // the rest still initialize in list order; an item that is both kinds takes the
                // Component path.
                try {
                    if (item instanceof Component) {
                        ((Component) item).initialize();
                    } else if (item instanceof Delegable) {
                        ((Delegable) item).initialize();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "initialize " + item, e);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "build()", e);
        }
        // Reached even when building failed, so the framework then reports itself initialized with
        // whatever items were made.
        mState = STATE_INITIALIZED;
        Logger.debug(TAG, "Initialized with " + mItems.size() + " items");
        // Listeners are told before the waiters go on, so a waiter sees them told.
        for (AppFramework.FrameworkInitListener listener : mListeners) {
            // A true result means this loop claimed the listener; a concurrent addInitListener
            // then gets false and does not tell it a second time.
            if (mListeners.remove(listener)) {
                listener.onInitialized();
            }
        }
        mInitialized.countDown();
    }

    @SuppressWarnings("unchecked")
    private void addComposites(FrameworkBuilder builder) {
        Object service = getService(builder.getServiceName(builder.getClass().getName()));
        Collection<Object> composites = builder.getComposites();
        if (composites == null) {
            return;
        }
        // Each composite joins mItems; a composite that is itself a builder is expanded depth
        // first with its own service name.
        for (Object composite : composites) {
            mItems.add(composite);
            if (composite instanceof FrameworkBuilder) {
                addComposites((FrameworkBuilder) composite);
            } else if (service instanceof ItemInflater.Parent) {
                ((ItemInflater.Parent<Object>) service).addItem(composite);
            }
        }
    }

    /**
     * Items that are neither AppComponent nor Delegable have no name and stay out of the service
     * map.
     */
    private static String getName(Object item) {
        if (item instanceof AppComponent) {
            return ((AppComponent) item).getName();
        } else if (item instanceof Delegable) {
            return ((Delegable) item).getName();
        }
        return null;
    }

    /** Resets every item (the app's data are being cleared). */
    public void reset() {
        // Items reset in creation order; a failing item is logged and the walk goes on.
        for (Object item : mItems) {
            try {
                if (item instanceof Component) {
                    ((Component) item).reset();
                } else if (item instanceof Delegable) {
                    ((Delegable) item).reset();
                }
            } catch (Exception e) {
                Logger.error(TAG, "reset " + item, e);
            }
        }
    }

    /**
     * Only Delegable items are told; an exception from one stops the walk and reaches the caller.
     */
    public void onConfigurationChanged() {
        for (Object item : mItems) {
            if (item instanceof Delegable) {
                ((Delegable) item).onConfigurationChanged();
            }
        }
    }

    /**
     * A ComponentLifecycle item takes that path even if it is also Delegable; unlike reset(), an
     * exception here ends the walk and reaches the caller.
     */
    public void onLowMemory() {
        for (Object item : mItems) {
            if (item instanceof ComponentLifecycle) {
                ((ComponentLifecycle) item).onLowMemory();
            } else if (item instanceof Delegable) {
                ((Delegable) item).onLowMemory();
            }
        }
    }
}
