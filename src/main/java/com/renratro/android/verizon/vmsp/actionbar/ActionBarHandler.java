package com.renratro.android.verizon.vmsp.actionbar;

/**
 * Key of the home screen's action bar set-up, dropped after an upgrade so home builds it anew.
 */
public interface ActionBarHandler
{
}
