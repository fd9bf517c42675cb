/*
 * Serializable plain data holder describing a device (hardware, vendor, model, phone and
 * registration identifiers, type codes) for association requests; all fields are public and
 * mutable, with no logic.
 */
package com.renratro.android.servicecommon.ama.service.models;

import java.io.Serializable;

/**
 * This class represents the client-side model corresponding to a server-side
 * DeviceAssociationModel object.
 *
 */
public class DeviceAssociationModel implements Serializable
{
	/**
	 * Fixed stream version, so changing it breaks deserializing previously written instances of
	 * this class and its subclasses.
	 */
	private static final long serialVersionUID = 8262800612735751740L;
	
	public static final int OS_TYPE_ANDROID = 400;
	public static final int DEVICE_TYPE_MOBILE = 4;
	public static final int DEVICE_TYPE_TABLET = 3;
	
	public int OsType;
        public String HardwareId;
        public String Vendor;
	public String Model;
	public String PhoneNumber;
	public String AnonymousId;
	public String GcmRegistrationId;
	public int MachineType;
	public String PartnerBrandId;
	public boolean IsRegisteredWithSecureGuard;
	
}
