/*
 * Serializable holder for the list of setting keys that a configuration collector should gather.
 */
package com.renratro.android.pss.report.configuration;

import java.io.Serializable;
import java.util.List;

public final class ConfigurationCollectorParameters implements Serializable {

	public List<String> settingKeysToCollect;

}
