/*
 * Shows an account-suspended message taken from the launching intent and wires an OK button to a
 * listener that holds this activity. The layout, the message view and the button all come from
 * overridable getters. The lifecycle overrides only call the base class.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;

public class AccountSuspendedError extends Activity
{
    // Listeners
   View.OnClickListener okClickListener = new OkClickListener(this);
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {      
      super.onCreate(savedInstanceState);

      // Set UI
      setContentView(getLayoutId());
      setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

      // Load appropriate error message
      TextView messageView = getMessageView(); 
      Bundle bundle = getIntent().getExtras();
      // With no extras, or no "ErrorMessage" key, the text from the layout stays as it is.
      if(null != bundle)
      {
         String message = bundle.getString("ErrorMessage");
         if(null != message)
         {
            messageView.setText(message);
         }
      }

      // Set button listener
      Button okButton = getOkButton();
      // findViewById gives null when the layout has no such id, for example a layout chosen by a
      // subclass. In that case no listener is set.
      if(null != okButton)
      {         
         okButton.setOnClickListener(okClickListener);
      }
   }
   
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onStart()
   {
      super.onStart();      
   }

   @Override
   protected void onStop()
   {
      super.onStop();
   }

   protected int getLayoutId()
   {
      return R.layout.layout_accountsuspendederror;
   }
   
   protected TextView getMessageView()
   {
      return findViewById(R.id.textview_account_suspended_error_message);
   }   
   
   protected Button getOkButton()
   {
      return findViewById(R.id.button_account_suspended_ok);
   }         
}
