package com.zenrivio.vsmandroid;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.utils.RuntimeRepository;

/**
 * A threat handed to a screen through the runtime repository.
 */
public class ThreatHolder {
    private final Threat threat;

    public ThreatHolder(Threat threat) {
        this.threat = threat;
    }

    public Threat getThreat() {
        return threat;
    }

    public RuntimeRepository.Stub toStub() {
        return RuntimeRepository.getInstance().add(this);
    }

    /** The holder the stub stands for, or null when it is gone. */
    public static ThreatHolder fromStub(RuntimeRepository.Stub stub) {
        Object held = RuntimeRepository.getInstance().get(stub);
        return held instanceof ThreatHolder ? (ThreatHolder) held : null;
    }
}
