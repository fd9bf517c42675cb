package com.renratro.android.pss.longlasting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pubnub.api.Pubnub;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.psscore.communication.pubnub.PubnubMessageBus;
import com.renratro.android.psscore.communication.pubnub.PubnubMessagePackager;
import com.renratro.android.psscore.communication.pubnub.SplittedPubnubMessage;
import com.renratro.android.pss.remote.AlertDialogBroadcastReceiver;
import com.renratro.android.pss.ui.AlertDialogActivity;
import com.renratro.android.servicecommon.ama.service.AmaFlowService;
import com.renratro.android.stub.AccountServer;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.communication.MessageBus;
import com.renratro.psscore.utils.Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class LongLastingServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The started service fetches the channel keys from the website, subscribes to the anonymous
     * id's channel, and a dialog request published there (in fragments) opens the dialog screen.
     */
    @Test
    public void aDialogRequestOnTheChannelOpensTheDialog() throws Exception
    {
        try (AccountServer website = AccountServer.start())
        {
            website.answer("/internal/pubnubconfiguration", "{\"PublishKey\":\"pub-1\",\"SubscribeKey\":\"sub-1\"}");
            Properties config = new Properties();
            config.setProperty("client_name", website.getUrl());
            ServiceLocator.getInstance().register(AmaFlowService.class, new AmaFlowService(AppSettings.getInstance(app), config, 0));
            String anonymousId = AppSettings.getInstance(app).getAnonymousId();

            LongLastingService service = Robolectric.buildService(LongLastingService.class,
                    new Intent(app, LongLastingService.class)).create().get();
            assertEquals(android.app.Service.START_STICKY, service.onStartCommand(new Intent(app, LongLastingService.class), 0, 1));

            DialogRequestMessage request = new DialogRequestMessage();
            request.AnonymousId = anonymousId;
            request.DialogType = "RemoteSession";
            request.HubName = "supportHub";
            request.NewChannelGroupName = "session-" + anonymousId;
            request.SignalRUrl = "https://signal.example/" + String.join("", Collections.nCopies(30, "session/"));
            MessageBus agent = new PubnubMessageBus(new Pubnub("pub-1", "sub-1", "", "", true));

            // The service subscribes on its own thread: the agent sends again until the dialog is up.
            Intent opened = null;
            for (int attempt = 0; opened == null && attempt < 240; attempt++)
            {
                if (service.messageBus != null && attempt % 10 == 5)
                {
                    agent.publish(anonymousId, request, new Callback<MessageBus.PublishResult>()
                    {
                        @Override
                        public void run(MessageBus.PublishResult input)
                        {
                        }
                    });
                }
                Thread.sleep(250);
                shadowOf(Looper.getMainLooper()).idle();
                opened = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull("the dialog screen opens", opened);
            assertEquals(AlertDialogActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("/internal/pubnubconfiguration", website.getRequests().get(0).path);

            // The answer comes back to the request's receiver, which goes once it has it.
            String answerAction = opened.getStringExtra("CallerReceiverIntentIdentifier");
            assertEquals(1, answerReceivers(answerAction));
            Robolectric.buildActivity(AlertDialogActivity.class, opened).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Support", shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, answerReceivers(answerAction));
            service.onDestroy();
        }
    }

    private int answerReceivers(String action)
    {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
        {
            if (wrapper.getBroadcastReceiver() instanceof AlertDialogBroadcastReceiver && wrapper.getIntentFilter().hasAction(action))
            {
                count++;
            }
        }
        return count;
    }

    /** A message goes out in fragments of 300 characters of its JSON, joined back in their order. */
    @Test
    public void theMessageTravelsInFragmentsOf300Characters()
    {
        DialogRequestMessage request = new DialogRequestMessage();
        request.SignalRUrl = String.join("", Collections.nCopies(650, "x"));
        PubnubMessagePackager packager = new PubnubMessagePackager();
        List<SplittedPubnubMessage> fragments = packager.pack(request, "m1");
        assertEquals(3, fragments.size());
        assertEquals(300, fragments.get(0).Data.length());
        assertEquals(300, fragments.get(1).Data.length());
        assertTrue(fragments.get(2).Data.length() < 300);
        List<SplittedPubnubMessage> arrived = new ArrayList<>(fragments);
        Collections.reverse(arrived);
        assertEquals(request.SignalRUrl, packager.unpack(arrived, DialogRequestMessage.class).SignalRUrl);
    }
}
