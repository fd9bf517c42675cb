package com.zenrivio.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.wifiprotection.MonitorNetwork;
import com.zenrivio.wifiprotection.WiFiManager;

public class WifiStateChangeReceiver extends BroadcastReceiver {
	
	private final String tag;
	
	public WifiStateChangeReceiver(){
		tag = "WifiStateChangeReceiver";
	}
	
	/**
	 * The cancel matches only an equal PendingIntent: request code 0 and an intent for
	 * MonitorNetwork.
	 */
	private void stopArpMonitoring(Context context){
    	final Intent intent = new Intent(context, MonitorNetwork.class);
    	PendingIntent sender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	mgr.cancel(sender);
    	if(Tracer.isLoggable(tag, Log.DEBUG)){
			Tracer.d(tag, "Stopped Monitoring ARPTABLE");
		}
	}
	
    private void handleWifiState(Context context, NetworkInfo.DetailedState detailedState){
		Tracer.d(tag, "handleWifiStates Detailed State = "+detailedState);
		// Only DISCONNECTED stops monitoring. All other states are ignored.
		if(detailedState == NetworkInfo.DetailedState.DISCONNECTED){
			Tracer.d(tag, "DISCONNECTTED");
			stopArpMonitoring(context);
			MonitorNetwork.stopMonitoring();
		}
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
        // With protection disabled every broadcast is ignored, including a disconnect.
        if(!WiFiManager.getInstance(context).isWiFiProtectionEnabled()){
            return ;
        }
		String action = intent.getAction();
		Tracer.d(tag, "onReceive action = "+intent.getAction());
		// Only NETWORK_STATE_CHANGED_ACTION is handled. That action carries EXTRA_NETWORK_INFO.
		if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
            NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.DetailedState ds = networkInfo.getDetailedState();            
	    	handleWifiState(context, ds);
		}
	}
}
