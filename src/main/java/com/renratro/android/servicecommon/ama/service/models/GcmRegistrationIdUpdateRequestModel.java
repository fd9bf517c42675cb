package com.renratro.android.servicecommon.ama.service.models;

/**
 * This class represents the server-side model to make a call
 * to update GCM registration Id on Fubu server.
 *
 */
public class GcmRegistrationIdUpdateRequestModel
{
	public String hardwareIdMd5;
	public String anonymousId;
	public String gcmRegistrationId;
	
	/**
	 * Arguments are stored as given with no checks, so null values stay null.
	 */
	public GcmRegistrationIdUpdateRequestModel(String hardwareIdMd5, String anonymousId, String gcmRegistrationId)
	{
	
		this.hardwareIdMd5 = hardwareIdMd5;
		this.anonymousId = anonymousId;
		this.gcmRegistrationId = gcmRegistrationId;
	}
	
}
