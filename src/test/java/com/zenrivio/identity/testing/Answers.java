package com.zenrivio.identity.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.zenrivio.dws.einstein.data.AssetType;
import com.zenrivio.dws.einstein.data.RequestOTPResponse;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.ui.viewmodel.AssetViewModel;

/** Waits for the stand-in servers' answers as the app's LiveData hands them on. */
public final class Answers {
    private Answers() {
    }

    /** The value data holds after call, once it has changed. */
    public static <T> T next(LiveData<T> data, Runnable call) throws InterruptedException {
        T before = data.getValue();
        call.run();
        for (int i = 0; i < 200 && data.getValue() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return data.getValue();
    }

    /** Adds the email to the monitored items with the code the server sent for it. */
    public static void monitorEmail(DwsStubServer server, Application app, String email) throws InterruptedException {
        monitor(server, app, AssetType.EMAIL, email);
    }

    /** Adds the email or phone to the monitored items with the code the server sent for it. */
    public static void monitor(DwsStubServer server, Application app, AssetType type, String value)
            throws InterruptedException {
        AssetViewModel assets = new AssetViewModel(app);
        Bundle sent = next(assets.getStatusLiveData(), () -> assets.addAsset(type, value, null, null, null, null, null, null));
        String added = new Gson().fromJson(sent.getString("response"), RequestOTPResponse.class).getTransactionKey();
        next(assets.getStatusLiveData(), () -> assets.addAsset(type, value, null, null, null, null,
                added, server.sentCode(added)));
    }

    /** Runs the main looper until done holds (five seconds at the most). */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
