/*
 * Shows a banner that slides down into its parent and slides back up before removing itself. Once
 * a layout pass gives the view a height, onGlobalLayout builds both translate animations from it
 * and posts an InAppBannerShowTask to the main looper. The animation callbacks make the view
 * visible as the enter animation starts, tag it while the exit animation runs, and remove it from
 * parent when the exit ends. Detaching from the window removes notification from
 * InAppNotificationManager.
 */
package com.cybemex.engage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

class InAppBannerView extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, Animation.AnimationListener {

    TextView messageView;
    TextView titleView;
    TextView actionView;
    ImageView iconView;
    ImageView imageView;
    ImageButton closeButton;
    LinearLayout buttonContainer;
    LinearLayout buttonOneContainer;
    LinearLayout buttonTwoContainer;
    ImageView buttonOneArrow;
    ImageView buttonTwoArrow;
    LinearLayout textContainer;
    View.OnClickListener clickListener;
    Animation enterAnimation;
    private Animation exitAnimation;

    // Parent layout
    ViewGroup parent;
    private int height = 0;
    /**
     * Set by dismissView; once true, later layout passes no longer rebuild the animations or post
     * the show task.
     */
    private boolean dismissed = false;

    // Animations
    boolean animating = false;

    // Models
    ForegroundInAppPayload host;
    InAppNotification notification;


    public InAppBannerView(Context context, AttributeSet attributeSet) {
        super (context, attributeSet);
        // Only this constructor registers the layout listener, so only a banner built through it
        // gets its animations from onGlobalLayout.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public InAppBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Both animations last 400 ms, keep the view at their end position through fillAfter instead
     * of snapping back, and report to this view so the start and end callbacks fire.
     */
    private void configureAnimation(Animation anim) {
        anim.setDuration(400);
        anim.setFillAfter(true);
        anim.setAnimationListener(this);
    }

    private void startExitAnimation() {
        startAnimation(exitAnimation);
    }

    /**
     * Starts exit animation and marks the banner for removal.
     * Calling this method more than once has no effect.
     */
    public final boolean dismissView() {
        // The listener is removed before the check, so even a call that returns false stops later
        // layout passes from rebuilding the animations.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The R.id.close tag is set while the exit animation runs and cleared when it ends, so a
        // second call in that window returns false and does not restart the animation.
        if (getTag(R.id.close) == null) {
            this.startExitAnimation();
            animating = false;
            dismissed = true;
            return true;
        }
        return false;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == enterAnimation) {
            /**
             * Set visibility AFTER layout is measured and BEFORE animation occurs to prevent it from briefly
             * becoming visible for a frame
             */
            this.setVisibility(View.VISIBLE);
        } else if (animation == exitAnimation) {
            this.setTag(R.id.close, "removing");
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == exitAnimation) {
            parent.removeView(this);
            this.setTag(R.id.close, null);
        }
    }

    @Override
    public void onClick(View clickedView) {
        clickListener.onClick(clickedView);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        InAppNotificationManager.getInstance().removeNotification(notification);
    }

    /**
     * Builds the slide-in and slide-out animations from the banner's measured height
     * and posts the enter animation to the main thread.
     */
    @Override
    public void onGlobalLayout() {
        // Global layout fires on every layout pass; while neither flag is set, each pass rebuilds
        // the animations and posts another show task.
        if (!animating && !dismissed) {
            height = this.getHeight(); // Height of the banner
            // Example: a height of 120 px gives an enter animation from y = -120 to 0, sliding in
            // from just above the banner's top, and an exit from 0 to -120.
            enterAnimation = new TranslateAnimation(0, 0, 0 - height, 0);
            exitAnimation = new TranslateAnimation(0, 0, 0, 0 - height);
            configureAnimation(enterAnimation);
            configureAnimation(exitAnimation);

            new Handler(Looper.getMainLooper()).post(new InAppBannerShowTask(this));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureSpec.toString(widthMeasureSpec);
        MeasureSpec.toString(heightMeasureSpec);
        // Height is the suggested minimum plus the sum of the children's measured heights, each
        // child measured exactly at its layout-param size; width is forced to the screen width,
        // and the height goes to the superclass measure as an upper bound.
        int height = getSuggestedMinimumHeight();
        int width = EngageUtil.getScreenWidth(this.getContext());

        for (int i=0;i<this.getChildCount();i++) {
            View child = this.getChildAt(i);
            child.measure(
                    MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, MeasureSpec.EXACTLY)
            );
            height += child.getMeasuredHeight();
        }

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        String.format(
                Locale.US,
                "InAppBannerView Height=%d, Width=%d",
                height, width
        );
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
