/*
 * Shows a top chat bar that holds one row at a time, either a branding logo or a text message, and
 * swaps rows through a queue of slide animations. Each public request queues a slide-out of the
 * current row followed by a slide-in of a new row. nextAnimation starts the head of the queue only
 * while currentlyAnimating is false. The view work is posted to the UI thread, and the animation
 * listeners clear the flag and pull the next request when each slide ends, so steps run in queue
 * order. A text row hands back to the logo by itself after a fixed on-screen time, unless a later
 * request has already replaced it.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.PxDpConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

public class AnimatedTopChatBar extends FrameLayout {

	/**
	 * One queued step: type is one of the TYPE_ constants, and text is read only for
	 * TYPE_CONTENT_IN; the one-argument form leaves text null.
	 */
	static class AnimationRequest {
		int type;
		String text;

		public AnimationRequest(int type) {
			this(type, null);
		}

		public AnimationRequest(int type, String text) {
			this.type = type;
			this.text = text;
		}
	}

	/**
	 * First-in, first-out list of pending steps; the public methods fill it under the lock on
	 * this, and nextAnimation drains it one step at a time.
	 */
	private Queue<AnimationRequest> animationPipeline = new LinkedList<AnimationRequest>();
	/**
	 * Set while a step is running; while it is true, nextAnimation leaves the queue alone.
	 */
	protected boolean currentlyAnimating;
	private PxDpConverter pxDp;
	private Context context;
	/**
	 * Row now shown; it becomes null once a slide-out ends and is replaced when the next slide-in
	 * runs.
	 */
	LinearLayout currentView;
	private static final int TYPE_CONTENT_OUT = 1;
	private static final int TYPE_CONTENT_IN = 2;
	private static final int TYPE_CONTENT_IN_LOGO = 3;
	/**
	 * Durations and the on-screen time are in milliseconds.
	 */
	private static final int ANIMATE_IN_DURATION = 500;
	private static final int ANIMATE_UP_OFFSCREEN_DURATION = 500;
	private static final int ALERT_MAX_ONSCREEN_TIME = 3000;
	private GradientDrawable background;
	// Branding parameters
	private String textColor = "";
	/**
	 * Both fields start unset (empty and -1), so the constructor always loads them from branding.
	 * textColor must hold a string Color.parseColor accepts, because the row builders parse it.
	 */
	private int textSize = -1;

	public AnimatedTopChatBar(Context context, Activity activity) {
		super(context);
		pxDp = new PxDpConverter(activity);
		this.context = context;

		//set the top box text font color
		if (textColor.isEmpty()) 
			textColor = BrandingHandler.getEngagementBrandingFieldStr("branding_bar.notifications.font.color");
		//get the top box text font size
		if (textSize == -1)
			textSize = BrandingHandler.getEngagementBrandingFieldInt("branding_bar.notifications.font.size");

		// The first row is the logo, added without any animation.
		currentView = newLogoView();
		addView(currentView);
		//set the top box background colors and alpha using branding instructions
		if (this.background == null)
			this.background = setTopBarBackground();
		setBackgroundDrawable(background);
	}

	private Bitmap getLogoBitmap() {
		Bitmap logo = null;
		// Falls back to the bundled header image; an IOException is swallowed and leaves logo
		// null.
		try (InputStream stream = LPMobileResource.class.getResourceAsStream("lp_header.png")) {
			logo = BitmapFactory.decodeStream(stream);
		} catch (IOException ignored) {
		}
		return logo;
	}

	/**
	 * Queues a slide-out, then a slide-in of the text, and starts the queue if it is idle. For
	 * example, when idle, OUT runs at once and IN("Hi") runs once the OUT slide ends.
	 */
	public void animateInText(String text) {
		synchronized (this) {
			animationPipeline.add(new AnimationRequest(TYPE_CONTENT_OUT));
			animationPipeline.add(new AnimationRequest(TYPE_CONTENT_IN, text));
			nextAnimation();
		}
	}

	/**
	 * Same two-step pattern as animateInText, ending on the logo row instead of text.
	 */
	public void animateInLogo() {
		synchronized (this) {
			animationPipeline.add(new AnimationRequest(TYPE_CONTENT_OUT));
			animationPipeline.add(new AnimationRequest(TYPE_CONTENT_IN_LOGO));
			nextAnimation();
		}
	}

	/**
	 * Starts at most one step; polling an empty queue returns null and nothing happens.
	 */
	final void nextAnimation() {
		if (!currentlyAnimating) {
			AnimationRequest currentAnimation = animationPipeline.poll();
			if (currentAnimation != null) {
				animate(currentAnimation);
			}
		}
	}

	/**
	 * The flag is set before the work is posted, so another nextAnimation call made before the
	 * slide starts will not start a second step.
	 */
	protected void animate(final AnimationRequest request) {
		synchronized (this) {
			if (request != null) {
				currentlyAnimating = true;
				switch (request.type) {
				case TYPE_CONTENT_IN_LOGO:
					post(new Runnable() {

						@Override
						public void run() {
							if (LPMobileLog.isDebug()) {
								LPMobileLog
										.d("task- animating content in logo");
							}
							currentView = newLogoView();
							addView(currentView);
							currentView
									.startAnimation(sendInNewView());
						}
					});
					// The logo case clears the flag right after posting; the slide's
					// onAnimationStart sets it again when the animation begins.
					currentlyAnimating = false;
					break;
				case TYPE_CONTENT_IN:

					post(new Runnable() {
						@Override
						public void run() {
							if (LPMobileLog.isDebug()) {
								LPMobileLog.d("task- animating content in "
										+ request.text);
							}
							currentView = newTextView(request.text);
							addView(currentView);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								announceForAccessibility(request.text);
							currentView.startAnimation(sendInNewView());
							// Show alert only ALERT_MAX_ONSCREEN_TIME long
							final LinearLayout currentView = AnimatedTopChatBar.this.currentView; 
							// The timer counts from when the slide-in is posted, so the 3000 ms
							// includes the 500 ms slide. If a later slide-out has already made
							// this row GONE, no logo is queued.
							postDelayed(new Runnable() {
								
								@Override
								public void run() {
									if(currentView.getVisibility() == VISIBLE)
										animateInLogo();
								}
							}, ALERT_MAX_ONSCREEN_TIME);
						}
					});
					break;
				case TYPE_CONTENT_OUT:
					post(new Runnable() {
						@Override
						public void run() {
							if (LPMobileLog.isDebug()) {
								LPMobileLog.d(
										"task- animating content out "
												+ currentView);
							}
							// With no current row, nothing is animated here.
							if (currentView != null)
								currentView
										.startAnimation(sendCurrentViewOffscreen());
						}
					});
					break;
				default:
					currentlyAnimating = false;
				}
			}
		}
	}

	/**
	 * Without a branding logo, builds a localized text label followed by the bundled header image;
	 * with a branding logo, shows only that image. The row is centered.
	 */
	protected LinearLayout newLogoView() {
		LinearLayout newView = new LinearLayout(context);
		TextView poweredByTextView;
		ImageView poweredByImageView = new ImageView(getContext());
		Bitmap logoBitmap = BrandingHandler.getLogoImage();
		if (logoBitmap == null) {
			poweredByTextView = new TextView(context);
			poweredByTextView.setText(LocalizedStringsHandler
					.getStringMsg("ChatView.PoweredByNotificationStr") + " ");
			poweredByTextView.setTextColor(Color.parseColor(textColor));
			poweredByTextView.setTypeface(BrandingHandler.getFont());
			poweredByTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			poweredByImageView
					.setImageBitmap(getLogoBitmap());
			poweredByImageView.setContentDescription("Evdedex mobile");
			newView.addView(poweredByTextView);
		} else {
			poweredByImageView.setImageBitmap(logoBitmap);
		}
		pxDp.setPaddingDp(poweredByImageView, 0.0f, 1.0f, 0, 0);
		newView.addView(poweredByImageView);
		newView.setGravity(Gravity.CENTER);
		return newView;

	}

	final LinearLayout newTextView(String text) {
		LinearLayout newTextView = new LinearLayout(context);
		TextView chatText = new TextView(context);
		chatText.setText(text);
		chatText.setTypeface(MainChatWindow.getFont());
		chatText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		chatText.setTextColor(Color.parseColor(textColor));
		newTextView.addView(chatText);
		newTextView.setGravity(Gravity.CENTER);
		// Starts INVISIBLE so the row does not show at its final place before the slide begins;
		// onAnimationStart reveals it.
		newTextView.setVisibility(View.INVISIBLE);
		return newTextView;
	}

	/**
	 * Slides the row in from one full display width to the left. For example, on a 1080-px-wide
	 * display it moves from x=-1080 to 0 over 500 ms. The fill settings hold it at those end
	 * points outside the run.
	 */
	protected Animation sendInNewView() {
		TranslateAnimation scrollOnscreen = new TranslateAnimation(
				-pxDp.getDisplayMetrics().widthPixels, 0, 0, 0);
		scrollOnscreen.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Ending a slide-in frees the queue and starts the next step.
				currentlyAnimating = false;
				nextAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				currentlyAnimating = true;
				currentView.setVisibility(View.VISIBLE);
			}
		});
		scrollOnscreen.setDuration(ANIMATE_IN_DURATION);
		scrollOnscreen.setRepeatCount(0);
		scrollOnscreen.setFillBefore(true);
		scrollOnscreen.setFillAfter(true);
		scrollOnscreen.setFillEnabled(true);
		return scrollOnscreen;
	}

	/**
	 * Moves the row up 100 px over 500 ms; the row is removed when the slide ends, so its end
	 * position is not kept.
	 */
	protected Animation sendCurrentViewOffscreen() {
		TranslateAnimation scrollOffscreen = new TranslateAnimation(0, 0, 0,
				-100);
		scrollOffscreen.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides, detaches and forgets the row before releasing the flag, so the next
				// slide-in adds its row to an empty bar.
				currentView.setVisibility(View.GONE);
				removeView(currentView);
				currentView = null;
				currentlyAnimating = false;
				nextAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				currentlyAnimating = true;
			}
		});
		scrollOffscreen.setDuration(0);
		scrollOffscreen.setRepeatCount(0);
		scrollOffscreen.setDuration(ANIMATE_UP_OFFSCREEN_DURATION);
		scrollOffscreen.setFillAfter(false);
		return scrollOffscreen;
	}

	/**
	 * With both gradient colors set, builds a horizontal edge-middle-middle-edge gradient. With
	 * evenly spaced stops, the middle color stays flat from one third to two thirds of the width.
	 * Otherwise it uses a solid branding color. An alpha of -1 leaves the drawable's alpha
	 * unchanged.
	 */
	public GradientDrawable setTopBarBackground() {
		GradientDrawable returnedBackground; 
		String brandingBackgroundEdgeGradient = BrandingHandler.getEngagementBrandingFieldStr("branding_bar.background.gradient.edge");
		String brandingBackgroundMiddleGradient = BrandingHandler.getEngagementBrandingFieldStr("branding_bar.background.gradient.middle");
		int brandingBackgroundAlpha = BrandingHandler.getEngagementBrandingFieldInt("branding_bar.background.alpha");
		if (!brandingBackgroundEdgeGradient.isEmpty() && !brandingBackgroundMiddleGradient.isEmpty()) {
			//set the requested gradient
			int edgeColor = Color.parseColor(brandingBackgroundEdgeGradient);
			int middleColor = Color.parseColor(brandingBackgroundMiddleGradient);
			returnedBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {edgeColor, middleColor, middleColor, edgeColor});
		} else {
			//no gradient was provided but a background-color was provided
			returnedBackground = new GradientDrawable();
			returnedBackground.setColor(Color.parseColor(BrandingHandler.getEngagementBrandingFieldStr("branding_bar.background.color")));
		}
		//set the requested background alpha
		if (brandingBackgroundAlpha != -1)
			returnedBackground.setAlpha(brandingBackgroundAlpha);
		return returnedBackground;
	}
}
