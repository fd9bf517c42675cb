/*
 * Fills the two preference files the chat configuration reads and checks that the chat page's
 * configuration bridge returns the chat address, the channel and the phone number from them. It
 * then checks that the other bridge's close call reaches the delegate set on it.
 */
package com.renratro.android.mts.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatBridgesTest
{
    /** The chat page reads its configuration from the bridge and closes the chat through the other. */
    @Test
    public void chatPageGetsItsSettingsAndClosesTheChat()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The chat address and channel are kept in one preference file, the phone number in
        // another.
        app.getSharedPreferences("analytics_tracker", Context.MODE_PRIVATE).edit()
                .putString("chat_url", "https://chat.example/support").putString("channel", "care").commit();
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("phonenumber", "5551234567").commit();
        ChatConfigurationWebviewInterface config = new ChatConfigurationWebviewInterface(app);
        assertEquals("https://chat.example/support", config.Url());
        assertEquals("care", config.Channel());
        // The number comes from the "phonenumber" setting in app_settings.
        assertEquals("5551234567", config.Mdn());

        // A one-element array lets the lambda record the call, since a captured local must stay
        // final.
        final boolean[] closed = {false};
        ChatNativeDelegate bridge = new ChatNativeDelegate();
        bridge.setDelegate(() -> closed[0] = true);
        // closeChat is expected to call the delegate given just above, and nothing else here calls
        // it.
        bridge.closeChat();
        assertTrue(closed[0]);
    }
}
