package com.zenrivio.vsm.endprotection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.monitor.MonitorRegistry;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;

import java.util.HashSet;
import java.util.Set;

/**
 * End protection: while enabled, an app with a recorded threat is blocked when it is brought up
 * (the blocked-app screen). The app in front comes from the monitor registry (the accessibility
 * service); an allowed app is let through, a cancelled block sends the user home.
 */
public final class EndProtectionManager implements MonitorRegistry.TopAppListener {
    private static EndProtectionManager instance;
    private final Context context;
    private final Set<String> allowed = new HashSet<String>();
    private boolean enabled;
    private Activity activity;
    private String lastTop;

    private EndProtectionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized EndProtectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new EndProtectionManager(context);
        }
        return instance;
    }

    public synchronized void enable() {
        enabled = true;
        MonitorRegistry.getInstance(context).addTopAppListener(this, 1);
    }

    public synchronized void disable() {
        enabled = false;
        MonitorRegistry.getInstance(context).removeTopAppListener(this);
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /** The blocked-app screen while it is shown, else null. */
    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Lets the app through: it is not blocked again. */
    public synchronized void allowApp(String pkg) {
        allowed.add(pkg);
    }

    /** Ends the blocking without letting the app through: the user goes to the home screen. */
    public synchronized void cancelBlocking() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        (activity != null ? activity : context).startActivity(home);
    }

    /** Blocks an app with a recorded threat each time it comes to the front from another app. */
    @Override
    public boolean onTopAppChanged(MonitorRegistry.TopAppInfo topApp) {
        String pkg = topApp.packageName;
        synchronized (this) {
            if (context.getPackageName().equals(pkg) || pkg.equals(lastTop)) {
                return false;
            }
            lastTop = pkg;
            if (!enabled || allowed.contains(pkg)) {
                return false;
            }
        }
        ThreatManager threats = (ThreatManager) SdkManager.getInstance(context).getSdk("sdk:ThreatMgr");
        if (threats == null || threats.getThreat(Threat.buildId(ContentType.APP.getTypeString(), pkg)) == null) {
            return false;
        }
        VSMAppBlocked.launch(context, pkg);
        return true;
    }
}
