package com.zenrivio.activities.identity.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;
import com.zenrivio.activities.identity.fragments.DWBreachHistoryFragment;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Answers;
import com.zenrivio.identity.testing.Online;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class BreachHistoryActivityTest {
    private DwsStubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new DwsStubServer(18089);
        server.addRecords(new StringReader("[{\"value\":\"ann@example.org\",\"breachRefId\":\"b1\",\"site\":\"shop.example\","
                + "\"title\":\"Shop\",\"breachDate\":\"2024-03-01\"},"
                + "{\"value\":\"ann@example.org\",\"breachRefId\":\"b2\",\"site\":\"apps.example\","
                + "\"title\":\"Apps\",\"breachDate\":\"2025-06-01\"}]"));
        server.start();
        app = RuntimeEnvironment.getApplication();
        Online.set(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static RecyclerView listOf(BreachHistoryActivity screen, int rows) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.breachRecyclerView);
        for (int i = 0; i < 2400 && list.getAdapter().getItemCount() != rows; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(rows, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    @Test
    public void theHistoryListsTheMonitoredEmailsBreachesNewestFirstFiltersThemAndOpensOne() throws Exception {
        // ann's email is monitored: added to the vault with the code sent to it.
        Answers.monitorEmail(server, app, "ann@example.org");

        // The history screen gets its ViewModel factory through the app's injector.
        BreachHistoryActivity screen = Robolectric.buildActivity(BreachHistoryActivity.class,
                QuaveVexIntents.IDENTITY_BREACH_HISTORY_ACTIVITY.getIntentObj(app)).setup().get();
        RecyclerView list = listOf(screen, 2);
        assertEquals("Apps", ((TextView) list.getChildAt(0).findViewById(R.id.breach_item_title)).getText().toString());

        // The filter keeps the breaches of the chosen kind of item only.
        DWBreachHistoryFragment history = (DWBreachHistoryFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.breachHistoryContainer);
        history.onElementSelected(app.getString(R.string.identity_protection_phone_number));
        history.onApply();
        listOf(screen, 0);
        history.onElementSelected(app.getString(R.string.identity_protection_email));
        history.onApply();
        list = listOf(screen, 2);

        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Shop", ((TextView) screen.findViewById(R.id.breachTitle)).getText().toString());
        assertEquals(app.getResources().getStringArray(R.array.breach_addressed_steps_email).length,
                ((android.view.ViewGroup) screen.findViewById(R.id.stepsContainer)).getChildCount());
    }

    @Test
    public void aRecreatedHistoryScreenShowsOneHistory() throws Exception {
        Answers.monitorEmail(server, app, "ann@example.org");
        org.robolectric.android.controller.ActivityController<BreachHistoryActivity> controller =
                Robolectric.buildActivity(BreachHistoryActivity.class,
                        QuaveVexIntents.IDENTITY_BREACH_HISTORY_ACTIVITY.getIntentObj(app)).setup();
        listOf(controller.get(), 2);

        // Turned like a device is turned: the screen is created again from its saved state.
        BreachHistoryActivity screen = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DWBreachHistoryFragment).count());
    }
}
