package com.renratro.android.servicecommon.ama.service.models;

/**
 * This class represents the client-side model corresponding to a server-side
 * DeviceAssociationModel object.
 *
 */
public class DeviceAssociationToExistingUserModel extends DeviceAssociationModel
{
	/**
	 * Own serialVersionUID; serialization also writes the inherited DeviceAssociationModel fields.
	 */
	private static final long serialVersionUID = 3000348449549440018L;
	
	public String ExistingAnonymousId;
}
