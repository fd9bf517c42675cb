/*
 * Shared base for single-button dialog activities. onCreate inflates the layout from getLayoutId
 * and fills dialog_title and dialog_desc from the subclass's resource ids. It then attaches
 * getActionListener to button_ok. Subclasses change behaviour only by overriding these hooks, and
 * any layout they return must contain those three views.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;

public abstract class BaseDialogWithSingleAction extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));
        
        ((TextView)findViewById(R.id.dialog_title)).setText(getTitleResId());
        ((TextView)findViewById(R.id.dialog_desc)).setText(getDescResId());
        findViewById(R.id.button_ok).setOnClickListener(getActionListener());
    }
    
    public View.OnClickListener getActionListener()
    {
        return clickListener;
    }
    
    public int getLayoutId()
    {
        return R.layout.dialog_template_one_button;
    }

    public abstract int getTitleResId();
    public abstract int getDescResId();
    
    /**
     * Default OK handler, used by every subclass that does not override getActionListener.
     */
    private View.OnClickListener clickListener = new DefaultActionClickListener(this);
}
