/*
 * Shows a consent dialog for sharing the screen with a remote agent. Once the user accepts, a
 * background loop captures the window as a JPEG on the UI thread and hands it to ChatManager to
 * send. It also draws a cursor image over the UI and plays move and click requests one at a time.
 * Each request goes into animationQueue, startAnimation runs the head only when currentlyAnimating
 * is false, and each animation's end listener clears the flag and polls the next request. oldX and
 * oldY hold the last settled cursor position and are the start point of every translation. A
 * cursor view must exist, from cursorStart or loadCursorClickImage, before any request is played.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.chat.ChatManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

public class ScreenSharingAnimation {

	private Context context;
	Activity activity;
	ChatManager chatManager;
	/**
	 * Last settled cursor position in pixels; it changes only when a move or positioning animation
	 * ends, so a step queued meanwhile still starts from the earlier point.
	 */
	protected int oldX;
	protected int oldY;
	RelativeLayout supportUIWrapper;
	/**
	 * Length in milliseconds of one move, and of each pass of the click pulse.
	 */
	static final int CURSOR_ANIMATION_DURATION = 200;

	/**
	 * JPEG quality passed to Bitmap.compress, on its 0 to 100 scale.
	 */
	static final int IMAGE_COMPRESSION = 30;

	ImageView cursor;

	private static final int CLICK_ANIMATION = 1;
	private static final int MOVE_ANIMATION = 2;

	/**
	 * One queued cursor step: type is CLICK_ANIMATION or MOVE_ANIMATION, and x, y are the target
	 * in pixels.
	 */
	static class CursorAnimationRequest {
		int type;
		int x;
		int y;

		private CursorAnimationRequest() {
		}
	}

	private Queue<CursorAnimationRequest> animationQueue = new LinkedList<CursorAnimationRequest>();
	/**
	 * True from the moment animate dispatches a request until its animation ends; while it is set,
	 * new requests only wait in the queue.
	 */
	boolean currentlyAnimating = false;
	private View activeSupportView;
	private RelativeLayout layout;

	public ScreenSharingAnimation(Context context, Activity a, ChatManager man, RelativeLayout sUIWrapper,
			View activeSupportView, RelativeLayout layout) {
		this.context = context;
		this.activity = a;
		this.chatManager = man;
		this.supportUIWrapper = sUIWrapper;
		this.activeSupportView = activeSupportView;
		this.layout = layout;
	}

	/**
	 * May be called from any thread; the dialog is built and shown on the UI thread.
	 */
	public void screenSharingMode() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				askForScreenSharing();
			}
		});		
	}

	protected void askForScreenSharing() {
		
		LPMobileLog.d("Asking for screen sharing");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setMessage("Allow remote agent to see your screen?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {

				// Set before the loop starts, because the loop condition reads this flag and would
				// otherwise end at once.
				chatManager.setScreenSharing(true);
				Runnable r = new Runnable() {
					public void run() {
						// The only exit is the sharing flag turning off. Each pass asks the UI
						// thread for a fresh capture, then sends whatever image ChatManager
						// currently holds.
						while (chatManager.isScreenSharingOn()) {

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									createSimpleScreenshot();
								}
							});

							// The posted capture runs asynchronously, so the image read here may
							// come from an earlier pass.
							Image bitmap;
							final Image finalBitmap = bitmap = chatManager.getImage();

							// Sends only if an image is waiting and either no next time is set (0)
							// or the current time is past it; otherwise the image stays and is
							// checked again next pass.
							if (bitmap != null
									&& (chatManager.getNextScreenshotShareTime() == 0 || System.currentTimeMillis() > chatManager
											.getNextScreenshotShareTime())) {
								LPMobileLog.d("Going to send screenshot");
								chatManager.sendScreenshot(finalBitmap);
								// Clearing the stored image keeps the same capture from being sent
								// twice.
								chatManager.setImage(null);
							}
							// A pause of about 320 ms between passes, so at most roughly three
							// captures a second.
							sleep(320);
						}
					}
				};
				new Thread(r).start();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {

				chatManager.setScreenSharing(false);
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.setTitle("Question");
		alert.show();
	}

	/**
	 * Pauses the calling thread; an interrupt only ends the pause early and is not passed on.
	 */
	final void sleep(int duration) {
		try {
			Thread.sleep(duration);
		}
		catch (InterruptedException e) {
		}
	}

	/**
	 * Draws the decor view, so it must run on the UI thread. Renders the window into a bitmap the
	 * size of the default display and stores only the compressed bytes plus dimensions in
	 * ChatManager, so the bitmap can be recycled at once.
	 */
	protected void createSimpleScreenshot() {

		DisplayMetrics m = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(m);
		Bitmap bitmap = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		activity.getWindow().getDecorView().draw(canvas);
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		// Write a small compressed version to save bandwidth
		bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESSION, bas);
		byte[] bb = bas.toByteArray();
		// Read before recycle, since a recycled bitmap must not be used again.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		bitmap.recycle();
		chatManager.setImage(new Image(0, 0, width, height, bb));
	}

	/**
	 * Decodes the cursor image on the calling thread, then adds a hidden 32 by 32 pixel view to
	 * supportUIWrapper on the UI thread. If the resource is missing, nothing is added and cursor
	 * keeps its earlier value.
	 */
	public void cursorStart() {

		final InputStream resourceStream = LPMobileResource.class.getResourceAsStream("control_button.png");
		if (resourceStream != null) {
			final Bitmap bitmap = BitmapFactory.decodeStream(resourceStream);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageView iv = new ImageView(activity);
					iv.setImageBitmap(bitmap);
					iv.setAdjustViewBounds(true);
					LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					iv.setLayoutParams(lp);
					iv.setVisibility(View.INVISIBLE);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(32, 32);
					DisplayMetrics m = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(m);
					params.addRule(RelativeLayout.ALIGN_LEFT);
					params.addRule(RelativeLayout.ALIGN_TOP);

					supportUIWrapper.addView(iv, params);
					closeQuiety(resourceStream);
					// Set only inside the posted runnable, so cursor is not assigned until the UI
					// thread has run it.
					cursor = iv;
				}
			});
		}

	}

	/**
	 * Removes the cursor from both containers it may have been added to, by cursorStart or by
	 * loadCursorClickImage.
	 */
	public void cursorStop() {
		supportUIWrapper.removeView(cursor);
		layout.removeView(cursor);
	}
	public void cursorMove(final int x, final int y) {

		LPMobileLog.d("Cursor = " + cursor);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				move(x, y);
			}
		});
	}

	/**
	 * Builds the click pulse: the cursor grows to 1.5 times around its centre and shrinks back
	 * through one reverse repeat. A zero-length translation at oldX, oldY holds it in place,
	 * because starting this animation replaces the move's fill.
	 */
	Animation createCursorAnimation() {

		AnimationSet set = new AnimationSet(false);

		Animation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, oldX,
				TranslateAnimation.ABSOLUTE, oldX, TranslateAnimation.ABSOLUTE, oldY, TranslateAnimation.ABSOLUTE,
				oldY);
		ScaleAnimation animation = new ScaleAnimation(1f, 1.5f, 1f, 1.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(1);
		set.addAnimation(animation);
		set.addAnimation(translateAnimation);

		set.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				currentlyAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Ending the pulse lets a step queued during it run.
				currentlyAnimating = false;
				nextAnimation();
			}
		});

		set.setRepeatCount(10);

		set.setDuration(CURSOR_ANIMATION_DURATION);
		set.setFillAfter(true);
		set.setFillEnabled(true);
		return set;
	}

	/**
	 * Queues a move followed by a click at the same point, so the pulse always plays at the new
	 * position; a click at 100,200 yields MOVE 100,200 then CLICK 100,200.
	 */
	public void cursorClick(final int x, final int y) {

		CursorAnimationRequest request = new CursorAnimationRequest();
		request.x = x;
		request.y = y;
		request.type = MOVE_ANIMATION;
		animationQueue.add(request);
		LPMobileLog.d("Cursor click");
		CursorAnimationRequest clickRequest = new CursorAnimationRequest();
		clickRequest.x = x;
		clickRequest.y = y;
		clickRequest.type = CLICK_ANIMATION;
		animationQueue.add(clickRequest);

		startAnimation();
	}

	public void move(final int x, final int y) {

		CursorAnimationRequest request = new CursorAnimationRequest();
		request.x = x;
		request.y = y;
		request.type = MOVE_ANIMATION;
		animationQueue.add(request);
		startAnimation();
	}

	/**
	 * poll returns null on an empty queue, and animate ignores null.
	 */
	private void startAnimation() {
		if (!currentlyAnimating) {
			animate(animationQueue.poll());
		}
	}

	/**
	 * Called from end listeners, which have just cleared currentlyAnimating, so the flag is not
	 * checked here.
	 */
	final void nextAnimation() {
		if (animationQueue.size() > 0) {
			animate(animationQueue.poll());
		}
	}

	/**
	 * The flag is set before the posted runnable starts the animation, so requests arriving in
	 * between queue up instead of starting a second one. While the cursor is still invisible, any
	 * request is first routed through positionCursor.
	 */
	protected void animate(final CursorAnimationRequest request) {
		if (request != null) {
			currentlyAnimating = true;
			// Special case, initial position
			if (cursor.getVisibility() == View.INVISIBLE) {

				cursor.post(new Runnable() {
					@Override
					public void run() {
						Animation animation = positionCursor(request);
						cursor.startAnimation(animation);
					}
				});
			}
			// Normal operation
			else {
				if (request.type == CLICK_ANIMATION) {

					cursor.post(new Runnable() {
						@Override
						public void run() {

							Animation clickAnim = createCursorAnimation();
							cursor.startAnimation(clickAnim);
						}
					});
				}
				else if (request.type == MOVE_ANIMATION) {

					cursor.post(new Runnable() {
						@Override
						public void run() {
							Animation moveAnimation = createMoveAnimation(request.x, request.y);
							cursor.startAnimation(moveAnimation);
						}
					});
				}
			}
		}
	}

	/**
	 * Zero-duration jump from oldX, oldY to the target, used for the first request while the
	 * cursor is invisible; its end records the position and shows the cursor.
	 */
	final Animation positionCursor(final CursorAnimationRequest request) {
		TranslateAnimation initialPositionAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
				oldX, TranslateAnimation.ABSOLUTE, request.x, TranslateAnimation.ABSOLUTE, oldY,
				TranslateAnimation.ABSOLUTE, request.y);

		initialPositionAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				currentlyAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				oldX = request.x;
				oldY = request.y;
				cursor.setVisibility(View.VISIBLE);
				currentlyAnimating = false;
				// For a move, nextAnimation() chains the next queued step.
				if (request.type != MOVE_ANIMATION) {
					// A click that arrived first is replayed, and animate now sees a visible
					// cursor and plays the pulse at the new position.
					animate(request);
				}
				else {
					nextAnimation();
				}
			}
		});
		initialPositionAnimation.setDuration(0);
		initialPositionAnimation.setRepeatCount(0);
		initialPositionAnimation.setFillAfter(true);
		initialPositionAnimation.setFillEnabled(true);
		return initialPositionAnimation;
	}

	/**
	 * Alternative to cursorStart: it adds a hidden 46 by 46 pixel view at a 10 pixel margin to
	 * layout right away, so it must be called on the UI thread.
	 */
	public void loadCursorClickImage() {

		final InputStream resourceStream = LPMobileResource.class.getResourceAsStream("click_indicator.png");
		if (resourceStream != null) {
			ImageView iv = new ImageView(context);
			iv.setImageBitmap(BitmapFactory.decodeStream(resourceStream));
			closeQuiety(resourceStream);
			iv.setAdjustViewBounds(true);

			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			iv.setLayoutParams(lp);
			iv.setVisibility(View.INVISIBLE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(46, 46);

			params.leftMargin = 10;
			params.topMargin = 10;
			layout.addView(iv, params);
			cursor = iv;
		}

	}

	/**
	 * oldX and oldY advance only when this ends; a move from 0,0 to 50,80 stores 50,80, then
	 * starts the next queued step.
	 */
	Animation createMoveAnimation(final int x, final int y) {

		LPMobileLog.d("Animating cursor from " + oldX + "," + oldY + " to " + x + "," + y);
		TranslateAnimation initialPositionAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
				oldX, TranslateAnimation.ABSOLUTE, x, TranslateAnimation.ABSOLUTE, oldY,
				TranslateAnimation.ABSOLUTE, y);
		initialPositionAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				currentlyAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				oldX = x;
				oldY = y;
				currentlyAnimating = false;
				nextAnimation();
			}
		});
		initialPositionAnimation.setDuration(CURSOR_ANIMATION_DURATION);
		initialPositionAnimation.setRepeatCount(0);
		// Fill after keeps the view drawn at the target, since its layout position itself never
		// changes.
		initialPositionAnimation.setFillAfter(true);
		initialPositionAnimation.setFillEnabled(true);
		return initialPositionAnimation;
	}

	/**
	 * Closes the stream if there is one, ignoring any failure to close.
	 */
	protected void closeQuiety(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		}
		catch (IOException ignore) {

		}
	}
}
