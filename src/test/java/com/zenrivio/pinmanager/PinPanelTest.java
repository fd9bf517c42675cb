package com.zenrivio.pinmanager;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PIN keyboards: delete takes the last digit, and a configuration change rebuilds the panel once. */
@RunWith(RobolectricTestRunner.class)
public class PinPanelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deleteOnAPlainTextViewRemovesTheLastDigit() {
        DigitInputPanel panel = new DigitInputPanel(app);
        TextView target = new TextView(app);
        target.setText("123");
        panel.setTextView(target);
        panel.onRelease(Keyboard.KEYCODE_DELETE);
        assertEquals("12", target.getText().toString());
    }

    @Test
    public void aConfigurationChangeLeavesOneTextFieldAndKeyboard() {
        PinPanel panel = new PinPanel(app);
        panel.onFinishInflate();
        panel.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals(1, panel.getChildCount());
    }
}
