/*
 * A FrameLayout that shows one digit from DIGITS using two child TextViews, looked up by id after
 * inflation, and can roll from one digit to the next. While the inner stepper runs, each
 * dispatchDraw reads its fractional value. If the value lies strictly between two whole digits,
 * both children are drawn into an offscreen bitmap, shifted along the orientation axis by the
 * fractional part. Each pass then posts another step, which recomputes the value from elapsed time
 * and updates the children's text and visibility. Past the duration the stepper stops on
 * DIGITS[digitIndex], and the bitmap is released on detach.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.framework.resources.R;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AnimNumber extends android.widget.FrameLayout {
    /**
     * Value i maps to DIGITS[i], so whole stepper values 0 to 15 select these sixteen characters.
     */
    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private TextView baseView;

    private TextView nextView;

    /**
     * Created lazily in dispatchDraw at the view's size the first time two digits must slide, and
     * released in onDetachedFromWindow.
     */
    private Bitmap buffer = null;

    private Canvas bufferCanvas = null;

    private Animator2 animator = new Animator2();

    /**
     * Index into DIGITS shown at rest and written into nextView when a run finishes.
     */
    private int digitIndex = 0;

    private long duration = AnimNumber.defaultDuration;

    /**
     * 1,水平; 2,垂直
     */
    private int orientation = 2;

    private static long defaultDuration = 1200;

    public AnimNumber(Context context) {
        super(context);
    }

    public AnimNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child lookup is skipped in the layout editor; both children start on the same digit so
        // that nothing slides at rest.
        if (!isInEditMode()) {
            baseView = findViewById(R.id.base);
            nextView = findViewById(R.id.next);
            baseView.setText(String.valueOf(DIGITS[digitIndex]));
            nextView.setText(String.valueOf(DIGITS[digitIndex]));
        }

    }

    /**
     * Interpolates linearly from startValue to endValue over durationMs, one step per post to the
     * view's message queue.
     */
    class Animator2 {
        private int startValue = 0;

        private int endValue = 0;

        private long durationMs = 0;

        private long startTime = 0;

        private float currentValue = 0;

        /**
         * Checked first in every step, so clearing it between posts turns the pending step into a
         * no-op.
         */
        private AtomicBoolean running = new AtomicBoolean(false);

        private Runnable stepRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if (!running.get()) {
                            // Animation ended by stop
                            return;
                        }

                        long nt = System.currentTimeMillis();
                        // Final state: only nextView stays visible, showing DIGITS[digitIndex],
                        // and the value snaps to endValue, so any later read sees the end value.
                        if (nt - startTime > durationMs) {

                            baseView.setVisibility(View.INVISIBLE);
                            nextView.setText(String.valueOf(DIGITS[digitIndex]));
                            nextView.setVisibility(View.VISIBLE);

                            running.set(false);
                            currentValue = endValue;
                        } else {
                            // Example: start 0, end 5, duration 1000 ms, elapsed 300 ms gives 0 +
                            // 5 * 300 / 1000 = 1.5.
                            currentValue = startValue + (float) ((endValue - startValue) * (nt - startTime)) / durationMs;

                            // Round down to one decimal place
                            int dt = (int) (currentValue * 10);
                            // Truncates to tenths, e.g. 1.57 becomes 15 and then 1.5, so the slide
                            // moves in steps of one tenth of a digit.
                            currentValue = (float) (dt / 10f);

                            int i;
                            // Stops at the first i with currentValue < i, which is floor(value) +
                            // 1 for non-negative values; for 1.5 the loop stops at i = 2.
                            for (i = 0; i < DIGITS.length; i++) {
                                if (!(currentValue - i < 0))
                                    continue;
                                else {
                                    break;
                                }
                            }

                            // Only a negative value leaves i at 0, and DIGITS[0] is then shown
                            // alone.
                            if (i <= 0) {
                                baseView.setVisibility(View.INVISIBLE);
                                nextView.setText(String.valueOf(DIGITS[0]));
                                nextView.setVisibility(View.VISIBLE);
                            } else if (Float.compare(i - 1, currentValue) == 0) {
                                baseView.setVisibility(View.INVISIBLE);
                                nextView.setText(String.valueOf(DIGITS[i - 1]));
                                nextView.setVisibility(View.VISIBLE);
                            } else {
                                // Between two digits the lower one goes to baseView and the next
                                // to nextView, both visible, so dispatchDraw can slide them past
                                // each other.
                                baseView.setText(String.valueOf(DIGITS[i - 1]));
                                nextView.setText(String.valueOf(DIGITS[i]));

                                baseView.setVisibility(View.VISIBLE);
                                nextView.setVisibility(View.VISIBLE);
                            }

                        }
                        // Triggers dispatchDraw, which posts the next step while running; together
                        // they form the animation loop.
                        invalidate();
                    }
                };

        public float getValue() {
            return currentValue;
        }

        public boolean isRunning() {
            return running.get();
        }

        public void postStep() {
            post(stepRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            if (null != bufferCanvas) {
                // Detaches the bitmap from the canvas before the bitmap is recycled.
                bufferCanvas.setBitmap(null);
                bufferCanvas = null;
            }
            if (null != buffer) {
                buffer.recycle();
                buffer = null;
            }
        } catch (Exception ex) {
            ;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (animator.isRunning()) {
            float f0 = animator.getValue();
            // Same search as the stepper; idx stays DIGITS.length if the value is not below any
            // index.
            int idx = DIGITS.length;
            for (int i = 0; i < DIGITS.length; i++) {
                if (!(f0 - i < 0))
                    continue;
                else {
                    idx = i;
                    break;
                }
            }

            // The pre-decrement turns idx into the floor digit; sliding happens only when the
            // value is above zero and not whole. Example: f0 = 1.5 gives idx 2, then 1, and 1 is
            // not 1.5.
            if (idx > 0 && Float.compare(--idx, f0) != 0) {
                if (null == buffer) {
                    buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                }
                if (null == bufferCanvas) {
                    bufferCanvas = new Canvas(buffer);
                }

                // The background is painted into the buffer first as the layer beneath both
                // digits.
                Drawable bg = getBackground();
                if (null != bg) {
                    bg.draw(bufferCanvas);
                }

                int offset = 0;
                int offset2 = 0;
                if (2 == orientation) {
                    // Example: f0 = 1.5 and child height 40 give offset 20 and offset2 -20, so
                    // baseView moves down 20 while nextView enters from 20 above the top.
                    offset = (int) ((f0 - (float) idx) * baseView.getHeight());
                    offset2 = offset - nextView.getHeight();
                } else {
                    offset = (int) ((f0 - (float) idx) * baseView.getWidth());
                    offset2 = offset - nextView.getWidth();
                }
                bufferCanvas.save();
                if (2 == orientation) {
                    bufferCanvas.translate(0, offset);
                } else {
                    // Horizontally the signs flip: baseView moves left by offset, and nextView is
                    // placed at width minus offset, entering from the right.
                    bufferCanvas.translate(-offset, 0);
                }
                drawChild(bufferCanvas, baseView, getDrawingTime());
                bufferCanvas.restore();

                bufferCanvas.save();
                if (2 == orientation) {
                    bufferCanvas.translate(0, offset2);
                } else {
                    bufferCanvas.translate(-offset2, 0);
                }
                drawChild(bufferCanvas, nextView, getDrawingTime());
                bufferCanvas.restore();

                // The finished frame reaches the real canvas in one bitmap draw, so the partly
                // drawn states are never shown.
                canvas.drawBitmap(buffer, 0, 0, null);
            } else {
                super.dispatchDraw(canvas);
            }

            // Posted in both branches while running, so whole-digit frames also keep the loop
            // going.
            animator.postStep();
        } else {
            super.dispatchDraw(canvas);
        }
    }
}
