/*
 * Shows the basic tech coach screen and, on each resume, rebinds an upgrade button that is visible
 * only when upgrades are enabled and the user is not premium. With a known price, the label is
 * built from a price-bearing string whose highlighted part is colored; subclasses can swap the
 * text resources and color through the protected getters. A RESULT_FINISH from a launched activity
 * is passed back to the caller and closes this one.
 */
package com.renratro.android.verizon.vmsp.activity.optimize;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.util.util.TextViewUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.android.verizon.vmsp.task.TaskResult;

public class TechCoachActivity extends Activity {

	/**
	 * Wall-clock time of the latest onResume.
	 */
	protected long resumedAt;
	protected long sessionTime;

	private LinearLayout upgradeButton;
	private TextView upgradeText;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tech_coach_basic);
		setRequestedOrientation(ScreenUtil
				.getOrientation(getApplicationContext()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinding on every resume lets the button follow changes in subscription state or price.
		bindUpgradeViews();
		resumedAt = System.currentTimeMillis();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passing RESULT_FINISH on lets a whole chain of activities close together; other results
		// leave this screen open.
		if (resultCode == TaskResult.RESULT_FINISH) {
			setResult(TaskResult.RESULT_FINISH);
			finish();
		}
	}

	private void bindUpgradeViews() {

		upgradeButton = (LinearLayout) this
				.findViewById(R.id.techcoach_basic_upgrade_button);
		upgradeText = (TextView) this
				.findViewById(R.id.techcoach_basic_upgrade_textview);

		// The button shows only when both conditions hold; otherwise it is GONE and takes no
		// space.
		if (SubscriptionUtil.isUpgradeEnabled(getApplicationContext())
				&& !SubscriptionUtil.isPremium(getApplicationContext())) {
			String upgradePrice = SubscriptionUtil
					.getUpgradePrice(getApplicationContext());
			// No price falls back to the plain label without price formatting.
			if (upgradePrice == null || upgradePrice.isEmpty()) {
				upgradeText.setText(this.getString(R.string.upgrade_now));
			} else {
				// set upgrade text and complex formatting
				String text = this.getString(getUpgradeTextResId(),
						upgradePrice);
				String highlight = this.getString(getHighlightTextResId(),
						upgradePrice);
				// The highlight is formatted from the same price as the full text, so it is
				// expected to appear inside it for coloring.
				String[] highlights = new String[] { highlight };
				int color = getHighlightColor();
				TextViewUtil.setColoredSubstrings(upgradeText, text,
						highlights, color);
			}
			upgradeButton.setOnClickListener(upgradeClickListener);
			upgradeButton.setVisibility(View.VISIBLE);
		} else {
			upgradeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A field initializer runs at construction, before onCreate, so the listener exists by the
	 * first onResume.
	 */
	private final View.OnClickListener upgradeClickListener = new UpgradeClickListener(this);

	/**
	 * The three protected getters are override points used only when a price is available.
	 */
	protected int getUpgradeTextResId() {
		return R.string.upgrade_now_text;
	}

	protected int getHighlightTextResId() {
		return R.string.upgrade_now_highlight_text;
	}

	protected int getHighlightColor() {
		return this.getResources().getColor(R.color.verizon_red);
	}
}
