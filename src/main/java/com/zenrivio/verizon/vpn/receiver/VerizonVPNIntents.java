/*
 * Maps broadcast action strings to enum constants, each of which wraps the action it stands for.
 * The constructor stores the string, toString returns it, and a static table keyed by that string
 * lets getIntent turn an incoming action back into its constant.
 */
package com.zenrivio.verizon.vpn.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixsarix.utils.QuaveVexIntents;

import java.util.Hashtable;

public enum VerizonVPNIntents {
    CONNECTIVITY_CHANGE(ConnectivityManager.CONNECTIVITY_ACTION),
    VERIZON_CONNECTIVITY_CHANGE(QuaveVexIntents.VZW_CONNECTIVITY_CHANGE.toString()),
    VERIZON_WIFI_STATE_CHANGE(QuaveVexIntents.VZW_WIFI_STATE_CHANGE.toString()),
    ACTION_SIM_STATE_CHANGED("android.intent.action.SIM_STATE_CHANGED"),
    BOOT_COMPLETED(Intent.ACTION_BOOT_COMPLETED),
    SYS_QUICK_BOOT_COMPLETE("android.intent.action.QUICKBOOT_POWERON"),
    HTC_QUICK_BOOT_COMPLETE("com.htc.intent.action.QUICKBOOT_POWERON"),
    PACKAGE_ADDED(Intent.ACTION_PACKAGE_ADDED);

    private final String intentString;

    private static Hashtable<String, VerizonVPNIntents> vpnIntentsHashtable = new Hashtable<>(20);

    static {
        // Filled in a static block because enum constants are built before the class's other
        // static fields are initialised, so the constructor cannot reach the table. If two
        // constants shared one action, the later one would replace the earlier.
        for (final VerizonVPNIntents intentString : VerizonVPNIntents.values()) {
            vpnIntentsHashtable.put(intentString.toString(), intentString);
        }
    }

    VerizonVPNIntents(String string) {
        intentString = string;
    }

    public String toString() {
        return intentString;
    }

    /**
     * Overloads Object.equals rather than overriding it, and compares case-insensitively, unlike
     * the exact lookup in getIntent.
     */
    public boolean equals(Intent intent) {
        return intent.getAction().equalsIgnoreCase(intentString);
    }

    /**
     * Exact, case-sensitive lookup. An unknown action returns null, and a null argument throws
     * because Hashtable rejects null keys.
     */
    public static VerizonVPNIntents getIntent(String intent) {
        return vpnIntentsHashtable.get(intent);
    }

    public Intent getIntentObj(Context context) {
        // Builds an Intent with this action that is limited to the calling app's own package.
        return new Intent(intentString).setPackage(context.getPackageName());
    }
}
