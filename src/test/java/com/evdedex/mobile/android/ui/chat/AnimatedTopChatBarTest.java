package com.evdedex.mobile.android.ui.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.LinearLayout;

import com.evdedex.mobile.android.model.Branding;
import com.evdedex.mobile.android.service.chat.BrandingHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnimatedTopChatBarTest {

    /** An alert swapped in: the view before it, once slid out, leaves the bar, so only the alert stays in it. */
    @Test
    public void aViewSlidOutLeavesTheBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrandingHandler.setDemoAppBranding(new Branding("{\"engagement\":{\"branding_bar\":{\"notifications\":"
                + "{\"font\":{\"color\":\"#000000\",\"size\":14}},\"background\":{\"color\":\"#FFFFFF\"}}}}"));
        // The logo's own text and picture come from the chat session, which is not open here.
        AnimatedTopChatBar bar = new AnimatedTopChatBar(activity, activity) {
            @Override
            protected LinearLayout newLogoView() {
                return new LinearLayout(activity);
            }
        };
        activity.setContentView(bar);
        bar.animateInText("An agent joined");
        // The logo slides out and the alert in.
        ShadowLooper.idleMainLooper();
        assertEquals(1, bar.getChildCount());
        assertEquals(bar.currentView, bar.getChildAt(0));
    }
}
