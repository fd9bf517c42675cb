/*
 * Keeps the set of trusted apps in TrustedAppDatabase behind a process-wide singleton and tells
 * listeners when it changes. Every database access is serialized on one lock, and add and delete
 * call listeners while still holding it. On creation the instance registers itself with
 * PackageBroadcastReceiver, so uninstalling an app removes it from the trusted set on a background
 * worker. While disabled, reads report nothing trusted and writes return false, but clearData
 * still runs.
 */
package app.manager.impl;

import app.manager.ManagerBase;
import app.manager.TrustedAppsStore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.android.concurrent.BackgroundWorker;
import com.zenrivio.android.concurrent.SnapshotArrayList;
import com.zenrivio.android.concurrent.SnapshotList;
import com.zenrivio.vsm.sdk.receiver.PackageBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import app.scan.db.trusted.TrustedAppDatabase;

public class TrustedAppManagerImpl extends ManagerBase implements TrustedAppsStore, PackageBroadcastReceiver.PackageListener {

	private TrustedAppDatabase database;
	private SnapshotList<TrustedAppListener> listeners;

	private final Object lock = new Object();
	private static TrustedAppManagerImpl sInstance = null;
	private static final Object sLock = new Object();

	private TrustedAppManagerImpl(Context context) {
        super();
        Context ctx=context.getApplicationContext();
        listeners=new SnapshotArrayList<TrustedAppListener>();
		database = TrustedAppDatabase.getInstance(ctx);
	}

    /**
     * Returns null only if no instance exists and ctx is null; the package listener is registered
     * once, right after the instance is created.
     */
    public static TrustedAppManagerImpl getInstance(Context ctx) {
        synchronized(sLock) {
            if(sInstance==null) {
                if(ctx == null) {
                    return null; //no instance
                }

                sInstance=new TrustedAppManagerImpl(ctx);
                sInstance.registerPackageReceiver();
            }
        }
        return sInstance;
    }

    private void registerPackageReceiver(){
        PackageBroadcastReceiver.registerListener(this);
    }

    @Override
	protected void onDisabled() {

	}

	private void notifyTrustedChanged() {
        if(!isEnabled())
            return;

        for(TrustedAppListener listener: listeners.getSnapshot()){
			listener.onTrustedAppChange();
		}
	}

	@Override
	public void removeListener(TrustedAppListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	public void clearData() {
		synchronized(lock) {
			database.clear();
		}
	}


    /**
     * Returns true only when the database reports more than zero rows removed. Listeners are
     * notified even when nothing was deleted.
     */
    @Override
	public boolean delete(String packageName) {


        if(!isEnabled())
            return false;

        long sRet = 0;
        synchronized (lock) {
            sRet = database.delete(packageName);
            notifyTrustedChanged();
        }

		return (sRet > 0) ? true : false;
	}

	/**
	 * Returns an empty list when disabled, not null.
	 */
	@Override
	public List<TrustedApp> getAllTrusted() {

        if(!isEnabled())
            return
                    new ArrayList<TrustedApp>(0);

		synchronized (lock) {
			return database.getAll();
		}
	}

	@Override
	public boolean isTrusted(String packageName) {

        if(!isEnabled())
            return
                    false;
		synchronized (lock) {
			return database.contains(packageName);
		}
	}

	/**
	 * Stores the package name and signature, and returns true whenever enabled without checking
	 * any result from the insert.
	 */
	@Override
	public boolean addTrustedApp(TrustedApp ti) {

        if(!isEnabled())
            return
                    false;
		synchronized (lock) {
			database.insert(ti.packageName, ti.signature);
			notifyTrustedChanged();
		}

		return true;
	}

	@Override
	public void addListener(TrustedAppListener listener) {
		this.listeners.add(listener);
	}


	/**
	 * Runs on a background worker. isTrusted and delete each take the lock on their own, so the
	 * check and the removal are two separate steps.
	 */
	private void removeFromTrusted(final String packageName) {

		BackgroundWorker.submit(new Runnable() {

			@Override
			public void run() {
				if (isTrusted(packageName)) {
                    delete(packageName);
				}
			}
		});

	}

    @Override
    public void onPackageEvent(Context context, Intent intent) {
        String uninstalledPackage = null;

        if (intent == null || intent.getAction() == null) {
            return;
        }

        // Only a real uninstall counts: a removal flagged with EXTRA_REPLACING is part of an app
        // update and is ignored. The package name is the scheme-specific part of the data URI, so
        // package:com.example.app gives com.example.app.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                Uri d = intent.getData();
                if (d != null) {
                    uninstalledPackage = d.getSchemeSpecificPart();
                }

                if (uninstalledPackage != null) {
                    removeFromTrusted(uninstalledPackage);
                }
            }
        }
    }


}
