/*
 * Checks that a view link in the blocked-site scheme resolves to the blocked-site screen. The
 * screen loads the address carried after the scheme and counts one block in its analytics
 * preferences.
 */
package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.renratro.android.verizon.vms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockedSiteActivityTest
{
    /** The blocked-site link (its own scheme) opens the page it carries, and the block is counted. */
    @Test
    public void opensTheCarriedPageAndCountsTheBlock()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Everything after the "sablkv2:" scheme is the page address, here an https URL.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sablkv2:https://warning.example/mprot2.html"));
        // Resolution is limited to this package, so the check is that the program's own intent
        // filter claims the scheme.
        assertEquals(BlockedSiteActivity.class.getName(),
                app.getPackageManager().resolveActivity(link.setPackage(app.getPackageName()), 0).activityInfo.name);
        BlockedSiteActivity screen = Robolectric.buildActivity(BlockedSiteActivity.class, link).setup().get();
        WebView page = screen.findViewById(R.id.webview);
        assertEquals("https://warning.example/mprot2.html", shadowOf(page).getLastLoadedUrl());
        // The count starts absent, so one visit gives 1. With the default 0, a block that was
        // never counted also fails.
        assertEquals(1, app.getSharedPreferences("vmsp_analytics", Context.MODE_PRIVATE).getInt("blocked_sites", 0));
    }
}
