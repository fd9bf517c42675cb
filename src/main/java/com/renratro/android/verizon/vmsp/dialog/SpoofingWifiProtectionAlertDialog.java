/*
 * Warns, in a title-less activity, that a Wi-Fi network appears spoofed, and names the network
 * when the launching intent carries it under the "spoofede_wifi" extra. A learn-more link is added
 * to the message. The close and reconnect buttons both route to onClick, which logs an analytics
 * event for the button and finishes; reconnect first opens the system Wi-Fi picker.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.view.TextLinkHelper;
import com.renratro.psscore.analytics.AnalyticsDispatcher;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SpoofingWifiProtectionAlertDialog extends Activity implements View.OnClickListener
{
    private static final Logger LOG = LoggerFactory.getLogger(SpoofingWifiProtectionAlertDialog.class);
    
    /**
     * Shared by all instances: true from onStart to onStop of whichever instance last changed it.
     */
    private static boolean visible = false;
    private String spoofedWifiName;
    
    /**
     * One dispatcher for the class, used for the display event and both button events.
     */
    static final AnalyticsDispatcher analytics = Analytics.Instance.createDispatcher("SpoofingWifiProtectionAlert");
    @Override
    protected void onStart()
    {
        super.onStart();
        visible = true;
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        visible = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed and ignored, so only the two buttons close the alert.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.spoofing_wifi_protection_dialog);
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));
        
        analytics.dispatch("SpoofingWifiProtectionAlert_Displayed");
        Bundle b = getIntent().getExtras();
        if (null != b) {
            spoofedWifiName = b.getString("spoofede_wifi");
        }
        final TextView alertMsg = findViewById(R.id.spoofing_alert_Message);
        // Without a network name, a separate message string is used instead of formatting the name
        // in.
        if (null != spoofedWifiName)
        {
            alertMsg.setText(getString(R.string.spoofing_wifi_protection_message, spoofedWifiName));
        } else
        {
            alertMsg.setText(getString(R.string.spoofing_wifi_protection_message_without_name));
        }
        
        TextLinkHelper.addLink(alertMsg,
                getString(R.string.learnmore),
                AppStateUtil.getLinkColor(this),
                new SpoofingLearnMoreLinkListener(this));
        Button close = findViewById(R.id.close);
        close.setOnClickListener(this);
        Button reconnect = findViewById(R.id.spoofing_reconnect);
        reconnect.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.close){
            analytics.dispatch("Close_Click");
            finish();
        } else if (view.getId() == R.id.spoofing_reconnect) {
            analytics.dispatch("Go_To_Settings_Click");
            // Opens the system network picker by its action string, then closes this alert.
            startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
            finish();
        }
    }
}
