package com.renratro.android.servicecommon.ama.service.models;

import com.google.gson.annotations.SerializedName;

/**
 * Holds additional preferences of mobile service user.
 * Mobile service returns additional preferences of user as a part of
 * user preferences response to the client app. In this app framework
 * the AdditionalPreferencesModel represents a additional preference data.
 *
 */
public class AdditionalPreferencesModel
{
	public static final String GE_PROGRAM_NAME = "GE-Program-Name";
	public static final String GE_CLIENT_NAME = "GE-Client-Name";

	@SerializedName(GE_PROGRAM_NAME)
	private String mGeProgramName;
	
	@SerializedName(GE_CLIENT_NAME)
	private String mGeClientName;
	
	/**
	 * No argument constructor.
	 */
	public AdditionalPreferencesModel()
	{
	}
	
	/**
	 * @return program name
	 */
	public String getGeProgramName()
	{
		// Null when the response omits "GE-Program-Name" or "additionalPreferences" holds no such
		// key.
		return mGeProgramName;
	}
	
	/**
	 * @return client name
	 */
	public String getGeClientName()
	{
		return mGeClientName;
	}
}
