package com.renratro.android.servicecommon.ama.service.models;

/**
 * Represents Upgrade parameters.
 */

public class UpgradeParameters
{
	/**
	 * Version of Application before upgrade.
	 */
	public String VersionBeforeUpgrade;

	/**
	 * What app did before upgrade.
	 */
	public String UpgradeSourceAction;

}
