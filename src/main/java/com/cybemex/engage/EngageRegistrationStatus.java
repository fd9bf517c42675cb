/*
 * Registration outcomes with labels returned by toString; parse needs an exact, case-sensitive
 * label and returns NO_CHANGE for unknown or null text.
 */
package com.cybemex.engage;

/**
 * Enum values for registration status
 */
public enum EngageRegistrationStatus
{
	FAILED("Failed"),
	SUCCESS("Success"),
	REMOVED("Removed"), NO_CHANGE("NoChange");
	private String label;

	EngageRegistrationStatus(final String label)
	{
		this.label = label;
	}

	public static EngageRegistrationStatus parse(String text)
	{
		for (EngageRegistrationStatus e : EngageRegistrationStatus.values())
		{
			if (e.label.equals(text))
			{
				return e;
			}
		}
		return NO_CHANGE;
	}

	public final String toString()
	{
		return label;
	}
}
