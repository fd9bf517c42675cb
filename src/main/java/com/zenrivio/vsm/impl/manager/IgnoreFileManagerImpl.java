/*
 * Exposes the SDK ignore-list interface by forwarding each call to the IgnoreList manager that
 * VirusScanManager returns under "sdk:IgnoreFileMgr", looked up afresh on every call. Files are
 * converted to and from the manager's IgnoredThreat form by IgnoredFileConverter. Change observers
 * are wrapped in adapters and tracked in a map, so each observer is added to the manager once and
 * its adapter can be found again for removal. When the manager is unavailable, each method logs an
 * error and returns false, null or nothing.
 */
package com.zenrivio.vsm.impl.manager;

import app.manager.IgnoreList;
import app.manager.IgnoreList.IgnoredThreat;
import app.manager.VirusScanManager;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.sdk.vsm.manager.VSMIgnoreFileManager;
import com.zenrivio.vsm.impl.manager.adapter.ignore.IgnoreChangeObserverAdapter;
import com.zenrivio.vsm.impl.manager.adapter.ignore.IgnoredFileConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IgnoreFileManagerImpl implements VSMIgnoreFileManager {
    private Context context;
    /**
     * Maps each caller observer to the adapter handed to the manager; only register and unregister
     * touch it.
     */
    private Map<VSMIgnoreFileChangeObserver, IgnoreChangeObserverAdapter> observerMap;

    /**
     * The instance of IgnoreFileManager
     */
    public IgnoreFileManagerImpl(Context context) {
        // The application context is kept and used for each manager lookup.
        this.context = context.getApplicationContext();
        observerMap = new HashMap<>();
    }

    /**
     * Returns null when VirusScanManager has no instance, which every public method checks before
     * use.
     */
    private IgnoreList getIgnoreFileMgr() {
        VirusScanManager infra = VirusScanManager.getInstance(context);
        if (infra != null) {
            return (IgnoreList) infra.getManager("sdk:IgnoreFileMgr");
        }
        return null;
    }

    @Override
    public boolean add(VSMIgnoredFile file) {
        IgnoreList ifm = getIgnoreFileMgr();
        if (ifm == null) {
            if (Tracer.isLoggable("VSMIgnoreFileMgrImpl", Log.ERROR)) {
                Tracer.e("VSMIgnoreFileMgrImpl", "VSM IgnoreFile Mgr is null");
            }
            return false;
        }
        // Returns whatever ignoreThreat reports; false is also returned for a missing manager, so
        // callers cannot tell the two cases apart.
        return ifm.ignoreThreat(IgnoredFileConverter.toIgnoredThreat(file));
    }

    @Override
    public void clearData() {
        IgnoreList ifm = getIgnoreFileMgr();
        if (ifm == null) {
            if (Tracer.isLoggable("VSMIgnoreFileMgrImpl", Log.ERROR)) {
                Tracer.e("VSMIgnoreFileMgrImpl", "VSM IgnoreFile Mgr is null");
            }
            return;
        }
        ifm.clearData();
    }

    @Override
    public boolean delete(VSMIgnoredFile file) {
        IgnoreList ifm = getIgnoreFileMgr();
        if (ifm == null) {
            if (Tracer.isLoggable("VSMIgnoreFileMgrImpl", Log.ERROR)) {
                Tracer.e("VSMIgnoreFileMgrImpl", "VSM IgnoreFile Mgr is null");
            }
            return false;
        }
        // Mirrors add: the file goes through the same converter and the result of unignoreThreat
        // is returned as is.
        return ifm.unignoreThreat(IgnoredFileConverter.toIgnoredThreat(file));
    }

    @Override
    public List<VSMIgnoredFile> getAllIgnored() {
        IgnoreList ifm = getIgnoreFileMgr();
        if (ifm == null) {
            if (Tracer.isLoggable("VSMIgnoreFileMgrImpl", Log.ERROR)) {
                Tracer.e("VSMIgnoreFileMgrImpl", "VSM IgnoreFile Mgr is null");
            }
            return null;
        }

        List<IgnoredThreat> ignoredList = ifm.getAllIgnored();
        // Both a null and an empty list come back as null, never as an empty list, so callers must
        // check for null.
        if (ignoredList == null || ignoredList.size() == 0) {
            if (Tracer.isLoggable("VSMIgnoreFileMgrImpl", Log.DEBUG)) {
                Tracer.d("VSMIgnoreFileMgrImpl", "VSM getAllIgnored list is empty");
            }
            return null;
        }

        // Sized to the source list; entries keep the manager's order, so three ignored threats
        // become three files in the same sequence.
        List<VSMIgnoredFile> result = new ArrayList<>(ignoredList.size());
        for (IgnoredThreat ig : ignoredList) {
            result.add(IgnoredFileConverter.toVsmIgnoredFile(ig));
        }
        if (Tracer.isLoggable("VSMIgnoreFileMgrImpl", Log.DEBUG)) {
            Tracer.d("VSMIgnoreFileMgrImpl",
                    "VSM getAllIgnored returns with size:" + result.size());
        }
        return result;
    }

    @Override
    public boolean isIgnored(String threatName) {
        IgnoreList ifm = getIgnoreFileMgr();
        if (ifm == null) {
            if (Tracer.isLoggable("VSMIgnoreFileMgrImpl", Log.ERROR)) {
                Tracer.e("VSMIgnoreFileMgrImpl", "VSM IgnoreFile Mgr is null");
            }
            return false;
        }
        // The threat name is passed through unchanged.
        return ifm.isIgnored(threatName);
    }

    @Override
    public void registerIgnoredChangeObserver(VSMIgnoreFileChangeObserver observer) {
        IgnoreList ifm = getIgnoreFileMgr();
        if (ifm == null) {
            if (Tracer.isLoggable("VSMIgnoreFileMgrImpl", Log.ERROR)) {
                Tracer.e("VSMIgnoreFileMgrImpl", "VSM IgnoreFile Mgr is null");
            }
            return;
        }
        // A repeat registration does nothing; the map entry is written before the adapter is added
        // to the manager.
        if (!observerMap.containsKey(observer)) {
            IgnoreChangeObserverAdapter obs = new IgnoreChangeObserverAdapter(observer);
            observerMap.put(observer, obs);
            ifm.addListener(obs);
        }
    }

    @Override
    public void unregisterIgnoredChangeObserver(VSMIgnoreFileChangeObserver observer) {
        IgnoreList ifm = getIgnoreFileMgr();
        if (ifm == null) {
            if (Tracer.isLoggable("VSMIgnoreFileMgrImpl", Log.ERROR)) {
                Tracer.e("VSMIgnoreFileMgrImpl", "VSM IgnoreFile Mgr is null");
            }
            return;
        }
        // An unknown observer yields no adapter, so the call leaves the manager and the map
        // untouched.
        IgnoreChangeObserverAdapter obs = observerMap.get(observer);
        if (obs != null) {
            ifm.removeListener(obs);
            observerMap.remove(observer);
        }
    }
}
