package com.zenrivio.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.zenrivio.framework.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class OnlineHelpTest {
    @Test
    public void helpScreenOpensThePreparedHelpPageAtTheFeatureAnchor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HelpTextLoader loader = new HelpTextLoader(context);
        String path = loader.prepareHelpFile("help_contextual_sa_wp.xml", "contextual-feature-sa-desc", "body{color:#000;}");
        String page = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        assertTrue(page.contains("<style>body{color:#000;}</style>"));
        assertTrue(page.contains("<p id=\"ws\"><b>Web Security</b>"));
        assertEquals("", loader.loadText("help_contextual_sa_wp.xml", "no-such-text"));

        Intent intent = new Intent(context, OnlineHelp.class)
                .putExtra("HELP_CONTEXT", "SA");
        OnlineHelp activity = Robolectric.buildActivity(OnlineHelp.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.helpWebView);
        assertEquals("file://" + path + "#ws", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aHelpIntentNamingNoFeatureOpensThePageWithoutTheEarlierAnchor() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<OnlineHelp> controller = Robolectric.buildActivity(OnlineHelp.class,
                new Intent(context, OnlineHelp.class).putExtra("HELP_CONTEXT", "SA")).setup();
        controller.newIntent(new Intent(context, OnlineHelp.class).putExtra("source", "menu"));
        WebView web = controller.get().findViewById(R.id.helpWebView);
        assertEquals("file://" + new HelpTextLoader(context).getHelpFilePath(), shadowOf(web).getLastLoadedUrl());
    }
}
