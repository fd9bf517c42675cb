package com.renratro.android.servicecommon.ama.service.models;

/**
 * Both flags stay false when the response leaves them out.
 */
public class VerifyUserAccountResponseModel
{
   	/**
   	 * Client will get HTTP 200 status code in response of successful request for verifying user account.
       */
   	public boolean IsValid;
   	
   	/**
   	 * If this field is true then user will be directed to Sign-in page otherwise Sign-up page.
   	 */
   	public boolean UserExists;
}
