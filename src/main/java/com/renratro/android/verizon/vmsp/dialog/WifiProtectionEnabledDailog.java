/*
 * Activity that offers to turn on wifi protection, built from a title-less layout. It loads the
 * app settings as VerizonAppPrefs, sends the turn-on and no-thanks buttons to listeners built
 * around this activity, and turns the learn-more text in the message into a link.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.view.TextLinkHelper;
import com.renratro.psscore.analytics.AnalyticsDispatcher;

/**
 * Dialog offering to turn on wifi protection.
 */
public class WifiProtectionEnabledDailog extends Activity
{

    /**
     * One dispatcher serves every instance of this activity and is created when the class loads.
     */
    static final AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("WifiProtectionEnabledDailog");

    /**
     * Both listeners are created once, when the field is initialised, and receive this activity so
     * they can act on it later.
     */
    private final View.OnClickListener turnOnListener = new TurnOnListener(this);
    private final View.OnClickListener noThanksListener = new NoThanksListener(this);
    VerizonAppPrefs prefs;
    TextView messageView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run before setContentView on the next line, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wifi_protection_on);
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

        // The cast assumes the settings singleton is a VerizonAppPrefs and throws
        // ClassCastException otherwise.
        prefs = (VerizonAppPrefs) AppSettings.getInstance(getApplicationContext());

        //to start the wifi protection
        Button turnOnButton = findViewById(R.id.turnOn);
        turnOnButton.setOnClickListener(turnOnListener);

        //to come out of the dialog
        Button noThanksButton = findViewById(R.id.nothanks);
        noThanksButton.setOnClickListener(noThanksListener);

        //setting the message to the wifi protection on dialog box
        messageView = findViewById(R.id.wifi_protection_on_message);
        // The learn-more string becomes a clickable link in the app's link colour, and a
        // LearnMoreListener bound to this activity handles its clicks.
        TextLinkHelper.addLink(messageView, getString(R.string.WiFiProtectionOn_Learn_More), 
                AppStateUtil.getLinkColor(this), new LearnMoreListener(this));
    }

}
