package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.framework.resources.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stacks its children as offset cards. Only the last visibleCount non-GONE children in sort order
 * are measured and laid out, and the last of those is the top card that takes swipe input.
 */
public class StackLayout extends ViewGroup {

    public interface DismissListener {
        void onDismiss(View dismissedChild);
    }

    private List<View> visibleChildren;
    /* The maximum number of cards shown in the stack */
    private int visibleCount;
    /* The horizontal offset in pixels to apply to each card when displaying a stack */
    private int horizontalOffset = 0;
    /* The vertical offset in pixels to apply to each card when displaying a stack */
    private int verticalOffset = 0;

    private int enterAnimatorRes;

    private int coachAnimatorRes;

    /* Notified when children are added or removed */
    private ChildTracker childTracker;
    /* When true, no children are drawn */
    private boolean vanish;
    /* Listener notified when a card is dismissed */
    private DismissListener dismissListener;

    public static class StackLayoutParams extends LayoutParams {

        /**
         * New params start hidden, so drawChild skips a child until setChildHidden(child, false)
         * is called. Hidden children are still measured, laid out and counted toward visibleCount.
         */
        public boolean hidden = true;//For hiding the view if needed

        /**
         * Weighted by 1000 in the sort, so it outranks the order in which children were added.
         */
        private int zIndex;//Z-order used when sorting the children

        public final ChildDragger swipeDragger = new ChildDragger();

        /**
         * Written by computeOffsets during measure and read by computeChildPosition during layout.
         * A child that drops out of the visible set keeps its last values.
         */
        public int offsetX;
        public int offsetY;


        public StackLayoutParams(int width, int height) {
            super(width, height);
        }

        public StackLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public StackLayoutParams(LayoutParams source) {
            super(source);
        }
    }

    public StackLayout(Context context) {
        super(context);
        visibleChildren = new ArrayList<View>(1);
        // Set before readAttributes so it becomes the fallback when the attribute is absent.
        visibleCount = 3;
        readAttributes(context, null, 0);

    }

    public StackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        visibleChildren = new ArrayList<View>(1);
        visibleCount = 3;
        readAttributes(context, attrs, 0);
    }

    public StackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        visibleChildren = new ArrayList<View>(1);
        visibleCount = 3;
        readAttributes(context, attrs, defStyle);
    }

    /**
     * If true, nothing in the stack is drawn
     *
     * @param vanish true to stop drawing the children
     */
    public void setVanish(boolean vanish) {
        this.vanish = vanish;
    }

    public void setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if(!vanish) {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Skip drawing of hidden children
        StackLayoutParams lp = (StackLayoutParams)child.getLayoutParams();
        if(!lp.hidden) {
            return super.drawChild(canvas, child, drawingTime);
        }
        // Child is hidden - don't draw.
        else {
            return false;
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Every constructor runs this, so childTracker exists before onViewAdded can use it.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.StackLayout, defStyleAttr, defStyleAttr);

        // getDimension returns a float and the cast truncates toward zero, so 7.9px becomes 7.
        horizontalOffset = (int)a.getDimension(
                R.styleable.StackLayout_stackHorizontalOffset, horizontalOffset);
        verticalOffset = (int)a.getDimension(
                R.styleable.StackLayout_stackVerticalOffset, verticalOffset);

        visibleCount = a.getInteger(R.styleable.StackLayout_stackVisibleCount, visibleCount);
        enterAnimatorRes = a.getResourceId(R.styleable.StackLayout_stackAnimatorRes, R.animator.slide_in_from_edge);
        coachAnimatorRes = a.getResourceId(R.styleable.StackLayout_stackCoachAnimatorRes, R.animator.slide_to_start_and_rest);

        a.recycle();

        childTracker = new ChildTracker();

        // Cards shifted by the offsets may extend into the padding, so clipping to padding is
        // turned off.
        setLayoutTransition(null);
        setClipToPadding(false);
    }

    @Override
    protected void onMeasure(int wMeasureSpecId, int hMeasureSpecId) {
        int wSize = MeasureSpec.getSize(wMeasureSpecId);
        int hSize = MeasureSpec.getSize(hMeasureSpecId);
        int wMode = MeasureSpec.getMode(wMeasureSpecId);
        int hMode = MeasureSpec.getMode(hMeasureSpecId);
        // Extra space taken by the stacked offsets
        int xOffset = 0;
        int yOffset = 0;

        // Each visible card beyond the first adds one offset to the size. The absolute value
        // allows negative offsets, e.g. 3 cards with verticalOffset -12 add 24px.
        int visibleViewCount = getTopVisibleChildrenList().size();
        if(visibleViewCount >= 1) {
            xOffset = Math.abs(horizontalOffset) * (visibleViewCount - 1);
            yOffset = Math.abs(verticalOffset) * (visibleViewCount - 1);
        }

        // Apply bottom stack padding to the card size if required
        if (wSize > xOffset) {
            wSize -= xOffset;
        }
        else {
            wSize = 0;
        }
        // Apply bottom stack padding to the card size if required
        if (hSize > yOffset) {
            hSize -= yOffset;
        }
        else {
            hSize = 0;
        }
        // The original modes are kept, so an UNSPECIFIED spec stays UNSPECIFIED.
        int w = MeasureSpec.makeMeasureSpec(wSize, wMode);
        int h = MeasureSpec.makeMeasureSpec(hSize, hMode);
        //Measure
        measureVisibleChildren(w, h);
        computeOffsets();
        // measureVisibleChildren set the size to the largest card plus padding; the spread is
        // added back here.
        setMeasuredDimension(getMeasuredWidth() + xOffset, getMeasuredHeight() + yOffset);
    }

    /**
     * Offsets run from the bottom card (largest) to the top card (0). With 3 cards and
     * horizontalOffset 10 they are 20, 10 and 0, so the top card sits at the padding origin and
     * lower cards show beyond it.
     */
    private void computeOffsets() {
        List<View> visibleChildren = getTopVisibleChildrenList();
        int childCount = visibleChildren.size();
        int offsetX = (childCount - 1) * horizontalOffset;
        int offsetY = (childCount - 1) * verticalOffset;
        for(int i = 0; i < childCount; i++) {
            View childView = visibleChildren.get(i);
            StackLayoutParams lp = (StackLayoutParams) childView.getLayoutParams();
            lp.offsetX = offsetX;
            lp.offsetY = offsetY;
            offsetX -= horizontalOffset;
            offsetY -= verticalOffset;
        }
    }

    /**
     * Maps a point from this view's coordinates into the child's local ones, undoing scroll, child
     * position and the child's matrix. The returned event is newly obtained and must be recycled
     * by the caller.
     */
    private MotionEvent transformEventToChild(MotionEvent event, View child) {
        float dx = getScrollX() - child.getLeft();
        float dy = getScrollY() - child.getTop();

        MotionEvent transformedEvent = MotionEvent.obtain(event);
        transformedEvent.offsetLocation(dx, dy);

        Matrix inverseMatrix = new Matrix();
        child.getMatrix().invert(inverseMatrix);
        transformedEvent.transform(inverseMatrix);
        return transformedEvent;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Need to listen for touches on cards
        child.setClickable(true);
        // Each child gets its own dragger attached to this layout, and dismissals are forwarded to
        // dismissListener.
        child.setFilterTouchesWhenObscured(true);
        // Let the tracker know about the new child
        childTracker.trackChild(child);
        // The order depends on every child's index, so the whole list is rebuilt on each add.
        visibleChildren = sortChildrenByIndex();
        StackLayoutParams lp = (StackLayoutParams)child.getLayoutParams();
        lp.swipeDragger.attachTo(this);
        lp.swipeDragger.addDragListener(
                new ChildDragger.DragListener() {
                    @Override
                    public void onDismissed(View dismissedChild) {
                        if (dismissListener != null) {
                            dismissListener.onDismiss(dismissedChild);
                        }
                    }

                    @Override
                    public void onStateChanged(int newState) {
                    }
                });
        requestLayout();
    }

    private boolean hasSwipingChild() {
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            StackLayoutParams lp = (StackLayoutParams) childView.getLayoutParams();
            // Drag states 1 and 2 count as swiping
            if(lp.swipeDragger.getState() == 1 ||
               lp.swipeDragger.getState() == 2) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        childTracker.untrackChild(child);
        // Removing one view keeps the relative order of the rest, so no re-sort is needed.
        visibleChildren.remove(child);
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a top card exists, every event goes to its dragger and is consumed.
        View topVisibleChild = getTopVisibleChild();
        if (topVisibleChild != null) {
            StackLayoutParams lp = (StackLayoutParams) topVisibleChild.getLayoutParams();
            lp.swipeDragger.handleTouch(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View topVisibleChild = getTopVisibleChild();
        if (topVisibleChild != null) {
            // Intercept this event if it is outside the bounds of the current top card
            MotionEvent transformedEvent = transformEventToChild(event, topVisibleChild);
            float x = transformedEvent.getAxisValue(MotionEvent.AXIS_X);
            float y = transformedEvent.getAxisValue(MotionEvent.AXIS_Y);
            // Only the coordinates are needed, so the copy is released at once.
            transformedEvent.recycle();
            if (!isPointInsideView(topVisibleChild, x, y)) {
                return true;
            }
            else {
                StackLayoutParams lp =
                        (StackLayoutParams) topVisibleChild.getLayoutParams();
                return lp.swipeDragger.shouldIntercept(event);
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * x and y must be in the view's local coordinates. Only the width and height bounds are
     * compared.
     */
    public boolean isPointInsideView(View view, float x, float y) {
        int tolRight = view.getRight() - view.getLeft();
        int tolBottom = view.getBottom() - view.getTop();
        boolean result = (x < tolRight);
        result = result && (y < tolBottom);
        return result;
    }

    /**
     * Walks down from the last child in sort order, skips GONE views and prepends each one. The
     * result runs bottom to top with the top card last, holds at most visibleCount views, and is
     * empty when visibleCount <= 0.
     */
    public List<View> getTopVisibleChildrenList() {
        List<View> resultList = new ArrayList<View>();
        List<View> masterList = visibleChildren;
        if (visibleCount > 0) {
            for (int i = masterList.size() - 1; i >= 0; i--) {
                View childView = masterList.get(i);
                StackLayoutParams childParams = (StackLayoutParams) childView.getLayoutParams();
                if (childView.getVisibility() != GONE) {
                    resultList.add(0, childView);
                    if (resultList.size() >= visibleCount) break;
                }

            }
        }
        return resultList;
    }

    /**
     * Sort a list of views based on their index and z-index
     *
     * @return the sorted child views
     */
    private List<View> sortChildrenByIndex() {
        // Create a list of all child views
        List<View> masterList = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++)
            masterList.add(getChildAt(i));

        // Sort the views on the basis of their addition index and z-index
        Collections.sort(masterList,
                new Comparator() {
                    @Override
                    public int compare(Object tmpLeftView, Object tmpRightView) {
                        return compareChildren((View) tmpLeftView, (View) tmpRightView);
                    }

                    public int compareChildren(View leftView, View rightView) {
                        // A null view sorts before any non-null one.
                        if (leftView == null || rightView == null) {
                            return rightView == null ? 1 : -1;
                        } else {
                            int leftIndex = indexOfChild(leftView);
                            int rightIndex = indexOfChild(rightView);
                            int leftZIndex = ((StackLayoutParams) leftView.getLayoutParams()).zIndex;
                            int rightZIndex = ((StackLayoutParams) rightView.getLayoutParams()).zIndex;
                            // The sort key is 1000 * zIndex + child index. zIndex 1 at index 2
                            // gives 1002 and sorts above zIndex 0 at index 5, which gives 5. The
                            // index only breaks ties within one zIndex while indexes stay below
                            // 1000.
                            int scaledLeft = 1000 * leftZIndex + leftIndex;
                            int scaledRight = 1000 * rightZIndex + rightIndex;
                            return scaledLeft - scaledRight;
                        }
                    }
                });

        return masterList;
    }

    @Override
    protected void onLayout(boolean didSizeChange, int l, int t, int r, int b) {
        // The given bounds are not used. Positions come from the padding and the offsets stored
        // during measure.
        layoutVisibleChildren();
    }

    private void layoutVisibleChildren() {
        List<View> visibleViews = getTopVisibleChildrenList();
        int viewCount = visibleViews.size();
        for (int i = 0; i < viewCount; i++) {
            View child = visibleViews.get(i);
            int dir = getLayoutDirection();
            layoutChildInDirection(child, dir);
        }
    }

    /**
     * Compute coordinates for a given child view
     *
     * @param child the child to position
     * @param layoutDirection the layout direction of this view
     * @return the left and top coordinates
     */
    private int[] computeChildPosition(View child, int layoutDirection) {
        int[] results = new int[2];
        StackLayoutParams lp = (StackLayoutParams) child.getLayoutParams();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        if(layoutDirection == LAYOUT_DIRECTION_LTR) {
            results[0] = paddingLeft + lp.offsetX;
            results[1] = paddingTop + lp.offsetY;
        } else {
            results[0] = getMeasuredWidth() - paddingRight - lp.offsetX - child.getMeasuredWidth();
            results[1] = paddingTop + lp.offsetY;
        }
        return results;
    }

    /**
     * Layout child view according to direction
     *
     * @param child the child to lay out
     * @param layoutDirection the layout direction of this view
     */
    private void layoutChildInDirection(View child, int layoutDirection) {
        layoutChildAt(child, layoutDirection);
    }

    /**
     * Layout a child view at its computed position
     *
     * @param child the child to lay out
     */
    private void layoutChildAt(View child, int layoutDirection) {
        int[] coords = computeChildPosition(child, layoutDirection);
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        child.layout(coords[0], coords[1], coords[0] + childWidth, coords[1] + childHeight);
    }

    /**
     * Marks the specified child as hidden or shown in its layout parameters.
     * Hidden children are not drawn.
     * @param child the child view
     * @param hidden true to hide the child
     */
    public void setChildHidden(View child, boolean hidden) {
        StackLayoutParams lp = (StackLayoutParams) child.getLayoutParams();
        lp.hidden = hidden;
        // Only drawing depends on hidden, but a relayout is requested anyway.
        requestLayout();
    }

    @Override
    public int getLayoutDirection() {
        // Layout direction exists only from API 17, so older platforms are always LTR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return super.getLayoutDirection();
        else
            return View.LAYOUT_DIRECTION_LTR;
    }

    /**
     * Measure the visible children of this viewGroup
     *
     * @param widthMeasureSpec the width spec available to the children
     * @param heightMeasureSpec the height spec available to the children
     */
    private void measureVisibleChildren(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes this view to the largest visible child plus padding, combining the children's
        // measured states.
        List<View> visibleChildren = getTopVisibleChildrenList();
        int maxHeight = 0;
        int maxWidth = 0;
        int childState = 0;
        int numChildren = visibleChildren.size();
        for (int i = 0; i < numChildren; i++) {
            android.view.View child = visibleChildren.get(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            childState = combineMeasuredStates(childState, child.getMeasuredState());
        }
        // Add the padding around the largest child
        if (numChildren > 0) {
            maxHeight += getPaddingTop() + getPaddingBottom();
            maxWidth += getPaddingLeft() + getPaddingRight();
        }
        // Check against our minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
                resolveSizeAndState(maxHeight, heightMeasureSpec,
                        childState << MEASURED_HEIGHT_STATE_SHIFT));

        // Second measure pass, and measure children from the parent contribution if the child dimension is set to MATCH_PARENT
        if (numChildren > 1) {
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            for (int i = 0; i < numChildren; i++) {
                View child = visibleChildren.get(i);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                int childWidthMeasureSpec;
                int childHeightMeasureSpec;
                // Child's width is match_parent, measure with the padding and width of parent contribution
                if (lp.width == LayoutParams.MATCH_PARENT) {
                    int dw = getMeasuredWidth() - horizontalPadding;
                    dw = Math.max(0, dw);
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY);
                } else {
                    childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, horizontalPadding, lp.width);
                }
                // Child's height always fills the parent's height less its padding
                int dh = getMeasuredHeight() - verticalPadding;
                dh = Math.max(0, dh);
                childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(dh, MeasureSpec.EXACTLY);
                // Perform second measure
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    /**
     * Return true if the specified child is the top view and no child is being swiped
     *
     * @param childView the view to be compared with top view
     * @return true in case it is the idle top view else false
     */
    public boolean isTopAndIdle(View childView) {
        // False for the top card too while any child is being dragged.
        return !hasSwipingChild() &&
                childView == getTopVisibleChild();
    }

    /**
     * Returns the last card of the visible list, or null when nothing is visible.
     */
    private View getTopVisibleChild() {
        List<View> visibleChildren = getTopVisibleChildrenList();
        if (visibleChildren != null && visibleChildren.size() > 0)
            return visibleChildren.get(visibleChildren.size() - 1);
        return null;
    }

    /**
     * Return true if the supplied layout parameters are compatible with StackLayout
     * @param p the layout parameter to be compared with
     * @return true is it is compatible else false
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // When a child's params fail this check, ViewGroup.addView converts them through
        // generateLayoutParams, so the StackLayoutParams casts in this class hold for added
        // children.
        return p instanceof StackLayoutParams;
    }

    /**
     * Return default layout parameters of StackLayout
     * @return the default layout parameters
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    /**
     * Create default layout parameters of StackLayout
     * @return the default layout parameters
     */
    protected StackLayoutParams createDefaultLayoutParams() {
        return new StackLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Generate StackLayout layout parameters from the given attributes
     * @param attrs the attributes to read
     * @return the new layout parameters
     */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    /**
     * Create StackLayout layout parameters from the given attributes
     * @param attrs the attributes to read
     * @return the new layout parameters
     */
    public StackLayoutParams createLayoutParams(AttributeSet attrs) {
        return new StackLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return createLayoutParamsFrom(p);
    }

    protected StackLayoutParams createLayoutParamsFrom(ViewGroup.LayoutParams p) {
        // Only width and height carry over; hidden starts true and the offsets start at 0.
        return new StackLayoutParams(p);
    }
}
