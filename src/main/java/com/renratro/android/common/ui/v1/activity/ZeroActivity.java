/*
 * Routes the user from an entry screen to the next activity and then closes when the user comes
 * back to it. In onCreate it finishes at once for an exit request, a restored dirty state or a
 * brought-to-front launch; otherwise it registers a non-exported receiver for launch and exit
 * broadcasts and starts the next activity. That activity is either the intent returned by
 * SplashActivity or a class chosen from configuration and registration state, and the choice may
 * be deferred to an asynchronous provisioning request whose callback launches the result. The
 * paused flag, set in onPause and saved as dirty, makes later returns finish the activity. A
 * static weak reference exposes the live instance, and static helpers relaunch the resolved
 * launcher class with clear-top and single-top flags.
 */
package com.renratro.android.common.ui.v1.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.common.activity.beans.HomeActivity;
import com.renratro.android.common.activity.beans.NonConnectedBean;
import com.renratro.android.common.activity.beans.ProvisioningBean;
import com.renratro.android.common.rest.callbacks.RestCallback;
import com.renratro.android.common.rest.model.RestResponse;
import com.renratro.android.common.rest.tasks.ProvisioningRequestTask;
import com.renratro.android.common.service.beans.HomeActivityBean;
import com.renratro.android.common.service.beans.LauncherBean;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.utils.ConfigurationManager;

import java.lang.ref.WeakReference;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ZeroActivity extends Activity
{
    private static final Logger logger = LoggerFactory.getLogger(ZeroActivity.class);

    /**
     * When true, onCreate and onNewIntent finish instead of routing; only startExitActivity sets
     * it.
     */
    private static final String EXTRA_EXIT = "com.renratro.android.common.activity.zero.extra.exit";
    /**
     * Actions handled by ActionReceiver, which onCreate registers as not exported.
     */
    private static final String ACTION_LAUNCH = "com.renratro.android.common.activity.zero.action.launch";
    private static final String ACTION_EXIT = "com.renratro.android.common.activity.zero.action.exit";

    /**
     * Held weakly so the static field does not keep the activity alive; set in onCreate, cleared
     * in onDestroy and read by getCurrentActivity.
     */
    private static WeakReference<ZeroActivity> currentInstance = null;

    /**
     * Non-null only when onCreate took the routing branch, so onDestroy unregisters only what was
     * registered.
     */
    private BroadcastReceiver actionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        currentInstance = new WeakReference<>(this);
        Intent currentIntent = getIntent();

        boolean shouldExit = currentIntent.getBooleanExtra(ZeroActivity.EXTRA_EXIT, false);

        if (shouldExit)
        {
            finish();
        }
        else if (savedInstanceState != null && savedInstanceState.getBoolean("dirty"))
        {
            // A saved dirty value of true means the earlier instance had paused, so a recreated
            // instance closes instead of routing a second time.
            finish();
        }
        else if ((currentIntent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
        {
            // The flag marks an existing task being brought forward rather than a fresh launch, so
            // no new routing happens.
            finish();
        }
        else
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_LAUNCH);
            filter.addAction(ACTION_EXIT);
            actionReceiver = new ActionReceiver();
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            ActionCounter.launchPending = false;

            // An intent from SplashActivity takes priority; configuration-based routing runs only
            // when it returns null.
            Intent nextIntent = SplashActivity.getNextActivityIntent(this, currentIntent);
            if (nextIntent != null)
            {
                startActivity(nextIntent);
            }
            else
            {
                // Subclasses can suppress the launch; getNextActivityClass may also return null
                // while provisioning runs, which makes launchActivity do nothing.
                if (false == shouldSkipLaunch())
                {
                    Class<?> nextActivityClass = getNextActivityClass();
                    launchActivity(nextActivityClass);
                }
            }
        }
    }

    /**
     * Hook for subclasses; this class never skips the launch.
     */
    protected boolean shouldSkipLaunch()
    {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // onResume runs after onNewIntent, so clearing the flag here keeps the activity from
        // finishing on the way back to the foreground.
        paused = false;
        boolean shouldExit = intent.getBooleanExtra(ZeroActivity.EXTRA_EXIT, false);

        if (Boolean.valueOf(shouldExit))
        {
            finish();
        }
        else
        {
            Intent nextIntent = SplashActivity.getNextActivityIntent(this, intent);
            if (nextIntent != null)
            {
                startActivity(nextIntent);
            }
            else
            {
                Class<?> nextActivityClass = getNextActivityClass();
                launchActivity(nextActivityClass);
            }
        }
    }

    /**
     * A null class, as returned while a provisioning request is pending, starts nothing.
     */
    protected void launchActivity(Class<?> activityClass)
    {
        if (null != activityClass)
        {
            Intent intent = new Intent(this, activityClass);
            prepareLaunchIntent(intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * Hook for subclasses to add extras or flags before the start; empty here.
     */
    protected void prepareLaunchIntent(Intent intent)
    {
    }

    // Moves the task to the background before finishing, as a workaround for a platform issue.
    @Override
    public void finish()
    {
        // With false, the task is moved back only when this activity is the root of its task, and
        // the log line records only that case.
        if (moveTaskToBack(false))
        {
            logger.debug("The applicaiton was moved to the background as a possible workaround for https://code.google.com/p/android/issues/detail?id=71067.");
        }
        super.finish();
    }

    /**
     * True after a pause that did not come from finishing; a later onResume or onRestart then
     * finishes the activity, and onSaveInstanceState stores it as dirty.
     */
    private boolean paused;

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!isFinishing())
        {
            if (paused)
            {
                // Example: after the next activity is started this one pauses, and when the user
                // returns with back, onResume sees paused true and closes it.
                finish();
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (!isFinishing())
        {
            // Same check as in onResume, made earlier in the restart, start, resume sequence.
            if (paused)
            {
                finish();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (!isFinishing())
        {
            // Pauses caused by finishing are not recorded, so the flag marks only pauses where the
            // activity stays alive.
            paused = true;
        }
    }

    @Override
    protected void onDestroy()
    {
        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        // Each destruction while unregistered resets the provisioning state to none.
        if (!appSettings.isRegistered())
        {
            appSettings.setProvisioningState("none");
        }

        super.onDestroy();
        // Cleared so that getCurrentActivity reports no instance after destruction.
        ZeroActivity.currentInstance = null;
        if (actionReceiver != null)
        {
            unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // onCreate reads this key to finish an instance recreated after a pause.
        outState.putBoolean("dirty", paused);
    }

    protected Class<?> getNextActivityClass()
    {
        Class<?> homeActivityClass;
        ConfigurationManager cm = ConfigurationManager.getInstance();
        // With SkipProvisioning true, routing goes straight to the HomeActivity class without
        // checking registration; the default is false.
        boolean skipProvisioning = cm.get("SkipProvisioning", Boolean.class, false);
        if (skipProvisioning)
        {
            homeActivityClass = ServiceLocator.getInstance().get(HomeActivity.class);
        }
        else
        {
            Boolean supportNonConnectedDevices = cm.get("SupportNonConnectedDevices", Boolean.class, false);

            // Only an unregistered device with SupportNonConnectedDevices enabled starts the
            // request; returning null defers the launch to RegistrationCallback.
            if (!AppSettings.getInstance(getApplicationContext()).isRegistered() && supportNonConnectedDevices)
            {
                new ProvisioningRequestTask(getApplicationContext(), new RegistrationCallback()).execute();
                return null;
            }
            homeActivityClass = ServiceLocator.getInstance().get(HomeActivityBean.class);
        }
        return homeActivityClass;
    }

    /**
     * Picks the error page when handleRegistrationResult asks for it, the non-connected screen
     * when a response reports not provisioned, and home otherwise; a null response goes home
     * because neither check matches it.
     */
    private final class RegistrationCallback implements RestCallback
    {
        @Override
        public void onResult(RestResponse selfHealResponse)
        {
            Class<?> nextActivity;
            boolean showErrorPage = handleRegistrationResult(selfHealResponse);
            if (showErrorPage)
            {
                nextActivity = ServiceLocator.getInstance().get(ProvisioningBean.class);
            }
            else if (null != selfHealResponse && !selfHealResponse.isProvisioned())
            {
                nextActivity = ServiceLocator.getInstance().get(NonConnectedBean.class);
            }
            else
            {
                nextActivity = ServiceLocator.getInstance().get(HomeActivityBean.class);
            }

            launchActivity(nextActivity);
        }
    }

    /**
     * Returns true only when isPssRegistered was false and the response is non-null and
     * unsuccessful, so a failure after an earlier registration shows no error page. It then stores
     * the outcome, counting a null response as success.
     */
    private boolean handleRegistrationResult(RestResponse selfHealResponse)
    {
        boolean showErrorPage = false;
        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());

        if (!appSettings.isPssRegistered())
        {
            if (null != selfHealResponse && !selfHealResponse.isSuccessful())
            {
                showErrorPage = true;
            }
        }

        if (null != selfHealResponse && !selfHealResponse.isSuccessful())
        {
            appSettings.setPssRegistered(false);
        }
        else
        {
            appSettings.setPssRegistered(true);
        }

        return showErrorPage;
    }

    public static Activity getCurrentActivity()
    {
        // Null before the first onCreate, after onDestroy, or once the referent has been
        // collected.
        return null == currentInstance ? null : currentInstance.get();
    }

    /**
     * Static so it holds no reference to the activity; it turns each broadcast into an activity
     * start from the receiving context.
     */
    private static class ActionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (ACTION_LAUNCH.equals(action))
            {
                // A missing extra gives null, and startLaunchActivity then attaches no next
                // intent.
                Intent launchIntent = intent.getParcelableExtra("com.renratro.android.extra.intent.extra.next.activity.intent");
                ZeroActivity.startLaunchActivity(context, launchIntent);
            }
            else if (ACTION_EXIT.equals(action))
            {
                ZeroActivity.startExitActivity(context);
            }
        }
    }

    /**
     * If the resolved class is already in the task, clear-top with single-top removes the
     * activities above it and delivers the intent through onNewIntent instead of creating a new
     * instance.
     */
    private static void startExitActivity(Context context)
    {
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        Class<?> launcherClass = serviceLocator.resolve(LauncherBean.class, ZeroActivity.class);
        Intent launchIntent = new Intent(context, launcherClass);
        launchIntent.putExtra(ZeroActivity.EXTRA_EXIT, true);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(launchIntent);
    }

    private static void startLaunchActivity(Context context, Intent nextIntent)
    {
        ServiceLocator sl = ServiceLocator.getInstance();
        Class<?> launcherClass = sl.resolve(LauncherBean.class, ZeroActivity.class);
        Intent launchIntent = new Intent(context, launcherClass);
        // nextIntent is attached under the same key the receiver read it from, and only when
        // present.
        if (nextIntent != null)
        {
            launchIntent.putExtra("com.renratro.android.extra.intent.extra.next.activity.intent", nextIntent);
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(launchIntent);
    }
}
