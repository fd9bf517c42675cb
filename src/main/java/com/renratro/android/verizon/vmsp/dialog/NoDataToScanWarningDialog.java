/*
 * Single-button warning shown when there is nothing to scan, using the base layout and default OK
 * action.
 */
package com.renratro.android.verizon.vmsp.dialog;

import com.renratro.android.verizon.vms.R;

public class NoDataToScanWarningDialog extends
        BaseDialogWithSingleAction {

    @Override
    public int getTitleResId() {
        return R.string.no_data_to_scan;
    }

    @Override
    public int getDescResId() {
        return R.string.settings_turned_off_waring;
    }
}
