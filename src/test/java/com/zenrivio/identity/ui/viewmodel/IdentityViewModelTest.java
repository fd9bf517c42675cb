package com.zenrivio.identity.ui.viewmodel;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.data.model.response.ApiResponse;
import com.zenrivio.identity.ui.data.NetworkResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IdentityViewModelTest {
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

    private static NetworkResponse<ApiResponse> done(LiveData<NetworkResponse<ApiResponse>> data) throws InterruptedException {
        for (int i = 0; i < 2400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            NetworkResponse<ApiResponse> value = data.getValue();
            if (value != null && value.getStatus() != NetworkResponse.NetworkStatus.IN_PROGRESS) return value;
            Thread.sleep(25);
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void anEmailIsEnrolledThenEnabledAndABadAddressIsRefused() throws Exception {
        IdentityViewModel viewModel = new IdentityViewModel((Application) RuntimeEnvironment.getApplication());
        ApiResponse enrolled = done(viewModel.enroll("ann@example.org", "Disabled")).getData();
        assertEquals(1000, enrolled.getCode());
        assertEquals("ann@example.org", enrolled.getData().getValue());

        ApiResponse enabled = done(viewModel.enroll("ann@example.org", "Enabled")).getData();
        assertEquals(enrolled.getData().getPublicId(), enabled.getData().getPublicId());

        assertEquals(1002, done(viewModel.enroll("not-an-email", "Disabled")).getData().getCode());
    }
}
