package com.renratro.android.verizon.vmsp.threat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The threats the scan engine holds, as one list.
 */
public final class ThreatUtil
{
    private ThreatUtil()
    {
    }

    private static List<Threat> getThreats()
    {
        ThreatManager manager = ThreatManager.getInstance();
        List<Threat> threats = new ArrayList<Threat>();
        for (String objUri : manager.getInfectedObjs())
        {
            threats.addAll(manager.getThreats(objUri));
        }
        return threats;
    }

    public static int getThreatCount(Context context)
    {
        return getThreats().size();
    }

    /** The threat at the index; null when there is none there. */
    public static Threat getThreat(Context context, int index)
    {
        List<Threat> threats = getThreats();
        return index < 0 || index >= threats.size() ? null : threats.get(index);
    }

    /** What is infected, by its name. */
    public static String getThreatName(Threat threat)
    {
        return threat.getInfectedObjName() != null ? threat.getInfectedObjName() : threat.getName();
    }

    /** An infected app's icon; the default icon for the other threats. */
    public static Drawable getThreatIcon(Context context, Threat threat)
    {
        PackageManager packageManager = context.getPackageManager();
        if (ContentType.APP.getTypeString().equals(threat.getInfectedObjType()))
        {
            try
            {
                return packageManager.getApplicationIcon(threat.getInfectedObjID());
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // the default icon
            }
        }
        return packageManager.getDefaultActivityIcon();
    }
}
