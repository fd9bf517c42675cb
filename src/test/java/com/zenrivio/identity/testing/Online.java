/*
 * Marks the Robolectric device's active network as offering internet capability, so code that
 * checks connectivity before calling a server sees the device as online.
 */
package com.zenrivio.identity.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Puts the test device online: its active network offers the internet. */
public final class Online {
    private Online() {
    }

    public static void set(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to whatever network getActiveNetwork returns, so a later
        // capability lookup for that network finds the internet flag.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
    }
}
