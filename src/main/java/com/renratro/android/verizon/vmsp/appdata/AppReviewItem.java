package com.renratro.android.verizon.vmsp.appdata;

import android.content.Context;
import android.content.pm.PackageManager;

import com.renratro.android.util.util.AppFilterUtils;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;

/**
 * An installed app the privacy scan rated, as the review list and the details show it.
 */
public class AppReviewItem
{
    private final String packageName;
    private final int index;
    private final int count;
    private final int rating;
    private final PrivacyReputation reputation;

    /** The package, its place and the number of rated apps (-1 where not known), its rating and reputation. */
    public AppReviewItem(String packageName, int index, int count, int rating, PrivacyReputation reputation)
    {
        this.packageName = packageName;
        this.index = index;
        this.count = count;
        this.rating = rating;
        this.reputation = reputation;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public int getRating()
    {
        return rating;
    }

    public PrivacyReputation getReputation()
    {
        return reputation;
    }

    /** The app's label, or its package name when it is not installed. */
    public String getAppName(Context context)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return packageName;
        }
    }

    /** The installed version's name, empty when not known. */
    public String getVersion(Context context)
    {
        try
        {
            String version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return version == null ? "" : version;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    public boolean isSystemApp(Context context)
    {
        return AppFilterUtils.isSystemApp(context, packageName);
    }
}
