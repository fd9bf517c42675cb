package com.zenrivio.identity.ui.viewmodel;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.ui.callback.SettingsStoreCallback;
import com.zenrivio.sdk.settingsstore.Settings;
import com.zenrivio.sdk.settingsstore.error.SettingsStoreError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreViewModelTest {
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

    private static SettingsStoreCallback callback(CompletableFuture<Settings> done) {
        return new SettingsStoreCallback() {
            @Override public void onProgress() { }
            @Override public void onSuccess() { done.complete(null); }
            @Override public void onSettingsFetched(Settings settings) { done.complete(settings); }
            @Override public void onFailure(SettingsStoreError error) { done.completeExceptionally(new RuntimeException(error.toString())); }
        };
    }

    @Test
    public void alertSettingsAreStoredAndReadBack() throws Exception {
        SettingsStoreViewModel viewModel = new SettingsStoreViewModel((Application) RuntimeEnvironment.getApplication());
        CompletableFuture<Settings> fresh = new CompletableFuture<>();
        viewModel.fetchSettings(callback(fresh));
        assertEquals(0, fresh.get(60, TimeUnit.SECONDS).getSettingList().size());

        CompletableFuture<Settings> saved = new CompletableFuture<>();
        viewModel.updateSettings(true, false, "settings", callback(saved));
        saved.get(60, TimeUnit.SECONDS);

        CompletableFuture<Settings> read = new CompletableFuture<>();
        viewModel.fetchSettings(callback(read));
        Map<String, String> values = new HashMap<>();
        for (Settings.Setting s : read.get(60, TimeUnit.SECONDS).getSettingList()) values.put(s.getName(), s.getValue());
        assertEquals("true", values.get("email_enabled"));
        assertEquals("false", values.get("push_enabled"));
    }
}
