/*
 * Gathers the scan engine's environment in static state: a database folder under the app data
 * directory, string parameters set by key, and one cumulative property set of cloud, CAVE and
 * detection-report settings. The setters turn their settings objects into property sets, merge
 * them into the stored set and pass each new set to the registered listeners. A new engine takes a
 * copy of the merged set through getScanEngineProp. The lock on the listener list also guards the
 * stored property set.
 */
package com.zenrivio.mcs.engine;

import android.content.Context;

import com.zenrivio.mcs.McsParameter;
import com.zenrivio.mcs.McsProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Environment of the scan engine: its database folder, its parameters and the cloud (MC), CAVE
 * and detection-report settings that it is configured with.
 */
public final class McsEnv {

    public interface MCSettingChangeListener {
        void onMCSettingChanged(McsProperty.Set set);
    }

    /**
     * The engine receives the ordinal, not the name, so NONE sends 0, DISABLE_ALL 1 and
     * DISABLE_UNKNOWN 2. Reordering the constants changes the values sent.
     */
    public enum CaveOptimization {
        LOOKUP_OPTIMIZATION_NONE,
        LOOKUP_OPTIMIZATION_DISABLE_ALL_NO_DAT_LOOKUPS,
        LOOKUP_OPTIMIZATION_DISABLE_UNKNOWN_NO_DAT_LOOKUPS,
    }

    public static class MCSCaveSettings {
        public String caveServerURL;
        public String caveServerAppKey;
        public String caveServerSharedKey;
        public int forceUseCave;
        public int canUseCave;
        public CaveOptimization caveOptimization;
    }

    public static class MCSettings {
        public String serverURL;
        public String serverKey;
        public MCSCaveSettings caveSettings;
        public String locale;
        public String affId;
        public boolean sendEnhanceInfo;
        public String client_name;
        public String client_uuid;
        public boolean disableAutoTelemetry;
        public String instanceId;
        public String gaid;
        public String originCountry;
        public int gaidOptOut;
        public String clientVersion;
        public String clientCountryCode;
        public int ttlSafeAppHour;
        public int ttlUnknownAppHour;
    }

    public static class MCDetSettings {
        public String serverURL;
        public String serverKey;
    }

    public static class McsProxy {
        public enum PROXY_TYPE { HTTP, SOCKS }

        public enum AUTH_TYPE { HTTP_NONE, HTTP_BASIC, SOCKS_NONE }

        public PROXY_TYPE mProxyType;
        public AUTH_TYPE mAuthType;
        public String mAddress;
        public int mPort;
        public String mUserName;
        public String mPassword;
    }

    /**
     * Its monitor also guards mcProperties, so the list and the merged set change together.
     */
    private static final List<MCSettingChangeListener> listeners = new ArrayList<MCSettingChangeListener>();
    private static final Map<String, String> params = new HashMap<String, String>();
    /**
     * Stays null until the first apply. After that it only grows, because later sets overwrite
     * keys but never remove them.
     */
    private static McsProperty.Set mcProperties = null;

    private McsEnv() {
    }

    public static String getDBPath(Context context) {
        return context.getApplicationInfo().dataDir + "/mcs";
    }

    /**
     * The database folder is always the first parameter. The affiliate id is added only when
     * setParam stored a value under mcs_affid, so the array holds one or two entries.
     */
    public static McsParameter[] getScanEngineParams(Context context) {
        List<McsParameter> list = new ArrayList<McsParameter>();
        list.add(new McsParameter(1, getDBPath(context)));
        synchronized (params) {
            String affId = params.get("mcs_affid");
            if (affId != null) {
                list.add(new McsParameter(30, affId));
            }
        }
        return list.toArray(new McsParameter[list.size()]);
    }

    /** Device properties handed to a new engine: the cloud settings last applied. */
    public static McsProperty.Set getScanEngineProp(Context context) {
        // Copies key by key into a fresh set, so the engine does not get the shared one. With
        // nothing applied yet, the set is empty.
        McsProperty.Set set = new McsProperty.Set();
        synchronized (listeners) {
            if (mcProperties != null) {
                java.util.Iterator<String> it = mcProperties.getIterator();
                while (it.hasNext()) {
                    String key = it.next();
                    set.set(key, mcProperties.get(key));
                }
            }
        }
        return set;
    }

    public static void setParam(String key, String value) {
        synchronized (params) {
            params.put(key, value);
        }
    }

    /** Registers a listener; it is called at once when settings were already applied. */
    public static void registerMCSettingChangeListener(MCSettingChangeListener listener) {
        McsProperty.Set current;
        synchronized (listeners) {
            listeners.add(listener);
            current = mcProperties;
        }
        // Called outside the lock. The listener receives the whole merged set, not just the last
        // change.
        if (current != null) {
            listener.onMCSettingChanged(current);
        }
    }

    /**
     * Null strings are skipped, so a null field keeps the earlier value instead of clearing it:
     * after serverURL "a" and then null, MC_SERVER_URL is still "a". Booleans become 1 or 0, and
     * ints are passed as they are.
     */
    public static void setMCSettings(Context context, MCSettings s) {
        McsProperty.Set set = new McsProperty.Set();
        putString(set, "MC_SERVER_URL", s.serverURL);
        putString(set, "MC_SERVER_KEY", s.serverKey);
        putString(set, "MC_LOCALE", s.locale);
        putString(set, "MC_AFFID", s.affId);
        putString(set, "MC_CLIENT_NAME", s.client_name);
        putString(set, "MC_CLIENT_UUID", s.client_uuid);
        putString(set, "MC_INSTANCE_ID", s.instanceId);
        putString(set, "MC_GAID", s.gaid);
        putString(set, "MC_ORIGIN_COUNTRY", s.originCountry);
        putString(set, "MC_CLIENT_VERSION", s.clientVersion);
        putString(set, "MC_CLIENT_COUNTRY_CODE", s.clientCountryCode);
        set.set("MC_SEND_ENHANCE_INFO", new McsProperty(s.sendEnhanceInfo ? 1L : 0L));
        set.set("MC_DISABLE_AUTO_TELEMETRY", new McsProperty(s.disableAutoTelemetry ? 1L : 0L));
        set.set("MC_GAID_OPT_OUT", new McsProperty(s.gaidOptOut));
        set.set("MC_TTL_SAFE_APP_HOUR", new McsProperty(s.ttlSafeAppHour));
        set.set("MC_TTL_UNKNOWN_APP_HOUR", new McsProperty(s.ttlUnknownAppHour));
        // CAVE keys are written only when caveSettings is given, and the optimization only when it
        // is set.
        if (s.caveSettings != null) {
            putString(set, "8500", s.caveSettings.caveServerURL);
            putString(set, "501", s.caveSettings.caveServerAppKey);
            putString(set, "502", s.caveSettings.caveServerSharedKey);
            set.set("CAVE_FORCE_USE", new McsProperty(s.caveSettings.forceUseCave));
            set.set("CAVE_CAN_USE", new McsProperty(s.caveSettings.canUseCave));
            if (s.caveSettings.caveOptimization != null) {
                set.set("CAVE_LOOKUP_OPTIMIZATION", new McsProperty(s.caveSettings.caveOptimization.ordinal()));
            }
        }
        applyProperties(set);
    }

    public static void setMCDetSettings(MCDetSettings s) {
        McsProperty.Set set = new McsProperty.Set();
        putString(set, "MC_DET_SERVER_URL", s.serverURL);
        putString(set, "MC_DET_SERVER_KEY", s.serverKey);
        applyProperties(set);
    }

    /**
     * Same as setMCDetSettings: the detection server URL and key reach the listeners as MC_DET_*
     * properties.
     */
    public static void applyDetSettings(MCDetSettings s) {
        setMCDetSettings(s);
    }

    private static void putString(McsProperty.Set set, String key, String value) {
        if (value != null) {
            set.set(key, new McsProperty(value));
        }
    }

    private static void applyProperties(McsProperty.Set set) {
        List<MCSettingChangeListener> snapshot;
        synchronized (listeners) {
            // Created lazily, so registration can tell that nothing was applied yet.
            if (mcProperties == null) {
                mcProperties = new McsProperty.Set();
            }
            java.util.Iterator<String> it = set.getIterator();
            while (it.hasNext()) {
                String key = it.next();
                mcProperties.set(key, set.get(key));
            }
            // Listeners are copied under the lock and called after it is released. The loop is
            // therefore not disturbed by listeners added meanwhile, and listener code runs without
            // holding the lock. Each listener gets only this call's set.
            snapshot = new ArrayList<MCSettingChangeListener>(listeners);
        }
        for (MCSettingChangeListener l : snapshot) {
            l.onMCSettingChanged(set);
        }
    }

    /** Adds the proxy of an update to a property set (a new set when none is given). */
    public static McsProperty.Set addMcProxy(McsProperty.Set set, McsProxy proxy) {
        // A given set is changed in place and returned. With no proxy it comes back unchanged, or
        // empty when no set was given.
        McsProperty.Set out = set != null ? set : new McsProperty.Set();
        if (proxy != null) {
            putString(out, "PROXY_TYPE", proxy.mProxyType == null ? null : proxy.mProxyType.name());
            putString(out, "PROXY_AUTH_TYPE", proxy.mAuthType == null ? null : proxy.mAuthType.name());
            putString(out, "PROXY_ADDRESS", proxy.mAddress);
            // The port is always written, even when it is 0. The enum types are stored by name,
            // for example HTTP or SOCKS_NONE.
            out.set("PROXY_PORT", new McsProperty(proxy.mPort));
            putString(out, "PROXY_USER", proxy.mUserName);
            putString(out, "PROXY_PASSWORD", proxy.mPassword);
        }
        return out;
    }
}
