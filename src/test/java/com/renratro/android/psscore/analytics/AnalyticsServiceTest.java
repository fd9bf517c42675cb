package com.renratro.android.psscore.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renratro.android.psscore.persistence.PersistenceService;
import com.renratro.android.stub.AccountServer;
import com.renratro.psscore.analytics.AnalyticsContext;
import com.renratro.psscore.chain.ReportRegistry;
import com.renratro.psscore.utils.ConfigurationManager;
import com.renratro.psscore.utils.ConfigurationProvider;
import com.zenrivio.testing.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest
{
    /** Each event goes as its flag says: realtime now, batch from disk later, off never. */
    @Test
    public void eventsAreSentNowLaterOrNeverByTheirFlag() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        final Map<String, Object> flags = new HashMap<String, Object>();
        flags.put("enableandroidanalytics", true);
        flags.put("analyticevent_home_open", "realtime");
        flags.put("analyticevent_home_tap", "batch");
        flags.put("analyticevent_home_hidden", "off");
        // These flags, in place of the program's configuration file (which turns analytics off).
        ConfigurationManager.getInstance().clearProviders();
        ConfigurationManager.getInstance().addProvider(new ConfigurationProvider()
        {
            @Override public Object get(String key) { return flags.get(key.toLowerCase()); }
            @Override public void refresh() { }
            @Override public void refreshSynchronously() { }
        });
        try (AccountServer server = AccountServer.start())
        {
            ReportRegistry.register("analytics", new AnalyticsTaskProcessor(server.getUrl() + "/analytics"));
            Analytics.Instance.init(app, new AnalyticsContext(), new AnalyticsWriter(app, "analytics"));
            shadowOf(app).clearStartedServices();
            for (String event : new String[] {"Open", "Tap", "Hidden"})
            {
                Analytics.Instance.createDispatcher("Home").dispatch(event);
            }
            for (Intent sent; (sent = StartedServices.next(app, AnalyticsService.class)) != null; )
            {
                Robolectric.buildIntentService(AnalyticsService.class, sent).handleIntent();
            }
            assertEquals(List.of("Open"), posted(server));

            Robolectric.buildIntentService(PersistenceService.class, new Intent(app, PersistenceService.class)).handleIntent();
            assertEquals(List.of("Open", "Tap"), posted(server));
        }
    }

    private static List<String> posted(AccountServer server)
    {
        return server.getRequests().stream().filter(r -> r.path.equals("/analytics"))
                .map(r -> r.body.replaceAll(".*\"Name\":\"(\\w+)\".*", "$1")).collect(Collectors.toList());
    }
}
