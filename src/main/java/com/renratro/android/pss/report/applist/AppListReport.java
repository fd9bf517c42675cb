package com.renratro.android.pss.report.applist;

import com.renratro.psscore.datacollection.SharedEntity;

import java.util.List;

/**
 * Carries installed package details plus names of uninstalled packages; the key "appdata" differs
 * from the path.
 */
public class AppListReport extends SharedEntity {

	private static final long serialVersionUID = -4578321564303480254L;
	
	public List<PackageStat> Packages;
	public List<String> UninstalledPackages;
	
	@Override
	public String getListenerUrlPath() {
		return "android-apps";
	}

	@Override
	public String getKey() {
		return "appdata";
	}
}
