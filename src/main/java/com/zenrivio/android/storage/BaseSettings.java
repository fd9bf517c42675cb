package com.zenrivio.android.storage;

import android.content.Context;

import com.zenrivio.android.attributes.AttributeReader;
import com.zenrivio.android.concurrent.SnapshotWeakList;
import com.zenrivio.android.concurrent.UIThreadHandler;
import com.zenrivio.android.debug.TraceableRunnable;
import com.zenrivio.debug.Tracer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Base implementation of SettingsStorage interface.
 * <p>
 * Using SnapshotWeakListener for listeners notification. This class maintains a strong reference to
 * the application context object.
 */
public abstract class BaseSettings implements SettingsStorage {
	private static final String TAG = "BaseSettings";

	private final Context appContext;
	private final String name;

	private final SnapshotWeakList<OnStorageChangeListener> listeners = new SnapshotWeakList<>();

	/**
	 * This base class constructor is meant to be used by the inheriting
	 * classes.
	 * 
	 * @param context Context to use to create underlying SharedPreferences.
	 * @param settingsName Name of the storage.
	 */
	public BaseSettings(Context context, String settingsName) {
		// The application context is kept, so a short-lived context passed in is not held by this
		// instance.
		appContext = context.getApplicationContext();
		name = settingsName;
	}

	/**
	 * Overridden from SettingsStorage. This simple implementation meant to provide 
	 * default logic. Descendants can override this method for more sophisticated 
	 * handling.
	 */
	@Override
	public void backup(ObjectOutputStream oos) throws IOException {
		// The whole content is written as the single map from getAll(). restore reads exactly one
		// object and casts it back to that map.
		oos.writeObject(getAll());
	}

	/**
	 * This method can be used in overridden upgrade() method to populate storage
	 * with default values from attribute manager.
	 */
	protected final void fillDefault() {
		// Defaults are the attributes registered under this storage's name, written in one batch
		// and committed together.
		SettingsBatchWriter writer = new SettingsBatchWriter(appContext);
		writer.set(BaseSettings.this,
		        new AttributeReader(appContext).getAttributes(name),
		        false);
		writer.commit();
	}

	/**
	 * Get the context which this instance of the class is associated with.
	 * <p>
	 * Because context may expose potentially dangerous methods for client code
	 * (such as sendBroadcast, etc) inheriting classes should not expose this
	 * method in their interface.
	 * 
	 * @return The Context instance associated with this instance of the class.
	 */
	protected final Context getContext() {
		return appContext;
	}

	/**
	 * @see com.zenrivio.android.storage.SettingsStorage#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

    /**
     * Overridden from SettingsStorage. Returns true is settings is able to restore
     * whole set of values/parameters on uninstall/install.
     */
	@Override
    public boolean isBackupable() {
        return true;
    }

    /**
     * Overridden from SettingsStorage. Returns false means that this settings
     * has nothing special to do on reset, restore, backup, etc.
     * Settings can do special handling if this method return true.
     */
    @Override
    public boolean isSelfManaged() {
        return false;
    }

	/**
	 * Protected method to perform internal updates on restore finishing.
	 * 
	 * @param mode Restore mode
	 */
	protected void onPostRestore(int mode) {
		
	}

	/**
	 * Protected method to perform internal updates on restore start,
	 * before the restored values are committed.
	 * 
	 * @param tr Storage {@link SettingsStorage.Transaction} instance
	 * @param mode Restore mode
	 */
	protected void onPreRestore(SettingsStorage.Transaction tr, int mode) {
		
	}

	/**
	 * Internally call when storage reset was completed.
	 * Custom logic that should be executed on storage reset can be done in this
	 * method (cleanup, additional settings recreation, etc). 
	 */
	protected void onResetCompleted() {
		
	}

	/**
	 * Overridden from SettingsStorage.
	 */
	@Override
	public void registerOnStorageChangeListener(OnStorageChangeListener listener) {
		listeners.add(listener);
	}

	/*
	 * Clear all content, call {@link #onResetCompleted()} and then
	 * populate the storage with default values.
	 */
	@Override
	public void reset() {
		// The clear is committed first, so defaults written by fillDefault are not wiped.
		// onResetCompleted sees an empty storage.
		transaction().clear().commit();

		onResetCompleted();
        fillDefault();
	}

	/**
	 * Clear all and restore storage content from given object input stream.
	 * This method calls {@link #onPreRestore(SettingsStorage.Transaction, int)} after clean operation
	 * and {@link #onPostRestore(int)} when storage is restored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void restore(ObjectInputStream ois, int mode) throws Exception {
		// If reading fails, the method throws before the transaction starts and the storage is
		// left untouched.
		Map<String, Object> data = (Map<String, Object>) ois.readObject();

		SettingsStorage.Transaction tr = transaction();
		tr.clear();

		for (final Map.Entry<String, ?> entry : data.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof String) {
				tr.putString(key, (String) value);
			} else if (value instanceof Integer) {
				tr.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				tr.putLong(key, (Long) value);
			} else if (value instanceof Float) {
				tr.putFloat(key, (Float) value);
			} else if (value instanceof Boolean) {
				tr.putBoolean(key, (Boolean) value);
			} else if (value instanceof Set<?>) {
				tr.putStringSet(key, (Set<String>) value);
			}
		}

		// Clearing, restored values and the subclass changes from onPreRestore all go into one
		// commit.
		onPreRestore(tr, mode);
		tr.commit();
		
		onPostRestore(mode);
	}

	/**
	 * Overridden from SettingsStorage.
	 */
	@Override
	public void unregisterOnStorageChangeListener(OnStorageChangeListener listener) {
		listeners.remove(listener);
	}


	@Override
	public void upgrade(int oldVersion, int newVersion) {
		// Version numbers are ignored. Every upgrade refills the defaults.
		fillDefault();
	}

    /**
     * Send a change events to all listeners on UI thread that certain values have been changed.
     * @param paramsChanged Collection of names of changed values.
     */
	protected void notifyListeners(final Collection<String> paramsChanged) {
        if (paramsChanged.isEmpty()) {
            return;
        }

        // The snapshot is taken on the calling thread, so listeners registered or removed
        // afterwards do not affect this dispatch. The collection of names is read later on the UI
        // thread, so the caller should not change it after the call.
        final Collection<OnStorageChangeListener> snapshot = listeners.getSnapshot();
        if (snapshot.isEmpty()) {
            return;
        }

        UIThreadHandler.post(new TraceableRunnable(name, "notifyListeners") {

            @Override
            public void run() {
                // Each listener gets one callback per changed name. An exception from one listener
                // is logged and does not stop the others.
                for (OnStorageChangeListener l : snapshot) {
                    for (String key : paramsChanged) {
                        try {
                            l.onStorageChanged(BaseSettings.this, key);
                        } catch (Exception e) {
                            Tracer.w(TAG, "notifyListeners()", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Send a change event on UI thread to all listeners about a given value has been changed.
     * @param paramChanged The name of the value that has been changed.
     */
    protected void notifyListeners(final String paramChanged) {
	    final Collection<OnStorageChangeListener> snapshot = listeners.getSnapshot();
	    if (snapshot.isEmpty()) {
	        return;
        }

        UIThreadHandler.post(new TraceableRunnable(name, "notifyListeners") {

            @Override
            public void run() {
                for (OnStorageChangeListener l : snapshot) {
                    try {
                        l.onStorageChanged(BaseSettings.this, paramChanged);
                    } catch (Exception e) {
                        Tracer.w(TAG, "notifyListeners()", e);
                    }
                }
            }
        });
    }

}
