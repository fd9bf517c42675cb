/*
 * Pairs a threat with its checked state for the remediation list.
 */
package com.renratro.android.verizon.vmsp.remediation;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * A threat of the remediation list and whether it is checked.
 */
public class ThreatItem
{
    private final Threat threat;
    /**
     * The threat is final, but the checked state can change through setChecked, for example when
     * the user toggles a row.
     */
    private boolean checked;

    public ThreatItem(Threat threat, boolean checked)
    {
        this.threat = threat;
        this.checked = checked;
    }

    public Threat getThreat()
    {
        return threat;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }
}
