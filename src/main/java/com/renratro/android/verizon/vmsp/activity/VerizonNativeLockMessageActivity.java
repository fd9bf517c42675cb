/*
 * Adapts the shared native lock message screen to this app by supplying its layout, button ids,
 * paragraph view and paragraph text, and by applying the orientation from ScreenUtil.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.renratro.android.lock.activity.NativeLockMessageActivity;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

public class VerizonNativeLockMessageActivity extends NativeLockMessageActivity
{

    @Override
    public void finish()
    {

        ((VerizonAppPrefs) VerizonAppPrefs.getInstance(this)).setLockFinished(true);
        super.finish();
        super.finish();
    }

    /**
     * Left empty, so it runs nothing in place of the base class's version.
     */
    @Override
    protected void requestNoTitleBar()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.layout_phone_native_lock_message;
    }

    @Override
    protected int getUnlockButtonId()
    {
        return R.id.phone_native_lock_unlock_button;
    }

    @Override
    protected int getEmergencyButtonId()
    {
        return R.id.phone_native_lock_emergency_button;
    }

    @Override
    protected TextView getGeneralParagraphView()
    {
        return findViewById(R.id.phone_native_lock_general_paragraph);
    }

    @Override
    protected int getParagraphStringId()
    {
        // The paragraph text comes from the psscore library's resources, not this app's R.
        return com.renratro.android.psscore.R.string.phone_lock_general_paragraph;
    }

}
