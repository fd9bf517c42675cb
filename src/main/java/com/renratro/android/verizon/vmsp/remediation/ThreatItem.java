package com.renratro.android.verizon.vmsp.remediation;

import com.renratro.android.verizon.vmsp.adapter.CheckedItem;
import com.zenrivio.dsf.scan.core.Threat;

/**
 * A threat of the remediation list and whether it is checked.
 */
public class ThreatItem extends CheckedItem<Threat>
{
    public ThreatItem(Threat threat, boolean checked)
    {
        super(threat, checked);
    }

    public Threat getThreat()
    {
        return getValue();
    }
}
