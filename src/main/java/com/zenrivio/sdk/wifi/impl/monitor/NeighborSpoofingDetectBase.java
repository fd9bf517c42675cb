/*
 * Shared base for neighbour spoofing detection through the "ip neighbor" table: doFindRisk finds
 * the gateway's MAC there and gathers every other neighbour listed with that MAC into one risk.
 * The risk and the network it was found on are cached under SYNC_INFO until clearCache; isSupport
 * lets callers first check that the command runs, and notifyThreat hands a risk to the observer.
 */
package com.zenrivio.sdk.wifi.impl.monitor;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.zenrivio.sdk.wifi.content.ScanObject;
import com.zenrivio.sdk.wifi.impl.Utils.WifiUtils;
import com.zenrivio.sdk.wifi.impl.result.WifiRiskImplNeighborSpoofing;

import java.util.ArrayList;
import java.util.List;

/**
 * Neighbour spoofing: neighbours of the "ip neighbor" table that answer with the gateway's MAC address.
 */
public abstract class NeighborSpoofingDetectBase {
    protected final Context mContext;
    protected final Object SYNC_INFO = new Object();
    protected WifiRiskImplNeighborSpoofing mRisk;
    protected String mSsid = "";
    protected String mBssid = "";
    protected long mInterval;
    private Monitor.Observer observer;

    protected NeighborSpoofingDetectBase(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setObserver(Monitor.Observer observer) {
        this.observer = observer;
    }

    protected boolean isPermissionGranted() {
        return WifiUtils.isPermissionGranted(mContext);
    }

    protected boolean isWifiConnected() {
        return WifiUtils.isWifiConnected(mContext);
    }

    /** Whether the "ip" command runs here. */
    protected boolean isSupport() {
        // Runs the command once only to see whether it gives output; any non-null result counts as
        // support.
        return WifiUtils.execute("ip neighbor") != null;
    }

    protected void notifyThreat(ScanObject object, WifiRiskImplNeighborSpoofing risk) {
        // Read into a local so the null check and the call use the same observer.
        Monitor.Observer o = observer;
        if (o != null) {
            o.onThreat(object, risk);
        }
    }

    protected void clearCache() {
        synchronized (SYNC_INFO) {
            mRisk = null;
            mSsid = "";
            mBssid = "";
        }
    }

    protected WifiRiskImplNeighborSpoofing doFindRisk() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String gateway = WifiUtils.ipIntToString(wifiManager.getDhcpInfo().gateway);
        String gatewayMac = WifiUtils.getMacFromNeighborIP(gateway);
        if (TextUtils.isEmpty(gatewayMac)) {
            return null;
        }
        List<String> spoofing = new ArrayList<>();
        for (String line : WifiUtils.readNeighborTable()) {
            String[] ports = line.split("[ ]+");
            // Field 0 is taken as the neighbour's IP and field 4 as its MAC, as in a line of the
            // form IP dev wlan0 lladdr MAC STATE; lines with fewer than six fields and the
            // gateway's own line are skipped.
            if (ports.length >= 6 && !gateway.equals(ports[0]) && gatewayMac.equalsIgnoreCase(ports[4])) {
                // Each match is kept as "IP MAC", and all matches, not only the first, go into the
                // single risk built below.
                spoofing.add(ports[0] + " " + ports[4]);
            }
        }
        if (spoofing.isEmpty()) {
            return null;
        }
        WifiRiskImplNeighborSpoofing risk = new WifiRiskImplNeighborSpoofing(mContext, spoofing, info.getSSID(),
                info.getBSSID(), System.currentTimeMillis());
        synchronized (SYNC_INFO) {
            mRisk = risk;
            mSsid = info.getSSID();
            mBssid = info.getBSSID();
        }
        return risk;
    }
}
