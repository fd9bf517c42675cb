package com.zenrivio.identity.ui.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.zenrivio.dws.einstein.data.AssetLimit;
import com.zenrivio.dws.einstein.data.AssetLimitResponse;
import com.zenrivio.dws.einstein.data.AssetResponse;
import com.zenrivio.dws.einstein.data.AssetType;
import com.zenrivio.dws.einstein.data.RequestOTPResponse;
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
public class AssetViewModelTest {
    private DwsStubServer server;
    private AssetViewModel viewModel;
    private final DataMapper mapper = new DataMapper();

    @Before
    public void setUp() throws Exception {
        server = new DwsStubServer(18089);
        server.start();
        viewModel = new AssetViewModel((Application) RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the next value that a call posts to the LiveData. */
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
    public void monitoredItemsAreAddedListedCountedAgainstTheirLimitAndRemoved() throws Exception {
        Bundle added = next(viewModel.getStatusLiveData(), () -> viewModel.addAsset(AssetType.SSN, "123-45-6789", null, null, null, null, null, null));
        assertTrue(mapper.isSuccess(added));
        Bundle second = next(viewModel.getStatusLiveData(), () -> viewModel.addAsset(AssetType.SSN, "987-65-4321", null, null, null, null, null, null));
        assertTrue(mapper.isError(second));
        assertEquals("422", second.getString("error_code"));

        // A phone number is only added once its owner proves it: the answer is the code's transaction.
        Bundle phone = next(viewModel.getStatusLiveData(), () -> viewModel.addAsset(AssetType.PHONE, "5550100", null, null, "1", null, null, null));
        String transaction = new Gson().fromJson(phone.getString("response"), RequestOTPResponse.class).getTransactionKey();
        Bundle wrong = next(viewModel.getStatusLiveData(), () -> viewModel.addAsset(AssetType.PHONE, "5550100", null, null, "1", null, transaction, "x"));
        assertEquals("401", wrong.getString("error_code"));
        Bundle proved = next(viewModel.getStatusLiveData(), () -> viewModel.addAsset(AssetType.PHONE, "5550100", null, null, "1", null,
                transaction, server.sentCode(transaction)));
        assertTrue(mapper.isSuccess(proved));

        Bundle assets = next(viewModel.getAssetResponse(), () -> viewModel.fetchAssets(true, AssetType.SSN));
        AssetResponse list = new Gson().fromJson(assets.getString("response"), AssetResponse.class);
        assertEquals(1, list.getAssets().size());
        String id = list.getAssets().get(0).getId();
        assertEquals("****6789", list.getAssets().get(0).getKey());

        Bundle limits = next(viewModel.assetLimitsLiveData(), viewModel::fetchAssetLimits);
        for (AssetLimit limit : new Gson().fromJson(limits.getString("response"), AssetLimitResponse.class).getLimits()) {
            if (limit.getAssetType().equals("ssn")) assertEquals(1, limit.getCurrentCount());
            if (limit.getAssetType().equals("phone")) assertEquals(1, limit.getCurrentCount());
        }

        assertTrue(mapper.isSuccess(next(viewModel.getStatusLiveData(), () -> viewModel.saveAsset(id, false))));
        assertTrue(mapper.isSuccess(next(viewModel.getStatusLiveData(), () -> viewModel.deleteAsset(id))));
        Bundle empty = next(viewModel.getAssetResponse(), () -> viewModel.fetchAssets(true, AssetType.SSN));
        assertEquals(0, new Gson().fromJson(empty.getString("response"), AssetResponse.class).getAssets().size());
    }
}
