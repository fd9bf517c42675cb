package com.renratro.android.verizon.vmsp.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.renratro.android.common.config.AppConfiguration;
import com.renratro.android.util.factory.ServiceFactory;
import com.renratro.android.verizon.vms.R;

/**
 * The program's state as its screens show it: link colour, support links.
 */
public final class AppStateUtil
{
    private AppStateUtil()
    {
    }

    /** The installed app's icon; the default app icon when it is not installed. */
    public static Drawable getAppIcon(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            return pm.getApplicationIcon(packageName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return pm.getDefaultActivityIcon();
        }
    }

    public static int getLinkColor(Context context)
    {
        return context.getResources().getColor(R.color.COLOR_LINK);
    }

    /**
     * Shows the text (a format with the link text as its argument) in the view; the link part in
     * the colour, underlined or not.
     */
    public static void setLinkText(Context context, TextView view, int textId, int linkId, int color, boolean underline)
    {
        String link = context.getString(linkId);
        String text = context.getString(textId, link);
        SpannableString spannable = new SpannableString(text);
        int start = text.indexOf(link);
        if (start >= 0)
        {
            spannable.setSpan(new ForegroundColorSpan(color), start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (underline)
            {
                spannable.setSpan(new UnderlineSpan(), start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setText(spannable);
    }

    /** Sets the text with the part from start on in the style (a Typeface style). */
    public static void applyTextStyle(Context context, TextView view, String text, int start, int style)
    {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new android.text.style.StyleSpan(style), Math.max(0, start), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
    }

    /** A provisioned device needs no setup prompt: the basic and premium prompts are taken down. */
    public static void applyState(Context context, VerizonAppPrefs prefs)
    {
        NotificationUtil.cancelNotification(context, -555819298);
        NotificationUtil.cancelNotification(context, -623191334);
    }

    public static boolean isBackupEnabled(VerizonAppPrefs prefs)
    {
        return prefs.isAutoBackupEnabled();
    }

    /** The premium plan is active. */
    public static boolean isPlanActive(VerizonAppPrefs prefs)
    {
        return "premium".equalsIgnoreCase(prefs.getEnrollmentStatus());
    }

    public static boolean isRegistered(VerizonAppPrefs prefs)
    {
        return prefs.isRegistered();
    }

    /** The support page for a device whose setup failed (configuration "setup_error_url"). */
    public static String getSetupErrorUrl(Context context)
    {
        return ServiceFactory.getInstance().get(AppConfiguration.class).getProperty("setup_error_url");
    }

    /** The older main app was removed: this program is the one left, so it follows its own package. */
    public static void onMainAppRemoved(Context context, VerizonAppPrefs prefs)
    {
        prefs.setString("app_package_name", context.getPackageName());
    }

    /** After a package change the state notifications are brought in line with the provisioned state. */
    public static void updateAppState(Context context, VerizonAppPrefs prefs)
    {
        if (prefs.isProvisioned())
        {
            applyState(context, prefs);
        }
    }

    /** The setup-prompt notifications of an earlier state are taken down. */
    public static void clearState(Context context)
    {
        applyState(context, (VerizonAppPrefs) com.renratro.android.app.settings.AppSettings.getInstance(context));
    }

    /** The notifications follow the provisioned state. */
    public static void updateState(Context context, VerizonAppPrefs prefs)
    {
        updateAppState(context, prefs);
    }

    /** The server is told the app's state (the property exchange); no sync is pending after it. */
    public static void syncState(Context context, VerizonAppPrefs prefs)
    {
        com.renratro.android.app.util.ActionCounter.performPropertyExchange(context);
        prefs.setStateSyncNeeded(false);
    }

    /** App protection is on: the scans cover apps. */
    public static boolean isAppProtectOn(VerizonAppPrefs prefs)
    {
        return prefs.getAppsToScan() != VerizonAppPrefs.AppsToScan.OFF;
    }

    public static boolean shouldCheckEligibility(VerizonAppPrefs prefs)
    {
        return isDue(prefs, AlarmCanceller.CHECK_ELIGIBILITY);
    }

    public static boolean shouldCheckDefinitions(VerizonAppPrefs prefs)
    {
        return isDue(prefs, AlarmCanceller.CHECK_DEFINITIONS);
    }

    public static boolean shouldCheckAccount(VerizonAppPrefs prefs)
    {
        return isDue(prefs, AlarmCanceller.CHECK_ACCOUNT);
    }

    /** A planned check whose time has come. */
    private static boolean isDue(VerizonAppPrefs prefs, String check)
    {
        long next = prefs.getNextCheckTime(check);
        return next > 0 && next <= System.currentTimeMillis();
    }

    /** After a boot the scheduled scan (its alarm lost with the reboot) is planned again. */
    public static void onBootCompleted(Context context)
    {
        AlarmCanceller.rescheduleScanAlarm(context);
    }

    /** The setup prompt: the setup status notification kept last, the basic one when none was kept. */
    public static void showSetupPrompt(Context context)
    {
        int id = ((VerizonAppPrefs) VerizonAppPrefs.getInstance(context)).getStatusNotification();
        StatusNotifier.post(context, id == 0 ? -555819298 : id);
    }
}
