/*
 * Shows one dialog that tells the user where to pay, then closes the activity when the dialog goes
 * away. onCreate asks for dialog 1 only on a fresh start. onCreateDialog reads the payment URL
 * from ConfigManager, adds a scheme if it has none, and puts it with the app name into a resource
 * string. The OK button and any later dismissal both finish the activity. The destroyed flag set
 * in onDestroy keeps the dismiss listener from finishing an activity that is already being torn
 * down.
 */
package com.ixsarix.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.StringFormatter;

public class WebCheckoutActivity extends BaseActivity implements ActionBarListener, ActivityPlugin {

    private static String logTag = "WebCheckoutActivity";
    
    /**
     * Read by the dismiss listener. It is set before super.onDestroy() so that a dismissal during
     * teardown does not call finish() again.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the activity is being recreated, and the framework restores its
        // managed dialog, so asking for it again would stack a second copy.
        if (savedInstanceState == null) {
            showDialog(1);
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is ignored, so every id gets this same dialog.
        String paymentUrl = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.ODT_PAYMENT_URL);        
        if (!TextUtils.isEmpty(paymentUrl)) {
            if (!paymentUrl.startsWith("http://") && !paymentUrl.startsWith("https://") && !paymentUrl.startsWith("about:")) {
                paymentUrl = "http://" + paymentUrl;
            }
            if(Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.d(logTag, "ODT_PAYMENT_URL = '" + paymentUrl + "'");
            }
        } else {
            Logger.d(logTag, "ODT_PAYMENT_URL = null");
            // Sets an empty string so the message gets an empty placeholder rather than a null
            // one.
            paymentUrl = "";
        }

        String message = StringFormatter.format(getString(R.string.ws_payment_buy_now_interim), new String[] {
                DataStorage.getInstance(this).getAppName(),
                paymentUrl
            });
        AlertDialogCompat.Builder builder = new AlertDialogCompat.Builder(this);
        builder.setTitle(DataStorage.getInstance(this).getAppName());
        builder.setMessage(message);
        builder.setButton(R.string.ok_string, 1, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                WebCheckoutActivity.this.finish();
            }
        });
        
        Dialog dialog = builder.create();
        // Back cancels the dialog, and the cancel leads to onDismiss, which finishes the activity
        // just as OK does.
        dialog.setCancelable(true);
        dialog.setOnKeyListener(disableSearchKey);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface arg0) {
                if(!destroyed) {
                    WebCheckoutActivity.this.finish();
                }
            }
        });

        return dialog;
    }
    
    /**
     * Returning true consumes the search key, so it can't act on the dialog. All other keys get
     * the default handling.
     */
    private static final DialogInterface.OnKeyListener disableSearchKey = new DialogInterface.OnKeyListener() {

        public boolean onKey(DialogInterface dialog, int keyCode,
                KeyEvent event) {
            if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                return true;
            } else {
                return false;
            }
        }

    };    

}
