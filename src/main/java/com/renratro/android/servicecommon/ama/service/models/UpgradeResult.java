package com.renratro.android.servicecommon.ama.service.models;

/**
 * This class represents the upgrade result.
 */
public class UpgradeResult
{
	/**
	 * Whether the upgrade is successful.
	 */
	public boolean Succeeded;

	/**
	 * Error Message to be passed in case of failure.
	 */
	public String ErrorMessage;

	/**
	 * Leaves Succeeded false and ErrorMessage null.
	 */
	public UpgradeResult()
	{
	}

	public UpgradeResult(boolean succeeded)
	{
		// A result built from a flag alone has a null ErrorMessage.
		this(succeeded, null);
	}

	public UpgradeResult(boolean succeeded, String errorMessage)
	{
		Succeeded = succeeded;
		ErrorMessage = errorMessage;
	}
}
