package start;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import com.ixsarix.commands.SmsCommandCheckTest;
import com.lanrinor.stub.AndroidKeyStoreProvider;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.sdk.wifi.WifiSecurityScanTest;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, as a device would do it: the Application named in the
 * manifest is created, then the launcher activity (or the given action, component, broadcast or
 * service intent) is started; each activity that is started next is followed, and each service,
 * enqueued work item and job due within the minute is run as the system runs it; the screen reached is printed
 * (activity, visible texts, the windows over it) and drawn to target/start/*.png. The permissions
 * the manifest asks for are granted, as a user tapping Allow would; the device has a SIM with a
 * phone number and a mobile network. Run by tools/start, which passes its arguments in the system
 * property start.args (one a line).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Start.JobWork.class, Start.Connected.class, Start.Callbacks.class})
public class Start {
    /** Steps that only set the device up: with nothing started before them, the launcher starts after them. */
    private static final List<String> SETUP = Arrays.asList("--phone", "--wifi", "--licence", "--registered", "--install", "--file", "--location", "--battery");
    /** Steps that start something themselves: first, they replace the launcher. */
    private static final List<String> STARTS = Arrays.asList("--action", "--component", "--broadcast", "--service", "--sms", "--browse");
    /** The features a licence grants that are kept apart from the licence's own mask. */
    private static final Map<String, MSSComponentConfig> VZ_SECURE = Map.of("identity", MSSComponentConfig.EIDTP,
            "safe_wifi", MSSComponentConfig.ESAFE_WIFI, "snp", MSSComponentConfig.ESNP,
            "security_advisor", MSSComponentConfig.ESECURITY_ADVISOR);
    /** What is due within this time is run now: the start covers the device's next minute. */
    private static final long DUE = 60_000L;
    private static final String BROWSER = "com.android.chrome";
    /** The device's location providers: satellites, and the mobile and Wi-Fi networks. */
    /** The system's VPN consent screen, which VpnService.prepare returns until the user allows a VPN. */
    private static final ComponentName VPN_CONSENT = new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    /** The system's pages of a special access, each with the app op that records it granted. */
    private static final Map<String, String> SPECIAL_ACCESS = Map.of(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
            Settings.ACTION_USAGE_ACCESS_SETTINGS, AppOpsManager.OPSTR_GET_USAGE_STATS, Settings.ACTION_MANAGE_WRITE_SETTINGS, AppOpsManager.OPSTR_WRITE_SETTINGS);
    private static final List<String> LOCATORS = List.of(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
    /** The level (percent) at which the system tells that the battery is low (its config_lowBatteryWarningLevel). */
    private static final int LOW_BATTERY = 15;

    private final File dir = new File("target/start");
    private final Application app = RuntimeEnvironment.getApplication();
    private PrintStream out;
    private int shot;
    private int startId;
    private final List<Activity> walked = new ArrayList<>();
    private final Set<Activity> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final Set<JobInfo> jobsRun = Collections.newSetFromMap(new IdentityHashMap<>());
    private AccessibilityService accessibility;
    private final Set<Notification> notified = Collections.newSetFromMap(new IdentityHashMap<>());
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /** Where the device is (latitude, longitude): --location changes it. */
    private double[] position = {40.7484, -73.9857};
    /** The battery's level (percent): --battery changes it. */
    private int battery = 80;
    private int toasts;
    private final List<String> pages = new ArrayList<>();
    /** When the step that waits for its view gives up (0: none waits). */
    private long waitingUntil;

    @Test
    public void run() throws Exception {
        dir.mkdirs();
        out = new PrintStream(new FileOutputStream(new File(dir, "screen.txt")), true);
        out.println("application: " + app.getClass().getName());
        // The device is online: its network offers the internet.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        // Its Wi-Fi is on, not yet joined: the connection info exists before a step joins (--wifi), so the
        // first read of it on another thread (the shadow makes it then, unlocked) cannot undo the join.
        app.getSystemService(WifiManager.class).getConnectionInfo();
        // The device has the Android keystore (its stand-in off a device) and its location on.
        AndroidKeyStoreProvider.install();
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        for (String provider : LOCATORS) shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(provider, true);
        // Its battery is charged to 80%, not plugged in.
        battery(battery);
        // The user has not yet allowed a VPN: VpnService.prepare asks with the system's consent screen.
        ShadowVpnService.setPrepareResult(new Intent().setComponent(VPN_CONSENT));
        // The device has its shared storage (/sdcard) and a SIM with a phone number.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("5555550100");
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
        // The user answers each permission dialog with Allow: the permissions the manifest asks for
        // are granted.
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) shadowOf(app).grantPermissions(asked);
        // Steps in order, each an argument starting with -- and the values after it.
        List<List<String>> steps = new ArrayList<>();
        for (String arg : System.getProperty("start.args", "").split("\n")) {
            if (arg.startsWith("--")) steps.add(new ArrayList<>(List.of(arg)));
            else if (!steps.isEmpty()) steps.get(steps.size() - 1).add(arg);
        }
        int first = 0;
        while (first < steps.size() && SETUP.contains(steps.get(first).get(0))) first++;
        if (first == steps.size() || !STARTS.contains(steps.get(first).get(0))) {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            out.println("launcher: " + launcher.getComponent().getClassName());
            steps.add(first, new ArrayList<>(List.of("--component", launcher.getComponent().getClassName())));
        }
        settle();
        Activity screen = null;
        for (int i = 0; i < steps.size(); i++) {
            List<String> step = steps.get(i);
            String key = step.get(0), value = step.size() > 1 ? step.get(1) : "";
            Intent next = null;
            boolean retry = false;
            switch (key) {
                case "--action": case "--broadcast": case "--service": case "--component":
                    Intent intent = key.equals("--component") ? new Intent().setClassName(app, value) : new Intent(value);
                    for (; i + 1 < steps.size() && (steps.get(i + 1).get(0).equals("--extra") || steps.get(i + 1).get(0).equals("--data")); i++) {
                        List<String> more = steps.get(i + 1);
                        if (more.get(0).equals("--data")) intent.setData(Uri.parse(more.get(1)));
                        else putExtra(intent, more.get(1));
                    }
                    if (key.equals("--broadcast")) {
                        intent.setPackage(app.getPackageName());
                        app.sendBroadcast(intent);
                        out.println("broadcast sent: " + intent.getAction());
                    } else if (key.equals("--service")) {
                        startService(intent);
                    } else {
                        next = intent;
                    }
                    break;
                case "--tap":
                    View view = screen == null ? null : find(screen, value, false);
                    if (view == null && (retry = waiting())) { i--; break; }
                    if (screen == null) throw new AssertionError("no screen to tap: " + value);
                    if (view == null) throw new AssertionError("no view shows the text: " + value);
                    out.println("tap: " + value);
                    if (!view.isClickable() && view.getParent() instanceof AbsListView) {
                        // An item of a list: the list hands the tap to its item listener.
                        AbsListView list = (AbsListView) view.getParent();
                        int position = list.getPositionForView(view);
                        list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    } else {
                        view.performClick();
                    }
                    break;
                case "--type":
                    String[] named = value.split("=", 2);
                    if ((screen == null || find(screen, named.length == 2 ? named[0] : "", true) == null) && (retry = waiting())) { i--; break; }
                    type(screen, value);
                    break;
                case "--wait":
                    // Background work (a scan, a server's answer) takes real time: the device runs on.
                    for (long end = System.currentTimeMillis() + 1000L * Long.parseLong(value); System.currentTimeMillis() < end; ) settle();
                    break;
                case "--sms": sms(value, step.get(2)); break;
                case "--phone":
                    shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(value);
                    out.println("phone number: " + value);
                    break;
                case "--install": install(value, step.size() > 2 ? step.get(2) : null); break;
                case "--file": file(value, step.get(2)); break;
                case "--wifi": wifi(value); break;
                case "--location":
                    position = Arrays.stream(value.split(",")).mapToDouble(Double::parseDouble).toArray();
                    out.println("location: " + value);
                    break;
                case "--battery":
                    out.println("battery: " + value + "%");
                    battery(Integer.parseInt(value));
                    break;
                case "--browse": browse(value); break;
                case "--licence": licence(value); break;
                case "--registered":
                    // The mark of a registered user that the screens and components read; a registration writes it, which --licence's activated device skips.
                    android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_registered", true).commit();
                    out.println("registered user set by the try (not by the program): user_registered");
                    break;
                default: throw new IllegalArgumentException("unknown argument " + key);
            }
            settle();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            // A screen that finished, on a tap or by itself after background work, hands its result back once.
            if (next == null && screen != null && screen.isFinishing() && answered.add(screen)) next = returnResult(screen);
            Activity reached = follow(next);
            if (reached != null) screen = reached;
            // A screen that finished with nothing after it uncovers the one under it.
            for (int w = walked.size() - 1; screen != null && screen.isFinishing() && w >= 0 && next != null; w--) {
                if (!walked.get(w).isFinishing()) screen = walked.get(w);
            }
            if (!retry) waitingUntil = 0;
            if (screen != null && (!retry || reached != null)) print(screen);
        }
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (!jobsRun.contains(job)) out.println("job waiting: " + job.getId() + " " + job.getService().getClassName()
                    + (job.isPeriodic() ? " every " + job.getIntervalMillis() / 1000 + "s" : " in " + job.getMinLatencyMillis() / 1000 + "s"));
        }
        for (WorkSpec work : enqueuedWork()) {
            out.println("work waiting: " + work.workerClassName + " in " + (work.calculateNextRunTime() - System.currentTimeMillis()) / 1000 + "s");
        }
        out.close();
    }

    /**
     * A --tap or --type whose view is not shown yet: the program's work (the looper, services and
     * jobs, the activities it starts) runs on while this says so, up to a minute, before the step fails.
     */
    private boolean waiting() {
        if (waitingUntil == 0) waitingUntil = System.currentTimeMillis() + DUE;
        return System.currentTimeMillis() < waitingUntil;
    }

    /** KEY=VALUE puts a string; KEY:int=5, KEY:long=5 and KEY:bool=true put that type. */
    private static void putExtra(Intent intent, String extra) {
        String[] kv = extra.split("=", 2);
        String[] keyType = kv[0].split(":", 2);
        switch (keyType.length > 1 ? keyType[1] : "") {
            case "int": intent.putExtra(keyType[0], Integer.parseInt(kv[1])); break;
            case "long": intent.putExtra(keyType[0], Long.parseLong(kv[1])); break;
            case "bool": intent.putExtra(keyType[0], Boolean.parseBoolean(kv[1])); break;
            default: intent.putExtra(kv[0], kv[1]);
        }
    }

    /** Starts the activity of each intent in turn, as long as one starts another, and returns the last. */
    private Activity follow(Intent intent) throws Exception {
        Activity last = null;
        for (int hop = 0; intent != null && hop < 12; hop++) {
            String name = resolve(intent);
            if (VPN_CONSENT.equals(intent.getComponent()) || DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(intent.getAction())
                    || intent.getAction() != null && SPECIAL_ACCESS.containsKey(intent.getAction())) {
                intent = allow(intent);
                if (intent == null && last != null && last.isFinishing() && answered.add(last)) intent = returnResult(last);
                continue;
            }
            if (name == null) {
                out.println("no activity for: " + intent);
                break;
            }
            out.println("start: " + name + (intent.getAction() != null ? " (" + intent.getAction() + ")" : ""));
            Class<? extends Activity> type;
            try {
                type = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                out.println("not in the build: " + name);
                break;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            last = controller.get();
            walked.add(last);
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null && last.isFinishing() && answered.add(last)) intent = returnResult(last);
        }
        return last;
    }

    /**
     * A finished screen that was started for a result hands it back to the screen that asked for
     * it, as the system does; returns what that screen starts next.
     */
    private Intent returnResult(Activity finished) throws Exception {
        for (int i = walked.indexOf(finished) - 1; i >= 0; i--) {
            Activity caller = walked.get(i);
            if (caller.isFinishing()) continue;
            try {
                shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
            } catch (RuntimeException notAsked) {
                return null;
            }
            out.println("result to: " + caller.getClass().getName());
            settle();
            return shadowOf(app).getNextStartedActivity();
        }
        return null;
    }

    /**
     * A system screen that asks the user, answered as a user does: the VPN consent (OK: the
     * program may run its VPN), the device-admin request (Activate: the admin is made active and
     * told so) or a special access's page (the access turned on for the app, then Back); the screen
     * that asked gets the result OK. Returns what it starts next.
     */
    private Intent allow(Intent request) throws Exception {
        if (VPN_CONSENT.equals(request.getComponent())) {
            ShadowVpnService.setPrepareResult(null);
            out.println("vpn consent: OK");
        } else if (SPECIAL_ACCESS.containsKey(request.getAction())) {
            // The system records the access as the app's op allowed; Robolectric answers canDrawOverlays from its own flag.
            shadowOf(app.getSystemService(AppOpsManager.class)).setMode(SPECIAL_ACCESS.get(request.getAction()),
                    android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(request.getAction())) ShadowSettings.setCanDrawOverlays(true);
            out.println("special access granted: " + request.getAction());
        } else {
            ComponentName admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
            app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
            out.println("device admin activated: " + admin.getClassName());
        }
        for (int i = walked.size() - 1; i >= 0; i--) {
            Activity caller = walked.get(i);
            if (caller.isFinishing()) continue;
            shadowOf(caller).receiveResult(request, Activity.RESULT_OK, null);
            out.println("result to: " + caller.getClass().getName());
            break;
        }
        settle();
        return shadowOf(app).getNextStartedActivity();
    }

    private String resolve(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null) return component.getClassName();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null ? null : info.activityInfo.name;
    }

    /**
     * Runs what the program started, as the system does, until nothing more is started: each
     * started service (created once, then given each start; destroyed when it stops itself), each
     * work item enqueued for a JobIntentService, and each job scheduled to run now. Work enqueued
     * with WorkManager runs through WorkManager's own schedulers.
     */
    private void settle() throws Exception {
        for (int round = 0; round < 12; round++) {
            locate();
            idle();
            boolean ran = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ran = true) {
                startService(intent);
            }
            running.values().removeIf(service -> {
                if (!shadowOf(service.get()).isStoppedBySelf()) return false;
                service.destroy();
                return true;
            });
            while (!JobWork.items.isEmpty()) {
                Object[] item = JobWork.items.remove(0);
                jobsRun.add((JobInfo) item[0]);
                runWork(((JobInfo) item[0]).getService().getClassName(), ((JobWorkItem) item[1]).getIntent());
                ran = true;
            }
            for (WorkSpec work : enqueuedWork()) {
                if (work.calculateNextRunTime() - System.currentTimeMillis() <= DUE) {
                    out.println("work: " + work.workerClassName);
                    WorkManagerImpl.getInstance(app).startWork(work.id);
                    ran = true;
                }
            }
            for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
                if (!job.isPeriodic() && job.getMinLatencyMillis() <= DUE && jobsRun.add(job)) {
                    runJob(job);
                    ran = true;
                }
            }
            if (!ran) return;
        }
    }

    /** Each location provider reports where the device is now: its last known fix, and an update to each listener. */
    private void locate() {
        for (String provider : LOCATORS) {
            Location fix = new Location(provider);
            fix.setLatitude(position[0]);
            fix.setLongitude(position[1]);
            fix.setAccuracy(provider.equals(LocationManager.GPS_PROVIDER) ? 5 : 40);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        }
    }

    /** The work enqueued with WorkManager that waits to run (read off the main thread, as WorkManager does); none where the program has no WorkManager. */
    private List<WorkSpec> enqueuedWork() throws Exception {
        List<WorkSpec> enqueued = new ArrayList<>();
        WorkSpecDao dao;
        try {
            dao = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao();
        } catch (IllegalStateException notInitialized) {
            return enqueued;
        }
        for (WorkSpec work : background.submit(() -> dao.getWorkSpecs(dao.getAllUnfinishedWork())).get()) {
            if (work.state == WorkInfo.State.ENQUEUED) enqueued.add(work);
        }
        return enqueued;
    }

    private void startService(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info == null ? null : info.serviceInfo.name;
        if (name == null && intent.getAction() != null) {
            // A service's class name, declared in the manifest, starts it explicitly.
            try {
                name = app.getPackageManager().getServiceInfo(new ComponentName(app, intent.getAction()), 0).name;
                intent.setAction(null).setClassName(app, name);
            } catch (PackageManager.NameNotFoundException notDeclared) {
            }
        }
        if (name == null) {
            out.println("no service for: " + intent);
            return;
        }
        out.println("service: " + name + (intent.getAction() != null ? " (" + intent.getAction() + ")" : ""));
        try {
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        } catch (Throwable e) {
            out.println("service failed: " + name + ": " + e);
        }
    }

    /** Hands an enqueued work item to its JobIntentService, as the service's job does. */
    private void runWork(String name, Intent work) {
        out.println("work: " + name + (work.getAction() != null ? " (" + work.getAction() + ")" : ""));
        try {
            Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            Method handle = androidx.core.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, work);
        } catch (Throwable e) {
            out.println("work failed: " + name + ": " + e);
        }
    }

    /** Starts a scheduled job with its parameters, as the system does when it is due. */
    private void runJob(JobInfo job) {
        String name = job.getService().getClassName();
        try {
            Class<?> type = Class.forName(name);
            if (!JobService.class.isAssignableFrom(type)) return;
            out.println("job: " + job.getId() + " " + name);
            Constructor<?> made = null;
            for (Constructor<?> each : JobParameters.class.getDeclaredConstructors()) {
                if (made == null || each.getParameterCount() > made.getParameterCount()) made = each;
            }
            Object[] args = new Object[made.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> arg = made.getParameterTypes()[i];
                args[i] = arg == int.class ? 0 : arg == boolean.class ? false : arg == PersistableBundle.class ? job.getExtras() : null;
            }
            made.setAccessible(true);
            JobParameters params = (JobParameters) made.newInstance(args);
            ReflectionHelpers.setField(params, "jobId", job.getId());
            ((JobService) Robolectric.buildService(type.asSubclass(JobService.class)).create().get()).onStartJob(params);
        } catch (Throwable e) {
            out.println("job failed: " + name + ": " + e);
        }
    }

    /** Keeps the work items that JobIntentService enqueues, which the system would hand to its job. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> items = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            items.add(new Object[]{job, work});
            return super.enqueue(job, work);
        }
    }

    /** An accessibility service's connection keeps its service info, as the system's does. */
    @Implements(AccessibilityService.class)
    public static class Connected extends ShadowAccessibilityService {
        private AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        @Implementation
        protected AccessibilityServiceInfo getServiceInfo() {
            return info;
        }

        @Implementation
        protected void setServiceInfo(AccessibilityServiceInfo info) {
            this.info = info;
        }
    }

    /**
     * The battery is at the level (percent), not plugged in: the sticky ACTION_BATTERY_CHANGED says so,
     * and on falling to the low level the system also sends ACTION_BATTERY_LOW, once.
     */
    private void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_BATTERY_LOW, level <= LOW_BATTERY));
        if (level <= LOW_BATTERY && battery > LOW_BATTERY) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
            out.println("broadcast sent: " + Intent.ACTION_BATTERY_LOW);
        }
        battery = level;
    }

    /** An SMS arrives as the system delivers it: SMS_RECEIVED with the message's PDU. */
    private void sms(String from, String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{SmsCommandCheckTest.deliverPdu(from.startsWith("+") ? from : "+" + from, text)})
                .putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        out.println("sms from " + from + ": " + text);
    }

    /** An app is installed: the package manager knows it (its APK if given) and the system says it was added. */
    private void install(String pkg, String apk) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = 10100 + pkg.hashCode() % 1000;
        if (apk != null) info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = new File(apk).getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_UID, info.applicationInfo.uid);
        app.sendBroadcast(added);
        // Robolectric registers the manifest's receivers without their data: those taking the package URI get it here.
        for (ResolveInfo declared : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
            ((android.content.BroadcastReceiver) Class.forName(declared.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, new Intent(added).setComponent(new ComponentName(app, declared.activityInfo.name)));
        }
        out.println("installed: " + pkg + (apk != null ? " (" + apk + ")" : ""));
    }

    /** A file is written to the shared storage, and the media store tells its watchers of the change. */
    private void file(String path, String text) throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File file = new File(root, path.replaceFirst("^/(sdcard|storage/emulated/0)/?", ""));
        file.getParentFile().mkdirs();
        try (FileOutputStream write = new FileOutputStream(file)) {
            write.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (app.getPackageManager().resolveContentProvider(MediaStore.AUTHORITY, 0) == null) {
            Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        }
        app.getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
        out.println("file: " + file.getPath());
    }

    /** The device's media store, as far as the program asks it: the files on the shared storage, changed since a time. */
    public static class Media extends ContentProvider {
        /** Each file's row id, given when the store first sees it. */
        private final Map<String, Long> ids = new LinkedHashMap<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            long since = selection != null && selection.contains("date_modified") ? Long.parseLong(args[0]) : -1;
            MatrixCursor found = new MatrixCursor(columns);
            List<File> files = new ArrayList<>(List.of(Environment.getExternalStorageDirectory()));
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                File[] inside = file.listFiles();
                if (inside != null) files.addAll(Arrays.asList(inside));
                if (!file.isFile() || file.lastModified() / 1000 <= since) continue;
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    row[c] = columns[c].equals("_id") ? ids.computeIfAbsent(file.getPath(), path -> ids.size() + 1L)
                            : columns[c].equals("_data") ? file.getPath() : columns[c].startsWith("date_") ? file.lastModified() / 1000
                            : columns[c].equals("_display_name") ? file.getName() : columns[c].equals("_size") ? file.length() : null;
                }
                found.addRow(row);
            }
            return found;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A network callback registered while the joined Wi-Fi is the active network is told of it on
     * its handler, as the system tells a new callback of the networks it matches.
     */
    @Implements(ConnectivityManager.class)
    public static class Callbacks extends ShadowConnectivityManager {
        @Implementation
        @Override
        protected void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
            super.registerNetworkCallback(request, callback, handler);
            tell(request, callback, handler);
        }

        private void tell(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
            Network active = getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : getNetworkCapabilities(active);
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || !request.canBeSatisfiedBy(caps)) return;
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> {
                if (!getNetworkCallbacks().contains(callback)) return;
                callback.onAvailable(active);
                callback.onCapabilitiesChanged(active, caps);
            });
        }
    }

    /** The device joins a Wi-Fi network (open, or WPA2 without :open), found by its scan. */
    private void wifi(String network) throws Exception {
        String ssid = network.replaceFirst(":open$", "");
        WifiSecurityScanTest.connectOpenWifi(app, ssid, "02:00:00:00:00:01");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        if (!network.endsWith(":open")) {
            ScanResult secured = wifi.getScanResults().get(0);
            secured.capabilities = "[WPA2-PSK-CCMP][ESS]";
            shadowOf(wifi).setScanResults(List.of(secured));
        }
        // Its DHCP lease: the gateway 192.168.1.1 gave the device 192.168.1.23 (DhcpInfo keeps each address little-endian).
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = dhcp.dns1 = dhcp.serverAddress = 0x0101A8C0;
        dhcp.ipAddress = 0x1701A8C0;
        dhcp.netmask = 0x00FFFFFF;
        dhcp.leaseDuration = 86400;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo joined = wifi.getConnectionInfo();
        shadowOf(joined).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(joined);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network active = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // A Wi-Fi, as the system has it, is unmetered and not VCN-managed: a network request's defaults match it.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        // Each callback registered that the Wi-Fi matches is told of it on its handler (onAvailable, onCapabilitiesChanged).
        if (active != null) shadowOf(cm).setNetworkCapabilities(active, caps);
        // Both are sticky, as the system sends them: a receiver registered after the join gets the connection at once.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo()));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        out.println("wifi: " + ssid + (network.endsWith(":open") ? " (open)" : " (WPA2)"));
    }

    /**
     * A site is opened in a browser: the program's accessibility service (turned on in the
     * settings and connected, as the system does, on the first site) reads the browser's address bar.
     */
    private void browse(String url) throws Exception {
        if (accessibility == null) {
            try {
                app.getPackageManager().getPackageInfo(BROWSER, 0);
            } catch (PackageManager.NameNotFoundException notYet) {
                install(BROWSER, null);
            }
            ResolveInfo declared = app.getPackageManager().resolveService(
                    new Intent("android.accessibilityservice.AccessibilityService").setPackage(app.getPackageName()), 0);
            if (declared == null) throw new AssertionError("the program declares no accessibility service");
            String name = declared.serviceInfo.name;
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    app.getPackageName() + "/" + name);
            accessibility = Robolectric.buildService(Class.forName(name).asSubclass(AccessibilityService.class)).create().get();
            ReflectionHelpers.callInstanceMethod(AccessibilityService.class, accessibility, "onServiceConnected");
            out.println("accessibility service on: " + name);
        }
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo bar = AccessibilityNodeInfo.obtain();
        bar.setViewIdResourceName(BROWSER + ":id/url_bar");
        bar.setPackageName(BROWSER);
        bar.addAction(AccessibilityNodeInfo.ACTION_FOCUS);
        bar.setText(url);
        shadowOf(root).addChild(bar);
        shadowOf(accessibility).setRootInActiveWindow(root);
        // The address typed (its selection moves), then the page shown.
        for (int type : new int[]{AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED}) {
            AccessibilityEvent event = AccessibilityEvent.obtain(type);
            event.setPackageName(BROWSER);
            ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(bar);
            accessibility.onAccessibilityEvent(event);
            idle();
        }
        out.println("browse: " + url);
    }

    /**
     * The try begins behind the licence: the stored state a granted paid licence leaves (its type
     * and no end, the features kept apart from its mask that are named) and an activated device,
     * set here as the tests set it. Nothing in the program grants it.
     */
    private void licence(String features) {
        if (app.getClass().getName().startsWith("com.renratro.")) {
            // The legacy program's plan, which the account server names: a premium enrollment, as its tests set it.
            ((com.renratro.android.verizon.vmsp.common.VerizonAppPrefs) com.renratro.android.app.settings.AppSettings.getInstance(app))
                    .setSubscription("TMP1", "premium");
            out.println("licence set by the try (not by the program): the legacy program's premium plan (TMP1)");
            return;
        }
        long vzSecure = 0;
        for (String feature : features.split(",")) {
            if (VZ_SECURE.containsKey(feature)) vzSecure |= VZ_SECURE.get(feature).getEnumValue();
        }
        ConfigManager config = ConfigManager.getInstance(app);
        config.setConfig(ConfigManager.Configuration.VZ_SECURE_FEATURE_ENUM, Long.toString(vzSecure));
        RegistrationStorage.getInstance(app).setActivated(true);
        config.setLicenseInfo(3, Long.MAX_VALUE, System.currentTimeMillis(), true);
        LicenseManager licence = new LicenseManager(app);
        List<String> on = new ArrayList<>(), off = new ArrayList<>();
        for (String feature : features.split(",")) {
            boolean enabled = VZ_SECURE.containsKey(feature) ? VZ_SECURE.get(feature).isEnabled(app) : licence.isFeatureEnabled(feature);
            (enabled ? on : off).add(feature);
        }
        out.println("licence set by the try (not by the program): paid, no end, device activated; features on: " + on
                + (off.isEmpty() ? "" : ", not on (unknown or not supported here): " + off));
    }

    /** Runs what is due on the main looper, giving background threads time to post their results. */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
    }

    /** The windows shown now over the activities (dialogs, popups, views added to the window manager), lowest first. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        List<View> activities = new ArrayList<>();
        for (Activity activity : walked) activities.add(activity.getWindow().getDecorView());
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (view.isShown() && !activities.contains(view)) windows.add(view);
        }
        return windows;
    }

    private void print(Activity activity) throws Exception {
        ShadowSmsManager sms = shadowOf(app.getSystemService(SmsManager.class));
        if (sms.getLastSentTextMessageParams() != null) {
            out.println("sms sent to " + sms.getLastSentTextMessageParams().getDestinationAddress() + ": "
                    + sms.getLastSentTextMessageParams().getText());
            sms.clearLastSentTextMessageParams();
        }
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (notified.add(posted)) out.println("notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        out.println("screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        out.println("texts: " + texts(root));
        for (String page : pages) out.println("web page: " + page);
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            Toast toast = shown.get(toasts);
            Object text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            out.println("toast: " + (text != null || toast.getView() == null ? text : texts(toast.getView())));
        }
        File png = new File(dir, (++shot) + "-" + activity.getClass().getSimpleName() + ".png");
        draw(root, png);
        out.println("picture: " + png.getPath());
        for (View window : windows()) {
            String kind = window.getClass().getSimpleName().equals("DecorView") ? "dialog"
                    : window.getClass().getSimpleName().equals("PopupDecorView") ? "popup" : "window";
            png = new File(dir, (++shot) + "-" + kind + ".png");
            draw(window, png);
            out.println(kind + ": " + texts(window) + " (picture: " + png.getPath() + ")");
            for (String page : pages) out.println("web page: " + page);
        }
    }

    /** The texts shown in the view; a web view's address goes to pages. */
    private List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        pages.clear();
        collect(view, found);
        return found;
    }

    private void collect(View view, List<String> found) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) found.add(text.toString().trim());
        }
        if (view instanceof WebView && ((WebView) view).getUrl() != null) pages.add(((WebView) view).getUrl());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    /**
     * The view that shows the text (or has it as its content description or id), or with field set,
     * the text field with that hint or id; looked for in the top window first, then the screen.
     */
    private View find(Activity activity, String text, boolean field) {
        List<View> roots = windows();
        Collections.reverse(roots);
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View found = find(root, text, field);
            if (found != null) return found;
        }
        return null;
    }

    private View find(View view, String text, boolean field) {
        if (!view.isShown()) return null;
        if (field) {
            if (view instanceof EditText && (text.isEmpty() || text.equalsIgnoreCase(String.valueOf(((EditText) view).getHint()).trim())
                    || text.equals(idName(view)))) return view;
        } else if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())
                || text.equalsIgnoreCase(String.valueOf(view.getContentDescription()).trim()) || text.equals(idName(view))) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View && !(clickable.getParent() instanceof AbsListView)) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() || clickable.getParent() instanceof AbsListView ? clickable : view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), text, field);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException noName) {
            return null;
        }
    }

    /** Types TEXT into the first text field shown, or FIELD=TEXT into the field with that hint or id. */
    private void type(Activity screen, String value) throws Exception {
        if (screen == null) throw new AssertionError("no text field to type in: " + value);
        String[] named = value.split("=", 2);
        View field = named.length == 2 ? find(screen, named[0], true) : null;
        boolean chosen = field != null;
        String text = chosen ? named[1] : value;
        if (!chosen) field = find(screen, "", true);
        if (field == null) throw new AssertionError("no text field to type in: " + value);
        out.println("type: " + text + (chosen ? " into " + named[0] : ""));
        ((EditText) field).setText(text);
        idle();
    }

    private void draw(View root, File png) throws Exception {
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // As the screen stands once its views' state changes have played (a tick's animation shows the box ticked).
        root.jumpDrawablesToCurrentState();
        root.draw(canvas);
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
