/*
 * Mutable record of a purchase's id, type and check time, filled through setters and read through
 * field-named accessors; toString wraps the type in quotes, so an empty type still shows.
 */
package com.zenrivio.android.vpn.result.data;

public class Purchase {
    private long id;
    private String type;
    private long checkTime;

    public long id() {
        return id;
    }

    public String type() {
        return type;
    }

    public long checkTime() {
        return checkTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    @Override
    public String toString() {
        return "Purchase{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", checkTime=" + checkTime +
                '}';
    }
}
