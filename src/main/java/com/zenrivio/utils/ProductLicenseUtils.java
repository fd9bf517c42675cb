package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.license.LicenseManager;

/**
 * The licence as reports name it.
 */
public class ProductLicenseUtils {

	/** Free, Trial or Paid, from the licence type (as the licence's feature mask reads it). */
	public static String getProductLicense(Context context) {
		switch (new LicenseManager(context).getLicenseType()) {
			case 1:
			case 3:
			case 4:
				return "Paid";
			case 2:
				return "Trial";
			default:
				return "Free";
		}
	}
}
