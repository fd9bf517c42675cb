package app.manager.impl;

import android.content.Context;

import app.manager.ThreatController;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.dsf.threat.actions.DeleteFileAction;
import com.zenrivio.dsf.threat.actions.QuarantineAppAction;
import com.zenrivio.mcs.engine.ScanFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import threat.action.TrustAppAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThreatManagerImplTest {
    private Context ctx;
    private ThreatManagerImpl threats;

    @Before
    public void setUp() throws Exception {
        ScanFixture.reset();
        ctx = RuntimeEnvironment.getApplication();
        ScanFixture.startEngine(ctx);
        threats = ThreatManagerImpl.getInstance(ctx);
        threats.detachScanEngine(new ThreatController.ActionOutcome(new DeleteFileAction(ctx), 10));
        threats.detachScanEngine(new ThreatController.ActionOutcome(new TrustAppAction(ctx), 10));
        threats.detachScanEngine(new ThreatController.ActionOutcome(new QuarantineAppAction(ctx), 10));
    }

    private static Threat appThreat(String pkg, Threat.Type type) {
        return Threat.create(ContentType.APP.getTypeString(), pkg, type, "Android/X", null, pkg, 100, pkg);
    }

    private boolean act(String action, Threat t) throws InterruptedException {
        final boolean[] ok = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        threats.reportThreat(action, t, null, new ThreatController.ActionResultHandler() {
            public void onActionFinished(String actionType, boolean success) {
                ok[0] = success;
                done.countDown();
            }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return ok[0];
    }

    @Test
    public void deleteRemovesTheInfectedFileAndItsRecord() throws Exception {
        File f = ScanFixture.apk(ctx, "infected", ScanFixture.BAD_DEX);
        Threat t = Threat.create(ContentType.FILE.getTypeString(), f.getPath(), Threat.Type.Trojan, "Android/X", null,
                f.getPath() + "/classes.dex", 100, f.getPath());
        ThreatManager.getInstance().reportThreat(t);
        assertEquals(1, threats.getInfectedObjCount());

        assertTrue(threats.tryRemediate("delete", t.getInfectedObjUri(), null));
        assertFalse(f.exists());
        assertFalse(threats.isInfected(t.getInfectedObjUri()));
    }

    @Test
    public void clearThreatDropsTheObjectsRecord() {
        Threat t = appThreat("com.example.bad", Threat.Type.Malware);
        ThreatManager.getInstance().reportThreat(t);
        assertTrue(threats.isInfected(t.getInfectedObjUri()));
        threats.clearThreat(t.getInfectedObjUri());
        assertFalse(threats.isInfected(t.getInfectedObjUri()));
    }

    @Test
    public void onlyPotentiallyUnwantedAppsCanBeTrusted() throws Exception {
        Threat pup = appThreat("com.example.adware", Threat.Type.PUP_ADWARE);
        Threat trojan = appThreat("com.example.trojan", Threat.Type.Trojan);
        ThreatManager.getInstance().reportThreat(pup);
        ThreatManager.getInstance().reportThreat(trojan);

        assertTrue(act("trust", pup));
        assertFalse(act("trust", trojan));
        assertTrue(TrustedAppManagerImpl.getInstance(ctx).isTrusted("com.example.adware"));
        assertFalse(TrustedAppManagerImpl.getInstance(ctx).isTrusted("com.example.trojan"));
        assertFalse(threats.isInfected(pup.getInfectedObjUri()));
        assertTrue(threats.isInfected(trojan.getInfectedObjUri()));
    }

    @Test
    public void quarantineDisablesTheAppUntilRestored() throws Exception {
        ScanFixture.install(ctx, "com.example.bad", ScanFixture.apk(ctx, "bad", ScanFixture.BAD_DEX));
        ThreatManager.getInstance().reportThreat(appThreat("com.example.bad", Threat.Type.Malware));
        QuarantineManagerImpl quarantine = QuarantineManagerImpl.getInstance(ctx);
        assertFalse(quarantine.quarantineApplication("com.example.bad"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CHANGE_COMPONENT_ENABLED_STATE");
        assertTrue(quarantine.quarantineApplication("com.example.bad"));
        assertTrue(quarantine.isQuarantined("com.example.bad"));
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                ctx.getPackageManager().getApplicationEnabledSetting("com.example.bad"));
        assertTrue(quarantine.restoreApplication("com.example.bad"));
        assertEquals(0, quarantine.getQuarantinedCount());
    }
}
