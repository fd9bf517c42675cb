/*
 * Shared base for ARP spoofing detection: doFindRisk looks up the gateway's MAC in the ARP table
 * and searches the table for another host listed with that MAC, caching the risk and the network
 * it was found on under SYNC_INFO until clearCache. Subclasses call doFindRisk, can check
 * permission and connection first, and hand a found risk to the observer through notifyThreat.
 */
package com.zenrivio.sdk.wifi.impl.monitor;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.zenrivio.debug.Tracer;
import com.zenrivio.sdk.wifi.content.ScanObject;
import com.zenrivio.sdk.wifi.impl.Utils.WifiUtils;
import com.zenrivio.sdk.wifi.impl.result.WifiRiskImplArpSpoofing;

import java.util.List;

/**
 * ARP spoofing: another host of the ARP table answers with the gateway's MAC address.
 */
public abstract class ArpDetectorBase {
    protected final Context mContext;
    /**
     * Guards mRisk, mSsid and mBssid so that readers see the three cached values from one and the
     * same detection.
     */
    protected final Object SYNC_INFO = new Object();
    protected WifiRiskImplArpSpoofing mRisk;
    protected String mSsid = "";
    protected String mBssid = "";
    protected long mInterval;
    private Monitor.Observer observer;

    protected ArpDetectorBase(Context context) {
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

    protected void notifyThreat(ScanObject object, WifiRiskImplArpSpoofing risk) {
        // Read once into a local so the null check and the call use the same observer even if
        // setObserver runs in between.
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

    protected WifiRiskImplArpSpoofing doFindRisk() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String gateway = WifiUtils.ipIntToString(wifiManager.getDhcpInfo().gateway);
        List<String> lines = WifiUtils.readArpTable();
        String gatewayMac = WifiUtils.getMacFromArp(gateway);
        // Without a readable table or a MAC for the gateway there is nothing to compare against,
        // so no risk is reported.
        if (lines == null || TextUtils.isEmpty(gatewayMac)) {
            return null;
        }
        for (String line : lines) {
            String[] ports = line.split("[ ]+");
            // Field 0 is taken as the host's IP and field 3 as its MAC; lines with fewer than six
            // fields and the gateway's own line are skipped. For gateway G with MAC m, a line for
            // another host H whose MAC field reads M matches, since case is ignored. Only the
            // first match becomes the risk.
            if (ports.length >= 6 && !gateway.equals(ports[0]) && gatewayMac.equalsIgnoreCase(ports[3])) {
                Tracer.d("ArpDetectorBase", "gateway MAC " + gatewayMac + " also answers for " + ports[0]);
                WifiRiskImplArpSpoofing risk = new WifiRiskImplArpSpoofing(mContext, gatewayMac, gateway,
                        info.getSSID(), info.getBSSID(), System.currentTimeMillis());
                synchronized (SYNC_INFO) {
                    mRisk = risk;
                    mSsid = info.getSSID();
                    mBssid = info.getBSSID();
                }
                return risk;
            }
        }
        return null;
    }
}
