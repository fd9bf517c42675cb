/*
 * Warns about an unsecured Wi-Fi network in a title-less activity and shows one of two layouts,
 * depending on whether the device is still on that network. onCreate reads the network name from
 * the "unsecure_wifi" extra and works out the connection state through NetworkUtil. It then passes
 * that state to showConnectionState, which sets texts, visibility and click listeners for the
 * chosen layout. Connected controls share one listener and disconnected controls another, and both
 * are built when the activity is constructed. The back key is swallowed.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.psscore.analytics.AnalyticsDispatcher;
import com.zenrivio.wifiprotection.WiFiManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class UnsecureWifiProtectionDialog extends Activity
{
    private static final Logger LOG = LoggerFactory.getLogger(UnsecureWifiProtectionDialog.class);
    
    /**
     * Static, so one instance is shared by all dialogs; showConnectionState sets it from the
     * application context each time it runs.
     */
    static WiFiManager wifiManager = null;
    /**
     * Shared by all instances: true from onStart to onStop of whichever instance last changed it.
     */
    private static boolean visible = false;
    private String unsecureSsid;
    boolean rememberChoice = false;

    static final AnalyticsDispatcher analytics = Analytics.Instance.createDispatcher("UnsecureWifiProtectionDialog");
    /**
     * Child dispatcher scoped to "UnsecureWifiProtection", created in onCreate.
     */
    AnalyticsDispatcher scopedAnalytics;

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
        // Back is consumed, so the dialog can only be left through its buttons.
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
        setContentView(R.layout.unsecure_wifi_protection_dialog);
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

        scopedAnalytics = analytics.createScopedDispatcher("UnsecureWifiProtection");
        Bundle b = getIntent().getExtras();
        if (null != b)
        {
            unsecureSsid = b.getString("unsecure_wifi");
        }
        
        // Connected means Wi-Fi is up and, when a name was passed, the current SSID equals it.
        // With "CafeNet" passed and "CafeNet" current it stays true; with "HomeNet" current it
        // turns false; with Wi-Fi off it is false whatever the name.
        boolean connectionState = NetworkUtil.isWifiConnected(getApplicationContext());
        if (connectionState)
        {
            String currentSsid = NetworkUtil.getWifiSSID(getApplicationContext());
            // With no name passed, any Wi-Fi connection counts as connected.
            if (null != unsecureSsid)
            {
                if (!unsecureSsid.equals(currentSsid))
                {
                    connectionState = false;
                } else
                {
                    connectionState = true;
                }
            }
        }
        showConnectionState(connectionState);
    }

    /**
     * Field initializers run at construction, before onCreate, so both listeners exist when
     * showConnectionState attaches them.
     */
    private final View.OnClickListener connectedListener = new ConnectedClickListener(this);
    private final View.OnClickListener disconnectedListener = new DisconnectedClickListener(this);
    private void showConnectionState(boolean connected)
    {
        CheckBox selection_checkbox = findViewById(R.id.selection_checkbox);
        TextView alertMsg = findViewById(R.id.unsecure_wifi_msg);
        LinearLayout connectedButtons = findViewById(R.id.unsecures_still_connected);
        LinearLayout disconnectedButtons = findViewById(R.id.unsecures_nolonger_connected);
        Button button,learnmore;

        // Connected state: the checkbox and connected buttons are shown and the disconnected
        // buttons hidden. The checkbox, ignore and disconnect buttons all share connectedListener,
        // which must tell them apart by view.
        if(connected){
            // Display items for connected state
            selection_checkbox.setVisibility(View.VISIBLE);  
            connectedButtons.setVisibility(View.VISIBLE);
            disconnectedButtons.setVisibility(View.GONE);
            if (null != unsecureSsid)
            {
                selection_checkbox.setText(getString(R.string.remembermychoice, unsecureSsid));
                alertMsg.setText(getString(R.string.unsecure_wifi_protection_message1, unsecureSsid));
            } else
            {
                selection_checkbox.setText(getString(R.string.remembermychoicewithoutname));
                alertMsg.setText(getString(R.string.unsecure_wifi_protection_message_witount_network_name));
            }
            selection_checkbox.setOnClickListener(connectedListener);
            button = findViewById(R.id.button_ignore);  
            button.setOnClickListener(connectedListener);
            button = findViewById(R.id.button_disconnect);  
            button.setOnClickListener(connectedListener);
        }else{
            // Display items for disconnected state
            selection_checkbox.setVisibility(View.GONE);  
            connectedButtons.setVisibility(View.GONE);
            disconnectedButtons.setVisibility(View.VISIBLE);
            if (null != unsecureSsid)
            {
                alertMsg.setText(getString(R.string.unsecure_wifi_protection_message_notconnected,unsecureSsid));
            } else
            {
                alertMsg.setText(getString(R.string.unsecure_wifi_protection_message_notconnected_without_name));
            }
            button = findViewById(R.id.button_close);  
            button.setOnClickListener(disconnectedListener);
            learnmore = findViewById(R.id.button_learnmore);  
            learnmore.setOnClickListener(disconnectedListener);
        }
        // Runs in both branches, after the views are set up.
        wifiManager = WiFiManager.getInstance(getApplicationContext());
    }

}
