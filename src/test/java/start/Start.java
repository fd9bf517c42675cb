package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, as a device would do it: the Application named in the
 * manifest is created, then the launcher activity (or the given action, component, broadcast or
 * service intent) is started; each activity that is started next is followed; the screen reached
 * is printed (activity, visible texts, dialog) and drawn to target/start/*.png. The permissions the
 * manifest asks for are granted, as a user tapping Allow would. Run by tools/start,
 * which passes its arguments in the system property start.args (one a line).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final File dir = new File("target/start");
    private PrintStream out;
    private int shot;
    private final List<Activity> walked = new ArrayList<>();

    @Test
    public void run() throws Exception {
        dir.mkdirs();
        out = new PrintStream(new FileOutputStream(new File(dir, "screen.txt")), true);
        Application app = RuntimeEnvironment.getApplication();
        out.println("application: " + app.getClass().getName());
        // The device is online: its network offers the internet.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        // The device has its shared storage (/sdcard).
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        // The user answers each permission dialog with Allow: the permissions the manifest asks for
        // are granted.
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) shadowOf(app).grantPermissions(asked);
        // Steps in order: each --action/--component/--broadcast/--service starts something (with the
        // --data and --extra after it), each --tap taps the screen reached so far.
        List<String[]> steps = new ArrayList<>();
        String[] args = System.getProperty("start.args", "").split("\n");
        for (int i = 0; i + 1 < args.length; i += 2) {
            steps.add(new String[]{args[i], args[i + 1]});
        }
        if (steps.isEmpty() || steps.get(0)[0].equals("--tap")) {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            out.println("launcher: " + launcher.getComponent().getClassName());
            steps.add(0, new String[]{"--component", launcher.getComponent().getClassName()});
        }
        idle();
        Activity screen = null;
        for (int i = 0; i < steps.size(); i++) {
            String key = steps.get(i)[0], value = steps.get(i)[1];
            Intent intent;
            if (key.equals("--type")) {
                EditText field = screen == null ? null : firstField(screen.getWindow().getDecorView());
                if (field == null) throw new AssertionError("no text field to type in: " + value);
                out.println("type: " + value);
                field.setText(value);
                idle();
                continue;
            }
            if (key.equals("--tap")) {
                if (screen == null) throw new AssertionError("no screen to tap: " + value);
                View view = find(screen, value);
                if (view == null) throw new AssertionError("no view shows the text: " + value);
                out.println("tap: " + value);
                view.performClick();
                idle();
                intent = shadowOf(app).getNextStartedActivity();
                if (intent == null && screen.isFinishing()) {
                    intent = returnResult(app, screen);
                }
            } else {
                switch (key) {
                    case "--action": case "--broadcast": case "--service": intent = new Intent(value); break;
                    case "--component": intent = new Intent().setClassName(app, value); break;
                    default: throw new IllegalArgumentException("unknown argument " + key);
                }
                for (; i + 1 < steps.size() && (steps.get(i + 1)[0].equals("--extra") || steps.get(i + 1)[0].equals("--data")); i++) {
                    String[] more = steps.get(i + 1);
                    if (more[0].equals("--data")) {
                        intent.setData(Uri.parse(more[1]));
                    } else {
                        String[] kv = more[1].split("=", 2);
                        intent.putExtra(kv[0], kv[1]);
                    }
                }
                if (key.equals("--broadcast")) {
                    intent.setPackage(app.getPackageName());
                    app.sendBroadcast(intent);
                    idle();
                    out.println("broadcast sent: " + intent.getAction());
                    intent = shadowOf(app).getNextStartedActivity();
                } else if (key.equals("--service")) {
                    startService(app, intent);
                    intent = shadowOf(app).getNextStartedActivity();
                }
            }
            Activity reached = follow(app, intent);
            if (reached != null) screen = reached;
            if (screen != null) print(screen);
        }
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            out.println("service started: " + next);
        }
        out.close();
    }

    /** Starts the activity of each intent in turn, as long as one starts another, and returns the last. */
    private Activity follow(Application app, Intent intent) throws Exception {
        Activity last = null;
        for (int hop = 0; intent != null && hop < 12; hop++) {
            String name = resolve(app, intent);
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
            idle();
            last = controller.get();
            walked.add(last);
            intent = shadowOf(app).getNextStartedActivity();
        }
        return last;
    }

    /**
     * A finished screen that was started for a result hands it back to the screen that asked for
     * it, as the system does; returns what that screen starts next.
     */
    private Intent returnResult(Application app, Activity finished) throws Exception {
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
            idle();
            return shadowOf(app).getNextStartedActivity();
        }
        return null;
    }

    private String resolve(Application app, Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null) return component.getClassName();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null ? null : info.activityInfo.name;
    }

    private void startService(Application app, Intent intent) throws Exception {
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
        if (name == null) throw new AssertionError("no service for: " + intent);
        out.println("service: " + name);
        Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        idle();
    }

    /** Runs what is due on the main looper, giving background threads time to post their results. */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
    }

    private void print(Activity activity) throws Exception {
        out.println("screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        out.println("texts: " + texts(root));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        File png = new File(dir, (++shot) + "-" + activity.getClass().getSimpleName() + ".png");
        draw(root, png);
        out.println("picture: " + png.getPath());
    }

    private List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        collect(view, found);
        return found;
    }

    private void collect(View view, List<String> found) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) found.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    private View find(Activity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        return found != null ? found : find(activity.getWindow().getDecorView(), text);
    }

    /** The first text field shown on the screen. */
    private EditText firstField(View view) {
        if (!view.isShown()) return null;
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText field = firstField(((ViewGroup) view).getChildAt(i));
                if (field != null) return field;
            }
        }
        return null;
    }

    private View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
            return clickable.isClickable() ? clickable : view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private void draw(View root, File png) throws Exception {
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
