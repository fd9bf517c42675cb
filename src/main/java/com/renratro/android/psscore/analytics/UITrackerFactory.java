/*
 * Creates AnalyticsUITracker instances whose dispatcher comes from Analytics.Instance and is
 * scoped by a name built from the activity or fragment class. An activity's scope is its screen
 * name. A fragment's scope is "<screen>_<fragment>" when it has an activity, or just its fragment
 * name otherwise.
 */
package com.renratro.android.psscore.analytics;

import android.app.Activity;
import androidx.fragment.app.Fragment;

import com.renratro.psscore.analytics.AnalyticsDispatcher;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class UITrackerFactory {

    private static final Logger logger = LoggerFactory.getLogger(UITrackerFactory.class);

    public UITracker createTracker(Activity activity) {
        String screenName = buildScreenName(activity);
        return createTracker(screenName);
    }

    public UITracker createTracker(Fragment fragment) {
        String scopeName = getScopeForUIComponent(fragment);
        return createTracker(scopeName);
    }

    private UITracker createTracker(String scopeName) {
        AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher(scopeName);
        return createTracker(dispatcher);
    }

    private static UITracker createTracker(AnalyticsDispatcher dispatcher) {
        return new AnalyticsUITracker(dispatcher);
    }

    public static String getScopeForUIComponent(Fragment fragment) {
        String fragmentsName = buildFragmentName(fragment);
        Activity parentActivity = fragment.getActivity();
        String analyticsName;
        // Before the fragment is attached, getActivity returns null. The scope then lacks the
        // screen prefix, and the case is logged as an error.
        if (parentActivity == null) {
            analyticsName  = fragmentsName;
            String message = "UI tracker for fragment " + fragmentsName + " was created prematurely. Activity does not exist yet.";
            logger.error(message);
        } else {
            String activityName = buildScreenName(parentActivity);
            // A LoginFragment inside MainActivity is scoped as "MainScreen_Login".
            analyticsName = activityName + "_" + fragmentsName;
        }

        return analyticsName;
    }

    private static String buildFragmentName(Fragment fragment) {
        // replaceAll takes a regex and removes every match, so "LoginFragment" becomes "Login".
        return fragment.getClass().getSimpleName().replaceAll("Fragment", "");
    }

    private static String buildScreenName(Activity activity) {
        // "MainActivity" becomes "MainScreen".
        String activityName = activity.getClass().getSimpleName().replaceAll("Activity", "Screen");
        // Collapses the double suffix, so "SettingsScreenActivity" becomes "SettingsScreenScreen"
        // and then "SettingsScreen".
        activityName = activityName.replace("ScreenScreen", "Screen");
        return activityName;
    }
}
