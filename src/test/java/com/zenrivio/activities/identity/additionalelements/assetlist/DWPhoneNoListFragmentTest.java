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

    @Test
    public void aMonitoredPhoneOfTheOverviewListsItsBreachesAndIsRemoved() throws Exception {
        Answers.monitor(server, app, AssetType.PHONE, PHONE);

        // From the overview's monitored-info tab (the limits of each kind), the phone list: the
        // phone with its breach count.
        IdentityOverviewActivity host = Answers.monitoredInfo(app);
        View phoneKind = Answers.row(host.findViewById(R.id.emailRecyclerView),
                app.getString(R.string.identity_protection_phone_number));
        assertEquals("1 of 3", ((TextView) phoneKind.findViewById(R.id.asset_item_breaches)).getText().toString());
        phoneKind.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView phones = host.findViewById(R.id.recyclerView);
        Answers.idleUntil(() -> phones.getAdapter().getItemCount() == 1);
        Answers.layout(phones);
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

    @Test
    public void cancellingTheRemovalKeepsThePhonesBreaches() throws Exception {
        Answers.monitor(server, app, AssetType.PHONE, PHONE);
        IdentityOverviewActivity host = Answers.monitoredInfo(app);
        Answers.row(host.findViewById(R.id.emailRecyclerView), app.getString(R.string.identity_protection_phone_number))
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView phones = host.findViewById(R.id.recyclerView);
        Answers.idleUntil(() -> phones.getAdapter().getItemCount() == 1);
        Answers.layout(phones);
        phones.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DWPhoneBreachListFragment breaches = (DWPhoneBreachListFragment) host.getSupportFragmentManager()
                .findFragmentById(R.id.identityOverviewContainer);

        // "No, cancel" closes the confirmation only: the phone's breaches stay shown.
        breaches.onOptionsItemSelected(new RoboMenuItem(R.id.asset_remove));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) breaches.getChildFragmentManager().getFragments().get(0);
        confirm.getDialog().findViewById(R.id.btnSecondary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.identityOverviewContainer)
                instanceof DWPhoneBreachListFragment);
    }
}
