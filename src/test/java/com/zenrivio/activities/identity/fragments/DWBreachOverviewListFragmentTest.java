package com.zenrivio.activities.identity.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quavevex.suite.R;
import com.zenrivio.activities.identity.additionalelements.assetlist.DWIndividualBreachDetailsFragment;
import com.zenrivio.activities.identity.additionalelements.assetlist.EmailBreachDetailsFragment;
import com.zenrivio.activities.identity.dialogs.breachInfo.DWBreachDetailSafetyInfoDialog;
import com.zenrivio.dws.einstein.data.BreachStatus;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Answers;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.identity.ui.viewmodel.BreachViewModel2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class DWBreachOverviewListFragmentTest {
    private DwsStubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new DwsStubServer(18089);
        server.addRecords(new StringReader("[{\"value\":\"ann@example.org\",\"breachRefId\":\"b1\",\"site\":\"shop.example\","
                + "\"title\":\"Shop\",\"breachDate\":\"2024-03-01\"},"
                + "{\"value\":\"ann@example.org\",\"breachRefId\":\"b2\",\"site\":\"apps.example\","
                + "\"title\":\"Apps\",\"breachDate\":\"2025-06-01\",\"password\":\"x\"}]"));
        server.start();
        app = RuntimeEnvironment.getApplication();
        Online.set(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The overview's breach tab in the overview's container of a new host screen. */
    private static FragmentActivity showOverview(ActivityController<FragmentActivity> controller) {
        FragmentActivity host = controller.get();
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.identityOverviewContainer);
        host.setContentView(container);
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.identityOverviewContainer, DWBreachOverviewListFragment.Companion.create()).commitNow();
        return host;
    }

    @Test
    public void aBreachOfTheOverviewOpensItsDetailsAndIsMarkedResolved() throws Exception {
        Answers.monitorEmail(server, app, "ann@example.org");

        FragmentActivity host = showOverview(Robolectric.buildActivity(FragmentActivity.class).setup());
        RecyclerView list = host.findViewById(R.id.breachRecyclerView);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);

        // The newest breach is of an email: its details load and show what it exposed.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.identityOverviewContainer);
        EmailBreachDetailsFragment details = (EmailBreachDetailsFragment) shown;
        idleUntil(() -> details.getDwsBreachInfo() != null);
        assertEquals("Apps", ((TextView) host.findViewById(R.id.breachName)).getText().toString());
        assertEquals(View.VISIBLE, host.findViewById(R.id.passwordSection).getVisibility());

        // Its safety tips are those for emails.
        host.findViewById(R.id.safetyInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DWBreachDetailSafetyInfoDialog tips = (DWBreachDetailSafetyInfoDialog) details.getChildFragmentManager()
                .findFragmentByTag(DWBreachDetailSafetyInfoDialog.class.getName());
        assertEquals(app.getResources().getStringArray(R.array.breach_detail_safety_desc_email).length,
                tips.getBinding().descriptionContainer.getChildCount());
        tips.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Marking it resolved stores its new status on the server and asks whether that helped.
        host.findViewById(R.id.remediateButton).performClick();
        idleUntil(() -> details.getChildFragmentManager().findFragmentByTag(DWIndividualBreachDetailsFragment.Companion.getTAG()) != null);
        assertNotNull(details.getChildFragmentManager().findFragmentByTag(DWIndividualBreachDetailsFragment.Companion.getTAG()));
        BreachViewModel2 breaches = new BreachViewModel2(app);
        java.util.ArrayList<com.zenrivio.dws.einstein.data.breachhistory.BreachInfo> now =
                Answers.next(breaches.getRecentBreaches(), breaches::loadBreaches);
        assertEquals(BreachStatus.ACTED.ordinal(), now.get(0).getStatus());
    }

    @Test
    public void aBreachFoundOnALaterLoadHidesTheNoBreachesBanner() throws Exception {
        Answers.monitorEmail(server, app, "bob@example.org");

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity host = showOverview(controller);
        View banner = host.findViewById(R.id.greatNewNoBreachesFound);
        idleUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A breach of the email turns up; coming back to the screen loads it.
        server.addRecords(new StringReader("[{\"value\":\"bob@example.org\",\"breachRefId\":\"b3\","
                + "\"site\":\"news.example\",\"title\":\"News\",\"breachDate\":\"2025-01-01\"}]"));
        controller.pause().resume();
        RecyclerView list = host.findViewById(R.id.breachRecyclerView);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, banner.getVisibility());
    }
}
