/*
 * Single-button error dialog saying a folder cannot be opened, using the base layout and default
 * OK action.
 */
package com.renratro.android.verizon.vmsp.dialog;

import com.renratro.android.verizon.vms.R;

public class CannotOpenFolderErrorDialog extends BaseDialogWithSingleAction
{

    @Override
    public int getTitleResId()
    {
        return R.string.ERROR;
    }

    @Override
    public int getDescResId()
    {
        return R.string.cannot_open_folder_warning_message;
    }

    
}
