package com.renratro.android.verizon.vmsp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.activity.beans.HomeActivity;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.verizon.vmsp.activity.DeviceManagerSettingsActivity;

/**
 * The subscription the account server gave this device (its "tmp" product: feature code and
 * enrollment status, stored by the launch check), and the screens that follow from it.
 */
public final class SubscriptionUtil
{
    private SubscriptionUtil()
    {
    }

    private static VerizonAppPrefs prefs(Context context)
    {
        return (VerizonAppPrefs) AppSettings.getInstance(context);
    }

    /** The server named a product for this device. */
    public static boolean hasSubscription(Context context)
    {
        return prefs(context).getFeatureCode() != null;
    }

    /** A paid (premium) enrollment. */
    public static boolean isSubscriptionActive(Context context)
    {
        return "premium".equalsIgnoreCase(prefs(context).getEnrollmentStatus());
    }

    public static boolean isFreeSubscription(Context context)
    {
        return "free".equalsIgnoreCase(prefs(context).getEnrollmentStatus());
    }

    public static boolean isTrialSubscription(Context context)
    {
        return "trial".equalsIgnoreCase(prefs(context).getEnrollmentStatus());
    }

    public static boolean isPremium(Context context)
    {
        return hasSubscription(context) && isSubscriptionActive(context);
    }

    public static boolean isPremiumSubscriber(Context context)
    {
        return isPremium(context);
    }

    /** Calling support is part of the premium plan. */
    public static boolean isCallSupportEnabled(Context context)
    {
        return isPremium(context);
    }

    /** The monthly price of the premium plan (as the account server gave it). */
    public static String getPremiumPrice(Context context)
    {
        return prefs(context).getPremiumPrice();
    }

    /** What upgrading costs: the premium price. */
    public static String getUpgradePrice(Context context)
    {
        return getPremiumPrice(context);
    }

    /** Tech coach is part of the premium plan. */
    public static boolean hasTechCoach(Context context)
    {
        return isPremium(context);
    }

    /** The full (premium) service. */
    public static boolean hasFullService(Context context)
    {
        return isPremium(context);
    }

    /** The home screen (registered as HomeActivity). */
    public static Class<?> getHomeActivityClass(Context context)
    {
        return ServiceLocator.getInstance().get(HomeActivity.class);
    }

    /** The screen after the device administrator screen: home. */
    public static Class<?> getNextActivityClass(Context context)
    {
        return getHomeActivityClass(context);
    }

    /** Terms accepted: setup goes on to the device administrator screen, which completes it. */
    public static void activateSubscription(Activity activity)
    {
        prefs(activity).setSetupPending(false);
        activity.startActivityForResult(new Intent(activity, DeviceManagerSettingsActivity.class)
                .putExtra("setup_complete", true), 1000);
    }

    /** A paid plan: a product that is neither free nor a trial. */
    public static boolean hasFullSubscription(Context context)
    {
        return hasSubscription(context) && !isFreeSubscription(context) && !isTrialSubscription(context);
    }

    /** Whether the device may take the handset protection (TMP) product: a plan that is not paid yet. */
    public static boolean isTmpEligible(Context context)
    {
        return !hasFullSubscription(context);
    }

    /** The whole days left of a trial plan; 0 for any other plan or an ended trial. */
    public static int getTmpDaysRemaining(Context context)
    {
        if (!isTrialSubscription(context))
        {
            return 0;
        }
        long left = prefs(context).getSubscriptionExpiry() - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) (left / (24L * 60 * 60 * 1000));
    }

    /** The handset protection (TMP) premium product. */
    public static boolean hasTmpSubscription(Context context)
    {
        return isPremium(context);
    }

    /** Locating the device (its recovery topic in help) is part of the premium plan. */
    public static boolean hasLocateFeature(Context context)
    {
        return isPremium(context);
    }

    /** The plan kinds the home screen's tabs depend on. */
    public enum SubscriptionType
    {
        NONE, FREE, TRIAL, PREMIUM
    }

    public static SubscriptionType getSubscriptionType(Context context)
    {
        if (isPremium(context))
        {
            return SubscriptionType.PREMIUM;
        }
        if (isTrialSubscription(context))
        {
            return SubscriptionType.TRIAL;
        }
        return isFreeSubscription(context) ? SubscriptionType.FREE : SubscriptionType.NONE;
    }

    /** The support tab (chat with support) is part of the premium plan, like the support call. */
    public static boolean isSupportTabEnabled(Context context)
    {
        return isCallSupportEnabled(context);
    }

    /** The server has not told which product this device may have yet. */
    public static boolean isEligibilityCheckRequired(Context context)
    {
        return !hasSubscription(context);
    }

    /** A device with a plan (free or trial) can be upgraded to premium. */
    public static boolean isUpgradeEnabled(Context context)
    {
        return hasSubscription(context);
    }

    /** A plan that is not premium is offered the upgrade. */
    public static boolean shouldShowUpgradePrompt(Context context)
    {
        return isUpgradeEnabled(context) && !isPremium(context);
    }
}
