package com.renratro.android.mts.activity;

import com.renratro.android.mts.R;
import com.renratro.android.mts.apps.AppComparator;

/**
 * Battery variant of the details screen. It sorts apps with AppComparator.BY_BATTERY and labels the
 * red, yellow and green tiers as high, medium and low battery users.
 */
public class BatteryDetailsActivity extends BaseMemoryDetailsActivity{
	
	@Override
	protected AppComparator getComparator() {
		return AppComparator.BY_BATTERY;
	}

	@Override
	protected int getDescriptionId() {
		return R.string.battery_optimization_note;
	}

	@Override
	protected int getTitleId2() {
		return R.string.battery_optimization_details;
	}

	@Override
	protected int getNoteId() {
		return R.string.battery_optimization_note;
	}

	@Override
	protected int getTitleId() {
		return R.string.battery_optimization_details;
	}

	@Override
	protected int getLabelRedId() {
		return R.string.high_battery_user;
	}
	
	@Override
	protected int getLabelYellowId() {
		return R.string.medium_battery_user;
	}
	
	@Override
	protected int getLabelGreenId() {
		return R.string.low_battery_user;
	}
}
