package com.ixsarix.activities;

import android.content.Context;

import com.ixsarix.dataStorage.WSFeatureConfig;

/**
 * A row of a backup or restore menu: its id, its feature (which decides whether it shows, acts and
 * is premium), its icon (the disabled one when the feature is off) and its label, which reads as
 * "in progress" while the row's state is 1.
 */
public class MenuEntry {
	public final int id;
	public final int iconResId;
	private final Context context;
	private final WSFeatureConfig feature;
	private final int labelResId;
	private final int progressLabelResId;
	private int state = 0;

	public MenuEntry(Context context, WSFeatureConfig feature, int id, int iconResId, int disabledIconResId,
			int labelResId, int progressLabelResId, int unused) {
		this.context = context.getApplicationContext();
		this.feature = feature;
		this.id = id;
		this.iconResId = isAvailable(context) ? iconResId : disabledIconResId;
		this.labelResId = labelResId;
		this.progressLabelResId = progressLabelResId;
	}

	public MenuEntry(Context context, WSFeatureConfig feature, int id, int iconResId, int disabledIconResId,
			int labelResId, int unused) {
		this(context, feature, id, iconResId, disabledIconResId, labelResId, labelResId, unused);
	}

	public boolean isAvailable(Context context) {
		return feature.isEnabled(context);
	}

	public boolean isDisplayed(Context context) {
		return feature.isDisplayed(context);
	}

	public boolean requiresPremium(Context context) {
		return feature.isPremium(context);
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getLabel() {
		return context.getString(state == 1 ? progressLabelResId : labelResId);
	}
}
