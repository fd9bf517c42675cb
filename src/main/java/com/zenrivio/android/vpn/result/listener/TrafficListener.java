package com.zenrivio.android.vpn.result.listener;

import com.zenrivio.android.vpn.result.data.TrafficStats;

public interface TrafficListener {
    void onTrafficUpdate(TrafficStats stats);
}
