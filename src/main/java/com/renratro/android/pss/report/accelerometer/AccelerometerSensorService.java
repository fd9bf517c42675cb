package com.renratro.android.pss.report.accelerometer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import com.renratro.psscore.utils.ConfigurationManager;

import java.io.File;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * This service is responsible for persisting sensor change events to a file.
 */
public class AccelerometerSensorService extends Service implements SensorEventListener {
    private static final Logger logger = LoggerFactory.getLogger(AccelerometerSensorService.class);

    // Configured cache size
    private static final int cacheSize = ConfigurationManager.getInstance().get("AccelerometerCacheSize", Integer.class, 5000);

    // Data structure fields.
    private SensorManager sensorManager;
    private AccelerometerDataFile dataFile;
    private AccelerometerDataFile.SensorBuffer dataBuffer;
    private int sampleCount;

    @Override
    public void onCreate() {
        super.onCreate();

        //create the file
        dataFile = new AccelerometerDataFile(this);

        // Create the cache.
        dataBuffer = new AccelerometerDataFile.SensorBuffer();
        dataBuffer.xValues = new float[cacheSize];
        dataBuffer.yValues = new float[cacheSize];
        dataBuffer.zValues = new float[cacheSize];
        dataBuffer.timestamps = new long[cacheSize];
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug("Starting sensor monitoring of Accelerometer");

        // Creates the sensors directory before any buffer is written into it.
        File parent = dataFile.getParentFile();
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                logger.error(String.format("Failed to make parent folder: %s", parent.getAbsolutePath()));
            }
        }

        //register for accelerometer updates
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        dataBuffer.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The 10,000,000 microseconds, which is 10 seconds, is only the maximum report latency for
        // batching. Sampling itself uses SENSOR_DELAY_NORMAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int samplingPeriodUs = 10000000;
            int maxReportLatencyUs = samplingPeriodUs;
            logger.debug("Registering Accelerometer Sensor listener with latency in microSeconds: " + maxReportLatencyUs);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL, maxReportLatencyUs);
        } else {
            logger.error("SensorManager (pre SDK_INT 19) does not allow batching"
                    + " of sensor results.  This means app will have a very high battery usage,"
                    + " TODO:  SHOULD WE MONITOR SENSORS WITHOUT BATCHING");
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Asks the system to recreate the service after it is killed, which re-registers the
        // listener.
        return START_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.warn("AccelerometerSensorService has been notified of a low memory event!");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        logger.warn(String.format("AccelerometerSensorService has been asked to trim its memory footprint to avoid being killed, Level: %s", level));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        logger.warn("AccelerometerSensorService has been destroyed!");
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Update the cache counter.  When the cache is full then save out the cache.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        //write the value and the timestamp to the buffer, ignoring small variations

        // If it's the first value or change deviates from last value by more than 0.5
        if (sampleCount == 0 || Math.abs(event.values[0] - dataBuffer.xValues[sampleCount - 1]) > 0.5f ||
                Math.abs(event.values[1] - dataBuffer.yValues[sampleCount - 1]) > 0.5f ||
                Math.abs(event.values[2] - dataBuffer.zValues[sampleCount - 1]) > 0.5f) {

            dataBuffer.xValues[sampleCount] = event.values[0];
            dataBuffer.yValues[sampleCount] = event.values[1];
            dataBuffer.zValues[sampleCount] = event.values[2];
            dataBuffer.timestamps[sampleCount] = event.timestamp;
            sampleCount++;
        }

        // Reset counters and persist the data to the file system in a separate thread before continuing.
        if (sampleCount == cacheSize) {
            // After the reset, the next event counts as a first value and is always stored.
            logger.debug("Resetting counts and persisting current sensor data cache");
            sampleCount = 0;
            // Write the buffer to a file.
            dataFile.write(dataBuffer);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes are only logged and do not affect what is stored.
        logger.info(String.format("Accuracy changed in %s new accuracy %d", sensor.getName(), accuracy));
    }
}
