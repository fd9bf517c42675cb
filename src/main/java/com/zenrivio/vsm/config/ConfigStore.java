package com.zenrivio.vsm.config;

import android.content.Context;

import com.zenrivio.vsm.resources.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The scan feature's configuration file: values by section and key ("[SECTION]" lines, then
 * "key=value" lines). A new file starts from the packaged configuration (raw vsm_appcfg).
 */
public final class ConfigStore {
    private static final String FILE_NAME = "vsm.cfg";
    private static ConfigStore instance;
    private final Context context;
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

    private ConfigStore(Context context) {
        this.context = context;
        File file = file();
        try {
            if (file.exists()) {
                read(new FileInputStream(file), sections, true);
            } else {
                read(context.getResources().openRawResource(R.raw.vsm_appcfg), sections, true);
            }
        } catch (IOException e) {
            sections.clear();
        }
    }

    /**
     * The store of this process's application (a new application reads its own file); without a
     * context, the store already open.
     */
    public static synchronized ConfigStore getInstance(Context context) {
        if (context == null && instance != null) {
            return instance;
        }
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ConfigStore(context.getApplicationContext());
        }
        return instance;
    }

    public String getFileName() {
        return FILE_NAME;
    }

    private File file() {
        return new File(ConfigUtils.getConfigDir(context), FILE_NAME);
    }

    private static void read(InputStream in, Map<String, Map<String, String>> into, boolean replace) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            Map<String, String> section = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    String name = line.substring(1, line.length() - 1).trim();
                    section = into.get(name);
                    if (section == null) {
                        section = new LinkedHashMap<String, String>();
                        into.put(name, section);
                    }
                } else if (section != null && line.indexOf('=') > 0 && !line.startsWith(";")) {
                    int eq = line.indexOf('=');
                    String key = line.substring(0, eq).trim();
                    if (replace || !section.containsKey(key)) {
                        section.put(key, line.substring(eq + 1).trim());
                    }
                }
            }
        } finally {
            reader.close();
        }
    }

    private void save() {
        File file = file();
        file.getParentFile().mkdirs();
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            try {
                for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
                    out.write("[" + s.getKey() + "]\n");
                    for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                        out.write(e.getKey() + "=" + e.getValue() + "\n");
                    }
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // kept in memory; written again with the next change
        }
    }

    public synchronized String getValue(String section, String key) {
        Map<String, String> s = sections.get(section);
        return s == null ? null : s.get(key);
    }

    public synchronized void setValue(String section, String key, String value) {
        Map<String, String> s = sections.get(section);
        if (s == null) {
            s = new LinkedHashMap<String, String>();
            sections.put(section, s);
        }
        s.put(key, value);
        save();
        notifyChanged(section, key, value);
    }

    public boolean getBoolean(String section, String key, boolean defValue) {
        String v = getValue(section, key);
        return v == null || v.isEmpty() ? defValue : Boolean.parseBoolean(v);
    }

    public int getInt(String section, String key, int defValue) {
        try {
            return Integer.parseInt(getValue(section, key));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public long getLong(String section, String key, long defValue) {
        try {
            return Long.parseLong(getValue(section, key));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void setRunState(int state) {
        setValue("APP", "RunState", Integer.toString(state));
    }

    /** Adds the keys of another configuration file that this one lacks; the values set here stay. */
    public synchronized void merge(String path) {
        try {
            read(new FileInputStream(path), sections, false);
        } catch (IOException e) {
            return;
        }
        save();
    }

    /** Drops every value set: the packaged configuration applies again. */
    public synchronized void clear() {
        sections.clear();
        file().delete();
        try {
            read(context.getResources().openRawResource(R.raw.vsm_appcfg), sections, true);
        } catch (IOException e) {
            sections.clear();
        }
    }

    public String getUpdateUrl() {
        return getValue("UPDATE", "UpdateUrl");
    }

    public String getBackupUpdateUrl() {
        return getValue("UPDATE", "BackupUpdateUrl");
    }

    public String getProxyHost() {
        return getValue("UPDATE", "ProxyHost");
    }

    public int getProxyPort() {
        return getInt("UPDATE", "ProxyPort", 0);
    }

    /** The update server: the configured update URL. */
    public String getServerUrl() {
        return getUpdateUrl();
    }

    public String getProductId() {
        return context.getPackageName();
    }

    public String getProductVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getLanguage() {
        return java.util.Locale.getDefault().getLanguage();
    }

    /** What an on-demand scan covers, as the settings hold it. */
    public static final class ScanSettings {
        public boolean appEnabled;
        public boolean smsEnabled;
        /** 0 no files, 1 external storage, 2 media files, 3 the chosen folder (filePath). */
        public int fileScope;
        public String filePath;
    }

    public ScanSettings getScanSettings() {
        ScanSettings settings = new ScanSettings();
        settings.appEnabled = getBoolean("SETTINGS", "PackageScan", true);
        settings.smsEnabled = getBoolean("SETTINGS", "MessageScan", true);
        settings.fileScope = getBoolean("SETTINGS", "FilesScan", true) ? getInt("SETTINGS", "OdsScanPathIndex", 1) : 0;
        settings.filePath = getValue("SETTINGS", "OdsScanPathReal");
        return settings;
    }

    /**
     * Sets what a device scan covers by its type (stored as OdsType): 0 quick, apps and
     * messages; 1 full, apps, messages and all storage; 2 custom, the settings as they are, with
     * customPath (when given) as the folder to scan.
     */
    public void applyScanProfile(int type, String customPath) {
        setValue("SETTINGS", "OdsType", Integer.toString(type));
        if (type == 0) {
            setValue("SETTINGS", "PackageScan", "true");
            setValue("SETTINGS", "MessageScan", "true");
            setValue("SETTINGS", "FilesScan", "false");
        } else if (type == 1) {
            setValue("SETTINGS", "PackageScan", "true");
            setValue("SETTINGS", "MessageScan", "true");
            setValue("SETTINGS", "FilesScan", "true");
            setValue("SETTINGS", "OdsScanPathIndex", "1");
        } else if (customPath != null) {
            setValue("SETTINGS", "FilesScan", "true");
            setValue("SETTINGS", "OdsScanPathIndex", "3");
            setValue("SETTINGS", "OdsScanPathReal", customPath);
        }
    }

    /** Told of each value set, by its key. */
    public interface ConfigListener {
        void onSettingChanged(String key, String value);

        /** The keys the listener hears; null: all. */
        default java.util.List<String> getWatchedSettings() {
            return null;
        }
    }

    private final CopyOnWriteArrayList<ConfigListener> listeners = new CopyOnWriteArrayList<ConfigListener>();

    public void registerListener(ConfigListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregisterListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    private void notifyChanged(String section, String key, String value) {
        for (ConfigListener l : listeners) {
            java.util.List<String> watched = l.getWatchedSettings();
            if (watched == null || watched.contains(key)) {
                l.onSettingChanged(key, value);
            }
        }
        if ("SETTINGS".equals(section)) {
            ConfigFlags.update(this);
        }
    }

    /** Scans run unseen: no reminder and no settings prompt for automatic scans. */
    public boolean isInvisibleScanMode() {
        return getBoolean("SETTINGS", "InvisibleScanMode", false);
    }

    /**
     * The automatic protection: 0 on (real-time scan, scheduled scan and scheduled update all on),
     * 2 off (none on), 1 limited (some on).
     */
    public int getAutoScanState() {
        int on = 0;
        for (String key : new String[] {"OasSwitch", "OssSwitch", "OsuSwitch"}) {
            if (getBoolean("SETTINGS", key, true)) {
                on++;
            }
        }
        return on == 3 ? 0 : (on == 0 ? 2 : 1);
    }

    /** A schedule's policy: its interval in days. */
    public static final class SchedulePolicy {
        public int interval;
    }

    private SchedulePolicy getPolicy(String prefix) {
        SchedulePolicy policy = new SchedulePolicy();
        policy.interval = getInt("SETTINGS", prefix + "Interval", 1);
        return policy;
    }

    /** Keeps the policy and sets the schedules again. */
    private void setPolicy(String prefix, SchedulePolicy policy) {
        setValue("SETTINGS", prefix + "Interval", Integer.toString(policy.interval));
        com.zenrivio.utils.ScheduleUtils.reschedule(context);
    }

    public SchedulePolicy getOssPolicy() {
        return getPolicy("Oss");
    }

    public void setOssPolicy(SchedulePolicy policy) {
        setPolicy("Oss", policy);
    }

    public SchedulePolicy getOsuPolicy() {
        return getPolicy("Osu");
    }

    public void setOsuPolicy(SchedulePolicy policy) {
        setPolicy("Osu", policy);
    }

    /** The settings are set by the device's administrator (the app's managed configuration holds values). */
    public boolean isManaged() {
        android.content.RestrictionsManager rm = (android.content.RestrictionsManager) context
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        android.os.Bundle restrictions = rm == null ? null : rm.getApplicationRestrictions();
        return restrictions != null && !restrictions.isEmpty();
    }
}
