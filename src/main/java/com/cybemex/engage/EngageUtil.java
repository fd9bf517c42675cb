/*
 * Static helpers shared by the rest of the package: device and network facts, permission and
 * overlay checks, manifest meta-data lookups, notification styling, Parcel byte round-trips,
 * hashing, version parsing and date handling around shared SimpleDateFormat instances. Most
 * configuration getters read manifest meta-data through getMetaDataValue, and they use the text of
 * a string resource as the key name, so their values come from the host app's manifest. The only
 * mutable shared state is the API base URL, which setProxyUrl replaces and getApiUrl reads. The
 * two Volley retry policies are single shared instances handed out to every caller.
 */
package com.cybemex.engage;

import android.app.AppOpsManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

final class EngageUtil {

    /**
     * Set by setProxyUrl and null until then, in which case getApiUrl falls back to its built-in
     * default.
     */
    private static String customApiUrl;
    /**
     * Volley policy with an 8000 ms initial timeout, up to 3 retries and a backoff multiplier of
     * 1, so each retry adds the whole current timeout: 8 s, 16 s, 32 s, 64 s.
     */
    private static final RetryPolicy retryPolicy = new DefaultRetryPolicy(8000, 3, 1f);
    /**
     * Same shape with a 6000 ms start and a single retry, so a request gives up after two
     * attempts.
     */
    private static final RetryPolicy fastRetryPolicy = new DefaultRetryPolicy(6000, 1, 1f);

    /**
     * Only an HTTPS URL is accepted; anything else logs and throws before the value is stored, so
     * the slash check below only ever sees a validated, non-empty URL.
     */
    static void setProxyUrl(String proxyUrl) throws IllegalArgumentException {
        if (!URLUtil.isHttpsUrl(proxyUrl)) {
            Log.w("ENGAGE-Util", "Invalid proxy URL");
            String.format(Locale.US, "Invalid proxy URL=%s", proxyUrl);
            throw new IllegalArgumentException("The proxy URL must be a valid HTTPS URL");
        }

        // drop the trailing slash
        if ("/".equals(proxyUrl.substring(proxyUrl.length() - 1))) {
            proxyUrl = proxyUrl.substring(0, proxyUrl.length() - 1);
        }

        customApiUrl = proxyUrl;
    }

    /**
     * Tries the compat check first and, if that throws, the reflective AppOps fallback, which
     * itself answers true when it cannot tell.
     */
    static boolean isNotificationEnabled(Context context) {
        try {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Exception t) {
            return isNotificationEnabledFallback(context);
        }
    }

    static long parseVersion(String version) {
        long longVersion = 0L;

        // Null, empty or blank input skips parsing and yields 0.
        if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(version.trim())) {
            try {
                version = stripVersionChars(version);
                String[] split = version.split("\\.");
                String[] toParse;

                // Pads short versions, e.g. ["2","5"] becomes ["2","5","0"]; three or more parts
                // are used as they are.
                if (split.length < 3) {
                    toParse = new String[3];

                    System.arraycopy(split, 0, toParse, 0, split.length);

                    for (int i = split.length; i < 3; i++) {
                        toParse[i] = "0";
                    }
                } else {
                    toParse = split;
                }

                for (int i = 0; i < toParse.length; i++) {
                    int power = toParse.length - 1 - i;
                    longVersion += (long) (Integer.parseInt(toParse[i]) * Math.pow(1000, power));
                }

            } catch (Exception e) {
                // An empty part, as in "1..2" or "beta" stripped to nothing, or a part too big for
                // an int makes Integer.parseInt throw, and the whole result drops to 0 rather than
                // a partial sum.
                Log.e("ENGAGE-Util", String.format("Error parsing version: %s", version));
                longVersion = 0L;
            }
        } else {
            String.format("No version to parse: %s", version);
        }

        return longVersion;
    }

    /**
     * Asks AppOpsManager through reflection whether the post-notification op is allowed for this
     * app's uid and package. The result starts as true and stays true below KitKat or if any
     * reflective step throws, so a failed check never reports notifications as off.
     */
    @SuppressWarnings({"JavaReflectionMemberAccess", "JavaReflectionInvocation"})
    private static boolean isNotificationEnabledFallback(Context context) {
        boolean enabled = true;

        try {

            //fallback assume true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();
                String packageName = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;
                Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // The field is static, so the object passed to get is ignored.
                int value = (int) opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled; every other mode gives false.
                enabled = ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, packageName) == AppOpsManager.MODE_ALLOWED);
            }
        } catch (Throwable throwable) {
            Log.e("ENGAGE-Util", "Error checking fallback notification enabled flow", throwable);
        }

        return enabled;
    }

    /**
     * Reads the default zone through a fresh Calendar and returns its ID, such as "Europe/Berlin".
     */
    static String getTimeZoneId() {
        Calendar cal = Calendar.getInstance();
        TimeZone timeZone = cal.getTimeZone();
        return timeZone.getID();
    }

    /**
     * Maps the telephony network type to a coarse generation label. Without READ_PHONE_STATE it
     * returns "Unknown" without asking, even on Wi-Fi. A type that matches none of the cases stays
     * "Unknown", and only then is Wi-Fi checked, so a device with LTE and Wi-Fi both up reports
     * "4G".
     */
    static String getNetworkType(Context context) {
        String networkType = "Unknown";
        if (hasPhoneStatePermission(context)) {

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int networkTypeCode = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            // With no TelephonyManager the code stays NETWORK_TYPE_UNKNOWN, which matches no case
            // and leaves "Unknown".
            if (telephonyManager != null)
                networkTypeCode = telephonyManager.getNetworkType();
            if (networkTypeCode == 20) {
                networkType = "5G";
            } else {
                switch (networkTypeCode) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        networkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "4G";
                        break;
                }
            }
            if ("Unknown".equalsIgnoreCase(networkType) && isWifiConnected(context)) {
                networkType = "WIFI";
            }
        }

        return networkType;
    }

    /**
     * Keeps only printable ASCII, 0x20 to 0x7e, so emoji vanish along with tabs, newlines and
     * accented letters. Both halves of a surrogate pair are dropped because codePointAt at either
     * index returns a value above 0x7e: "Hi 😀!" becomes "Hi !". Null or empty input comes back as
     * is.
     */
    static String stripEmoji(String value) {
        if (TextUtils.isEmpty(value)) return value;
        String cleanString = new String();
        for (int i = 0; i < value.length(); i++) {
            int codePoint = value.codePointAt(i);
            boolean keep = codePoint >= 0x20 && codePoint <= 0x7e;
            if (keep)
                cleanString = cleanString + value.charAt(i);
        }
        String.format(Locale.US, "Cleaned Emoji String. Original=%s, Clean=%s", value, cleanString);

        return cleanString;
    }

    /**
     * Gate for getNetworkType and getNetworkDataType; without this permission both report
     * "Unknown".
     */
    private static boolean hasPhoneStatePermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Build.DEVICE is the industrial design name, not the consumer model that getModel returns.
     */
    static String getDeviceName() {
        return Build.DEVICE;
    }

    static String getPackageName2(Context context) {
        return context.getPackageName();
    }

    /**
     * The name comes from manifest meta-data under a key held in a string resource, not from the
     * application label that getAppLabel reads; it is null when the key is absent.
     */
    static String getAppName(Context context) {
        Resources res = context.getResources();
        return getMetaDataValue(context, res.getString(R.string.engage_app_name));
    }

    static String stripScheme(String tel) {
        if (!TextUtils.isEmpty(tel)) {
            return tel.replace("https://", "")
                .replace("http://", "");
        }
        return tel;
    }

    /**
     * True as soon as any network the ConnectivityManager lists reports a Wi-Fi transport; with no
     * manager it returns false.
     */
    private static boolean isWifiConnected(Context context) {
        boolean hasConnected = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            Network[] allNetworks = manager.getAllNetworks();
            for (Network network : allNetworks) {
                NetworkCapabilities caps = manager.getNetworkCapabilities(network);
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    hasConnected = true;
                    break;
                }
            }
        }
        return hasConnected;
    }

    static String getAppLabel(Context context) {
        return context.getApplicationContext().getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Keeps the text before the first "?", so "page?a=1?b=2" gives "page"; input without "?" comes
     * back whole.
     */
    static String stripQuery(String value) {
        if (!TextUtils.isEmpty(value)) {
            return value.split("\\?")[0];
        }
        return value;
    }

    static String getModel() {
        return Build.MODEL;
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Permission a receiver must hold to get the registration broadcast, read from manifest
     * meta-data and null when unset.
     */
    static String getBroadcastPermission(Context context) {
        Resources res = context.getResources();
        return getMetaDataValue(context, res.getString(R.string.engage_broadcast_permission));
    }

    static String getNotificationIcon(Context context) {
        Resources res = context.getResources();
        return getMetaDataValue(context, res.getString(R.string.engage_notification_icon));
    }

    static RetryPolicy getDefaultRetryPolicy() {
        return retryPolicy;
    }

    static RetryPolicy getFastRetryPolicy() {
        return fastRetryPolicy;
    }

    /**
     * In night mode the dark-mode meta-data key is tried first, and the normal key is the fallback
     * when that value is missing or empty; outside night mode only the normal key is read. The
     * result is a color string for Color.parseColor, or null.
     */
    static String getNotificationIconColor(Context context) {
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
        if (isDarkMode) {

            Resources res = context.getResources();
            String darkModeColor = getMetaDataValue(context, res.getString(R.string.engage_notification_icon_color_dark));
            if (!TextUtils.isEmpty(darkModeColor)) {
                return darkModeColor;
            }
        }

        Resources res = context.getResources();
        return getMetaDataValue(context, res.getString(R.string.engage_notification_icon_color));
    }

    static String getInAppBannerTag(Context context) {
        Resources resources = context.getResources();
        return getMetaDataValue(context, resources.getString(R.string.engage_in_app_banner_tag));
    }

    /**
     * Prefers the URL stored by setProxyUrl; otherwise the fixed default is returned.
     */
    static String getApiUrl() {

        if (customApiUrl == null) {
            return "https://localhost:8444/api";
        } else {
            return customApiUrl;
        }

    }

    /**
     * Reads FLAG_DEBUGGABLE from this package's ApplicationInfo; if the package lookup fails it
     * logs and returns false.
     */
    static boolean isDebuggable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            return (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ENGAGE-Util", String.format(Locale.US, "Package=%s not found", context.getPackageName()), e);
        }
        return false;
    }

    /**
     * The size bits are compared with >=, so both LARGE and XLARGE count as tablets; any failure
     * reading the app context's configuration gives false.
     */
    static boolean isTablet() {
        try {
            return (Engage.getAppContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch (Exception e) {
            Log.e("ENGAGE-Util", "Error checking device to determine tablet status", e);
        }
        return false;
    }

    /**
     * Either coarse or fine location is enough.
     */
    static boolean hasLocationPermission(Context context) {
        return hasPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            || hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static boolean isEngageEnabled() {
        return Engage.engageEnabled;
    }

    static boolean hasSmsPermission(Context context) {
        return hasPermission(context, android.Manifest.permission.RECEIVE_SMS);
    }

    /** A fingerprint sensor is there and a finger is enrolled (API 23 on). */
    @SuppressWarnings("deprecation")
    static boolean hasBiometrics(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    private static boolean hasPermission(Context context, String permission) {
        return (ContextCompat.checkSelfPermission(context, permission)
            == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Decides in order whether an overlay window may be shown. With notifications off the answer
     * is no, whatever the overlay permission. Below Marshmallow it is yes with no further check,
     * and from 8.1 on only Settings.canDrawOverlays counts. On 6.0 through 8.0 a false from
     * canDrawOverlays is checked again by briefly adding an invisible, zero-size, non-focusable,
     * non-touchable view, and success is taken as permission. Any exception, or a missing
     * WindowManager, gives false.
     */
    public static boolean canShowOverlay(Context context) {
        if (!isNotificationEnabled(context)) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return Settings.canDrawOverlays(context);
        } else {
            if (Settings.canDrawOverlays(context)) return true;
            try {
                WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (mgr == null) return false;
                View viewToAdd = new View(context);
                // From Oreo on the probe window uses TYPE_APPLICATION_OVERLAY; earlier releases
                // take TYPE_SYSTEM_ALERT.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    0,
                    0,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSPARENT
                );
                viewToAdd.setLayoutParams(params);
                mgr.addView(viewToAdd, params);
                // The view is removed at once, so the probe leaves nothing on screen.
                mgr.removeView(viewToAdd);
                return true;
            } catch (Exception e) {
                Log.e("ENGAGE-Util", "Error checking system overlay capabilities", e);
            }
            return false;
        }
    }

    /**
     * Keeps only ASCII digits and dots: "v2.10.0-rc" becomes "2.10.0", but "1.2-beta3" becomes
     * "1.23", because digits on both sides of the removed text are joined.
     */
    @SuppressWarnings("UnusedReturnValue")
    static String stripVersionChars(String value) {
        return value.replaceAll("[^\\d.]", "");
    }

    /**
     * Rebuilds an object from bytes made by marshall, using the Creator of the same Parcelable
     * type. The parcel is rewound after unmarshall because loading leaves the read position at the
     * end, and it is recycled once the object is built.
     */
    @SuppressWarnings("unchecked")
    static <T> T unmarshall(byte[] data, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        T d = creator.createFromParcel(parcel);
        parcel.recycle();
        return d;
    }

    static String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Looks up key in this app's application meta-data and returns the value's toString, so
     * integer or boolean entries come back as text. A missing entry, or no meta-data at all, logs
     * a warning and returns null; a failed package lookup becomes an IllegalStateException.
     */
    private static String getMetaDataValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object val = info.metaData != null ? info.metaData.get(key) : null;
            if (val != null) {
                return val.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(String.format("Unable to retrieve %s from the manifest", key), e);
        }
        Log.w("ENGAGE-Util", String.format(Locale.US, "MetaData Key=%s not found", key));
        return null;
    }

    /**
     * Same digit-and-dot filter as stripVersionChars, used for the app's version name.
     */
    static String sanitizeVersion(String version) {
        return version.replaceAll("[^0-9.]", "");
    }

    static String getSdkVersion() {
        return "1.12.0";
    }

    /**
     * Pixel height of the default display, read into a fresh DisplayMetrics.
     */
    static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Posts the work to the main looper, then sends a broadcast of the registration outcome that
     * setPackage limits to this app. Only receivers holding the manifest-configured permission get
     * it. With a user, the extras carry the given state plus the user's ID and registration state.
     * The event extra is null when event is null, while message must be non-null because its
     * toString is called.
     */
    static void broadcastRegistrationStatus(Context appContext, final EngageRegistrationStatus state, final User user, final EngageRegistrationEvent event, final EngageMessage message) {

        //send on UI thread
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("ENGAGE-Util", "Broadcasting Engage Registration Status");
                boolean userNull = user == null;
                Intent intent = new Intent("com.cybemex.engage.action.registration.status");
                // Limits delivery to receivers inside this app's own package.
                intent.setPackage(getPackageName2(appContext));

                if (!userNull) {
                    String.format("Broadcasting Registration Status, Intent : %s , State : %s, Event : %s, User Id : %s, User State : %s, Message : %s",
                        "com.cybemex.engage.action.registration.status", state, event, user.getUserId(),
                        user.getRegistrationState(), message);
                } else {
                    String.format("Broadcasting Registration Status, Intent : %s , State : %s, Event : %s, User Id : %s, User State : %s, Message : %s",
                        "com.cybemex.engage.action.registration.status", state, event, null, null, message);
                }

                if (!userNull) {
                    intent.putExtra("status", state.toString());
                    intent.putExtra("userId", user.getUserId());
                    intent.putExtra("userState", user.getRegistrationState());
                } else {
                    // With no user the status is forced to FAILED, whatever state was passed, and
                    // no user extras are added.
                    intent.putExtra("status", EngageRegistrationStatus.FAILED.toString()); //NOSONAR
                }

                intent.putExtra("event", event != null ? event.toString() : null);
                intent.putExtra("message", message.toString());

                // A null permission from meta-data sends the broadcast with no receiver permission
                // required.
                appContext.sendBroadcast(intent, getBroadcastPermission(appContext));

            }
        });

    }

    /**
     * Resolves soundName as a raw resource, first without its extension and, if that throws, as
     * given. "chime.mp3" looks up raw "chime"; a name with no dot makes substring(0, -1) throw, so
     * "chime" is then looked up whole. A found resource becomes an android.resource URI on the
     * notification. A missing resource, or an empty name, sets DEFAULT_ALL instead, which turns on
     * the default sound, vibration and lights.
     */
    static void setNotificationSound(Context context, String soundName, final Notification builtNotification) {
        if (!TextUtils.isEmpty(soundName)) {
            try {
                int resId = context.getResources().getIdentifier(soundName.substring(0, soundName.lastIndexOf(".")), "raw", context.getPackageName());
                if (resId > 0) {
                    Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
                    builtNotification.sound = sound;

                } else {
                    builtNotification.defaults = Notification.DEFAULT_ALL;
                }

            } catch (Exception e) {
                e.printStackTrace();
                int resId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());

                if (resId > 0) {
                    Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
                    builtNotification.sound = sound;

                } else {
                    builtNotification.defaults = Notification.DEFAULT_ALL;
                }
            }
        } else {
            builtNotification.defaults = Notification.DEFAULT_ALL;
        }
    }

    /**
     * Uses legacy-mode parsing on Nougat and later and the one-argument form on older releases.
     */
    static Spanned fromHtml(String html) {
        Spanned result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Uses customSmallIcon as a mipmap resource name when it resolves to an ID. When it is empty
     * or does not resolve, the icon name from manifest meta-data is looked up as a mipmap instead.
     * Both are resource entry names without type or extension.
     */
    static void setSmallIcon(Context context, String customSmallIcon, final NotificationCompat.Builder builder) {

        if (!TextUtils.isEmpty(customSmallIcon)) {
            int resId = context.getResources().getIdentifier(customSmallIcon, "mipmap", context.getPackageName());
            if (resId > 0) {
                builder.setSmallIcon(resId);
                new StringBuilder("Setting ").append(customSmallIcon).append("in notification circle");
            } else {
                builder.setSmallIcon(context.getResources().getIdentifier(EngageUtil.getNotificationIcon(context), "mipmap", context.getPackageName()));
            }
        } else {
            builder.setSmallIcon(context.getResources().getIdentifier(EngageUtil.getNotificationIcon(context), "mipmap", context.getPackageName()));
        }
    }

    /**
     * Applies customNotificationColor when Color.parseColor accepts it, e.g. "#FF5722". An empty
     * or rejected value falls back to the manifest color from getNotificationIconColor, which
     * prefers the dark-mode entry in night mode.
     */
    static void setNotificationColor(Context context, String customNotificationColor, final NotificationCompat.Builder builder) {

        if (!TextUtils.isEmpty(customNotificationColor)) {
            try {
                builder.setColor(Color.parseColor(customNotificationColor));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                builder.setColor(Color.parseColor(EngageUtil.getNotificationIconColor(context)));
            }
        } else {
            builder.setColor(Color.parseColor(EngageUtil.getNotificationIconColor(context)));
        }
    }

    /**
     * Reports CELL when telephony says mobile data is connected, otherwise WIFI if any network has
     * a Wi-Fi transport, otherwise Unknown. Cellular is checked first, so with both up the answer
     * is CELL.
     */
    static String getNetworkDataType(Context context) {
        String networkDataType = "Unknown";
        if (hasPhoneStatePermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            boolean isConnected = telephonyManager != null && telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED;
            if (isConnected) {
                networkDataType = "CELL";
            } else if (isWifiConnected(context)) {
                networkDataType = "WIFI";
            }
        }
        return networkDataType;
    }

    static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Formats the current time with the shared pattern from Constants through formatDate, so a
     * formatting failure yields an empty string.
     */
    static String getLocalTime() {
        String s = EngageUtil.formatDate(Constants.Engage.dateFormat, new Date());
        String.format(Locale.US, "Local Time: %s", s);
        return s;
    }

    /**
     * Language and country joined by a hyphen, e.g. "en-US"; a locale with no country gives "en-".
     */
    static String getLocale() {
        return String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
    }

    /**
     * Writes the object with no flags and returns the parcel's raw bytes for unmarshall to read
     * back; the parcel is recycled after the bytes are taken.
     */
    static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * Returns the SHA-512 of message's bytes in the default charset as 128 lowercase hex digits,
     * or null for null or empty input or a digest error.
     */
    static String sha512Hex(String message) {
        try {
            if (message != null && !message.isEmpty()) {
                MessageDigest md = MessageDigest.getInstance("SHA-512");
                byte[] hashMessage = md.digest(message.getBytes());
                StringBuilder sb = new StringBuilder();
                for (byte b : hashMessage) {
                    // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero:
                    // byte 0x0a becomes 0x10a, then "10a", then "0a".
                    sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            Log.e("ENGAGE-Util", "Error while hashing the text", e);
        }
        return null;
    }

    /**
     * Package info is looked up under this context's package name, and the version name is
     * filtered to digits and dots; "0.0.0" is returned if the package cannot be found.
     */
    static String getAppVersion(Context context) {
        try {
            ComponentName comp = new ComponentName(context, context.getClass());
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return sanitizeVersion(pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "0.0.0";
        }
    }

    static void noOp() {
    }

    static UUID emptyUuid() {
        return UUID.fromString("00000000-0000-0000-0000-000000000000");
    }

    static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Formats through a clone of the shared SimpleDateFormat, which keeps concurrent callers from
     * sharing its mutable calendar. If the clone path throws, it retries on the original while
     * holding its lock, and returns an empty string if that fails too.
     */
    static String formatDate(SimpleDateFormat simpleDateFormat, Date date) {
        try {
            SimpleDateFormat simpleCopy = (SimpleDateFormat) simpleDateFormat.clone();
            return simpleCopy.format(date);
        } catch (Exception e) {

            Log.w("ENGAGE-Util", String.format("Error formatting date: %s with format: %s", date, simpleDateFormat.toPattern()), e);

            synchronized (simpleDateFormat) {
                try {
                    return simpleDateFormat.format(date);
                } catch (Exception e2) {
                    Log.w("ENGAGE-Util", String.format("Error sync formatting date: %s with format: %s", date, simpleDateFormat.toPattern()), e2);
                    return "";
                }
            }
        }
    }

    /**
     * Parses like formatDate does: a private clone first, then the original under its lock. If
     * both fail, the current time is returned instead of null, so callers cannot tell a bad string
     * from now.
     */
    static Date parseDate(SimpleDateFormat simpleDateFormat, String dateString) {
        try {
            SimpleDateFormat simpleCopy = (SimpleDateFormat) simpleDateFormat.clone();
            return simpleCopy.parse(dateString);
        } catch (Exception e) {

            Log.w("ENGAGE-Util", String.format("Error parsing date: %s with format: %s", dateString, simpleDateFormat.toPattern()), e);

            synchronized (simpleDateFormat) {
                try {
                    return simpleDateFormat.parse(dateString);
                } catch (Exception e2) {
                    Log.w("ENGAGE-Util", String.format("Error sync parsing date: %s with format: %s", dateString, simpleDateFormat.toPattern()), e2);
                    return new Date();
                }
            }
        }
    }
}
