package com.zenrivio.identity.ui.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.zenrivio.dws.einstein.data.AssetType;
import com.zenrivio.dws.einstein.data.BreachResponse;
import com.zenrivio.dws.einstein.data.BreachStatus;
import com.zenrivio.dws.einstein.data.RequestOTPResponse;
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.data.repository.BreachDetailsRepository;
import com.zenrivio.identity.einstein.data.DataMapper;
import com.zenrivio.identity.ui.data.DWMServiceStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BreachViewModel2Test {
    private DwsStubServer server;
    private final DataMapper mapper = new DataMapper();

    @Before
    public void setUp() throws Exception {
        server = new DwsStubServer(18089);
        server.addRecords(new StringReader("[{\"value\":\"ann@example.org\",\"breachRefId\":\"b1\",\"title\":\"Shop\",\"site\":\"shop.example\","
                + "\"breachDate\":\"2024-05-01\",\"password\":\"hunter2\"},{\"value\":\"ann@example.org\",\"breachRefId\":\"b2\","
                + "\"title\":\"Apps\",\"site\":\"apps.example\",\"breachDate\":\"2023-01-01\"}]"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T> T next(LiveData<T> data, Runnable call) throws InterruptedException {
        T before = data.getValue();
        call.run();
        for (int i = 0; i < 2400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (data.getValue() != before) return data.getValue();
            Thread.sleep(25);
        }
        throw new AssertionError("no answer");
    }

    private static DWMServiceStatus settled(LiveData<DWMServiceStatus> status) throws InterruptedException {
        for (int i = 0; i < 2400 && status.getValue() == DWMServiceStatus.IN_PROGRESS; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status.getValue();
    }

    @Test
    public void breachesAreListedDetailedResolvedAndTheirPrivateDetailsNeedTheCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AssetViewModel assets = new AssetViewModel(app);
        Bundle sent = next(assets.getStatusLiveData(), () -> assets.addAsset(AssetType.EMAIL, "ann@example.org", null, null, null, null, null, null));
        String added = new Gson().fromJson(sent.getString("response"), RequestOTPResponse.class).getTransactionKey();
        next(assets.getStatusLiveData(), () -> assets.addAsset(AssetType.EMAIL, "ann@example.org", null, null, null, null,
                added, server.sentCode(added)));
        BreachViewModel2 viewModel = new BreachViewModel2(app);

        viewModel.loadBreaches();
        assertEquals(DWMServiceStatus.SUCCESS, settled(viewModel.getServiceStatus()));
        List<BreachInfo> recent = viewModel.getRecentBreaches().getValue();
        assertEquals("b1", recent.get(0).getRefId());
        assertEquals("Apps", viewModel.getAlphabeticalBreaches().getValue().get(0).getTitle());
        BreachInfo breach = recent.get(0);
        assertEquals("ann@example.org", breach.getEmail());

        Bundle detail = next(viewModel.getBreachData(), () -> viewModel.loadBreach(breach.getAssetKey(), breach.getBreachKey()));
        assertEquals(null, new Gson().fromJson(detail.getString("response"), BreachResponse.class).getBreaches().get(0).getPassword());

        assertTrue(mapper.isSuccess(next(viewModel.getRemediationResult(),
                () -> viewModel.updateBreachStatus(breach.getAssetKey(), breach.getBreachKey(), BreachStatus.ACTED))));
        viewModel.loadBreaches();
        settled(viewModel.getServiceStatus());
        assertEquals(BreachStatus.ACTED.ordinal(), viewModel.getRecentBreaches().getValue().get(0).getStatus());

        AtomicReference<Bundle> otp = new AtomicReference<>();
        new BreachDetailsRepository(app).requestPrivateBreachOtp("b1", breach.getAssetPublicId(), b -> { otp.set(b); return null; });
        while (otp.get() == null) Thread.sleep(25);
        String transaction = new Gson().fromJson(otp.get().getString("response"), RequestOTPResponse.class).getTransactionKey();

        Bundle refused = next(viewModel.getBreachDetailResult(), () -> viewModel.verifyBreachOtp("b1", breach.getAssetPublicId(),
                AssetType.EMAIL, "ann@example.org", "not-the-code", transaction));
        assertEquals("401", refused.getString("error_code"));
        Bundle opened = next(viewModel.getBreachDetailResult(), () -> viewModel.verifyBreachOtp("b1", breach.getAssetPublicId(),
                AssetType.EMAIL, "ann@example.org", server.sentCode(transaction), transaction));
        assertEquals("hunter2", new Gson().fromJson(opened.getString("response"), BreachResponse.class).getBreaches().get(0).getPassword());
    }
}
