/*
 * Smart-link action kinds with labels returned by toString; parse needs an exact, case-sensitive
 * label and returns DEEPLINK for unknown or null text.
 */
package com.cybemex.engage;

public enum EngageSmartLinkAction
{
	APP_STORE("AppStore"),
	CUSTOM("Custom"),
	DEEPLINK("Deeplink"),
	EXTERNAL_DEEPLINK("ExternalDeeplink"),
	WEB("Web"),
	WEBVIEW("Webview"),
	NONE("None");

	private String label;

	EngageSmartLinkAction(final String label)
	{
		this.label = label;
	}

	public static EngageSmartLinkAction parse(String text)
	{
		for (EngageSmartLinkAction e : EngageSmartLinkAction.values())
		{
			if (e.label.equals(text))
			{
				return e;
			}
		}
		return DEEPLINK;
	}

	public final String toString()
	{
		return label;
	}
}
