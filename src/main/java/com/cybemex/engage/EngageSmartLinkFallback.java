/*
 * Smart-link fallback kinds with labels returned by toString; parse needs an exact, case-sensitive
 * label and returns WEB for unknown or null text.
 */
package com.cybemex.engage;

public enum EngageSmartLinkFallback
{
	APP_STORE("AppStore"),
	WEB("Web"),
	WEBVIEW("Webview"),
	NONE("None");

	private String label;

	EngageSmartLinkFallback(final String label)
	{
		this.label = label;
	}

	public static EngageSmartLinkFallback parse(String text)
	{
		for (EngageSmartLinkFallback e : EngageSmartLinkFallback.values())
		{
			if (e.label.equals(text))
			{
				return e;
			}
		}
		return WEB;
	}

	public final String toString()
	{
		return label;
	}
}
