/*
 * Single-button dialog reporting there is no data connection, using the base layout and default OK
 * action.
 */
package com.renratro.android.verizon.vmsp.dialog;

import com.renratro.android.verizon.vms.R;

public class NoDataConnectionDialog extends BaseDialogWithSingleAction
{

    @Override
    public int getTitleResId()
    {
        return R.string.no_data_connection;
    }

    @Override
    public int getDescResId()
    {
        return R.string.no_data_connection_message;
    }
    
}
