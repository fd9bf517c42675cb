package com.renratro.android.verizon.vmsp.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.activity.TaskResultListener;
import com.renratro.android.app.prefs.AnalyticsTracker;
import com.renratro.android.verizon.vmsp.common.NotificationUtil;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.task.TaskResult;
import com.renratro.android.verizon.vmsp.view.TextLinkHelper;
import com.renratro.android.util.util.ScreenUtil;

/**
 * Upgrade failure screen that receives task results. How it handles a success depends on whether
 * it is in the foreground.
 */
public class UpgradeFailureDialog extends Activity implements TaskResultListener {
    /**
     * True between onResume and onPause.
     */
    private boolean resumed = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.upgrade_failure);
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

        ((Button)findViewById(R.id.button_back)).setOnClickListener(getClickListener());
        ((Button)findViewById(R.id.button_try_again)).setOnClickListener(getClickListener());
        // Does nothing when the layout has no TextView with this id.
        setupPhoneLink((TextView)findViewById(R.id.TextView_VSP_Link));
        
    }
    
    private void setupPhoneLink(TextView textView)
    {
        if (textView != null)
        {
            TextLinkHelper.addLink(textView,
                    getString(R.string.phone_number_error_url),
                    AppStateUtil.getLinkColor(this),
                    new PhoneLinkListener(this)
            );
        }
    }
    
    public View.OnClickListener getClickListener() {
        // Back and try-again share this listener.
        return backRetryListener ;
    }

    private View.OnClickListener backRetryListener = new BackRetryClickListener(this);

    ProgressDialog progressDialog;

    @Override
    public void onTaskResult(int resultCode) {
        // Any progress dialog that is showing is dismissed first, whatever the result code.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // Retry, refresh and sync are only tracked. Codes other than these and success are
        // ignored.
        if(resultCode == TaskResult.RESULT_RETRY || resultCode == TaskResult.RESULT_REFRESH || resultCode == TaskResult.RESULT_SYNC){
            AnalyticsTracker.getInstance(getApplicationContext()).trackRetry();
        }else if(resultCode == TaskResult.RESULT_SUCCESS){
            // When not in the foreground, a notification is shown through the application context
            // and the result is set without finishing. When in the foreground, the success dialog
            // is started for a result.
            if(!resumed){
                NotificationUtil.showNotification(getApplicationContext(), -269488145, 4, null);
                setResult(resultCode);
            }else{
                startActivityForResult(new Intent(UpgradeFailureDialog.this, UpgradeSuccessfulDialog.class),TaskResult.REQUEST_UPGRADE);    
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
        // Only a success result from the started screen closes this one, and the success is passed
        // on. Other results leave it open.
        if(resultCode == TaskResult.RESULT_SUCCESS){
            setResult(TaskResult.RESULT_SUCCESS);
            finish();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        resumed = true;
    }
    
    @Override
    public void onPause(){
        super.onPause();
        resumed = false;
        // Dismissed here so that no progress dialog stays showing after this screen leaves the
        // foreground.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

}
