package com.renratro.android.servicecommon.ama.service.models;

import java.io.Serializable;

/**
 * This class represents the server-side model to make a request
 * to register a new user on the FUBU server.
 *
 */
public class RegistrationRequestModel implements Serializable
{
	/**
	 * Keep fixed so previously serialized requests still deserialize.
	 */
	private static final long serialVersionUID = 9161658293809917202L;

	/**
	 * Details of the user.
	 */
	public UserRegistrationModel UserRegistrationModel;
	
	/**
	 * Details of the device.
	 */
	public DeviceAssociationModel DeviceAssociationModel;
	
	
	/**
	 * No Argument constructor.
	 */
	public RegistrationRequestModel()
	{
		// Both nested models are created up front so callers can set their fields directly. Both
		// are Serializable, which this class needs.
		UserRegistrationModel = new UserRegistrationModel();
		DeviceAssociationModel = new DeviceAssociationModel();
	}
	
	
}
