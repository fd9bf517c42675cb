package com.zenrivio.identity.ui.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.ui.data.NetworkResponse;
import com.zenrivio.sdk.dws.vault.VaultService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VaultViewModelTest {
    private DwsStubServer server;

    @Before
    public void setUp() throws Exception {
        server = new DwsStubServer(18089);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits until the call's answer is no longer in progress. */
    private static <T> NetworkResponse<T> done(LiveData<NetworkResponse<T>> data) throws InterruptedException {
        for (int i = 0; i < 2400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            NetworkResponse<T> value = data.getValue();
            if (value != null && value.getStatus() != NetworkResponse.NetworkStatus.IN_PROGRESS) return value;
            Thread.sleep(25);
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void emailsAreAddedRefusedTwiceChangedAndRemoved() throws Exception {
        VaultViewModel viewModel = new VaultViewModel((Application) RuntimeEnvironment.getApplication());
        NetworkResponse<VaultService.AssetResponse> added = done(viewModel.addAsset("ann@example.org"));
        assertEquals(NetworkResponse.NetworkStatus.SUCCESS, added.getStatus());
        String id = added.getData().getPublicId();

        assertEquals("409", done(viewModel.addAsset("ANN@example.org")).getMessage());

        assertEquals(1, done(viewModel.fetchAssets()).getData().getAssets().size());
        assertTrue(viewModel.isEmailAlreadyAdded("ann@example.org"));
        assertFalse(viewModel.isEmailAlreadyAdded("bob@example.org"));

        NetworkResponse<VaultService.AssetResponse> changed = done(viewModel.updateAsset(id, "bob@example.org", null));
        assertEquals("bob@example.org", changed.getData().getValue());

        assertEquals(NetworkResponse.NetworkStatus.SUCCESS, done(viewModel.deleteAsset(id)).getStatus());
        assertEquals("404", done(viewModel.deleteAsset(id)).getMessage());
        assertEquals(0, done(viewModel.fetchAssets()).getData().getAssets().size());
    }
}
