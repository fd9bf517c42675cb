/*
 * Result messages for registration events, each tied to a label string that toString returns.
 */
package com.cybemex.engage;

/**
 * Representation of messages for registration events
 */
public enum EngageMessage
{
	AUTHENTICATION_FAILED("AuthenticationFailed"),
	INVALID_API_KEY("InvalidApiKey"),
	NO_CONNECTION("NoConnection"),
	SSL_HANDSHAKE_FAILED("SSLHandshakeFailed"),
	BLACKLISTED_TAGS("BlacklistedTags"),
	INVALID_TAGS("InvalidTags"),
	SUCCESS("Success"),
	ERROR("Error");

	private String label;

	EngageMessage(final String label)
	{
		this.label = label;
	}

	/**
	 * Exact, case-sensitive label match; unknown or null text gives ERROR, so "success" in lower
	 * case does not parse to SUCCESS.
	 */
	public static EngageMessage parse(String text)
	{
		for (EngageMessage e : EngageMessage.values())
		{
			if (e.label.equals(text))
			{
				return e;
			}
		}
		return ERROR;
	}

	public final String toString()
	{
		return label;
	}
}
