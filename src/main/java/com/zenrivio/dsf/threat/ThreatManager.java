/*
 * Keeps, for each infected object URI, an ordered list of threats in memory, and mirrors each list
 * as a JSON array string in a private SharedPreferences file keyed by that URI. A report first
 * passes through the ThreatFilter registered for its content type. It then updates the map under
 * the instance lock, and observers interested in that content type are told after the lock is
 * released. Actions come from the factory given to init() and run either on one background
 * executor thread or on the caller's thread. A successful destructive action on a recorded threat
 * drops its record. Without init(), save() does nothing and every action reports false.
 */
package com.zenrivio.dsf.threat;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.Threat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The record of the threats found on the device, kept per infected object (its content type and
 * id), and the place where actions (delete, trust, quarantine, ...) are taken on them.
 */
public final class ThreatManager {
    private static final String TAG = "ThreatManager";
    private static final String PREFS = "dsf_threats";
    private static ThreatManager instance;

    public interface ThreatObserver {
        void added(Threat threat);

        void removed(Threat threat);

        void changed(Threat oldThreat, Threat newThreat);

        /** The content types whose threats the observer is told about; null for all. */
        List<String> getCaredContentTypes();
    }

    public interface ActionResultListener {
        void onActionFinished(String actionType, boolean success);
    }

    /**
     * Insertion-ordered map from object URI to its threats. Lists loaded from storage may be
     * empty, which is why lookups still check isEmpty().
     */
    private final Map<String, List<Threat>> threats = new LinkedHashMap<String, List<Threat>>();
    /**
     * Guarded by its own lock rather than the instance lock, so registering an observer does not
     * wait on record updates.
     */
    private final List<ThreatObserver> observers = new ArrayList<ThreatObserver>();
    /**
     * One filter per content type; adding a second filter for the same type replaces the first.
     */
    private final Map<String, ThreatFilter> filters = new HashMap<String, ThreatFilter>();
    /**
     * A single thread, so queued doAction tasks run in submission order, never two at once.
     */
    private final ExecutorService actionThread = Executors.newSingleThreadExecutor();
    private SingleInstanceActionFactory actionFactory;
    private SharedPreferences prefs;

    private ThreatManager() {
    }

    public static synchronized ThreatManager getInstance() {
        if (instance == null) {
            instance = new ThreatManager();
        }
        return instance;
    }

    /**
     * The factory is replaced on every call, but the preferences and load() are set up only on the
     * first call. Later calls do not reload the stored records.
     */
    public synchronized void init(Context context, SingleInstanceActionFactory factory) {
        actionFactory = factory;
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            load();
        }
    }

    private void load() {
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            try {
                // Each preference entry holds one object's list. A value that is not a string, or
                // not valid JSON with the required keys, is logged and left out of memory. The
                // entry stays in storage until that URI is saved again.
                JSONArray arr = new JSONArray((String) e.getValue());
                List<Threat> list = new ArrayList<Threat>();
                for (int i = 0; i < arr.length(); i++) {
                    list.add(fromJson(arr.getJSONObject(i)));
                }
                threats.put(e.getKey(), list);
            } catch (JSONException | ClassCastException ex) {
                Tracer.w(TAG, "Dropping unreadable record " + e.getKey());
            }
        }
    }

    private void save(String uri) {
        if (prefs == null) {
            return;
        }
        List<Threat> list = threats.get(uri);
        // A missing or empty list removes the key, so storage keeps no entry for an object without
        // threats.
        if (list == null || list.isEmpty()) {
            prefs.edit().remove(uri).apply();
            return;
        }
        JSONArray arr = new JSONArray();
        try {
            for (Threat t : list) {
                arr.put(toJson(t));
            }
        } catch (JSONException e) {
            // If any threat fails to serialize, nothing is written and the previously stored value
            // stays.
            return;
        }
        prefs.edit().putString(uri, arr.toString()).apply();
    }

    private static JSONObject toJson(Threat t) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("contentType", t.getContentType());
        o.put("id", t.getInfectedObjID());
        // The type is stored by enum name and read back with Threat.Type.valueOf.
        o.put("type", t.getType() == null ? null : t.getType().name());
        o.put("name", t.getName());
        o.put("variant", t.getVariant());
        o.put("element", t.getElementName());
        o.put("weight", t.getWeight());
        o.put("objName", t.getInfectedObjName());
        o.put("meta", new JSONObject(t.getMetas()));
        return o;
    }

    private static Threat fromJson(JSONObject o) throws JSONException {
        // Optional keys read back as null. contentType, id and weight are required: a record
        // missing one throws, and load() then drops that URI's whole list.
        String type = o.optString("type", null);
        Threat t = Threat.create(o.getString("contentType"), o.getString("id"),
                type == null ? null : Threat.Type.valueOf(type), o.optString("name", null),
                o.optString("variant", null), o.optString("element", null), o.getInt("weight"),
                o.optString("objName", null));
        JSONObject meta = o.optJSONObject("meta");
        if (meta != null) {
            for (Iterator<String> it = meta.keys(); it.hasNext();) {
                String k = it.next();
                t.putMeta(k, meta.getString(k));
            }
        }
        return t;
    }

    public void addThreatObserver(ThreatObserver observer) {
        synchronized (observers) {
            // Adding an observer that is already registered has no effect.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void removeThreatObserver(ThreatObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /**
     * The matching observers are copied out under their lock, so callbacks run without holding it.
     * An observer whose content types are null matches every threat.
     */
    private List<ThreatObserver> observers(Threat threat) {
        List<ThreatObserver> result = new ArrayList<ThreatObserver>();
        synchronized (observers) {
            for (ThreatObserver o : observers) {
                List<String> types = o.getCaredContentTypes();
                if (types == null || types.contains(threat.getContentType())) {
                    result.add(o);
                }
            }
        }
        return result;
    }

    public synchronized void addThreatFilter(ThreatFilter filter) {
        filters.put(filter.filteredContentType(), filter);
    }

    public synchronized void removeThreatFilter(String contentType) {
        filters.remove(contentType);
    }

    private synchronized ThreatFilter filterFor(String contentType) {
        return filters.get(contentType);
    }

    /** Records a threat (after the filter of its content type, which may replace or drop it). */
    public void reportThreat(Threat threat) {
        if (threat == null) {
            return;
        }
        // The filter runs outside the instance lock. It may return a different threat, whose own
        // URI is then used for the record.
        ThreatFilter filter = filterFor(threat.getContentType());
        if (filter != null) {
            threat = filter.reportThreat(threat);
            if (threat == null) {
                return;
            }
        }
        Threat replaced = null;
        boolean added = false;
        String uri = threat.getInfectedObjUri();
        synchronized (this) {
            List<Threat> list = threats.get(uri);
            if (list == null) {
                list = new ArrayList<Threat>();
                threats.put(uri, list);
            }
            // Equality comes from Threat.equals. An equal threat is replaced in place, keeping its
            // position, and observers get changed(old, new). Otherwise the threat is appended and
            // observers get added.
            int idx = list.indexOf(threat);
            if (idx >= 0) {
                replaced = list.set(idx, threat);
            } else {
                list.add(threat);
                added = true;
            }
            // Saving inside the lock keeps the stored writes in the same order as the map updates.
            save(uri);
        }
        // Observers are called after the lock is released, so callbacks never run while the record
        // lock is held.
        for (ThreatObserver o : observers(threat)) {
            if (added) {
                o.added(threat);
            } else {
                o.changed(replaced, threat);
            }
        }
    }

    /** Marks a threat active (recorded) or not (its record dropped). */
    public void reportThreat(Threat threat, boolean active) {
        if (active) {
            reportThreat(threat);
        } else if (threat != null) {
            removeThreat(threat);
        }
    }

    private void removeThreat(Threat threat) {
        boolean removed;
        synchronized (this) {
            List<Threat> list = threats.get(threat.getInfectedObjUri());
            // removed is true only if an equal threat was in the list. A list left empty removes
            // the URI, and save() then deletes the stored key.
            removed = list != null && list.remove(threat);
            if (list != null && list.isEmpty()) {
                threats.remove(threat.getInfectedObjUri());
            }
            save(threat.getInfectedObjUri());
        }
        if (removed) {
            for (ThreatObserver o : observers(threat)) {
                o.removed(threat);
            }
        }
    }

    /** The object was scanned clean: its threats are dropped. */
    public void reportClean(String objUri, int level) {
        String contentType = objUri.indexOf("://") > 0 ? objUri.substring(0, objUri.indexOf("://")) : null;
        ThreatFilter filter = filterFor(contentType);
        if (filter != null) {
            // The filter is only informed; it cannot stop the removal. The level argument is
            // passed through as the filter's scanId.
            filter.reportClean(objUri, level);
        }
        List<Threat> removed;
        synchronized (this) {
            // The whole list for the object is dropped at once, and each of its threats produces a
            // removed callback.
            removed = threats.remove(objUri);
            save(objUri);
        }
        if (removed != null) {
            for (Threat t : removed) {
                for (ThreatObserver o : observers(t)) {
                    o.removed(t);
                }
            }
        }
    }

    public synchronized boolean isInfected(String objUri) {
        List<Threat> list = threats.get(objUri);
        return list != null && !list.isEmpty();
    }

    public synchronized Threat getThreat(String objUri) {
        List<Threat> list = threats.get(objUri);
        // Returns the earliest recorded threat for the object.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public synchronized List<Threat> getThreats(String objUri) {
        List<Threat> list = threats.get(objUri);
        // Returns a copy, so callers can iterate it while the records change.
        return list == null ? new ArrayList<Threat>() : new ArrayList<Threat>(list);
    }

    public synchronized List<String> getInfectedObjs() {
        return new ArrayList<String>(threats.keySet());
    }

    public synchronized int getInfectedObjCount() {
        return threats.size();
    }

    public void clearThreatRecords() {
        // Threats are collected before the map is cleared, so observers still get removed for each
        // one. Storage is cleared completely, including entries load() had dropped.
        List<Threat> all = new ArrayList<Threat>();
        synchronized (this) {
            for (List<Threat> list : threats.values()) {
                all.addAll(list);
            }
            threats.clear();
            if (prefs != null) {
                prefs.edit().clear().apply();
            }
        }
        for (Threat t : all) {
            for (ThreatObserver o : observers(t)) {
                o.removed(t);
            }
        }
    }

    /** True when the infected object is gone (checked by the "check vanished" action of its type); its record is then dropped. */
    public boolean checkVanished(Threat threat) {
        // Runs on the caller's thread. Returns false when there is no factory or no check_vanished
        // action accepts the threat's content type.
        Action check = actionFactory == null ? null : actionFactory.getAction("check_vanished", threat);
        if (check == null) {
            return false;
        }
        boolean vanished = check.execute(threat, null);
        if (vanished) {
            removeThreat(threat);
        }
        return vanished;
    }

    /**
     * managed is true only for recorded threats; only then does a destructive success drop the
     * record. A non-destructive action leaves the record in place.
     */
    private boolean runAction(String actionType, Threat threat, Object extra, boolean managed) {
        Action action = actionFactory == null ? null : actionFactory.getAction(actionType, threat);
        if (action == null) {
            Tracer.w(TAG, "No action " + actionType + " for " + threat);
            return false;
        }
        boolean done = action.execute(threat, extra);
        if (done && managed && action.isDestructive()) {
            removeThreat(threat);
        }
        return done;
    }

    private boolean runOnObject(String actionType, String objUri, Object extra) {
        List<Threat> list = getThreats(objUri);
        // An object with no threats gives false. With two threats where the second action fails,
        // the result is false even though the first ran. &= does not short-circuit, so every
        // threat is tried.
        boolean done = !list.isEmpty();
        for (Threat t : list) {
            done &= runAction(actionType, t, extra, true);
        }
        return done;
    }

    public void doAction(final String actionType, final Threat threat, final Object extra,
            final ActionResultListener listener) {
        // The listener is called on the executor thread, not the caller's.
        actionThread.execute(new Runnable() {
            @Override
            public void run() {
                boolean done = runAction(actionType, threat, extra, true);
                if (listener != null) {
                    listener.onActionFinished(actionType, done);
                }
            }
        });
    }

    public void doAction(final String actionType, final String objUri, final Object extra,
            final ActionResultListener listener) {
        actionThread.execute(new Runnable() {
            @Override
            public void run() {
                boolean done = runOnObject(actionType, objUri, extra);
                if (listener != null) {
                    listener.onActionFinished(actionType, done);
                }
            }
        });
    }

    /**
     * Same work as the object form of doAction, but run and returned on the caller's thread.
     */
    public boolean doSyncAction(String actionType, String objUri, Object extra) {
        return runOnObject(actionType, objUri, extra);
    }

    /** Acts on an object that holds no recorded threat. */
    public boolean doUnmanagedAction(String actionType, String objUri, Object extra) {
        int sep = objUri.indexOf("://");
        if (sep < 0) {
            return false;
        }
        Threat t = Threat.create(objUri.substring(0, sep), objUri.substring(sep + 3), null, null, null, null, 0,
                objUri.substring(sep + 3));
        return runAction(actionType, t, extra, false);
    }
}
