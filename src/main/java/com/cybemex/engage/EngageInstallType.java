/*
 * Install and launch categories, each with the label that toString returns; parse needs an exact,
 * case-sensitive label and falls back to INSTALL for unknown or null text.
 */
package com.cybemex.engage;

/**
 * Enum type for installs/launches
 */
public enum EngageInstallType
{
	INSTALL("Install"), UPDATE("Update"), INITIAL_LAUNCH("Initial_Launch"), PRELOAD("Preload");
	private String label;

	EngageInstallType(final String label)
	{
		this.label = label;
	}

	public static EngageInstallType parse(String text)
	{
		for (EngageInstallType e : EngageInstallType.values())
		{
			if (e.label.equals(text))
			{
				return e;
			}
		}
		return INSTALL;
	}

	public final String toString()
	{
		return label;
	}
}
