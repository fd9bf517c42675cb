package com.zenrivio.asf.devicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.intel.asf.DeviceSecurityEvent.Device;
import com.intel.asf.ISecurityManager;
import com.intel.asf.SecurityEventResponse;
import com.intel.asf.SecurityService;
import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.asf.storage.AsfConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class ASFDeviceControlProviderTest {
    private static final String PKG = "org.example.camera";
    private static final int CAMERA = 1;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.requestedPermissions = new String[] {"android.permission.CAMERA"};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The OEM's security service comes up (as at boot) and a provider starts on it. */
    private SecurityService startService() {
        SecurityService service = new SecurityService();
        ShadowServiceManager.addBinderService("security", ISecurityManager.class, service);
        return service;
    }

    private ASFDeviceControlProvider loadedProvider() {
        ASFDeviceControlProvider provider = new ASFDeviceControlProvider(context, null);
        assertTrue(provider.isSupported());
        awaitLoad(provider);
        return provider;
    }

    /** Waits for the background load as long as it takes, up to a limit: each call waits 3 s. */
    private static void awaitLoad(ASFDeviceControlProvider provider) {
        long end = System.currentTimeMillis() + 60_000;
        while (provider.getAccessStatusForApp(PKG) == null && System.currentTimeMillis() < end) { }
    }

    @Test
    public void denyAllowAndBlockAllGoThroughTheSecurityServiceAndSurviveARestart() throws Exception {
        AppFramework.getInstance(context).waitUntilInitialized();
        assertSame(AsfConfig.getInstance(context), new ConfigStorage(context).getStorage("asf.storage"));
        SecurityService service = startService();
        ASFDeviceControlProvider provider = loadedProvider();
        assertEquals(SecurityEventResponse.ALLOW, service.access(Device.CAMERA, PKG));

        provider.denyDeviceAccess(CAMERA, PKG);
        assertEquals(SecurityEventResponse.DENY, service.access(Device.CAMERA, PKG));
        assertEquals(SecurityEventResponse.ALLOW, service.access(Device.MICROPHONE, PKG));
        assertEquals(SecurityEventResponse.ALLOW, service.access(Device.CAMERA, "org.example.other"));

        // After a reboot (a new service without watches) the stored denial is applied again.
        service = startService();
        provider = loadedProvider();
        assertEquals(SecurityEventResponse.DENY, service.access(Device.CAMERA, PKG));
        provider.allowDeviceAccess(CAMERA, PKG);
        assertEquals(SecurityEventResponse.ALLOW, service.access(Device.CAMERA, PKG));

        provider.setBlockAllStatus(CAMERA, true);
        assertTrue(provider.getBlockAllStatus(CAMERA));
        assertEquals(SecurityEventResponse.DENY, service.access(Device.CAMERA, "org.example.other"));
        provider.setBlockAllStatus(CAMERA, false);
        assertEquals(SecurityEventResponse.ALLOW, service.access(Device.CAMERA, "org.example.other"));
    }

    @Test
    public void offInTheSettingsUntilSwitchedOnThenItLoads() throws Exception {
        SecurityService service = startService();
        AsfConfig.getInstance(context).transaction().putBoolean("asf_device_control_enabled", false).commit();
        ASFDeviceControlProvider provider = new ASFDeviceControlProvider(context, null);
        assertFalse(provider.isSupported());

        AsfConfig.getInstance(context).transaction().putBoolean("asf_device_control_enabled", true).commit();
        ShadowLooper.idleMainLooper();
        assertTrue(provider.isSupported());
        awaitLoad(provider);
        provider.denyDeviceAccess(CAMERA, PKG);
        assertEquals(SecurityEventResponse.DENY, service.access(Device.CAMERA, PKG));
    }
}
