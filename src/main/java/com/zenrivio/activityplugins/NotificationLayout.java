/*
 * Draws a notification panel with an arrow bitmap above its children, with the arrow centred under
 * an anchor view. setAnchorView stores the anchor's on-screen centre and pads the top so that
 * children start below the arrow. dispatchDraw converts that screen position to local x on every
 * draw.
 */
package com.zenrivio.activityplugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zenrivio.framework.resources.R;

public class NotificationLayout extends FrameLayout {

    /**
     * The anchor's centre x in screen coordinates. It stays 0 until setAnchorView runs.
     */
    int anchorCenterX = 0;
    Bitmap arrowBitmap;
    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);


    public NotificationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_arrow_up);

    }

    public NotificationLayout(Context context) {
        this(context, null);
    }

    public void setAnchorView(View anchor) {
        int anchorPos[] = new int[2];
        anchor.getLocationOnScreen(anchorPos);

        final int anchorWidth = View.MeasureSpec.getSize(anchor.getMeasuredWidth());
        final int anchorHeight = View.MeasureSpec.getSize(anchor.getMeasuredHeight());

        final Rect anchorRect = new Rect(anchorPos[0], anchorPos[1], anchorPos[0]
                + anchorWidth, anchorPos[1] + anchorHeight);



        anchorCenterX = anchorRect.centerX();
        float ovarlap = dpToPixels(10,getContext());
        // The children start the arrow's height down, less the overlap. For example, with an arrow
        // 30 px high and 10 px of overlap, the top padding is 20 px.
        setPadding(0, (int) (arrowBitmap.getHeight() - ovarlap),0, 0);
        // Only the arrow's area at the top-left is redrawn.
        invalidate(new Rect(0,0, arrowBitmap.getWidth(), arrowBitmap.getHeight()));

    }

    public static float dpToPixels(float dp, Context context) {
        // Density is halved and the result is truncated: 10 dp at density 2.0 gives 10*2*0.5 = 10
        // px, and at density 1.5 gives 7 px.
        float px = (int) (dp * context.getResources().getDisplayMetrics().density * .5f);
        return  px;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Paint paint = new Paint();
        int pos[] = new int[2];
        getLocationOnScreen(pos);

        // The two display-width terms cancel, so x = anchorCenterX − own screen x − half the arrow
        // width. For example, 300 − 100 − 20 = 180 places a 40 px arrow centred under the anchor.
        canvas.drawBitmap(arrowBitmap,
                windowManager.getDefaultDisplay().getWidth() - pos[0] -
                        windowManager.getDefaultDisplay().getWidth() +
                        anchorCenterX - arrowBitmap.getWidth() / 2,0,paint);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
