package com.renratro.android.servicecommon.ama.service.models;

/**
 * This class represents the supporter details returned by the server
 *
 *
 */
public class SupporterDetailsModels
{
	/**
	 *Supporter User Id
	 */
	public int UserId;

    /**
     *Supporter alias name
     */
	public String Alias;

    /**
     *Supporter email
     */
	public String Email;

    /**
     *Supporter phone number
     */
	public String PhoneNumber;

    /**
     *Supporter profile image
     */
	public String Image;

    /**
     *Supporter secondary profile image
     */
	public String SecondaryImage;
}
