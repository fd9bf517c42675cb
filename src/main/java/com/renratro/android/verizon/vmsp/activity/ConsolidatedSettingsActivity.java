package com.renratro.android.verizon.vmsp.activity;

import com.renratro.android.verizon.vmsp.actionbar.NoTabActionBarActivity;

/**
 * The settings screen the action bar menu opens: a plain action-bar screen (the code names no
 * settings that it lists).
 */
public class ConsolidatedSettingsActivity extends NoTabActionBarActivity
{
}
