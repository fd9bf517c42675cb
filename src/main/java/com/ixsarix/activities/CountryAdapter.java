package com.ixsarix.activities;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The countries of a country spinner, from entries "name:calling code:MCC"; each shows as
 * "name (+code)".
 */
public class CountryAdapter extends ArrayAdapter<String> {
	private final String[][] countries;

	public CountryAdapter(Context context, int resource, CharSequence[] entries) {
		super(context, resource, com.zenrivio.ixsarix.resources.R.id.txt_list);
		countries = new String[entries.length][];
		for (int i = 0; i < entries.length; i++) {
			countries[i] = entries[i].toString().split(":");
			add(countries[i][0] + " (+" + countries[i][1] + ")");
		}
	}

	public String getCountryName(int position) {
		return countries[position][0];
	}

	/** The calling code, without "+". */
	public String getCountryCode(int position) {
		return countries[position][1];
	}

	public String getMcc(int position) {
		return countries[position][2];
	}

	/** The country of the MCC, else the first of the calling code ("+44" or "44"), else the first. */
	public int getPosition(String countryCode, String mcc) {
		String code = countryCode == null ? "" : countryCode.replace("+", "");
		int byCode = -1;
		for (int i = 0; i < countries.length; i++) {
			if (countries[i][2].equals(mcc)) {
				return i;
			}
			if (byCode < 0 && countries[i][1].equals(code)) {
				byCode = i;
			}
		}
		return Math.max(byCode, 0);
	}
}
