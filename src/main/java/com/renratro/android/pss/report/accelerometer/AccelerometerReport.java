package com.renratro.android.pss.report.accelerometer;

import com.renratro.psscore.datacollection.SharedEntity;

import java.util.List;

public class AccelerometerReport extends SharedEntity {

    public long nanoEpoch;
    /**
     * One entry for each record read from the data file, in file order.
     */
    public List<org.json.JSONArray> data;

    /**
     * Meta data about the sensor for data calculation and context
     */
    public SensorMetaData sensorMetaData;

    public AccelerometerReport() {
        super();
    }

    @Override
    public String getListenerUrlPath() {
        return "accelerometer-report";
    }

    @Override
    public String getKey() {
        return "accelerometer";
    }

    /**
     * Appends every data point, so the string grows with the number of samples read.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AccelerometerReport{");
        sb.append("nanoEpoch=").append(nanoEpoch);
        sb.append(", data=").append(data);
        sb.append(", sensorMetaData=").append(sensorMetaData);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Mirrors the header fields. stringType stays null, and maxDelay and reportingMode stay 0,
     * when read on SDK below 20 or 21 respectively.
     */
    public static class SensorMetaData {
        public float maximumRange;
        public int minDelay;
        public String name;
        public float power;
        public float resolution;
        public int type;
        public String vendor;
        public int version;
        public String stringType;
        public int maxDelay;
        public int reportingMode;

        public SensorMetaData() {
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("SensorMetaData{");
            sb.append("maximumRange=").append(maximumRange);
            sb.append(", minDelay=").append(minDelay);
            sb.append(", name='").append(name).append('\'');
            sb.append(", power=").append(power);
            sb.append(", resolution=").append(resolution);
            sb.append(", type=").append(type);
            sb.append(", vendor='").append(vendor).append('\'');
            sb.append(", version=").append(version);
            sb.append(", stringType='").append(stringType).append('\'');
            sb.append(", maxDelay=").append(maxDelay);
            sb.append(", reportingMode=").append(reportingMode);
            sb.append('}');
            return sb.toString();
        }
    }
}
