package com.dorrotro.android.client.fidoagentapi;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.fragments.FIDOTaskFragment;
import com.zenrivio.testing.Await;
import com.zenrivio.utils.MdnResolver;
import com.zenrivio.utils.MdnWithSource;
import com.zenrivio.verizon.settings.VerizonSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FidoMdnTest {
    private Application app;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VerizonSettings.getInstance(app).setMdn("5551230000");
    }

    private void runTask() throws InterruptedException {
        FIDOTaskFragment task = new FIDOTaskFragment();
        activity.getSupportFragmentManager().beginTransaction().add(task, "fido").commitNow();
        Await.taskEnd(task, task::runInBackground, () -> false);
    }

    @Test
    public void agentWithAnUnknownCertificateIsRefusedAndTheNumberCleared() throws Exception {
        PackageInfo agent = new PackageInfo();
        agent.packageName = app.getString(R.string.nnl_appsdk_fidoclient_package);
        agent.signatures = new Signature[]{new Signature("30820101")};
        shadowOf(app.getPackageManager()).installPackage(agent);

        MdnWithSource result = new MdnResolver.Lookup(app).resolve(activity);
        assertNull(result.getMdnNumber());
        assertEquals(ResultType.INCORRECT_ORIGIN, result.getResultType());

        runTask();
        assertEquals("", VerizonSettings.getInstance(app).getMdn());
    }

    @Test
    public void withoutTheAgentTheNumberStays() throws Exception {
        runTask();
        assertEquals("5551230000", VerizonSettings.getInstance(app).getMdn());
    }
}
