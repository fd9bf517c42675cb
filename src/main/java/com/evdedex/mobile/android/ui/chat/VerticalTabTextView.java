/*
 * Draws a TextView rotated a quarter turn counter-clockwise as a vertical tab with a translucent
 * rounded background and frame; its label, colors, font and size come from app settings and
 * branding. The constructor and updateView measure the label and write VERTICAL_TEXT_WIDTH and
 * VERTICAL_TEXT_HEIGHT, which onDraw uses as the shape bounds in rotated coordinates. onMeasure
 * swaps the two dimensions so layout reserves room for the rotated tab.
 */
package com.evdedex.mobile.android.ui.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.PxDpConverter;

/**
 * A shaped text tab.
 *
 */
public class VerticalTabTextView extends TextView {
    /**
     * Static, so every constructor or updateView call overwrites the size used by all instances'
     * onDraw.
     */
    public static int VERTICAL_TEXT_WIDTH = 240;
    public static int VERTICAL_TEXT_HEIGHT = 70;
    /**
     * Offset of the shapes along the rotated y axis; at 0 they start at the view's edge.
     */
    public static int VERTICAL_CIRCLE_BADGE_HEIGHT = 0;
    /**
     * [0] is the filled background and [1] is the frame ring drawn over it.
     */
    private ShapeDrawable[] mDrawables;
    private String tabText;
    private int tabTextWidth;
    private int textPadding;
    private int textColor;
    private TextPaint paint;
    private PxDpConverter pxDp;

    public VerticalTabTextView(Context context) {
        super(context, null);
        // used for px and dp conversions
        DisplayMetrics m = getResources().getDisplayMetrics();
        pxDp= new PxDpConverter(m);
        tabText = VisitService.getAppSettings().getButtonText();
        // Labels longer than 30 characters keep their first 30 plus "...", 33 characters in all.
        if (tabText.length() > 30)
        	tabText = tabText.substring(0, 30)+"...";
        // Settings hold the color without a leading "#"; parseColor throws
        // IllegalArgumentException if the result is not a valid color.
        int bgColor = android.graphics.Color.parseColor("#"+VisitService.getAppSettings().getButtonTint());
        textColor = android.graphics.Color.parseColor("#"+VisitService.getAppSettings().getButtonTextColor());
        paint = getPaint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(pxDp.dpToPx(BrandingHandler.getEngagementBrandingFieldInt("visit.control_button.font.size")));
        paint.setTypeface(BrandingHandler.getFont());
        // Rounded label width plus 30dp padding gives the tab length; for example, a 120px label
        // at density 2 gives 120 + 60 = 180px.
        tabTextWidth = Math.round(paint.measureText(tabText));
        textPadding = pxDp.dpToPx(30f);

        VERTICAL_TEXT_WIDTH = tabTextWidth + textPadding;
        VERTICAL_TEXT_HEIGHT = pxDp.dpToPx(35f);
        setFocusable(true);
        // create the rounded rect
        float[] outerR = new float[] { 18, 18, 18, 18, 0, 0, 0, 0 };
        // Used as inset distances, which leave a 5px-wide frame on every side of the inner hole.
        RectF inset = new RectF(5, 5, 5, 5);

        mDrawables = new ShapeDrawable[2];
        RoundRectShape topRoundRectShape = new RoundRectShape(outerR, null, null);

        mDrawables[0] = new ShapeDrawable(topRoundRectShape);
        mDrawables[0].getPaint().setColor(bgColor);
        // Alpha 168 of 255 makes the background partly see-through.
        mDrawables[0].getPaint().setAlpha(168);

        float[] innerR = new float[] { 18, 18, 18, 18, 0, 0, 0, 0 };
        RoundRectShape bottomRoundRectShape = new RoundRectShape(outerR, inset, innerR);
        mDrawables[1] = new ShapeDrawable(bottomRoundRectShape);
        // The frame keeps the ShapeDrawable's default black paint at alpha 48, so it shows as a
        // faint outline.
        mDrawables[1].setAlpha(48);

    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The measure specs are passed swapped and the results swapped back, so the parent sees
        // the dimensions of the rotated view.
        super.onMeasure(heightSpec, widthSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int x = 0;
        int y = VERTICAL_CIRCLE_BADGE_HEIGHT;
        int width = VERTICAL_TEXT_WIDTH;
        int height = VERTICAL_TEXT_HEIGHT;

        // draw the background drawable
        canvas.translate(0, getHeight());
        // After moving to the bottom-left and rotating by -90, canvas x runs up the view and y
        // runs right, so the rounded "top" of the shapes faces the view's left edge.
        canvas.rotate(-90);

        mDrawables[0].setBounds(x, y, x+width, y+height);
        mDrawables[0].draw(canvas);
        // the frame extends 2dp below the background
        mDrawables[1].setBounds(x, y, x+width, y+height+pxDp.dpToPx(2f));
        mDrawables[1].draw(canvas);

        // draw the text
        paint.setColor(textColor);
        // With center alignment, x is the label's middle: half the 30dp padding plus half the text
        // width; the baseline sits 9dp above the shape's bottom.
        canvas.drawText(tabText, x+tabTextWidth/2+pxDp.dpToPx(15f),  y+height-pxDp.dpToPx(9f), paint);

        // The TextView's own layout is then drawn in the same rotated canvas with the current text
        // color and drawable state.
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        canvas.save();
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    // returns the shortened tab text
    public CharSequence getText() {
    	return tabText;
    }

    // reloads the tab text, colors and sizes from the app settings
    public void updateView() {
        // Repeats the constructor's label, color and size setup but keeps the existing drawables.
        tabText = VisitService.getAppSettings().getButtonText();
        if (tabText.length() > 30)
        	tabText = tabText.substring(0, 30)+"...";
        int bgColor = android.graphics.Color.parseColor("#"+VisitService.getAppSettings().getButtonTint());
        textColor = android.graphics.Color.parseColor("#"+VisitService.getAppSettings().getButtonTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(pxDp.dpToPx(BrandingHandler.getEngagementBrandingFieldInt("visit.control_button.font.size")));
        paint.setTypeface(BrandingHandler.getFont());
        tabTextWidth = Math.round(paint.measureText(tabText));
        textPadding = pxDp.dpToPx(30f);

        VERTICAL_TEXT_WIDTH = tabTextWidth + textPadding;
        VERTICAL_TEXT_HEIGHT = pxDp.dpToPx(35f);
        setFocusable(true);
        // Only the background color and both alphas are reapplied; the shapes' radii and insets
        // stay as built in the constructor.
        mDrawables[0].getPaint().setColor(bgColor);
        mDrawables[0].getPaint().setAlpha(168);
        mDrawables[1].setAlpha(48);

    }

}
