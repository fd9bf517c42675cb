// Stand-in for the native scan engine's property value (number, string or binary) and property set.
package com.zenrivio.mcs;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class McsProperty {
    private final int type;
    private final long number;
    private final String string;
    private final byte[] binary;

    public McsProperty(long value) {
        type = 0; number = value; string = null; binary = null;
    }

    public McsProperty(String value) {
        type = 1; number = 0; string = value; binary = null;
    }

    public McsProperty(byte[] value) {
        type = 2; number = 0; string = null; binary = value;
    }

    /** 0 number, 1 string, 2 binary. */
    public int getType() {
        return type;
    }

    public long getInt() {
        return type == 0 ? number : (type == 1 && string != null && string.matches("-?\\d+") ? Long.parseLong(string) : 0);
    }

    public String getString() {
        return type == 1 ? string : (type == 0 ? Long.toString(number) : null);
    }

    public ByteBuffer getBinary() {
        return binary == null ? null : ByteBuffer.wrap(binary);
    }

    public static class Set {
        private final Map<String, McsProperty> props = new LinkedHashMap<String, McsProperty>();

        public synchronized void set(String key, McsProperty value) {
            props.put(key, value);
        }

        public synchronized McsProperty get(String key) {
            return props.get(key);
        }

        public synchronized int getSize() {
            return props.size();
        }

        public synchronized Iterator<String> getIterator() {
            return new LinkedHashMap<String, McsProperty>(props).keySet().iterator();
        }
    }
}
