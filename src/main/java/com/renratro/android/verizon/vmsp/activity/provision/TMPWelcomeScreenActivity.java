/*
 * Shows a four-page swipeable tutorial that starts setup and adapts to how it was launched.
 * onCreate reads a source code from the extras, clears a notification, and logs notification
 * analytics for sources 7 and 8. It then chooses between a skip layout and a setup layout and
 * attaches the terms, storage and learn-more links. dispatchTouchEvent turns horizontal swipes
 * into ViewFlipper page changes, tracks the new page and recolours the indicators. onResume and
 * onBackPressed share startTime, so the time spent on screen can be reported when the user backs
 * out.
 */
package com.renratro.android.verizon.vmsp.activity.provision;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.NotificationUtil;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.tracking.Tracker;
import com.renratro.android.verizon.vmsp.view.TextLinkHelper;
import com.renratro.psscore.analytics.AnalyticsDispatcher;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class TMPWelcomeScreenActivity extends Activity
{
	private static final Logger log = LoggerFactory.getLogger(TMPWelcomeScreenActivity.class);

	private Button continueButton;

	private TextView skipTextView;

	private ViewFlipper tutorialFlipper;

	private View skipButtonLayout;

	private View setupButtonLayout;

	/**
	 * X position of the last ACTION_DOWN, compared with the ACTION_UP position to detect a swipe.
	 */
	private float touchDownX;

	/**
	 * Stays 0 when the intent has no extras, and 0 selects the normal setup layout.
	 */
	private int setupSource;

	/**
	 * One indicator per flipper page. Indexes 0 to 3 must line up with the flipper's children,
	 * because the swipe code stops at child 3 and loops over exactly four.
	 */
	private View[] pageIndicators = new View[4];

	/**
	 * Reset to false on every resume. While it is false, a back press is reported as a cancel.
	 */
	boolean navigating = false;

	AnalyticsDispatcher analyticsDispatcher = Analytics.Instance.createDispatcher("TMPWelcomeScreen");
	protected long startTime;
	protected long endTime;
	boolean fromNotification;

	private final View.OnClickListener clickListener = new TutorialClickListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tmp_welcome_screen_layout);
		setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

		tutorialFlipper = findViewById(R.id.tutorial_animation);

		continueButton = findViewById(R.id.setup_continue_button);
		continueButton.setOnClickListener(clickListener);

		skipButtonLayout = (RelativeLayout)findViewById(R.id.skip_button_layout);
		setupButtonLayout = (LinearLayout)findViewById(R.id.setup_button_layout);

		skipTextView = findViewById(R.id.skip);

		pageIndicators[0] = findViewById(R.id.page1);
		pageIndicators[1] = findViewById(R.id.page2);
		pageIndicators[2] = findViewById(R.id.page3);
		pageIndicators[3] = findViewById(R.id.page4);

		Bundle bundle = getIntent().getExtras();

		if (null != bundle)
		{
			// Bundle.getInt returns 0 when the key is absent.
			setupSource = bundle.getInt("app_tmp_app_setup_from_notification");
		}

		// The notification is cleared on every creation, whatever the launch source.
		NotificationUtil.cancelNotification(getApplicationContext(), -623191334);

		// Sources 7 and 8 both mark the screen as opened from a notification. Only 7 changes the
		// buttons in applySetupMode.
		if (setupSource == 7 || setupSource == 8)
		{
			Tracker.getInstance(getApplicationContext()).flush();
			fromNotification = true;
			AnalyticsDispatcher notificationDispatcher = Analytics.Instance.createDispatcher("Notifications");
			notificationDispatcher.dispatch("setup_notification_clicked");
		}

		// Must run after the layouts and skipTextView are looked up above, because it dereferences
		// them.
		applySetupMode(setupSource);

		TextLinkHelper.addLink(
				(TextView)findViewById(R.id.price_and_terms_mobile_app_textview),
				getString(R.string.tutorial_terms_hyperlink_text),
				AppStateUtil.getLinkColor(this),
				new TermsLinkListener(this));

		TextLinkHelper.addLink(
				(TextView)findViewById(R.id.tutorial_storage_body),
				getString(R.string.tutorial_storage_hyperlink_text),
				AppStateUtil.getLinkColor(this),
				new StorageLinkListener(this));

		// Adds a second link to the same text view as the terms link, covering a different phrase
		// with its own listener.
		TextLinkHelper.addLink(
				(TextView)findViewById(R.id.price_and_terms_mobile_app_textview),
				getString(R.string.tutorial_terms_conditions_learn_more),
				AppStateUtil.getLinkColor(this),
				new LearnMoreListener(this));
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		this.navigating = false;
		// Starts the interval that onBackPressed reports. It restarts on every resume, so time
		// before a pause is not counted.
		startTime = System.currentTimeMillis();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// super finishes the activity first, and the tracking below still runs afterwards.
		super.onBackPressed();

		if (!this.navigating)
		{

			endTime = System.currentTimeMillis();
			analyticsDispatcher.dispatch("Click_Cancel", new AnalyticsParam("From_setup_notification", fromNotification));
			Tracker tracker = Tracker.getInstance(this.getApplicationContext());
			// Reports elapsed milliseconds since the last resume. For example, resumed at 10000
			// and back pressed at 13500 reports 3500.
			tracker.track(
				"cancel_click",
				null,
				"tmp_setup_tracking.com.renratro.vms.TMPWelcomeScreenActivity",
				(endTime - startTime));
		}
	}

	private void applySetupMode(int setupSource)
	{
		// Source 7 hides the setup buttons and shows a skip link. The skip listener is attached
		// only on this path.
		if (setupSource == 7)
		{
			setupButtonLayout.setVisibility(View.GONE);
			skipButtonLayout.setVisibility(View.VISIBLE);
			skipTextView.setOnClickListener(clickListener);
		}
		else
		{
			setupButtonLayout.setVisibility(View.VISIBLE);
			skipButtonLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// super runs first so buttons and links still receive the touch, and swipe detection runs
		// alongside it.
		super.dispatchTouchEvent(ev);

		boolean isChangedDisplayChild = false;

		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				touchDownX = ev.getX();
				break;
			case MotionEvent.ACTION_UP:
				float currentX = ev.getX();
				// For example, with a slop of 24 px, a down at x=300 and an up at x=100 gives 200
				// > 24, which is a left swipe and moves to the next page. A movement of 20 px
				// changes nothing.
				int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

				//to the right
				if (currentX - touchDownX > touchSlop)
				{
					// Child 0 is the first page, so a right swipe there is ignored.
					if (tutorialFlipper.getDisplayedChild() != 0)
					{
						tutorialFlipper.setInAnimation(this, R.anim.in_from_left);
						tutorialFlipper.setOutAnimation(this, R.anim.out_to_right);
						tutorialFlipper.showPrevious();
						isChangedDisplayChild = true;
					}
				}

				//to the left
				if (touchDownX - currentX > touchSlop)
				{
					// Child 3 is the last of the four pages, so a left swipe there is ignored.
					if (tutorialFlipper.getDisplayedChild() != 3)
					{
						tutorialFlipper.setInAnimation(this, R.anim.in_from_right);
						tutorialFlipper.setOutAnimation(this, R.anim.out_to_left);
						tutorialFlipper.showNext();
						isChangedDisplayChild = true;
					}
				}

				// Only an actual page change triggers tracking and indicator redraw. Taps and
				// short moves skip this block.
				if (isChangedDisplayChild)
				{
					int currentPage = tutorialFlipper.getDisplayedChild();
					Tracker tracker = Tracker.getInstance(this.getApplicationContext());
					tracker.track(
						"feature_description",
						String.valueOf(currentPage),
						"tmp_setup_tracking.com.renratro.vms.TMPWelcomeScreenActivity",
						-1L);

					// Exactly one indicator, the one matching the displayed child, is red, and the
					// rest are grey.
					for (int i = 0; i < 4; i++)
					{
						if (i == currentPage)
						{
							pageIndicators[i].setBackgroundResource(R.drawable.circle_red);
						}
						else
						{
							pageIndicators[i].setBackgroundResource(R.drawable.circle_grey);
						}
					}
				}
		}
		// Returns false whatever super returned.
		return false;
	}
}
