package com.renratro.android.servicecommon.ama.service.models;

/**
 * This class represents the model corresponding to a server-side response of
 * successful request for creating a remote access session.
 *
 */
public class RemoteAccessSessionResponseModel
{
	/**
	 * Client will get HTTP 200 status code in response of successful request
	 * for creating remote access session.
	 */
	public boolean IsSuccess;
	
	/**
	 * If user is not able to get remote access session then this field will hold
	 * error message.
	 */
	public String Error;
}
