package com.zenrivio.activities.identity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.quavevex.suite.R;
import com.zenrivio.activities.identity.additionalelements.add.DWAddPhoneNumberFragment;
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
public class PhoneOTPVerificationActivityTest extends OtpScreenTestBase {
    @Test
    public void anAddedPhoneIsVerifiedWithTheCodeSentToIt() throws Exception {
        // The add-phone dialog asks for a code for the number and opens the phone code screen with its transaction.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DWAddPhoneNumberFragment.Companion.show(host.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        View add = host.getSupportFragmentManager().getFragments().get(0).getView();
        ((EditText) add.findViewById(R.id.phoneEditText)).setText("15551234567");
        ((EditText) add.findViewById(R.id.phoneLabelEditText)).setText("Mobile");
        add.findViewById(R.id.saveAddPhoneButton).performClick();
        Intent codeScreen = null;
        for (int i = 0; i < 2400 && codeScreen == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            codeScreen = shadowOf(app).getNextStartedActivity();
            Thread.sleep(25);
        }
        assertNotNull(codeScreen);
        assertEquals(PhoneOTPVerificationActivity.class.getName(), codeScreen.getComponent().getClassName());

        // The code that was sent adds the phone and closes the screen with success.
        PhoneOTPVerificationActivity screen = Robolectric.buildActivity(
                PhoneOTPVerificationActivity.class, codeScreen).setup().get();
        ((EditText) screen.findViewById(R.id.number_et)).setText(
                server.sentCode(codeScreen.getStringExtra("key_transactionId")));
        screen.findViewById(R.id.otpVerify).performClick();
        for (int i = 0; i < 2400 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
