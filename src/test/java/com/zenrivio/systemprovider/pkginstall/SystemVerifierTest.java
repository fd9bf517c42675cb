package com.zenrivio.systemprovider.pkginstall;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.mcs.engine.ScanFixture;
import com.zenrivio.systemprovider.storage.SysProviderConfig;
import com.zenrivio.vsm.impl.PreferenceHelper;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The system package verifier: on a system build each install is checked by the pre-install scan first. */
@RunWith(RobolectricTestRunner.class)
public class SystemVerifierTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int verify(File apk, String pkg, int id) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        if (pkg != null) { // else the archive is one the package manager cannot parse
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            pm.setPackageArchiveInfo(apk.getPath(), info);
        }
        Intent verification = new Intent("android.intent.action.PACKAGE_NEEDS_VERIFICATION")
                .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                .putExtra("android.content.pm.extra.VERIFICATION_ID", id);
        // the system looks the verifier up by the broadcast's action and type, and delivers it there
        List<ResolveInfo> verifiers = app.getPackageManager().queryBroadcastReceivers(verification, 0);
        assertEquals(1, verifiers.size());
        ((BroadcastReceiver) Class.forName(verifiers.get(0).activityInfo.name).newInstance())
                .onReceive(app, verification);
        for (int i = 0; i < 3000 && pm.getVerificationResult(id) == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return pm.getVerificationResult(id);
    }

    @Test
    public void aSystemBuildLetsACleanAppInstallAndRejectsAnInfectedOne() throws Exception {
        Context ctx = app;
        Framework.getInstance(ctx).waitUntilInitialized();
        // the store's default build is no verifier
        assertFalse(new CapabilityManager(ctx).getCapability("mfe:AppPreInstallationMonitorCapability").isSupported());

        // a system build: the verifier agent's permission (in the manifest) and the verifier switched on
        SysProviderConfig.getInstance(ctx).transaction().putBoolean("system_verifier_enabled", true).commit();
        SystemApplicationSecurityProvider verifier = new SystemApplicationSecurityProvider(ctx, null);
        assertTrue(verifier.isSupported());
        CapabilityManager.register(verifier);

        PreferenceHelper.getInstance(ctx).setBoolean("oas_app_preinstall", true);
        ConfigManager.getInstance(ctx).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();
        ScanFixture.update(ScanFixture.datFile(ctx, "100", ScanFixture.BAD_DEX, "Android/Stealer").getPath());

        assertEquals(PackageManager.VERIFICATION_ALLOW,
                verify(ScanFixture.apk(ctx, "good", ScanFixture.GOOD_DEX), "com.example.good", 7));
        assertEquals(PackageManager.VERIFICATION_REJECT,
                verify(ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX), "com.example.bad", 8));
        // an archive the package manager cannot parse still gets the scan's verdict
        assertEquals(PackageManager.VERIFICATION_ALLOW, verify(ScanFixture.apk(ctx, "odd", ScanFixture.GOOD_DEX), null, 9));
        assertEquals(PackageManager.VERIFICATION_REJECT, verify(ScanFixture.apk(ctx, "odd-bad", ScanFixture.BAD_DEX), null, 10));
    }
}
