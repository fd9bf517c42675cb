package com.zenrivio.vsm.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.FileTrustManager;
import com.zenrivio.vsm.resources.R;

import java.io.File;

/**
 * What the threat screens show of a threat: its risk level, icon and detection time.
 */
public final class ThreatUtils {
    private ThreatUtils() {
    }

    /** 3 (medium) for potentially unwanted programs and suspicious objects, which may be kept; 4 (high) for the rest. */
    public static int getRiskLevel(Threat threat) {
        return getRiskLevel(threat == null ? null : threat.getType());
    }

    public static int getRiskLevel(Threat.Type type) {
        if (type == Threat.Type.PUP || type == Threat.Type.PUP_ADWARE || type == Threat.Type.PUP_SPYWARE
                || type == Threat.Type.Suspicious) {
            return 3;
        }
        return 4;
    }

    /** An app's own icon; null for other threats (the screen keeps its default image). */
    public static Drawable getIcon(Context context, Threat threat) {
        if (threat != null && ContentType.APP.getTypeString().equals(threat.getContentType())) {
            try {
                return context.getPackageManager().getApplicationIcon(threat.getInfectedObjID());
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    /** When the threat was recorded (its "ThreatMeta.RecordedTime"), or 0 when unknown. */
    public static long getDetectedTime(Context context, Threat threat) {
        String time = threat == null ? null : threat.getMeta("ThreatMeta.RecordedTime");
        try {
            return time == null ? 0 : Long.parseLong(time);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A file threat can be removed only where its folder lets the app delete it; other threats can. */
    public static boolean isRemovable(Context context, Threat threat) {
        if (threat == null || !ContentType.FILE.getTypeString().equals(threat.getContentType())) {
            return true;
        }
        File parent = new File(threat.getObjectId()).getParentFile();
        return parent != null && parent.canWrite();
    }

    /** When the infected object was last changed: a file's modification time, an app's last update. */
    public static long getTimestamp(Context context, Threat threat) {
        if (threat == null) {
            return 0;
        }
        if (ContentType.FILE.getTypeString().equals(threat.getContentType())) {
            return new File(threat.getObjectId()).lastModified();
        }
        if (ContentType.APP.getTypeString().equals(threat.getContentType())) {
            try {
                return context.getPackageManager().getPackageInfo(threat.getObjectId(), 0).lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }
        return getDetectedTime(context, threat);
    }

    /** The string naming the kind of threat; defaultRes for kinds without their own. */
    public static int getTypeStringRes(Threat.Type type, int defaultRes) {
        if (type == null) {
            return defaultRes;
        }
        switch (type) {
            case Spam:
                return R.string.vsm_infection_type_spam;
            case Malware:
                return R.string.vsm_infection_type_malware;
            case PUP:
            case PUP_ADWARE:
            case PUP_SPYWARE:
                return R.string.vsm_infection_type_pup;
            case Exploit:
                return R.string.vsm_infection_type_exploit;
            case Phishing:
                return R.string.vsm_infection_type_phishing;
            case Virus:
                return R.string.vsm_infection_type_virus;
            case Trojan:
                return R.string.vsm_infection_type_trojan;
            default:
                return defaultRes;
        }
    }

    /** The detection's name, with its variant when it has one. */
    public static String getThreatName(Threat threat) {
        String variant = threat.getVariant();
        return variant == null || variant.length() == 0 ? threat.getName() : threat.getName() + "." + variant;
    }

    /** The threat's own icon (an app's); the screens' default image otherwise. */
    public static Drawable getThreatIcon(Context context, Threat threat) {
        Drawable icon = getIcon(context, threat);
        return icon != null ? icon : context.getResources().getDrawable(R.drawable.ic_orangealert, null);
    }

    /** The user trusted (ignored) this threat from the threat screens. */
    public static boolean isIgnored(Context context, Threat threat) {
        return FileTrustManager.getInstance(context).isTrusted(threat.getKey());
    }

    /** The app may act on the infected file (it can write it); the threat lists put the others aside. */
    public static boolean isFileTrusted(Context context, Threat threat) {
        return new com.zenrivio.utils.FileUtils(threat.getInfectedObjID()).isWritable(context);
    }

    /** An installed app's icon; null when the package is not installed. */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** A threat found by what the app does rather than by its signature (PUP, adware, spyware, suspicious). */
    public static boolean isBehaviourThreat(Threat threat) {
        return getRiskLevel(threat) == 3;
    }
}
