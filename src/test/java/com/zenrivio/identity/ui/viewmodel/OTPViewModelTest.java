package com.zenrivio.identity.ui.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.zenrivio.dws.einstein.data.AssetType;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.einstein.data.DataMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OTPViewModelTest {
    private DwsStubServer server;
    private final DataMapper mapper = new DataMapper();

    @Before
    public void setUp() throws Exception {
        server = new DwsStubServer(18089);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Bundle next(LiveData<Bundle> data, Runnable call) throws InterruptedException {
        Bundle before = data.getValue();
        call.run();
        for (int i = 0; i < 2400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (data.getValue() != before) return data.getValue();
            Thread.sleep(25);
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void anEmailIsVerifiedWithItsLatestCodeAfterAResend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OTPViewModel otp = new OTPViewModel(app);
        AssetViewModel assets = new AssetViewModel(app);

        Bundle sent = next(otp.getRequestOtpResult(), () -> otp.requestOtp(AssetType.EMAIL, "ann@example.org", null, null));
        String transaction = sent.getString("transaction_id");
        String first = server.sentCode(transaction);
        Bundle resent = next(otp.getResendOtpResult(), () -> otp.requestOtp(AssetType.EMAIL, "ann@example.org", null, transaction));
        assertEquals(transaction, resent.getString("transaction_id"));
        String latest = server.sentCode(transaction);

        if (!first.equals(latest)) {
            Bundle stale = next(assets.getStatusLiveData(), () -> assets.addAsset(AssetType.EMAIL, "ann@example.org", "ann@example.org",
                    null, null, null, transaction, first));
            assertEquals("401", stale.getString("error_code"));
        }
        Bundle verified = next(assets.getStatusLiveData(), () -> assets.addAsset(AssetType.EMAIL, "ann@example.org", "ann@example.org",
                null, null, null, transaction, latest));
        assertTrue(mapper.isSuccess(verified));

        Bundle unknown = next(otp.getResendOtpResult(), () -> otp.requestOtp(AssetType.PHONE, "5550100", null, "no-such"));
        assertEquals("404", unknown.getString("error_code"));
    }
}
