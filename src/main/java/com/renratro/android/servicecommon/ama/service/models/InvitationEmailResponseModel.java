package com.renratro.android.servicecommon.ama.service.models;

/**
 * This class represents the model corresponding to a server-side response of
 * successful request for invitation emails format.
 *
 */
public class InvitationEmailResponseModel
{
	/**
	 * Fields the response omits keep Java defaults: false and null.
	 */
	public boolean IsSucceeded;
	public String Error;
	public String Email;
}
