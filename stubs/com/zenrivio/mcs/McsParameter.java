// Stand-in for the native scan engine's parameter (id and value) type.
package com.zenrivio.mcs;

public class McsParameter {
    public enum REQUIRED_NETWORK_TYPE {
        NONE(0), CONNECTED(1), UNMETERED(2), NOT_ROAMING(3), METERED(4);
        private final int value;
        REQUIRED_NETWORK_TYPE(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum RETRY_BACKOFF_POLICY {
        LINEAR(0), EXPONENTIAL(1);
        private final int value;
        RETRY_BACKOFF_POLICY(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    private final int id;
    private final Object value;

    public McsParameter(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    public int getID() {
        return id;
    }

    public Object getValue() {
        return value;
    }
}
