package com.renratro.android.pss.report.accelerometer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Appends a full sensor buffer to the accelerometer data file: the sensor header first when the
 * file has none that this reader understands, then each sample as x, y, z (doubles) and its
 * timestamp (long), as AccelerometerDataFile.read reads them.
 */
class SensorDataWriterThread extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(SensorDataWriterThread.class);
	private final AccelerometerDataFile dataFile;
	private final AccelerometerDataFile.SensorBuffer buffer;

	SensorDataWriterThread(AccelerometerDataFile dataFile, AccelerometerDataFile.SensorBuffer buffer) {
		this.dataFile = dataFile;
		this.buffer = buffer;
	}

	@Override
	public void run() {
		synchronized (AccelerometerDataFile.class) {
			boolean append = dataFile.verifyDataFileHeader();
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile, append)))) {
				if (!append) {
					dataFile.writeSensorHeader(out, buffer.sensor);
				}
				for (int i = 0; i < buffer.timestamps.length; i++) {
					out.writeDouble(buffer.xValues[i]);
					out.writeDouble(buffer.yValues[i]);
					out.writeDouble(buffer.zValues[i]);
					out.writeLong(buffer.timestamps[i]);
				}
			} catch (IOException e) {
				logger.error("Failed to write the accelerometer data file: " + dataFile.getAbsolutePath(), e);
			}
		}
	}
}
