package com.zenrivio.activities.identity.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.data.repository.OTPFlow;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.identity.utils.storage.IdentityStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddEmailDialogTest {
    private DwsStubServer server;

    @Before
    public void setUp() throws Exception {
        server = new DwsStubServer(18089);
        server.start();
        Online.set(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anAddedEmailGoesToTheVaultThenToItsCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AddEmailDialog dialog = new AddEmailDialog();
        dialog.show(host.getSupportFragmentManager(), "add");
        shadowOf(Looper.getMainLooper()).idle();

        EditText field = dialog.getView().findViewById(R.id.emailEditText);
        field.setText("not an email");
        dialog.getView().findViewById(R.id.saveAddEmailButton).performClick();
        assertEquals(app.getString(R.string.idtp_invalid_email_address_text),
                ((android.widget.TextView) dialog.getView().findViewById(R.id.invalidEmailAddress)).getText().toString());

        field.setText("bob@example.org");
        dialog.getView().findViewById(R.id.saveAddEmailButton).performClick();
        Intent next = null;
        for (int i = 0; i < 2400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            Thread.sleep(25);
        }
        assertNotNull(next);
        assertEquals(QuaveVexIntents.OTP_VERIFICATION_ACTIVITY.toString(), next.getAction());
        IdentityStorage storage = IdentityStorage.getInstance(app);
        assertEquals("bob@example.org", storage.getCurrentMailAddress());
        assertEquals(OTPFlow.ADD_ASSET.getValue(), storage.getOtpFlow());
        assertFalse(storage.getAssetPublicId().isEmpty());
    }
}
