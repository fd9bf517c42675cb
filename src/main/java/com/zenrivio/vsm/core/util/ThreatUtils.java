package com.zenrivio.vsm.core.util;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * Maps the engine's numeric threat types to threat types and names.
 */
public final class ThreatUtils {
    private ThreatUtils() {
    }

    /** 1 malware, 2 spam, 3 PUP, 4 phishing, 5 virus, 6 trojan, 7 exploit, 8 suspicious,
     *  10 ransomware, 11 adware, 12 spyware; any other type counts as malware. */
    public static Threat.Type toThreatType(int type) {
        switch (type) {
            case 2: return Threat.Type.Spam;
            case 3: return Threat.Type.PUP;
            case 4: return Threat.Type.Phishing;
            case 5: return Threat.Type.Virus;
            case 6: return Threat.Type.Trojan;
            case 7: return Threat.Type.Exploit;
            case 8: return Threat.Type.Suspicious;
            case 10: return Threat.Type.Ransomware;
            case 11: return Threat.Type.PUP_ADWARE;
            case 12: return Threat.Type.PUP_SPYWARE;
            default: return Threat.Type.Malware;
        }
    }

    /** A name for a threat that has none of its own, e.g. "Android/Suspicious.com.example". */
    public static String getThreatName(int type, String pkgName) {
        return "Android/" + toThreatType(type).getTypeString() + "." + pkgName;
    }
}
