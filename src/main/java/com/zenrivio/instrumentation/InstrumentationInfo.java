/*
 * Holds a list of key/value string pairs plus a server URL, creation time and id, and converts
 * them to and from bytes with Java object streams. serialize writes the creation time, then the
 * URL, the pair count, and each key and value in order. deserialize reads the same sequence back,
 * so the two methods must change together. isExpired measures the stored creation time against a
 * number of days.
 */
package com.zenrivio.instrumentation;

import android.util.Pair;

import com.zenrivio.android.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class InstrumentationInfo implements Serializable {
    private static final long serialVersionUID = -8094819915437337385L;
    ArrayList<Pair<String, String>> mFields = new ArrayList<Pair<String, String>>();
    String mServerUrl = null;
    /**
     * Set when the object is built and replaced by deserialize, so expiry counts from the recorded
     * creation time, not from when the bytes were loaded.
     */
    long  mTimeCreate = System.currentTimeMillis();
    /**
     * serialize never writes this; callers set it through setId.
     */
    long mId;

    public void addField(String key, String value) {
        mFields.add(new Pair<String, String>(key, value));
    }

    public Collection<Pair<String, String>> getFields() {
        // Returns the live list, not a copy, so changes made by callers alter the stored fields.
        return mFields;
    }

    public byte[] serialize() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(outputStream);
            // The primitives are boxed to Long and Integer here, and deserialize casts them back;
            // writing a different type would break those casts.
            oos.writeObject(mTimeCreate);
            oos.writeObject(mServerUrl);
            int count = mFields.size();
            oos.writeObject(count);
            Pair<String, String> pair;
            for (int i = 0; i < count; i++) {
                pair = mFields.get(i);
                oos.writeObject(pair.first);
                oos.writeObject(pair.second);
            }

            oos.flush();
            oos.close();

        } catch (Exception e) {
            // Any stream error returns null instead of partial bytes.
            return null;
        }

        return outputStream.toByteArray();
    }

    public void deserialize(byte[] data) {
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            bais = new ByteArrayInputStream(data);
            ois = new ObjectInputStream(bais);
            // Pairs are appended to the existing list rather than replacing it; a failure partway
            // through is logged and keeps the pairs read so far.
            mTimeCreate = (Long)ois.readObject();
            mServerUrl = (String)ois.readObject();
            int count = (Integer)ois.readObject();
            for (int i = 0; i < count; i++) {
                String key = (String)ois.readObject();
                String value = (String) ois.readObject();
                // Pairs keyed fips_code are dropped on read, so they never survive a round trip.
                if (!key.equals("fips_code"))
                    mFields.add(new Pair<String, String>(key, value));
            }
            ois.close();
        } catch (Exception e) {
            Logger.log("MMM", "Read Error", e);
        }
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public boolean  isExpired(int expired) {
        // Zero means the object never expires.
        if (expired == 0) return false;

        long time = System.currentTimeMillis();

        // The day count is widened to long before multiplying so large values cannot overflow int;
        // for example, 7 days gives 604,800,000 ms, and anything older than that is expired.
        if (time - mTimeCreate > (long)expired * 24*60*60*1000)
            return true;

        return false;
    }
}
