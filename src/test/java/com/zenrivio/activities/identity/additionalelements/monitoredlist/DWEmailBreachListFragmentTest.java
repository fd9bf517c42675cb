/*
 * Tests the email breach list reached from the overview, and the change-primary dialog opened from
 * it. Two emails are monitored, and only the primary one has a stub breach record. The test opens
 * the email kind, then the primary email, and checks that the header marks it as primary. It then
 * picks the other email in the dialog, saves, and confirms. It waits until storage and the header
 * both show the other email as primary.
 */
package com.zenrivio.activities.identity.additionalelements.monitoredlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quavevex.suite.R;
import com.zenrivio.activities.identity.activities.IdentityOverviewActivity;
import com.zenrivio.activities.identity.dialogs.ChangePrimaryEmailDialog;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Answers;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.identity.utils.storage.IdentityStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class DWEmailBreachListFragmentTest {
    /**
     * Only PRIMARY has a stub record, so its breach list holds exactly one entry, while OTHER has
     * none.
     */
    private static final String PRIMARY = "first@example.org";
    private static final String OTHER = "second@example.org";
    private DwsStubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new DwsStubServer(18089);
        server.addRecords(new StringReader("[{\"value\":\"" + PRIMARY + "\",\"breachRefId\":\"e1\",\"site\":\"shop.example\","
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
    public void thePrimaryEmailOfTheOverviewListsItsBreachesAndHandsThePrimaryOn() throws Exception {
        Answers.monitorEmail(server, app, PRIMARY);
        Answers.monitorEmail(server, app, OTHER);
        // The primary is set in storage after both emails are monitored, so the overview starts
        // with PRIMARY marked.
        IdentityStorage.getInstance(app).setPrimaryEmail(PRIMARY);

        // From the overview's monitored-info tab, the email list, then the primary email.
        IdentityOverviewActivity host = Answers.monitoredInfo(app);
        RecyclerView kinds = host.findViewById(R.id.emailRecyclerView);
        Answers.row(kinds, app.getString(R.string.identity_protection_email)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView emails = host.findViewById(R.id.recyclerView);
        // Both monitored emails must be in the list before a row is picked by its text.
        Answers.idleUntil(() -> emails.getAdapter().getItemCount() == 2);
        Answers.layout(emails);
        Answers.row(emails, PRIMARY).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.identityOverviewContainer);
        DWEmailBreachListFragment breaches = (DWEmailBreachListFragment) shown;
        RecyclerView list = host.findViewById(R.id.rvBreachList);
        Answers.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        TextView header = host.findViewById(R.id.tvHeader);
        // The header is the email followed by a space and the email_primary string.
        assertEquals(PRIMARY + " " + app.getString(R.string.email_primary), header.getText().toString());

        // Change primary: the other email, saved and confirmed, becomes the primary one.
        host.findViewById(R.id.changeEmailButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is a child of the breach fragment, the only child at this point.
        ChangePrimaryEmailDialog change = (ChangePrimaryEmailDialog) breaches.getChildFragmentManager().getFragments().get(0);
        Spinner choice = change.getDialog().findViewById(R.id.chooseEmailFromList);
        // The spinner offers both monitored emails.
        assertEquals(2, choice.getAdapter().getCount());
        // The order of the spinner entries is not fixed here, so the index of OTHER is chosen by
        // checking entry 0.
        choice.setSelection(choice.getAdapter().getItem(0).equals(OTHER) ? 0 : 1);
        shadowOf(Looper.getMainLooper()).idle();
        change.getDialog().findViewById(R.id.savePrimaryEmailButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving opens a confirm dialog as a child of the change dialog, and its primary button
        // applies the change.
        DialogFragment confirm = (DialogFragment) change.getChildFragmentManager().getFragments().get(0);
        confirm.getDialog().findViewById(R.id.btnPrimary).performClick();
        // The storage update is asynchronous, so the test waits for the new primary before
        // asserting it.
        Answers.idleUntil(() -> OTHER.equals(IdentityStorage.getInstance(app).getPrimaryEmail()));
        assertEquals(OTHER, IdentityStorage.getInstance(app).getPrimaryEmail());
        // The header view is the one captured earlier, so the test checks that the same view
        // updates in place to the new primary.
        Answers.idleUntil(() -> header.getText().toString().startsWith(OTHER));
        assertEquals(OTHER + " " + app.getString(R.string.email_primary), header.getText().toString());
    }
}
