/*
 * Blocking dialog announcing that an app update is required. The base class builds it from the
 * title and description resources returned here, and its single button, relabelled as get update,
 * runs AppUpdateClickListener. The back key is swallowed, so back does not dismiss it.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.renratro.android.verizon.vms.R;

public class AppUpdateRequiredDialog extends BaseDialogWithSingleAction
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ((Button)findViewById(R.id.button_ok)).setText(R.string.get_update);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns true for back, which consumes it, and false for every other key, which is never
        // passed to super.
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }
    
    @Override
    public View.OnClickListener getActionListener()
    {
        return updateClickListener;
    }

    @Override
    public int getTitleResId()
    {
        return R.string.app_update_req_title;
    }
    
    @Override
    public int getDescResId()
    {
        return R.string.app_update_req_desc;
    }
    
    /**
     * Field initializers run at construction, before the framework calls onCreate, so this
     * listener exists when the base onCreate asks getActionListener for it.
     */
    private final View.OnClickListener updateClickListener = new AppUpdateClickListener(this);
}
