package com.zenrivio.appops.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.systemprovider.storage.SysProviderConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppOpsDeviceControlProviderTest {
    private static final String PKG = "org.example.camera";
    private static final int CAMERA = 1;
    private Context context;
    private int uid;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.requestedPermissions = new String[] {"android.permission.CAMERA"};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.uid = uid = 10123;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private AppOpsDeviceControlProvider loadedProvider() {
        AppOpsDeviceControlProvider provider = new AppOpsDeviceControlProvider(context, null);
        ShadowLooper.idleMainLooper();
        assertTrue(provider.isSupported());
        provider.getControllableDevices();
        // Each call waits up to 3 s for the background load; on a loaded machine it takes longer.
        long end = System.currentTimeMillis() + 60000;
        while (provider.getAccessStatusForApp(PKG) == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        return provider;
    }

    @Test
    public void denyAndAllowCameraGoThroughAppOpsAndSurviveARestart() {
        // The framework list registers the provider with the capability manager; off until enabled.
        AppFramework.getInstance(context).waitUntilInitialized();
        assertTrue(new CapabilityManager(context).getCapability("mfe:DeviceControlCapability")
                instanceof AppOpsDeviceControlProvider);
        assertFalse(new AppOpsDeviceControlProvider(context, null).isSupported());
        SysProviderConfig.getInstance(context).transaction().putBoolean("appops_device_control_enabled", true).commit();

        AppOpsDeviceControlProvider provider = loadedProvider();
        assertEquals(4, provider.getAccessStatusForApp(PKG).get(CAMERA));

        provider.denyDeviceAccess(CAMERA, PKG);
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        assertEquals(AppOpsManager.MODE_IGNORED, appOps.unsafeCheckOpNoThrow("android:camera", uid, PKG));
        assertEquals(2, provider.getAccessStatusForApp(PKG).get(CAMERA));

        // A new provider reads the denial back from its database.
        assertEquals(2, loadedProvider().getAccessStatusForApp(PKG).get(CAMERA));

        provider.allowDeviceAccess(CAMERA, PKG);
        assertEquals(AppOpsManager.MODE_ALLOWED, appOps.unsafeCheckOpNoThrow("android:camera", uid, PKG));
        assertEquals(4, loadedProvider().getAccessStatusForApp(PKG).get(CAMERA));
    }
}
