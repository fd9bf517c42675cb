/*
 * Shows an error screen built from the intent extras: a message, an optional error code, optional
 * settings flags and a stored exchange error code. It shows either a Retry button or an OK button
 * depending on the data-settings flag. The layout, the views, the code text and whether the flags
 * are read all come from overridable methods.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;

public class ErrorActivity extends Activity
{
   String propertyExchangeErrorCode = null;
   
   protected boolean showDataSettings = false;
   protected boolean showAirplaneSettings = false;

   // Listeners
   View.OnClickListener okClickListener = new ErrorOkListener(this);
   View.OnClickListener retryClickListener = new RetryListener(this);
   
   /**
    * Returns true here. A subclass that returns false leaves both flags false, so Retry is always
    * shown.
    */
   protected boolean showsSettingsOptions()
   {
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Set UI
      setContentView(getLayoutId());
      setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

      // Load appropriate error message & code
      TextView messageView = getMessageView();
      TextView errorCodeView = getErrorCodeView();
      Bundle bundle = getIntent().getExtras();
      if(null != bundle)
      {         
         String message = bundle.getString("ErrorMessage");
         if(null != message)
         {
            messageView.setText(message);
         }

         String errorCode = bundle.getString("ErrorCode");
         if(null != errorCode)
         {
            // The code is formatted through a string resource, and the view, hidden by default in
            // the layout, is made visible.
            errorCodeView.setText(getErrorCodeText(errorCode));
            errorCodeView.setVisibility(View.VISIBLE);
         }

         if (showsSettingsOptions())
         {
            showDataSettings = bundle.getBoolean("data_settings", false);
            showAirplaneSettings = bundle.getBoolean("airplane_settings", false);
         }
      }
      
      // Set button listener
      Button okButton = getOkButton();
      if(null != okButton)
      {         
         okButton.setOnClickListener(okClickListener);
      }
      
  	if(null != bundle)
   		propertyExchangeErrorCode = bundle.getString("property_exchange_error_code");
   	
      // Unlike OK, this lookup has no null check, so the layout must contain Button_retry.
      Button retryButton = findViewById(R.id.Button_retry);
      retryButton.setOnClickListener(retryClickListener);
      
      // data_settings set to true shows OK and hides Retry. false or absent shows Retry and hides
      // OK. showAirplaneSettings does not affect this choice.
      if (!showDataSettings)
      {
         retryButton.setVisibility(View.VISIBLE);
         getOkButton().setVisibility(View.GONE);
      }
      else
      {
         retryButton.setVisibility(View.GONE);
         getOkButton().setVisibility(View.VISIBLE);
      }
   }

   protected int getLayoutId()
   {
      return R.layout.layout_error;
   }

   protected TextView getMessageView()
   {
      return findViewById(R.id.textview_error_message);
   }
   
   protected TextView getErrorCodeView()
   {
      return findViewById(R.id.textview_error_code);
   }
   
   protected Button getOkButton()
   {
      return findViewById(R.id.button_ok);
   }

   protected String getErrorCodeText(Object... args)
   {
      // The args are passed as format arguments, so the first one fills the resource's first
      // placeholder.
      return getString(R.string.error_screen_error_code, args);
   }
}
