package com.zenrivio.activities.identity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.quavevex.suite.R;
import com.zenrivio.activities.identity.dialogs.AddEmailDialog;
import com.zenrivio.activities.identity.fragments.DarkWebVerificationFragment;
import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.identity.testing.Online;
import com.zenrivio.identity.ui.data.NetworkResponse;
import com.zenrivio.identity.ui.viewmodel.DarkWebViewModel;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.sdk.dws.otp.OTPService;
import com.zenrivio.wsstorage.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OTPVerificationActivityTest extends OtpScreenTestBase {
    @Test
    public void anAddedEmailIsConfirmedWithTheCodeSentToIt() throws Exception {
        // The add-email dialog keeps the new email in the vault and sends its code screen's action,
        // which this screen takes.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AddEmailDialog add = new AddEmailDialog();
        add.show(host.getSupportFragmentManager(), "add");
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) add.getView().findViewById(R.id.emailEditText)).setText("erin@example.org");
        add.getView().findViewById(R.id.saveAddEmailButton).performClick();
        Intent codeScreen = nextStarted();
        ResolveInfo taker = app.getPackageManager().resolveActivity(codeScreen, 0);
        assertEquals(OTPVerificationActivity.class.getName(), taker.activityInfo.name);

        // The screen hosts the code fragment for the stored email, which asks the server for a code.
        OTPVerificationActivity screen = Robolectric.buildActivity(OTPVerificationActivity.class, codeScreen)
                .setup().get();
        Fragment hosted = screen.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(hosted instanceof DarkWebVerificationFragment);
        DarkWebViewModel codes = new ViewModelProvider(hosted).get(DarkWebViewModel.class);
        NetworkResponse<OTPService.RequestOTPResponse> sent = null;
        for (int i = 0; i < 2400 && (sent == null || sent.getData() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sent = codes.requestOtpResponse().getValue();
            Thread.sleep(25);
        }
        String code = server.sentCode(sent.getData().getTransactionKey());

        // The code that was sent confirms the email and closes the screen with success.
        ((EditText) screen.findViewById(R.id.number_et)).setText(code);
        screen.findViewById(R.id.otpVerify).performClick();
        for (int i = 0; i < 2400 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(IdentityStorage.getInstance(app).isEmailAdded());
    }

    @Test
    public void withoutAStoredEmailNoCodeIsAskedFor() {
        IdentityStorage.getInstance(app).setCurrentMailAddress("");
        OTPVerificationActivity screen = Robolectric.buildActivity(OTPVerificationActivity.class,
                new Intent("com.zenrivio.identity.otp_verification")).setup().get();
        assertNull(screen.getSupportFragmentManager().findFragmentById(R.id.main_content));
    }
}
