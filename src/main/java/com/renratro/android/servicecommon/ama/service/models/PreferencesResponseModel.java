package com.renratro.android.servicecommon.ama.service.models;

import com.google.gson.annotations.SerializedName;

/**
 * Represents Preference response object.
 */

public class PreferencesResponseModel
{
	/**
	 * String constant for account id name.
	 */
	public static final String ACCOUNT_ID = "accountId";

	/**
	 * String constant for phone number name.
	 */
	public static final String PHONE_NUMBER = "phoneNumber";

	/**
	 * String constant for Email address.
	 */
	public static final String EMAIL = "emailAddress";

	/**
	 * String constant for the Initial Vector name.
	 */
	public static final String IV = "iv";

	/**
	 * String constant for Private key name.
	 */
	public static final String PRIVATE_KEY = "privateKey";

	/**
	 * String constant for security question name.
	 */
	public static final String SECURITY_QUESTION = "securityQuestion";

	/**
	 * String constant for security answer name.
	 */
	public static final String SECURITY_ANSWER = "securityAnswer";

	/**
	 * String constant for additional preferences name.
	 */
	public static final String ADDITIONAL_PREFERENCES = "additionalPreferences";

	/**
	 * The Account ID of user passed by server.
	 */
	@SerializedName(ACCOUNT_ID)
	private String mAccountId;

	/**
	 * The user defined phone number passed by server.
	 */
	@SerializedName(PHONE_NUMBER)
	private String mPhoneNumber;

	/**
	 * The user defined email address passed by server.
	 */
	@SerializedName(EMAIL)
	private String mEmail;

	/**
	 * The initial vector used during encryption of the private key passed by
	 * server.
	 */
	@SerializedName(IV)
	private String mIv;

	/**
	 * The encrypted private key used for protecting device data passed by
	 * server.
	 */
	@SerializedName(PRIVATE_KEY)
	private String mPrivateKey;

	/**
	 * The security question for user account passed by server.
	 */
	@SerializedName(SECURITY_QUESTION)
	private String mSecurityQuestion;

	/**
	 * The security answer for user account passed by server.
	 */
	@SerializedName(SECURITY_ANSWER)
	private String mSecurityAnswer;

	/**
	 * The additional preferences associated with corresponding client app.
	 */
	@SerializedName(ADDITIONAL_PREFERENCES)
	private AdditionalPreferencesModel mAdditionalPreferences;
	
	/**
	 * Get Additional Preferences.
	 * @return mAdditionalPreferences
	 */
	public AdditionalPreferencesModel getAdditionalPreferences()
	{
		// Gson fills each private field from the JSON key held in the matching constant above.
		// This getter returns null when the response has no "additionalPreferences" object.
		// Renaming a constant's value changes which key is read, and the field then stays null
		// without any error.
		return mAdditionalPreferences;
	}
}
