/*
 * A RelativeLayout that measures itself as a square whose side is the smaller of the two offered
 * sizes, and passes that smaller side's spec to its children for both axes.
 */
package com.zenrivio.verizon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LinearSquareLayout extends RelativeLayout {

    public LinearSquareLayout(Context context) {
        super(context);
    }

    public LinearSquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearSquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LinearSquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // For example, an offered 800 by 600 gives size 600 and picks heightMeasureSpec below;
        // equal sizes pick widthMeasureSpec.
        int size = (width > height) ? height : width;

        // Setup a square measure spec for child elements
        int squareSpec = (width > height) ? heightMeasureSpec : widthMeasureSpec;

        setMeasuredDimension(size, size);

        // RelativeLayout.onMeasure measures the children and sets the measured size again from
        // squareSpec on both axes, so the final dimensions follow that spec and its mode.
        super.onMeasure(squareSpec, squareSpec);
    }
}
