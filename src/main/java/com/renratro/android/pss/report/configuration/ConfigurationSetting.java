/*
 * Serializable pair of a setting key and its value, both kept as passed in.
 */
package com.renratro.android.pss.report.configuration;

import java.io.Serializable;

public class ConfigurationSetting implements Serializable {

	public String Key;
	public String Value;

	public ConfigurationSetting(String key, String value) {
		Key = key;
		Value = value;
	}

}
