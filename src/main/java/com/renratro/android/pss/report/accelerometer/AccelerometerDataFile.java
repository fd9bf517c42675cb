package com.renratro.android.pss.report.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.os.Build;
import android.os.SystemClock;
import androidx.annotation.Nullable;

import com.renratro.android.util.util.CursorUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class AccelerometerDataFile extends File {
    public static final int MICROSECOND_CONVERSION = 1000000;
    Logger logger = LoggerFactory.getLogger(AccelerometerDataFile.class);

    public AccelerometerDataFile(Context context) {
        // Resolves to filesDir/sensors/accelerometer.data. The sensors directory is not created
        // here; AccelerometerSensorService.onStartCommand creates it.
        super(context.getFilesDir() + "/sensors", "accelerometer.data");
    }

    /**
     * Convert the file object to an {@link AccelerometerReport}.  The file is deleted afterwards.
     */
    @Nullable
    public AccelerometerReport read() {
        DataInputStream inputStream = null;
        // length() is 0 when the file does not exist, so this also logs for a missing file.
        logger.debug(String.format("Accelerometer data file size: %s", org.apache.commons.io.FileUtils.byteCountToDisplaySize(this.length())));
        AccelerometerReport report = new AccelerometerReport();
        report.data = new ArrayList<org.json.JSONArray>();
        try {
            // Time of boot relative to epoch, in nanoseconds
            report.nanoEpoch = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) * 1000000;

            // If the file is missing, the returned report still has nanoEpoch set, an empty data
            // list and a null sensorMetaData.
            long startFileProcessTime = System.currentTimeMillis();
            FileInputStream fin = new FileInputStream(this);
            inputStream = new DataInputStream(fin);

            //Read the sensor metadata
            try {
                // Reading the header consumes the magic number, format version and SDK ints before
                // the sensor fields.
                AccelerometerReport.SensorMetaData sensorMetaData = readSensorMetaData(inputStream);
                report.sensorMetaData = sensorMetaData;

                //Read all data points
                while (inputStream.available() > 0) {
                    try {
                        // Each record is three doubles followed by a long. A read failure drops
                        // that point, and the loop continues while bytes remain.
                        org.json.JSONArray temp = new org.json.JSONArray();
                        temp.put(inputStream.readDouble());
                        temp.put(inputStream.readDouble());
                        temp.put(inputStream.readDouble());
                        temp.put(inputStream.readLong());
                        report.data.add(temp);
                    } catch (org.json.JSONException | IOException e) {
                        logger.warn("Failed to read data stream, not adding data point", e);
                    }
                }
            } catch (IOException e) {
                logger.debug(String.format("Finished reading file: %d seconds", (System.currentTimeMillis() - startFileProcessTime) / 1000), e);
            }

        } catch (FileNotFoundException e) {
            logger.error("Failed to read sensor data file: " + getAbsolutePath(), e);
        } finally {
            //close the file stream
            CursorUtil.closeQuietly(inputStream);

            //delete the file regardless of the outcome
            if (exists()) {
                logger.debug(String.format("Deleting file with size %d, from %s", this.length(), getAbsolutePath()));
                if (!delete()) {
                    logger.warn(String.format("Failed to delete file: %s", getAbsolutePath()));
                }
            }
        }
        // Never null here, even when nothing could be read.
        return report;
    }

    /**
     * Writes the SensorBuffer out to a File.
     */
    public void write(SensorBuffer sensorBuffer) {
        // Returns at once. Writing happens on a new thread for each call.
        new SensorDataWriterThread(this, sensorBuffer).start();
    }

    /**
     * Write sensor metadata at the top of the file
     */
    final void writeSensorHeader(DataOutputStream stream, Sensor sensor) throws IOException {
        // magic number
        stream.writeInt(-1377116243);
        // file format version
        stream.writeInt(0);
        // Stored so the reader can confirm that the SDK-dependent fields below were written under
        // the same SDK it branches on.
        stream.writeInt(Build.VERSION.SDK_INT);
        stream.writeFloat(sensor.getMaximumRange());
        stream.writeInt(sensor.getMinDelay());
        stream.writeUTF(sensor.getName());
        stream.writeFloat(sensor.getPower());
        stream.writeFloat(sensor.getResolution());
        stream.writeInt(sensor.getType());
        stream.writeUTF(sensor.getVendor());
        stream.writeInt(sensor.getVersion());
        // Fields from SDK 20 and 21 are written only when available, so the header length varies
        // with SDK_INT.
        if (Build.VERSION.SDK_INT >= 20) {
            stream.writeUTF(sensor.getStringType());
            if (Build.VERSION.SDK_INT >= 21) {
                stream.writeInt(sensor.getMaxDelay());
                stream.writeInt(sensor.getReportingMode());
            }
        }
    }

    /**
     * Checks the magic number, file format version and SDK version in the data file header.
     */
    public boolean verifyDataFileHeader() {
        // Returns true only when magic number, format 0 and the current SDK all match. A missing
        // or too-short file returns false.
        DataInputStream inputStream = null;
        try {
            FileInputStream fin = new FileInputStream(this);
            inputStream = new DataInputStream(fin);
            boolean isMatch = true;
            boolean hasCorrectFormat = true;
            boolean hasCorrectSDK = true;

            //Read the file header
            boolean goodMagicNumber = -1377116243 == inputStream.readInt();
            isMatch = isMatch && goodMagicNumber;
            int format = inputStream.readInt();
            hasCorrectFormat = 0 == format;

            hasCorrectSDK = inputStream.readInt() == Build.VERSION.SDK_INT;

            isMatch = isMatch && hasCorrectFormat;
            isMatch = isMatch && hasCorrectSDK;

            // Only a format mismatch deletes the file. A bad magic number or SDK mismatch returns
            // false and leaves the file in place.
            if (!hasCorrectFormat) {
                logger.debug(String.format("Unknown file format found.  Deleting outdated binary file.  Found: %d Expected %d", format, 0));

                //delete outdated file
                if (!delete()) {
                    logger.warn(new StringBuilder("Failed to delete data file with outdated file format from location: ").append(getAbsolutePath()).toString());
                }
            }
            return isMatch;
        } catch (FileNotFoundException e) {
            logger.debug("Data file not found at: " + getAbsolutePath());
        } catch (IOException e) {
            logger.warn("Failed to read data file header", e);
        } finally {
            //close the file stream
            CursorUtil.closeQuietly(inputStream);
        }
        return false;
    }

    /**
     * Do the reading of the meta data
     */
    private AccelerometerReport.SensorMetaData readSensorMetaData(DataInputStream inputStream) throws IOException {
        // Branches on the current SDK_INT, so the fields read match those written only when
        // verifyDataFileHeader confirmed the same SDK.
        skipFileFormatHeaders(inputStream);
        AccelerometerReport.SensorMetaData metaData = new AccelerometerReport.SensorMetaData();
        metaData.maximumRange = inputStream.readFloat();
        metaData.minDelay = inputStream.readInt();
        metaData.name = inputStream.readUTF();
        metaData.power = inputStream.readFloat();
        metaData.resolution = inputStream.readFloat();
        metaData.type = inputStream.readInt();
        metaData.vendor = inputStream.readUTF();
        metaData.version = inputStream.readInt();
        if (Build.VERSION.SDK_INT >= 20) {
            metaData.stringType = inputStream.readUTF();
            if (Build.VERSION.SDK_INT >= 21) {
                metaData.maxDelay = inputStream.readInt();
                metaData.reportingMode = inputStream.readInt();
            }
        }
        return metaData;
    }

    /**
     * Skip the binary file headers at the top of the file
     */
    public static void skipFileFormatHeaders(DataInputStream inputStream) throws IOException {
        // Skips magic number, format version and SDK, the first three ints written by
        // writeSensorHeader.
        inputStream.readInt();
        inputStream.readInt();
        inputStream.readInt();
    }

    /**
     * Parallel arrays: index i across timestamps, xValues, yValues and zValues describes one
     * sample.
     */
    public static class SensorBuffer {
        public long[] timestamps;
        public float[] xValues;
        public float[] yValues;
        public float[] zValues;
        public Sensor sensor;
    }
}
