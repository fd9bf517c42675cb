/*
 * Base activity that passes lifecycle, menu, theme and title callbacks on to an optional
 * ActivityPlugin, stacks its views in numbered layers held by an ActivityDecor, and wraps runtime
 * permission requests in listener callbacks. The feature bits given to the constructor decide
 * whether onCreate locks the orientation, whether a plugin is created, and what the superclass is
 * told about dynamic resources. After creation the activity may redirect to the splash screen and
 * finish itself when onboarding is pending. Each permission request is stored under a rotating
 * request code and answered later in onRequestPermissionsResult, or answered at once when nothing
 * needs asking.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.zenrivio.activity.ActivityResultDispatcher;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.debug.ObjectTracker;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.bp.messaging.internal.MessagingTrigger;
import com.zenrivio.branding.ProductStrings;
import com.zenrivio.decor.ActivityDecor;
import com.zenrivio.decor.LayerViewHost;
import com.zenrivio.framework.resources.R;
import com.zenrivio.plugin.PluginActivity;
import com.zenrivio.utils.AllFilesAccessPermission;
import com.zenrivio.utils.PermissionHelper;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements LayerViewHost by passing each layer call to an ActivityDecor, which is installed on
 * first use.
 */
public class BaseActivity extends PluginActivity implements LayerViewHost {
    public static final int FEATURE_PLUGIN = 1 << 0;
    public static final int FEATURE_DYNAMIC_RESOURCE = 1 << 1;
    public static final int FEATURE_FIXED_ORIENTATION = 1 << 2;
    /**
     * Portrait and landscape also carry the FEATURE_FIXED_ORIENTATION bit, so the single mask test
     * in onCreate matches either one: FEATURE_FIXED_PORTRAIT is 4|8 = 12 and
     * FEATURE_FIXED_LANDSCAPE is 4|16 = 20.
     */
    public static final int FEATURE_FIXED_PORTRAIT = FEATURE_FIXED_ORIENTATION | (1 << 3);
    public static final int FEATURE_FIXED_LANDSCAPE = FEATURE_FIXED_ORIENTATION | (1 << 4);

    // every feature bit except the portrait and landscape bits
    public static final int FEATURE_DEFAULT = 2147483623;

    private static final String TAG = "BaseActivity";

    public static final String PENDING_ACTIVITY_NAME = "pending_activity_name";

    /**
     * Set once in the constructor and only read after that, through bit masks in onCreate.
     */
    private final int mFeatures;
    /**
     * Set only in onRetainCustomNonConfigurationInstance and read by isChangingConfigurations on
     * API levels below 11.
     */
    private boolean mIsChangingConfigurations = false;
    /**
     * Stays null until the first layer or content call runs installDecor.
     */
    private ActivityDecor mDecor = null;
    /**
     * Kept so onDestroy can unregister the same listener from AppFramework.
     */
    private AppFramework.FrameworkInitListener mFrameworkObserver = null;
    /**
     * Null unless FEATURE_PLUGIN is set and onCreatePlugin returns a plugin, which is why every
     * forwarding callback checks it first.
     */
    private ActivityPlugin mPlugin = null;
    /**
     * Delay passed to TaskRunner.postDelayed before a scheduled menu rebuild runs.
     */
    private static final long REBUILD_MENU_DELAY = 10L;
    /**
     * Built once and reused so that TaskRunner.remove can cancel the rebuild that is still
     * pending.
     */
    private Runnable mRebuildMenuAction;
    private static final int ORIENTATION_LANDSCAPE = 2;
    private static final int ORIENTATION_PORTRAIT  = 1;
    public static final String LAUNCHED_FROM_MESSAGING = "launched from messaging";
    public static final String LAUNCHED_FROM_APPSFLYER = "launched from appsflyer";
    public static final String APPSFLYER_SCHEME = "apps_flyer_scheme";

    /**
     * Handles the "AllFilesAccess" name, which the permission methods below treat apart from
     * ordinary permission strings.
     */
    private final AllFilesAccessPermission allFilesAccess = new AllFilesAccessPermission(new PermissionHelper());

    public BaseActivity(int features) {
        // The superclass only learns whether the FEATURE_DYNAMIC_RESOURCE bit is set.
        super((features & FEATURE_DYNAMIC_RESOURCE) != 0);
        mFeatures = features;
        ObjectTracker.track(this, TAG);
    }

    public BaseActivity() {
        // Subclasses that pass no features get FEATURE_DEFAULT.
        this(FEATURE_DEFAULT);
    }


    /**
     * Calls the superclass version directly, so the rebuild that this class's own
     * supportInvalidateOptionsMenu schedules below Honeycomb does not happen here.
     */
    public void invalidOptionMenu(){
        super.supportInvalidateOptionsMenu();
    }
    @Override
    public void onAttachFragment(androidx.fragment.app.Fragment fragment) {
        super.onAttachFragment(fragment);
        // Wraps the androidx fragment in a FragmentRef and hands it to the overload below, which
        // subclasses can override.
        onAttachFragment(new com.zenrivio.fragment.FragmentRef(fragment));
    }

    /** A fragment was attached to this activity. */
    public void onAttachFragment(com.zenrivio.fragment.FragmentRef fref) {
    }

    /**
     * A true result from the plugin means it handled back, and onBackPressed then skips
     * super.onBackPressed.
     */
    protected boolean onCustomBackPressed() {
        if (mPlugin != null) {
            return mPlugin.onBackPressed();
        }

        //returning false from this method will call active activity's finish() function
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate, and the plugin's onPreCreate also
        // runs before super.onCreate while its onCreate runs after it.
        if (FEATURE_FIXED_ORIENTATION == (mFeatures&FEATURE_FIXED_ORIENTATION)) {
            onSetOrietation();
        }
        if (FEATURE_PLUGIN == (mFeatures&FEATURE_PLUGIN)) {
            mPlugin = onCreatePlugin();
        }
        if (mPlugin != null) {
            mPlugin.onPreCreate(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        if (mPlugin != null) {
            mPlugin.onCreate(this, savedInstanceState);
        }
        // Only while AppFramework is not yet initialized does the progress overlay get shown.
        if (!AppFramework.getInstance(this).isInitialized()) {
            onFrameworkInitializing();
        }

        // Runs last, because launchSplash may start the splash screen and finish this activity.
        resolveOnBoarding();
    }

    private void resolveOnBoarding() {
        if (requiresOnboarding()) {
            launchSplash();
        }
    }

    /**
     *
     * Launch the Splash, when the current Activity {@link BaseActivity#requiresOnboarding()} returns <code>true</code>.
     */
    protected void launchSplash() {
        // The canonical class name is sent to the splash screen under PENDING_ACTIVITY_NAME.
        String pendingActivityClassName = getClass().getCanonicalName();
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "Requires OnBoarding for class " + pendingActivityClassName);
        }
        Intent splashIntent = QuaveVexIntents.SHOW_SPLASH.getIntentObj(this);
        // include pending intents along with launch Splash activity intent
        Intent mInt = getIntent();
        if (mInt != null) {
            // Copies every extra of the launching intent, so the splash intent carries the same
            // data on to the pending activity.
            splashIntent.putExtras(mInt);
        }
        // include pending activity name with key
        splashIntent.putExtra(PENDING_ACTIVITY_NAME, pendingActivityClassName);
        // With FLAG_ACTIVITY_NEW_TASK, FLAG_ACTIVITY_CLEAR_TASK clears the existing task so the
        // splash screen starts as the root of a fresh task.
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(splashIntent);
        // Finishing removes this activity so that it is not left behind the splash screen.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home always returns true, even when starting the dashboard intent throws and only a log
        // line is written.
        if (android.R.id.home == item.getItemId()) {
            try {
                startActivity(IntentFactory.create(
                        getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            } catch (Exception e) {
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "onMenuItemSelected", e);
                }
            }
            return true;
        }
        // Notifications returns true only when the start succeeds, and after a failure it falls
        // through to super.onOptionsItemSelected.
        if (R.id.menu_notifications == item.getItemId()) {
            try {
                startActivity(IntentFactory.create(this, "mcafee.vzw.intent.action.notifications"));
                return true;
            } catch (Exception e) {
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "onMenuItemSelected", e);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // section 1: life cycle
    protected void onSetOrietation() {
        // Requests portrait in both branches, except for a translucent activity on API 26
        // (Build.VERSION_CODES.O), which is left unlocked; the portrait and landscape bits are not
        // checked here.
        boolean isTranslucentActivity = isTranslucentActivity();
        if(Tracer.isLoggable(TAG, Log.DEBUG)){
            Tracer.d(TAG, "instance of "+this);
            Tracer.d(TAG, "isTranslucentActivity : "+isTranslucentActivity);
        }
        if(isTranslucentActivity){
            if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O){
                //Set Orientation to portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else {
            // Block orientation to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The plugin comes from an ActivityPluginFactory built with this activity.
     */
    protected ActivityPlugin onCreatePlugin() {
        return new ActivityPluginFactory(this).createPlugin(this);
    }

    protected void onFrameworkInitializing() {
        // layer 6 shows a progress overlay until the framework is ready
        setLayerView(6, R.layout.progress_overlay);
        mFrameworkObserver = new AppFramework.FrameworkInitListener() {
            @Override
            public void onInitialized() {
                // The removal is posted with runOnUiThread so that the layer changes on the UI
                // thread, whatever thread calls onInitialized.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeLayerAllViews(6);
                    }
                });
            }
        };
        AppFramework.getInstance(this).addInitListener(mFrameworkObserver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mPlugin != null) {
            mPlugin.onNewIntent(this, intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener, so a framework that finishes initializing later does not touch
        // this destroyed activity's layers.
        if (mFrameworkObserver != null) {
            AppFramework.getInstance(this).removeInitListener(mFrameworkObserver);
            mFrameworkObserver = null;
        }
        if (mPlugin != null) {
            mPlugin.onDestroy(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mPlugin != null) {
            mPlugin.onStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPlugin != null) {
            mPlugin.onStop(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MessagingTrigger is told about each resume.
        MessagingTrigger.onActivityResumed(getApplicationContext());
        // Setting the title again fires onTitleChanged, which passes it on to the plugin; when the
        // title is null the product name from ProductStrings is used.
        if (getTitle() != null) {
            setTitle(getTitle());
        } else {
            setTitle(ProductStrings.getString(this, "product_name"));
        }
        if (mPlugin != null) {
            mPlugin.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlugin != null) {
            mPlugin.onPause(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mPlugin != null) {
            mPlugin.onPostCreate(this, savedInstanceState);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mPlugin != null) {
            mPlugin.onPostResume(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPlugin != null) {
            mPlugin.onSaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mPlugin != null) {
            mPlugin.onRestoreInstanceState(this, savedInstanceState);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (mPlugin != null) {
            mPlugin.onUserLeaveHint(this);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (mPlugin != null) {
            mPlugin.onUserInteraction(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPlugin != null) {
            mPlugin.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
        if (mPlugin != null) {
            mPlugin.onApplyThemeResource(this, theme, resid, first);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mPlugin != null) {
            mPlugin.onTitleChanged(this, title, color);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The results are ORed, so the menu is shown if either the superclass or the plugin
        // returns true.
        boolean ret = super.onCreateOptionsMenu(menu);
        if (mPlugin != null) {
            ret |= mPlugin.onCreateOptionsMenu(this, menu);
        }
        return ret;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);
        if (mPlugin != null) {
            ret |= mPlugin.onPrepareOptionsMenu(this, menu);
        }
        return ret;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        boolean ret = super.onPreparePanel(featureId, view, menu);
        // For example, a menu with three items where only item 0 is visible is checked from index
        // 2 down and reports true at index 0, while a menu with no visible items returns false and
        // the options panel is not shown.
        if (ret && (featureId == Window.FEATURE_OPTIONS_PANEL) && (menu != null)) {
            // show the options panel only when at least one item is visible
            ret = false;
            for (int i = menu.size() - 1; i >= 0; i--) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        if (mPlugin != null) {
            mPlugin.onOptionsMenuClosed(this, menu);
        }
    }

    @Override
    public void onBackPressed() {
        if (onCustomBackPressed() == false) {
            super.onBackPressed();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mPlugin != null) {
            mPlugin.onLowMemory(this);
        }
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        super.supportInvalidateOptionsMenu();
        // Below Honeycomb, a rebuild is also scheduled after the normal invalidation.
        if (!isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
            ensureRebuildMenuAction();
            // Removing before posting means that several invalidations within REBUILD_MENU_DELAY
            // lead to one rebuild.
            TaskRunner.remove(mRebuildMenuAction);
            TaskRunner.postDelayed(mRebuildMenuAction, REBUILD_MENU_DELAY);
        }
    }
    /**
     * Synchronized so that at most one Runnable is created even if two threads call this at once.
     */
    private synchronized void ensureRebuildMenuAction() {
        if (mRebuildMenuAction == null) {
            mRebuildMenuAction = new Runnable() {
                @Override
                public void run() {
                    rebuildOptionMenu();
                }
            };
        }
    }
    private void rebuildOptionMenu() {
        // The same guard is checked again when the delayed task runs, because the activity may
        // have started finishing since it was posted.
        if (!isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
            Tracer.d(TAG, "rebuildOptionMenu()");
            try {
                // Builds a throwaway MenuBuilder by reflection, runs create and prepare against it
                // with feature id 0 (Window.FEATURE_OPTIONS_PANEL), then clears it; any reflection
                // failure is only logged.
                Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
                Context context = getApplicationContext();
                Constructor<?> con = clazz.getDeclaredConstructor(Context.class);
                Menu menu = (Menu) con.newInstance(context);
                onCreatePanelMenu(0, menu);
                onPreparePanel(0, null, menu);
                menu.clear();
            } catch (Exception e) {
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "rebuildOptionMenu("+getClass().getName()+")", e);
                }
            }
            // Invalidates again through the superclass, which bypasses this override so no new
            // rebuild is posted.
            super.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change for API levels below 11, where isChangingConfigurations
        // reads this flag.
        mIsChangingConfigurations = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean isChangingConfigurations() {
        // From API 11 up the framework answers, otherwise the flag set in
        // onRetainCustomNonConfigurationInstance is used.
        if (11 <= Build.VERSION.SDK_INT) {
            return super.isChangingConfigurations();
        } else {
            return mIsChangingConfigurations;
        }
    }

    // section 2: overlays
    @Override
    public View setLayerView(int layer, int layoutResID) {
        // Every layer method installs the decor first if needed, so layers can be used before
        // setContentView.
        if (mDecor == null) {
            installDecor();
        }
        return mDecor.setLayerView(layer, layoutResID);
    }

    public void setLayerView(int layer, View view) {
        if (mDecor == null) {
            installDecor();
        }
        mDecor.setLayerView(layer, view);
    }

    public void setLayerView(int layer, View view, LayoutParams params) {
        if (mDecor == null) {
            installDecor();
        }
        mDecor.setLayerView(layer, view, params);
    }

    public void addLayerView(int layer, View view, LayoutParams params) {
        if (mDecor == null) {
            installDecor();
        }
        mDecor.addLayerView(layer, view, params);
    }

    public void removeLayerView(int layer, View view) {
        if (mDecor == null) {
            installDecor();
        }
        mDecor.removeLayerView(layer, view);
    }
    public void removeLayerAllViews(int layer) {
        if (mDecor == null) {
            installDecor();
        }
        mDecor.removeLayerAllViews(layer);
    }

    // layer 0 holds the activity contents
    @Override
    public void setContentView(int layoutResID) {
        // onContentChanged is called after the view lands in layer 0, as the platform's own
        // setContentView does.
        setLayerView(0, layoutResID);
        onContentChanged();
    }

    @Override
    public void setContentView(View view) {
        setLayerView(0, view);
        onContentChanged();
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        setLayerView(0, view, params);
        onContentChanged();
    }

    @Override
    public void addContentView(View view, LayoutParams params) {
        addLayerView(0, view, params);
        onContentChanged();
    }

    public View inflateLayerView(int layer, int resId) {
        if (mDecor == null) {
            installDecor();
        }
        return mDecor.inflateLayerView(layer, resId);
    }

    public int getLayerCount(int layer) {
        if (mDecor == null) {
            installDecor();
        }
        return mDecor.getLayerCount(layer);
    }

    public View getLayerView(int layer) {
        if (mDecor == null) {
            installDecor();
        }
        return mDecor.getLayerView(layer);
    }

    private void installDecor() {
        // Uses super.setContentView on purpose: this class's setContentView goes through
        // setLayerView, which would call installDecor again while mDecor is still null.
        super.setContentView(R.layout.activity_decor);
        if (getWindow().isFloating()) {
            // A floating window, such as a dialog theme, replaces the decor layout with the
            // floating variant.
            super.setContentView(R.layout.activity_decor_floating);
        }
        // The ActivityDecor is only created once the decor layout is in place.
        mDecor = new ActivityDecor(this);
    }

    // section 3: permissions
    private SparseArray<PermissionRequest> mResultListener = new SparseArray<PermissionRequest>();
    /**
     * Last request code handed out; it starts at 0, so the first request uses 1.
     */
    private int mReqCode;
    
    /**
     * Keeps the originally requested permissions next to the caller's listener so the result can
     * report on all of them.
     */
    private static class PermissionRequest implements PermissionResultListener {
        String[] permissions;
        PermissionResultListener listener;

        private PermissionRequest(String[] permissions, PermissionResultListener listener) {
            // A null listener is rejected here, so a stored request always has a callback.
            if (listener == null) {
                throw new IllegalArgumentException();
            }
            this.permissions = permissions;
            this.listener = listener;
        }

        @Override
        public void onRequestPermissionsResult(String[] permissions, boolean[] granted,
            String[] deniedPermissions, boolean[] deniedGranted) {
            listener.onRequestPermissionsResult(permissions, granted, deniedPermissions, deniedGranted);
        }

        public String[] getPermissions() {
            return permissions;
        }
    }

    /**
     * The first two arrays cover every permission the caller asked for with its current state; the
     * last two are the names and results the system reported, and they are empty when no system
     * request was made.
     */
    public interface PermissionResultListener {
        public void onRequestPermissionsResult(
                String[] permissions, boolean[] granted,
                String[] deniedPermissions, boolean[] deniedGranted);
    }

    /**
     * This method is same as Activity#requestPermissions(String[], int)
     */
    public final void requestPermissions(String[] permissions, PermissionResultListener listener) {
        // Without runtime permissions the caller gets the current state straight away.
        if (!PermissionUtils.isRuntimePermissionSupported()) {
            callPermissionsResultDirect(permissions, listener);
        } else {
            // Codes run 1 to 999 and then wrap: after 999 comes (999 + 1) % 1000 = 0.
            mReqCode = (mReqCode + 1) % 1000;
            // The listener is stored before the system request, so onRequestPermissionsResult can
            // find it by code.
            mResultListener.put(mReqCode, new PermissionRequest(permissions, listener));
            List<String> requestPermissions = new ArrayList<String>();
            for (String p : permissions) {
                // "AllFilesAccess" is only added when allFilesAccess.shouldRequest says so; other
                // names are added only while hasPermission is false.
                if ("AllFilesAccess".equals(p)) {
                    if (allFilesAccess.shouldRequest()) {
                        requestPermissions.add("AllFilesAccess");
                    }
                } else if (!PermissionUtils.hasPermission(this, p)) {
                    requestPermissions.add(p);
                }
            }
            if (!requestPermissions.isEmpty()) {
                String[] reqarray = requestPermissions.toArray(new String[0]);
                try {
                    // Activity.requestPermissions(String[], int) is called by reflection; a
                    // failure is only logged.
                    Method m = Activity.class.getMethod("requestPermissions", new Class[]{String[].class, Integer.TYPE});
                    m.invoke(this, new Object[]{reqarray, mReqCode});
                } catch (Exception ex) {
                    Tracer.d(TAG, "requestPermissions", ex);
                }
                // "AllFilesAccess" also gets its own request through allFilesAccess.
                if (requestPermissions.contains("AllFilesAccess")) {
                    allFilesAccess.request(this);
                }
            } else {
                // When everything is already held, the listener is answered at once.
                callPermissionsResultDirect(permissions, listener);
            }
        }
    }

    private void callPermissionsResultDirect(String[] permissions, PermissionResultListener listener) {
        // The states are read from the PackageManager for this package, with "AllFilesAccess"
        // taken from allFilesAccess instead.
        boolean[] granted = new boolean[permissions.length];
        PackageManager pm = getPackageManager();
        final String packageName = getPackageName();
        int permissionCount = permissions.length;
        for (int i = 0; i < permissionCount; i++) {
            if (permissions[i].equals("AllFilesAccess")) {
                granted[i] = allFilesAccess.isGranted();
            } else {
                granted[i] = pm.checkPermission(permissions[i], packageName)
                    == PackageManager.PERMISSION_GRANTED;
            }
        }
        // No system request was made, so the last two arrays are empty.
        listener.onRequestPermissionsResult(permissions, granted, new String[0], new boolean[0]);
    }


    /**
     * This method is same as Activity's onReqeustPermissionsResult
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Tracer.d(TAG, "onRequestPermissionsResult");
        for (String p : permissions) {
            Tracer.d(TAG, p);
        }
        for (int r : grantResults) {
            Tracer.d(TAG, "result " + r);
        }
        // Turns the system's int results into booleans, index by index.
        boolean[] granted = new boolean[grantResults.length];
        int grantedCount = granted.length;
        for (int i = 0; i < grantedCount; i++) {
            granted[i] = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        // The entry is fetched and removed, so each code is answered at most once; results for
        // codes with no entry only get logged.
        PermissionRequest checkStatus = mResultListener.get(requestCode);
        mResultListener.remove(requestCode);
        if (checkStatus != null) {
            String[] cp = checkStatus.getPermissions();
            int cpCount = cp.length;
            boolean[] cg = new boolean[cpCount];
            // Each originally requested permission is checked again, so ones already held before
            // the request also report true.
            for (int i = 0; i < cpCount; i++) {
                if ("AllFilesAccess".equals(cp[i])) {
                    cg[i] = allFilesAccess.isGranted();
                } else {
                    cg[i] = PermissionUtils.hasPermission(this, cp[i]);
                }
            }
            // For example, if CAMERA and LOCATION were asked for with CAMERA already held and
            // LOCATION then denied, the listener gets [CAMERA, LOCATION], [true, false],
            // [LOCATION], [false].
            checkStatus.onRequestPermissionsResult(cp, cg, permissions, granted);
        }
    }

    // section 4: misc
    public CharSequence getTitleString() {
        // Always the product name from ProductStrings, not the activity's current title.
        return ProductStrings.getString(this, "product_name");
    }

    @Override
    protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        // After the superclass, every result is passed to the shared ActivityResultDispatcher.
        super.onCustomActivityResult(requestCode, resultCode, data);
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, ".onActivityResult "+requestCode+" "+resultCode);
        }
        ActivityResultDispatcher.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If needs to skip the Splash from any Activity, override this method and return <code>false</code> from sub-class
     * @return <code>true</code> when onBoarding is required otherwise returns <code>false</code>
     */
    protected boolean requiresOnboarding() {
        // Returns false in the wireline flow; otherwise true when onboarding has not been shown or
        // not been completed, so a shown but incomplete onboarding still sends the user to the
        // splash screen.
        return !(ConfigManager.getInstance(this).isWirelineFlow()) &&
                (!(SettingsStore.getInstance(this).isOnboardingShown()) ||
                !(SettingsStore.getInstance(this).isOnboardingComplete()));
    }

    /**
     * This method is used to check if the activity is translucent or not
     */
    private boolean isTranslucentActivity() {
        try{
            // Reads the theme from this activity's manifest entry and compares it with a fixed
            // list of translucent, no-display and dialog themes.
            ActivityInfo info = this.getPackageManager().getActivityInfo(this.getComponentName(), 0);
            int themeId = info.getThemeResource();
            return themeId == R.style.MTheme_Light_NoTitleBar_Translucent
                    || themeId == android.R.style.Theme_Translucent_NoTitleBar
                    || themeId == android.R.style.Theme_NoDisplay
                    || themeId == R.style.MTheme_Light_ActionBar_Translucent
                    || themeId == R.style.MTheme_NoTitleBar_Translucent
                    || themeId == R.style.MDialogTheme
                    || themeId == R.style.MDialogTheme_Light
                    || themeId == R.style.MDialogTheme_Transparent
                    || themeId == android.R.style.Theme_Holo_Dialog_NoActionBar
                    || themeId == android.R.style.Theme_Dialog || themeId == R.style.MTheme_ActionBar_Translucent;
        }catch (PackageManager.NameNotFoundException e){
            if(Tracer.isLoggable(TAG, Log.DEBUG)){
                Tracer.d(TAG,"PackageNotFound "+e);
            }
            // If the component cannot be found, the activity counts as opaque and onSetOrietation
            // locks it to portrait.
            return false;
        }
    }

    /**
     * We make back button as default home back button behavior. This can be overridden in sub classes if needed
     */
    public boolean showBackButton(){
        // Subclasses override this to return false if they should not show a back button.
        return true;
    }
}
