package com.renratro.android.mts.activity;

import com.renratro.android.mts.R;
import com.renratro.android.mts.apps.AppComparator;

/**
 * Memory variant of the details screen. It sorts apps with AppComparator.BY_MEMORY and labels the
 * red, yellow and green tiers as high, medium and low memory users.
 */
public class MemoryDetailsActivity extends BaseMemoryDetailsActivity {
    
	@Override
	protected AppComparator getComparator() {
		return AppComparator.BY_MEMORY;
	}

	@Override
	protected int getDescriptionId() {
		return R.string.memory_details_title_note;
	}

	@Override
	protected int getTitleId2() {
		return R.string.memory_details_title;
	}

	@Override
	protected int getNoteId() {
		return R.string.memory_details_title_note;
	}

	@Override
	protected int getTitleId() {
		return R.string.memory_details_title;
	}

	@Override
	protected int getLabelRedId() {
		return R.string.high_memory_user;
	}
	
	@Override
	protected int getLabelYellowId() {
		return R.string.medium_memory_user;
	}
	
	@Override
	protected int getLabelGreenId() {
		return R.string.low_memory_user;
	}
}
