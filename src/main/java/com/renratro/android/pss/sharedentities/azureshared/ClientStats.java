package com.renratro.android.pss.sharedentities.azureshared;

import com.renratro.psscore.datacollection.SharedEntity;

import java.util.Date;
import java.util.UUID;

/**
 * Subclasses supply getKey and getListenerUrlPath. The public fields below are part of every
 * subclass's serialized form.
 */
public abstract class ClientStats extends SharedEntity {
	/**
	 * Changing this value stops instances written with the old value from deserializing.
	 */
	private static final long serialVersionUID = -2165239514106408505L;

	// Anonymous ID
	public UUID AnonymousId;
	
	public long ClientId;
	
	// TimeStamps
	public Date ClientTimeStamp;
	public Date ServerTimeStamp;
	
	// CSO/Client Info
	public int CSMachineType;
	public String CSPCVendor;
	public String CSPCModel;
	public String CSPCModelVersion;
	public boolean CSIsOEM;

	public String CSOSName;
	public Date CSOSInstallDate;
	public int CSOSAgeInDays;
	
	public int CSCPUCount;
	public String CSCPUArch;
	public String CSCPUVendor;
	public String CSCPUModel;
	
	public long CSTotalPhysicalMemoryMB;
	public long CSDriveFreeSpace;
	
	public String CSVideoCardName;
	
	public boolean CSIsInDomain;

	// Machine identifier kept as a string
	public String MachineSID;
	// Relation key
	public UUID RelationKey;
	// Client Protocol Version
	public int ClientProtocolVersion;
	// Client Installation Date
	public Date ClientInstallDate;
	// Partner Info
	public String PartnerBrandId;
	// Client days installed as an integer
	public int DramelinClientDaysInstalled;
}
