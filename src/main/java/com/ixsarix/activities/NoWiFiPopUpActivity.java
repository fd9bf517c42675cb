/*
 * Pop-up shown when Wi-Fi is missing. It reads from the launching intent whether mobile data is
 * available, and from system settings whether airplane mode is on. onCreate uses these two flags
 * to show or hide the use-data button and to pick the body message; the airplane and Wi-Fi
 * messages may hold a part between | markers that showMessageWithLink colours, underlines and
 * makes clickable. onClick then closes the pop-up, opens wireless or backup settings, or allows
 * temporary data use, returning RESULT_CANCELED only for the use-data choice.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.plugin.PluginActivity;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.backup.BackupManager;

public class NoWiFiPopUpActivity extends PluginActivity implements
        View.OnClickListener, ActionBarListener, ActivityPlugin {

	private boolean isAirplaneMode = false;
	private String extraKey = "HAS_DATA_CONNECTIVITY";
	public boolean hasDataConnectivity = false;
    public Button useDataButton;
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, which is why it comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        super.onCreate(savedInstanceState);
        //set no title popup
        setContentView(R.layout.no_wifi_popup);
        // OK is the default result, so leaving with back also reports OK; only the use-data button
        // changes it.
        setResult(Activity.RESULT_OK);  
        
        hasDataConnectivity = getIntent().getBooleanExtra(extraKey, false);
        
        useDataButton = this.findViewById(R.id.ButtonUseData);
        // Any nonzero value of the system setting counts as airplane mode being on.
        int airplanemode = Settings.System.getInt(getApplicationContext().getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0);//judge is airplane mode
		if (airplanemode !=0)
		{
			isAirplaneMode = true;
		}
        // The button shows only when mobile data is available and airplane mode is off.
        if(!hasDataConnectivity|| isAirplaneMode)
        {
        	useDataButton.setVisibility(View.GONE);
        }
        else
        {
        	if(useDataButton != null)
        	useDataButton.setVisibility(View.VISIBLE);
        }
        	
        useDataButton.setOnClickListener(this);
        Button btnClose = this.findViewById(R.id.ButtonClose);
        btnClose.setOnClickListener(this);   
        TextView txtBody = this.findViewById(R.id.noWifiText);
        
        String bodyText;
        // The body is replaced only when the layout already has non-empty text, and airplane mode
        // is checked first, so it takes priority over the data state.
        if (txtBody != null && !TextUtils.isEmpty(txtBody.getText())) 
      	{
        	bodyText = (String) txtBody.getText();
	        if(isAirplaneMode)
	        {
	        	String temp = getResources().getString(R.string.is_in_airplane_mode);
	        	showMessageWithLink(txtBody, temp);
	        }
	        else if(!hasDataConnectivity)
	        {
	        	// With no data, the plain message is set without link handling, so the text gets
	        	// no click listener.
	        	String temp = getResources().getString(R.string.network_not_available_mode);
	        	Spannable span = new SpannableString(txtBody.getText());
	        	Spannable s = new SpannableString(temp);
	        	txtBody.setText(s);
	        }    
	        else if(hasDataConnectivity)
	        {
	        	String temp = getResources().getString(R.string.wifi_not_available);
	        	showMessageWithLink(txtBody, temp);
	        }
      	}
    }
    
    public void onClick(View v)
    {
    	Logger.debug("NoWiFiPopUpActivity", "On click of settings");
    	setResult(Activity.RESULT_OK);  
    	// Each branch ends the activity, and the result stays OK except for the use-data button.
    	if(v.getId() == R.id.ButtonClose){
    		finish(); 
    	}else if(v.getId() == R.id.noWifiText){
    		setResult(Activity.RESULT_OK);
    		if(isAirplaneMode){
    			isAirplaneMode = false;
    			if (Logger.isLoggable("NoWiFiPopUpActivity", Log.DEBUG)) 
    		        Logger.debug("NoWiFiPopUpActivity", "On click - isAirplaneMode is" +  isAirplaneMode);
    			// In airplane mode the link opens wireless settings; otherwise it opens backup
    			// settings through IntentFactory.
    			Intent airplaneSettings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    			startActivity(airplaneSettings);
    			finish();
    		}else{
    			Intent backupSettings = IntentFactory.createIntent(getApplicationContext(),"mcafee.intent.action.settings.backup");
    			startActivity(backupSettings);
    			finish();
    		}
        }
    	else if (v.getId() == R.id.ButtonUseData)
    	{
    		Logger.debug("NoWiFiPopUpActivity", "On click - use data and continue");
    		// Allows backup over mobile data for now, and RESULT_CANCELED is the only result other
    		// than OK that this screen returns.
    		BackupManager.setTempDataValid(true);
    		Logger.debug("NoWiFiPopUpActivity", "Temp data network valided");
    		setResult(Activity.RESULT_CANCELED);   		
    		finish();
    	}
    	isAirplaneMode = false;
    }
    
    private void showMessageWithLink(TextView view, String text) {
		
        String message = "";
        String urlText = "";
        
        // _index1 is one past the first |, and _index2 is the position of the next |; for "Tap
        // |here| now", _index1 = 5 and _index2 = 9.
        int _index1 = text.indexOf("|") + 1;
        int _index2 = text.indexOf("|", _index1);

        // With no | at all, the text is shown unchanged and is not clickable.
        if (_index1 == 0 && _index2 == -1) {
            message = text;
            view.setText(message);
        } else {
            try {
            // Keeps the text before the first | plus the marked part and drops anything after the
            // second |, so "Tap |here| now" becomes "Tap here"; if a substring throws, message
            // keeps what was assigned before it.
            message = text.substring(0, _index1 - 1);

            urlText = text.substring(_index1, _index2);

            message = message + urlText;
        } catch (IndexOutOfBoundsException e) {
          
		}
            Spannable span = new SpannableString(message);
        //format each substring separately and link
        setLinkFormatting(span, view, _index1 -1 , _index2 -1);
        }

    }
    
    //formatting
    private void setLinkFormatting(Spannable spannable, TextView labelView, int startIndex, int endIndex) {
        spannable.setSpan(
            new ForegroundColorSpan(
                getResources().getColor(R.color.link_text_dark)),
            startIndex, endIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(
            new UnderlineSpan(),
            startIndex, endIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                
            labelView.setText(spannable);
            // Clicking the linked text reaches onClick under the noWifiText id, which opens
            // wireless or backup settings.
            labelView.setOnClickListener(NoWiFiPopUpActivity.this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override    
    protected void onDestroy() {
        super.onDestroy();
    }
}
