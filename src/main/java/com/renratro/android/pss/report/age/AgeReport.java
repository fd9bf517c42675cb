package com.renratro.android.pss.report.age;

import com.renratro.psscore.datacollection.SharedEntity;

import java.util.Date;

/**
 * Report of the oldest contact, image and SMS dates; the key "age" differs from the listener path.
 */
public class AgeReport extends SharedEntity {
	
	private static final long serialVersionUID = 2433545018754583378L;

	public Date OldestContactDate;
	public Date OldestImageAddedDate;
	public Date OldestSmsDate;

	@Override
	public String getListenerUrlPath() {
		return "android-age";
	}

	@Override
	public String getKey() {
		return "age";
	}
}
