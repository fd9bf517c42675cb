package com.zenrivio.pinmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.ixsarix.commands.WSCommandParser;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.pinmanager.resources.R;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PIN set by the settings' PIN entry is the one an SMS command takes; a change asks the current (or a valid temporary) PIN first. */
@RunWith(RobolectricTestRunner.class)
public class ChangePinActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity open(QuaveVexIntents action) {
        Intent intent = action.getIntentObj(app);
        assertEquals(ChangePinActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(ChangePinActivity.class, intent).setup().get();
    }

    private static String save(Activity screen, String current, String pin, String confirm) {
        ((TextView) screen.findViewById(R.id.current_pin)).setText(current);
        ((TextView) screen.findViewById(R.id.new_pin)).setText(pin);
        ((TextView) screen.findViewById(R.id.confirm_pin)).setText(confirm);
        screen.findViewById(R.id.save_pin).performClick();
        return ((TextView) screen.findViewById(R.id.pin_error)).getText().toString();
    }

    @Test
    public void theCreatedPinIsTheOneAnSmsCommandTakesAndAChangeNeedsTheCurrentOne() throws Exception {
        DataStorage.getInstance(app).setActivated(true);
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, System.currentTimeMillis(), true);

        Activity create = open(QuaveVexIntents.SHOW_CREATE_PIN);
        assertFalse(create.findViewById(R.id.current_pin).isShown());
        assertEquals("The two PINs are not the same.", save(create, "", "123456", "123465"));
        assertEquals("A PIN has 6 digits.", save(create, "", "1234", "1234"));
        assertFalse(create.isFinishing());
        save(create, "", "123456", "123456");
        assertTrue(create.isFinishing());
        assertEquals(ChangePinActivity.RESULT_PIN_SET, shadowOf(create).getResultCode());
        WSCommandParser.parseCommands(app, "lock 123456 Please call me", "+15551234567", true);

        Activity change = open(QuaveVexIntents.CHANGE_PIN);
        assertEquals("Wrong PIN.", save(change, "111111", "654321", "654321"));
        assertEquals(PINUtils.PIN_CHECK.CORRECT_PIN, PINUtils.verifyPin("123456"));
        save(change, "123456", "654321", "654321");
        assertTrue(change.isFinishing());
        assertEquals(PINUtils.PIN_CHECK.CORRECT_PIN, PINUtils.verifyPin("654321"));

        Activity fromTemp = Robolectric.buildActivity(ChangePinActivity.class, QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN
                .getIntentObj(app).putExtra(QuaveVexIntents.EXTRA_TEMP_PIN.toString(), "111111")).setup().get();
        assertEquals("Wrong PIN.", save(fromTemp, "111111", "222222", "222222"));
    }
}
