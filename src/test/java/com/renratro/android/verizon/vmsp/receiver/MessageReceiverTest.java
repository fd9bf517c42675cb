package com.renratro.android.verizon.vmsp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.gaborcselle.persistent.PersistentQueue;
import com.renratro.android.alarm.activity.SoundAlarmActivity;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.service.ServerAction;
import com.renratro.android.common.service.SmsAckService;
import com.renratro.android.common.util.ServerActionUtil;
import com.renratro.android.locate.service.LocationService;
import com.renratro.android.lock.service.LockService;
import com.renratro.android.stub.AccountServer;
import com.renratro.android.verizon.vmsp.activity.PhoneLockedActivity;
import com.renratro.android.verizon.vmsp.activity.VerizonAlarmFinishedActivity;
import com.renratro.android.verizon.vmsp.activity.VerizonLockFinishedActivity;
import com.renratro.android.verizon.vmsp.service.MessageProcessorService;
import com.renratro.android.verizon.vms.R;
import com.zenrivio.testing.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest
{
    /** A text message carrying the keyword is queued as a server action; any other text is not. */
    @Test
    public void queuesTheCommandOfAKeywordMessage() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(app).setString("sms_keyword", "KEY");

        app.sendBroadcast(sms("Hello:42:lock"));
        app.sendBroadcast(sms("KEY:42:lock:1234"));
        shadowOf(Looper.getMainLooper()).idle();

        PersistentQueue<ServerAction> queue = ServerActionUtil.getQueue(app);
        assertEquals(1, queue.size());
        ServerAction action = queue.peek();
        assertEquals("42", action.getQueueId());
        assertEquals("lock", action.getCommand());
    }

    /**
     * The keyword is the one the account server hands the property exchange: a text message
     * carrying it is then queued as a server action.
     */
    @Test
    public void takesTheKeywordFromThePropertyExchange() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        try (AccountServer server = AccountServer.start())
        {
            server.answer("/core/api/v1/properties", "{\"properties\":{\"sms_keyword\":\"VMSP\",\"sms_short_code\":\"5555\"}}");
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                    .putString("persistent_server_url", server.getUrl()).commit();
            shadowOf(app).clearStartedServices();
            com.renratro.android.app.util.ActionCounter.performPropertyExchange(app);
            Robolectric.buildService(com.renratro.android.verizon.vmsp.service.PropertyExchangeSyncService.class,
                    StartedServices.next(app, com.renratro.android.verizon.vmsp.service.PropertyExchangeSyncService.class)).create().startCommand(0, 1);
            for (int i = 0; i < 600 && AppSettings.getInstance(app).getSmsKeyword() == null; i++)
            {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }

            app.sendBroadcast(sms("VMSP:9:gpsrefresh"));
            shadowOf(Looper.getMainLooper()).idle();

            PersistentQueue<ServerAction> queue = ServerActionUtil.getQueue(app);
            assertEquals(1, queue.size());
            assertEquals("gpsrefresh", queue.peek().getCommand());
        }
    }

    /**
     * A queued locate command runs in the message processor, which starts the locate service: the
     * fix goes to the account server and the command's ack ("gps=on") to the short code by text.
     */
    @Test
    public void runsALocateCommandAndTextsTheLocation() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        try (AccountServer server = AccountServer.start())
        {
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                    .putString("persistent_server_url", server.getUrl()).commit();
            AppSettings.getInstance(app).setString("sms_keyword", "KEY");
            AppSettings.getInstance(app).setString("sms_short_code", "12345");
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
            ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.5);
            fix.setLongitude(9.25);
            fix.setAccuracy(20f);
            fix.setTime(System.currentTimeMillis());

            app.sendBroadcast(sms("KEY:7:gpsrefresh"));
            shadowOf(Looper.getMainLooper()).idle();
            Intent processor = started(app, MessageProcessorService.class);
            Robolectric.buildService(MessageProcessorService.class, processor).create().startCommand(0, 1);
            assertTrue(ServerActionUtil.getQueue(app).isEmpty());

            Robolectric.buildService(LocationService.class, started(app, LocationService.class)).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + 60000;
            Intent ack = null;
            while (ack == null && System.currentTimeMillis() < end)
            {
                shadowOf(Looper.getMainLooper()).idle();
                locations.simulateLocation(fix);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                ack = shadowOf(app).peekNextStartedService();
                if (ack != null && (ack.getComponent() == null || !SmsAckService.class.getName().equals(ack.getComponent().getClassName())))
                {
                    shadowOf(app).getNextStartedService();
                    ack = null;
                }
            }
            assertTrue(server.getRequests().get(0).body, server.getRequests().get(0).body.contains("\"latitude\":\"48.5\""));
            assertTrue(server.getRequests().get(0).body.contains("\"locationType\":\"r\""));

            Robolectric.buildService(SmsAckService.class, started(app, SmsAckService.class)).create().startCommand(0, 1);
            idleAll();
            ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            assertEquals("12345", sent.getDestinationAddress());
            assertTrue(sent.getText(), sent.getText().startsWith("KEY:ACK:gpsrefresh:"));
            assertTrue(sent.getText(), sent.getText().endsWith(":gps=on"));
        }
    }

    /** An alarm command opens the alarm screen, which marks the alarm sounding until its stop button ends it and opens the finished screen. */
    @Test
    public void opensTheAlarmScreenForAnAlarmCommand() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(app).setString("sms_keyword", "KEY");

        app.sendBroadcast(sms("KEY:8:soundalert"));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MessageProcessorService.class, started(app, MessageProcessorService.class)).create().startCommand(0, 1);

        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(SoundAlarmActivity.class.getName(), alarm.getComponent().getClassName());
        ActivityController<SoundAlarmActivity> screen = Robolectric.buildActivity(SoundAlarmActivity.class, alarm).setup();
        assertEquals(0x100, AppSettings.getInstance(app).getPendingActions() & 0x100);

        screen.get().findViewById(R.id.alarm_sounding_stop_button).performClick();
        assertTrue(screen.get().isFinishing());
        assertEquals(0, AppSettings.getInstance(app).getPendingActions() & 0x100);
        screen.pause().stop().destroy();
        Intent finished = shadowOf(app).getNextStartedActivity();
        assertEquals(VerizonAlarmFinishedActivity.class.getName(), finished.getComponent().getClassName());
        Robolectric.buildActivity(VerizonAlarmFinishedActivity.class, finished).setup();
    }

    /** A lock command keeps the lock screen up until the account PIN is typed; a wrong PIN leaves it locked. */
    @Test
    public void locksTheDeviceUntilItsPinIsTyped() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);
        settings.setString("sms_keyword", "KEY");
        settings.setPin("2468");

        app.sendBroadcast(sms("KEY:9:lock"));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MessageProcessorService.class, started(app, MessageProcessorService.class)).create().startCommand(0, 1);
        Robolectric.buildService(LockService.class, started(app, LockService.class)).create().startCommand(0, 1);
        assertEquals(1, settings.getDeviceState() & 1);

        Intent lock = null;
        for (long end = System.currentTimeMillis() + 60000; lock == null && System.currentTimeMillis() < end; Thread.sleep(20))
        {
            shadowOf(Looper.getMainLooper()).idle();
            lock = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(PhoneLockedActivity.class.getName(), lock.getComponent().getClassName());
        ActivityController<PhoneLockedActivity> screen = Robolectric.buildActivity(PhoneLockedActivity.class, lock).setup();
        EditText pin = screen.get().findViewById(R.id.phone_lock_edit_text_pin);

        pin.setText("1111");
        screen.get().findViewById(R.id.phone_lock_unlock_button).performClick();
        idleUntil(screen, false);
        assertFalse(screen.get().isFinishing());
        assertEquals(1, settings.getDeviceState() & 1);

        pin.setText("2468");
        screen.get().findViewById(R.id.phone_lock_unlock_button).performClick();
        idleUntil(screen, true);
        assertTrue(screen.get().isFinishing());
        assertEquals(VerizonLockFinishedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        for (long end = System.currentTimeMillis() + 60000; (settings.getDeviceState() & 1) != 0 && System.currentTimeMillis() < end; )
        {
            Thread.sleep(20);
        }
        assertEquals(0, settings.getDeviceState() & 1);
        ServerActionUtil.AckDTO ack = null;
        for (PersistentQueue<ServerActionUtil.AckDTO> acks = ServerActionUtil.getAckQueue(app); !acks.isEmpty(); )
        {
            ack = acks.remove();
        }
        assertEquals("lock", ack.operation);
        assertEquals("COMPLETE", ack.status);
    }

    /**
     * Runs the main looper's due work and waits, up to 10 seconds each, for every other looper to
     * reach what was posted to it: a thread that an earlier test's program left blocked (a prefs
     * write that never comes) must not hold the test forever, as ShadowLooper.idle() would.
     */
    private static void idleAll() throws InterruptedException
    {
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper == Looper.getMainLooper())
            {
                shadowOf(looper).idle();
                continue;
            }
            CountDownLatch reached = new CountDownLatch(1);
            new Handler(looper).post(reached::countDown);
            reached.await(10, TimeUnit.SECONDS);
        }
    }

    /** Runs the screen's PIN check (a background task) until it answers. */
    private static void idleUntil(ActivityController<?> screen, boolean finishing) throws InterruptedException
    {
        for (int i = 0; i < 3000; i++)
        {
            Thread.sleep(20);
            idleAll();
            if (screen.get().isFinishing() == finishing && i > 5)
            {
                return;
            }
        }
    }

    /** A wipe command locks the device and wipes the SD card, answering with the progress of each category. */
    @Test
    public void wipesTheSdCardForAWipeCommand() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(app).setString("sms_keyword", "KEY");
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM");
        folder.mkdirs();
        new FileOutputStream(new File(folder, "a.jpg")).close();
        new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "notes.txt")).close();

        app.sendBroadcast(sms("KEY:10:wipe"));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MessageProcessorService.class, started(app, MessageProcessorService.class)).create().startCommand(0, 1);
        assertEquals(1, AppSettings.getInstance(app).getDeviceState() & 1);
        Intent wipe = started(app, com.renratro.android.verizon.vmsp.service.WipeService.class);
        org.robolectric.android.controller.ServiceController<com.renratro.android.verizon.vmsp.service.WipeService> service =
                Robolectric.buildService(com.renratro.android.verizon.vmsp.service.WipeService.class, wipe).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        for (long end = System.currentTimeMillis() + 60000; !shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end; )
        {
            Thread.sleep(20);
        }
        PersistentQueue<ServerActionUtil.AckDTO> acks = ServerActionUtil.getAckQueue(app);
        ServerActionUtil.AckDTO ack = acks.isEmpty() ? null : acks.remove();
        assertEquals("wipe", ack.operation);
        assertTrue(ack.content, ack.content.contains("files=2/2&#10;"));
        assertTrue(ack.content, ack.content.contains("folders=1/1&#10;"));
        assertTrue(ack.content, ack.content.contains("sms=0/0&#10;"));
        assertFalse(folder.exists());
        service.destroy();
    }

    /** The next start of the given service (other services the chain starts are passed over). */
    private static Intent started(Application app, Class<?> service)
    {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
        {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName()))
            {
                return intent;
            }
        }
        throw new AssertionError(service.getName() + " was not started");
    }

    /** An SMS_RECEIVED broadcast with one GSM SMS-DELIVER PDU (7-bit text) from +15550100. */
    private static Intent sms(String text)
    {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                  // no service centre
        pdu.write(0x04);                                  // SMS-DELIVER
        pdu.write(0x0B);                                  // 11 address digits
        pdu.write(0x91);                                  // international
        byte[] address = {0x51, 0x55, 0x05, 0x01, 0x00, (byte) 0xF0}; // 15550100000 swapped
        pdu.write(address, 0, address.length);
        pdu.write(0x00);                                  // protocol
        pdu.write(0x00);                                  // GSM 7-bit
        byte[] stamp = {0x62, 0x21, 0x51, 0x70, 0x00, 0x00, 0x00};
        pdu.write(stamp, 0, stamp.length);
        pdu.write(text.length());
        int bits = 0;
        int carry = 0;
        for (char c : text.toCharArray())
        {
            carry |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8)
            {
                pdu.write(carry & 0xFF);
                carry >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0)
        {
            pdu.write(carry & 0xFF);
        }
        return new Intent("android.provider.Telephony.SMS_RECEIVED").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
    }
}
