package com.ixsarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.zenrivio.command.CommandManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.WSCommandFactory;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.stub.CommandServerStub;
import com.zenrivio.fw.ws.CommandMessagingObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A command from the command server, in the heartbeat's answer or pushed, runs and is acked.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatCommandsTest {
    private final CommandServerStub server = new CommandServerStub();

    @After
    public void tearDown() {
        server.stop();
    }

    /** The command factory as the framework's list makes it, for this test's application. */
    @Before
    public void registerCommands() {
        CommandManager.registerFactory(new WSCommandFactory(RuntimeEnvironment.getApplication(), null));
    }

    @Test
    public void lockQueuedOnTheServerArrivesWithTheHeartbeatLocksAndIsAcked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = server.start(0);
        ConfigManager config = ConfigManager.getInstance(app);
        config.setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL, "http://127.0.0.1:" + port + "/");
        config.setLicenseInfo(3, System.currentTimeMillis() + 86400000L, System.currentTimeMillis(), false);
        DataStorage.getInstance(app).setActivated(true);
        server.queue("lk -m Call~me -a 0");

        HeartBeatTask.send(app);

        List<String> received = waitFor(2);
        assertTrue(received.get(0), received.get(0).startsWith("hb"));
        assertEquals("lk -y 1", received.get(1));
        Intent lock = shadowOf(app).getNextStartedService();
        while (lock != null && !"com.ixsarix.lk_command".equals(lock.getAction())) {
            lock = shadowOf(app).getNextStartedService();
        }
        assertEquals("Call-me", lock.getStringExtra("m"));
        assertTrue(DataStorage.getInstance(app).isDeviceLocked());
    }

    @Test
    public void pushedLockRunsAndIsAcked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = server.start(0);
        ConfigManager config = ConfigManager.getInstance(app);
        config.setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL, "http://127.0.0.1:" + port + "/");
        config.setLicenseInfo(3, System.currentTimeMillis() + 86400000L, System.currentTimeMillis(), false);
        Bundle push = new Bundle();
        push.putString("Command", "lk -m Pushed");

        new CommandMessagingObserver(app, null).onMessage("FCM", push);

        assertEquals("lk -y 1", waitFor(1).get(0));
        assertTrue(DataStorage.getInstance(app).isDeviceLocked());
    }

    private List<String> waitFor(int lines) throws InterruptedException {
        for (int i = 0; i < 2400 && server.getReceived().size() < lines; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return server.getReceived();
    }
}
