/*
 * Serializable snapshot of telephony details: device id, line number, network and SIM operators
 * and countries, and a roaming flag, with network and phone types kept as integer codes.
 */
package com.renratro.android.pss.report.overview;

import java.io.Serializable;

public class Telephony implements Serializable
{
    public String DeviceId;
    
    public String Line1PhoneNumber;
    
    public String NetworkOperatorName;
    
    public String NetworkOperatorNumericName;
    
    public String NetworkCountryIso;
    
    public int NetworkType;
    
    public int PhoneType;
    
    public String SimCountryIso;
    
    public String SimOperatorName;
    
    public String SimOperatorNumericName;
    
    public boolean IsRoaming;    
}
