package com.renratro.android.servicecommon.ama.service.models;

import java.io.Serializable;
import java.util.Map;

/**
 * This class represents the client-side model corresponding to a server-side
 * UserRegistrationModel object. It holds the user information.
 *
 */
public class UserRegistrationModel implements Serializable
{
	/**
	 * Version number to support Serialize and Deserialize operations.
	 */
	private static final long serialVersionUID = 1350640286198832879L;

	/**
	 * AccountId of the user.
	 */
	public String AccountId;
	
	/**
	 * User name value.
	 */
	public String Email;

	/**
	 * Password value.
	 */
	public String Password;

	/**
	 * MigrationInvitationToken for IOMS migration passed only when IOMS migration activation code exists on device.
	 */
	public String MigrationInvitationToken;
	
	/**
	 * Referral Identities
	 */
	public Map<String, String> ReferralIdentities;

}
