package com.renratro.android.pss.report.accelerometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.renratro.psscore.utils.ConfigurationManager;
import com.renratro.psscore.utils.ConfigurationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerSensorServiceTest
{
    /** The configuration set here is not left to the tests that follow. */
    @After
    public void forgetConfiguration()
    {
        ConfigurationManager.getInstance().clearProviders();
    }

    /**
     * Movements (small jitters left out) fill the cache; a full cache goes to the data file, which
     * reads back as a report of the sensor and its points and is then gone.
     */
    @Test
    public void movementsAreKeptAndReadBack() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationManager.getInstance().clearProviders();
        ConfigurationManager.getInstance().addProvider(new ConfigurationProvider()
        {
            @Override public Object get(String key) { return key.equals("AccelerometerCacheSize") ? 3 : null; }
            @Override public void refresh() { }
            @Override public void refreshSynchronously() { }
        });
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setName("Accelerometer");
        ReflectionHelpers.setField(accelerometer, "mVendor", "Example");
        ReflectionHelpers.setField(accelerometer, "mStringType", Sensor.STRING_TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        AccelerometerSensorService service = Robolectric.buildService(AccelerometerSensorService.class).create().startCommand(0, 1).get();
        float[][] moves = {{0f, 0f, 9.8f}, {0.2f, 0.1f, 9.8f}, {3f, 0f, 9.8f}, {3f, 4f, 5f}};
        for (int i = 0; i < moves.length; i++)
        {
            service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(moves[i]).setTimestamp(1000L * (i + 1)).build());
        }
        AccelerometerDataFile file = new AccelerometerDataFile(app);
        // The full cache is written on a thread of its own: wait until it has ended.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof SensorDataWriterThread); )
        {
            Thread.sleep(20);
        }
        AccelerometerReport report = file.read();
        assertEquals(Sensor.TYPE_ACCELEROMETER, report.sensorMetaData.type);
        assertEquals(3, report.data.size());
        assertEquals("[3,4,5,4000]", report.data.get(2).toString());
        assertFalse(file.exists());
    }
}
