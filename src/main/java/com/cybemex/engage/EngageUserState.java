/*
 * User states with labels returned by toString; parse needs an exact, case-sensitive label and
 * returns NONE for unknown or null text.
 */
package com.cybemex.engage;

/**
 * User state.
 */
public enum EngageUserState
{
	ANONYMOUS("Anonymous"),
	AUTHENTICATED("Authenticated"),
	NONE("None");

	private String label;

	EngageUserState(final String label)
	{
		this.label = label;
	}

	public static EngageUserState parse(String text)
	{
		for (EngageUserState e : EngageUserState.values())
		{
			if (e.label.equals(text))
			{
				return e;
			}
		}
		return NONE;
	}

	public final String toString()
	{
		return label;
	}
}
