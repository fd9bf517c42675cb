package com.zenrivio.activities.identity.dialogs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavevex.suite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppHibernationSettingDialogTest {

    public static class Host extends Fragment implements AppHibernationSettingDialog.DialogListener {
        boolean closed;
        @Override public void onSettingsOpened() { }
        @Override public void onClosed() { closed = true; }
    }

    @Test
    public void theDialogShownWhenTheScreenTurnsStillAnswersItsFragment() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Host host = new Host();
        controller.get().getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        AppHibernationSettingDialog.Companion.show11(host.getChildFragmentManager(), host);
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Host again = (Host) controller.get().getSupportFragmentManager().findFragmentByTag("host");
        AppHibernationSettingDialog dialog = (AppHibernationSettingDialog)
                again.getChildFragmentManager().getFragments().get(0);
        dialog.getDialog().findViewById(R.id.closeButton).performClick();
        assertTrue(again.closed);
    }
}
