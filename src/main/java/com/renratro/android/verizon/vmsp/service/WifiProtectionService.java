/*
 * Hands each queued intent, on the IntentService worker thread, to the WiFiManager singleton's
 * verifyWifiConnection, together with a WifiVerificationCallback bound to this service. The static
 * wifiSsid and wifiBssid fields start null and are not written in this class.
 */
package com.renratro.android.verizon.vmsp.service;

import android.app.IntentService;
import android.content.Intent;

import com.zenrivio.wifiprotection.WiFiManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class WifiProtectionService extends IntentService
{
    static final Logger logger = LoggerFactory.getLogger( WifiProtectionService.class );
    public static String wifiSsid = null;
    public static String wifiBssid = null;

    public WifiProtectionService()
    {
        // Names the IntentService worker thread.
        super( "WiFiProtectionService" );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        WiFiManager wifiManager = WiFiManager.getInstance( getApplicationContext() );
        wifiManager.verifyWifiConnection( intent, new WifiVerificationCallback( this ) );
    }
}
