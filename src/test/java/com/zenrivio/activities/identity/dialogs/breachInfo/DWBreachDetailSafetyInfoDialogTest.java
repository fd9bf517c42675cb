package com.zenrivio.activities.identity.dialogs.breachInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.quavevex.suite.R;
import com.zenrivio.dws.einstein.data.AssetType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DWBreachDetailSafetyInfoDialogTest {
    @Test
    public void thePhoneTipsEndWithThePhoneText() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DWBreachDetailSafetyInfoDialog.Companion.show(host.getSupportFragmentManager(), AssetType.PHONE.getValue());
        shadowOf(Looper.getMainLooper()).idle();
        DWBreachDetailSafetyInfoDialog tips = (DWBreachDetailSafetyInfoDialog) host.getSupportFragmentManager()
                .findFragmentByTag(DWBreachDetailSafetyInfoDialog.class.getName());
        assertEquals(host.getString(R.string.breach_detail_safety_bottom_desc_phone_number),
                tips.getBinding().bottomDescription.getText().toString());
    }
}
