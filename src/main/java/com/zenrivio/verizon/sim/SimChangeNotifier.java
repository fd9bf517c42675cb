package com.zenrivio.verizon.sim;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zenrivio.verizon.settings.VerizonSettings;
import com.zenrivio.verizonoobe.OobeManager;

/**
 * Acts on a SIM change: the phone number belonged to the old SIM, so it is dropped, and a pending
 * out-of-box registration is tried again with the new one.
 */
public class SimChangeNotifier {

    private final Context context;

    public SimChangeNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public void notifySimChange() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String sim = tm.getSimState() + ":" + tm.getSimOperator();
        android.content.SharedPreferences prefs = context.getSharedPreferences("verizon.sim", Context.MODE_PRIVATE);
        if (!sim.equals(prefs.getString("sim", null))) {
            prefs.edit().putString("sim", sim).apply();
            VerizonSettings.getInstance(context).setMdn("");
            OobeManager.getInstance(context).start();
        }
    }
}
