package com.zenrivio.vsm.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;

/**
 * What the threat screens show of a threat: its risk level, icon and detection time.
 */
public final class ThreatUtils {
    private ThreatUtils() {
    }

    /** 3 (medium) for potentially unwanted programs and suspicious objects, which may be kept; 4 (high) for the rest. */
    public static int getRiskLevel(Threat threat) {
        Threat.Type type = threat == null ? null : threat.getType();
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
}
