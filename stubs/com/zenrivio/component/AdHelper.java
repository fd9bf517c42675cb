// Stand-in for the ads service (its SDK cannot be had): no ad component, no ads, nothing to preload.
package com.zenrivio.component;

import android.content.Context;
import android.content.Intent;

public class AdHelper {

    /** The ads component is not part of this build. */
    public static boolean isAdComponentEnabled(Context context) {
        return false;
    }

    /** No ads configuration is ever downloaded. */
    public static boolean isMonetizationConfigLoaded(Context context) {
        return false;
    }

    /** No ad is ever ready. */
    public static boolean isAdReady() {
        return false;
    }

    /** Nothing to preload without an ads service. */
    public static void preloadAds(Context context) {
    }

    /** A widget's after-task broadcast shows no ad. */
    public void handleAfterTask(Context context, Intent intent) {
    }
}
