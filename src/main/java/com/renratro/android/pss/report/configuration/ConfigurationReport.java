/*
 * Shared entity that carries a list of key/value configuration settings under the key
 * configuration and is sent to the agent-configuration-report listener path.
 */
package com.renratro.android.pss.report.configuration;

import com.renratro.psscore.datacollection.SharedEntity;

import java.util.List;

public class ConfigurationReport extends SharedEntity {

	private static final long serialVersionUID = 48437658210506794L;

	public List<ConfigurationSetting> Settings;

	@Override
	public String getListenerUrlPath() {
		return "agent-configuration-report";
	}

	@Override
	public String getKey() {
		return "configuration";
	}

}
