package com.ixsarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.command.CommandManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.LocationCommand;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.stub.CommandServerStub;
import com.zenrivio.testing.Await;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A low battery sends the location to the command server once, when the user asked for it.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryLevelReceiverTest {
    private final CommandServerStub server = new CommandServerStub();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void lowBatterySendsTheLocationOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The locate token, as the framework's list gives it to the command manager.
        CommandManager.registerFactory(new CommandFactory() {
            @Override
            public Command createCommand(String token) {
                return "l".equalsIgnoreCase(token.trim())
                        ? LocationCommand.FACTORY.newInstance(RuntimeEnvironment.getApplication(), "l") : null;
            }
        });
        ConfigManager config = ConfigManager.getInstance(app);
        config.setConfig(ConfigManager.Configuration.SERVER_LOGIN_URL, "http://127.0.0.1:" + server.start(0) + "/");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        here.setAccuracy(12f);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW).setPackage(app.getPackageName()));
        assertEquals(0, waitFor(1).size());                     // the user did not ask for it

        DataStorage.getInstance(app).setLowBatteryLocation(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW).setPackage(app.getPackageName()));
        Await.until(() -> !server.getReceived().isEmpty());
        List<String> received = server.getReceived();
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).startsWith("l "));
        assertTrue(received.get(0), received.get(0).contains("-la 48.8584") && received.get(0).contains("-lo 2.2945"));

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW).setPackage(app.getPackageName()));
        assertEquals(1, waitFor(2).size());                     // not again until charged
    }

    private List<String> waitFor(int lines) throws InterruptedException {
        for (int i = 0; i < 40 && server.getReceived().size() < lines; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return server.getReceived();
    }
}
