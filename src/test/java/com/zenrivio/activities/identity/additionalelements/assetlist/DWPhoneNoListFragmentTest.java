package com.zenrivio.activities.identity.additionalelements.assetlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quavevex.suite.R;
import com.zenrivio.activities.identity.activities.IdentityOverviewActivity;
import com.zenrivio.activities.identity.additionalelements.monitoredlist.DWPhoneBreachListFragment;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.SettingsStore;
import androidx.viewpager2.widget.ViewPager2;
import com.zenrivio.dws.einstein.data.AssetLimit;
import com.zenrivio.dws.einstein.data.AssetType;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Answers;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.identity.ui.viewmodel.AssetViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class DWPhoneNoListFragmentTest {
    private static final String PHONE = "15551234567";
    private DwsStubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new DwsStubServer(18089);
        server.addRecords(new StringReader("[{\"value\":\"" + PHONE + "\",\"breachRefId\":\"p1\",\"site\":\"shop.example\","
                + "\"title\":\"Shop\",\"breachDate\":\"2024-03-01\"}]"));
        server.start();
        app = RuntimeEnvironment.getApplication();
        Online.set(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }

    @Test
    public void aMonitoredPhoneOfTheOverviewListsItsBreachesAndIsRemoved() throws Exception {
        Answers.monitor(server, app, AssetType.PHONE, PHONE);

        // From the overview's monitored-info tab (the limits of each kind), the phone list: the
        // phone with its breach count.
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
        IdentityOverviewActivity host = Robolectric.buildActivity(IdentityOverviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager2) host.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView kinds = host.findViewById(R.id.emailRecyclerView);
        Answers.idleUntil(() -> kinds.getAdapter() != null && kinds.getAdapter().getItemCount() > 1);
        layout(kinds);
        View phoneKind = null;
        for (int i = 0; i < kinds.getChildCount(); i++) {
            TextView title = kinds.getChildAt(i).findViewById(R.id.asset_item_value);
            if (title.getText().toString().equals(app.getString(R.string.identity_protection_phone_number))) {
                phoneKind = kinds.getChildAt(i);
            }
        }
        assertEquals("1 of 3", ((TextView) phoneKind.findViewById(R.id.asset_item_breaches)).getText().toString());
        phoneKind.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView phones = host.findViewById(R.id.recyclerView);
        Answers.idleUntil(() -> phones.getAdapter().getItemCount() == 1);
        layout(phones);
        assertEquals("+1 " + PHONE, ((TextView) phones.getChildAt(0).findViewById(R.id.asset_item_value)).getText().toString());
        assertEquals("1 breach", ((TextView) phones.getChildAt(0).findViewById(R.id.asset_item_breaches)).getText().toString());
        assertEquals(View.GONE, host.findViewById(R.id.maxLimitText).getVisibility());

        // The phone opens its own breaches.
        phones.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.identityOverviewContainer);
        DWPhoneBreachListFragment breaches = (DWPhoneBreachListFragment) shown;
        RecyclerView list = host.findViewById(R.id.rvBreachList);
        Answers.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(PHONE, ((TextView) host.findViewById(R.id.tvHeader)).getText().toString());

        // Removing it (confirmed) deletes it from the vault and goes back to the list.
        breaches.onOptionsItemSelected(new RoboMenuItem(R.id.asset_remove));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) breaches.getChildFragmentManager().getFragments().get(0);
        confirm.getDialog().findViewById(R.id.btnPrimary).performClick();
        Answers.idleUntil(() -> host.getSupportFragmentManager().findFragmentById(R.id.identityOverviewContainer)
                instanceof DWPhoneNoListFragment);
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.identityOverviewContainer)
                instanceof DWPhoneNoListFragment);
        AssetViewModel assets = new AssetViewModel(app);
        Bundle left = Answers.next(assets.getAssetResponse(), () -> assets.fetchAssets(true, AssetType.PHONE));
        assertFalse(left.getString("response").contains(PHONE));
    }
}
