package com.zenrivio.android.vpn.result.data;

import com.google.gson.annotations.SerializedName;

public class Subscriber {
    @SerializedName("id")
    private int id;

    public Subscriber(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Subscriber{id=" + id + "}";
    }
}
