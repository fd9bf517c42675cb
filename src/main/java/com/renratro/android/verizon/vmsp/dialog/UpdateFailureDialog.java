/*
 * Shows the update-failure dialog with one of two button layouts, chosen by subscription. A user
 * with neither tech coach nor full service gets a lone OK button; anyone else gets the button row
 * with a tech coach entry and its own OK button. Every clickable view routes to the same listener.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;

public class UpdateFailureDialog extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.update_failure);
        
        // Either subscription alone is enough for the button row; tech coach without full service
        // still shows it.
        if (!SubscriptionUtil.hasTechCoach(getApplicationContext()) && !SubscriptionUtil.hasFullService(getApplicationContext())) {
            LinearLayout buttonLayout = findViewById(R.id.layout_buttons);
            buttonLayout.setVisibility(View.GONE);
            Button buttonOk = findViewById(R.id.dialog_full_Ok_button);
            buttonOk.setVisibility(View.VISIBLE);
            buttonOk.setOnClickListener(okClickListener);            
        } else {
            LinearLayout buttonLayout = findViewById(R.id.layout_buttons);
            buttonLayout.setVisibility(View.VISIBLE);
            Button fullServiceOk = findViewById(R.id.dialog_full_Ok_button);
            fullServiceOk.setVisibility(View.GONE);
            LinearLayout ok = findViewById(R.id.button_tech_coach);
            ok.setOnClickListener(okClickListener);            
            Button techCoachOk = findViewById(R.id.dialog_Ok_button);
            techCoachOk.setOnClickListener(okClickListener);            
        }
    }
    
    /**
     * Created at construction, before onCreate runs, so it is never null when attached.
     */
    private final View.OnClickListener okClickListener = new UpdateFailureClickListener(this);
}
