package com.zenrivio.identity.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.Gson;
import com.quavevex.suite.R;
import com.zenrivio.activities.identity.activities.IdentityOverviewActivity;
import com.zenrivio.dws.einstein.data.AssetType;
import com.zenrivio.dws.einstein.data.RequestOTPResponse;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.ui.viewmodel.AssetViewModel;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.SettingsStore;

import org.robolectric.Robolectric;

/** Waits for the stand-in servers' answers as the app's LiveData hands them on. */
public final class Answers {
    private Answers() {
    }

    /** The value data holds after call, once it has changed. */
    public static <T> T next(LiveData<T> data, Runnable call) throws InterruptedException {
        T before = data.getValue();
        call.run();
        for (int i = 0; i < 2400 && data.getValue() == before; i++) {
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

    /** Runs the main looper until done holds (a minute at the most). */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Lays the list out at a phone's size, so that its rows are there. */
    public static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }

    /** The row of the list whose value reads text, or null. */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView value = list.getChildAt(i).findViewById(R.id.asset_item_value);
            if (value.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The overview (onboarding done) on its monitored-info tab, its kinds laid out. */
    public static IdentityOverviewActivity monitoredInfo(Application app) throws InterruptedException {
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        IdentityOverviewActivity host = Robolectric.buildActivity(IdentityOverviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager2) host.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView kinds = host.findViewById(R.id.emailRecyclerView);
        idleUntil(() -> kinds.getAdapter() != null && kinds.getAdapter().getItemCount() > 1);
        layout(kinds);
        return host;
    }
}
