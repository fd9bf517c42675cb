package com.zenrivio.vsm.impl.observer;

import com.zenrivio.dsf.scan.core.Threat;

import java.util.Map;

/**
 * A copy of an engine threat whose named values (its meta) the scan SDK reads.
 */
public class ThreatInfo extends Threat {
    public ThreatInfo(Threat threat) {
        super(threat.getContentType(), threat.getInfectedObjID(), threat.getType(), threat.getName(),
                threat.getVariant(), threat.getElementName(), threat.getWeight(),
                threat.getInfectedObjName());
        for (Map.Entry<String, String> meta : threat.getMetas().entrySet()) {
            putMeta(meta.getKey(), meta.getValue());
        }
    }

    public String getValue(String key) {
        return getMeta(key);
    }
}
