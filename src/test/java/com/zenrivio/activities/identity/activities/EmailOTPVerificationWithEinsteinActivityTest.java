package com.zenrivio.activities.identity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;
import com.zenrivio.activities.identity.additionalelements.add.DWAddEmailFragment;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.wsstorage.SettingsStore;
import com.zenrivio.registration.storage.RegistrationStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailOTPVerificationWithEinsteinActivityTest extends OtpScreenTestBase {
    @Test
    public void anAddedEmailIsVerifiedWithTheCodeSentToItAndAWrongCodeGoesToTheErrorScreen() throws Exception {
        // The add-email dialog asks for a code for the email and opens the code screen with its transaction.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DWAddEmailFragment.Companion.show(host.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        DWAddEmailFragment add = (DWAddEmailFragment) host.getSupportFragmentManager().getFragments().get(0);
        add.getEmailEditText().setText("dana@example.org");
        add.getView().findViewById(R.id.saveAddEmailButton).performClick();
        Intent codeScreen = nextStarted();
        assertEquals(QuaveVexIntents.EMAIL_OTP_VERIFICATION_WITH_EINSTEIN_ACTIVITY.toString(), codeScreen.getAction());
        String transaction = codeScreen.getStringExtra("key_transactionId");

        EmailOTPVerificationWithEinsteinActivity screen = Robolectric.buildActivity(
                EmailOTPVerificationWithEinsteinActivity.class, codeScreen).setup().get();
        EditText code = screen.findViewById(R.id.number_et);

        // A code the server did not send is refused: the code error screen opens.
        String sent = server.sentCode(transaction);
        code.setText(sent.equals("000000") ? "111111" : "000000");
        screen.findViewById(R.id.otpVerify).performClick();
        Intent error = nextStarted();
        assertEquals(QuaveVexIntents.IDENTITY_OTP_ERROR_ACTIVITY.toString(), error.getAction());

        // The code that was sent adds the email to the monitored items and closes the screen with success.
        code.setText(sent);
        screen.findViewById(R.id.otpVerify).performClick();
        for (int i = 0; i < 2400 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
