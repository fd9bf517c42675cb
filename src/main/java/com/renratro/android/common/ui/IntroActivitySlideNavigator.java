/*
 * Draws one arrow-shaped segment per ViewPager page and tracks which page is selected.
 * setViewPager reads the page count and current item and puts the navigator's own listener first
 * in pageChangeListeners. It then installs a single pager listener that forwards every event to
 * that list, so other listeners added to the list receive events too. Segments up to the selected
 * one are filled with the active colour, and the selected segment gets a larger head. Touches pick
 * a page from the x position. Segment sizes are computed once, on the first measure, from the
 * layout height.
 */
package com.renratro.android.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renratro.android.util.R;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Arrow-style page navigator for a ViewPager.
 */
public class IntroActivitySlideNavigator extends View
{

	private ViewPager viewPager;
    List<ViewPager.OnPageChangeListener> pageChangeListeners = Lists.newArrayList();
	/**
	 * Replaced by the adapter's count in setViewPager.
	 */
	int pageCount = 3;
	
	private int arrowTop = 0;
	private int navHeight = 0;
	private int arrowInset = 0;
	private int arrowHeight = 0;
	private int itemWidth = 0;
	
	int selectedIndex = 0;
	
	/**
	 * If true, once the last item has been selected,
	 * no further click events will alter what's selected.
	 */
	boolean lockAtEnd = true;

	
	
	//-----------------------------------------------------------------------
    //	CreateView constructor helpers
    //-----------------------------------------------------------------------
	public IntroActivitySlideNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntroActivitySlideNavigator(Context context, AttributeSet attrs,
			int defStyle) {
        super(context, attrs, defStyle);
	}

	//-----------------------------------------------------------------------
    //	Properties
    //-----------------------------------------------------------------------
	public int getSelectedItem(){ return selectedIndex; }
	
    /**
     * With three pages, this is true only at index 2.
     */
    final boolean isLastItemSelected(){
    	return selectedIndex == pageCount -1;
    }
    

    
    //-----------------------------------------------------------------------
    // ViewPager / OnPageChangeListener stuff
    //-----------------------------------------------------------------------
    private void attachPageListener(){
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
				for(ViewPager.OnPageChangeListener listener : pageChangeListeners)
					listener.onPageScrollStateChanged(state);
			}

			@Override
			public void onPageScrolled(int position, float posOffset,
					int posOffsetPixels) {
	            for(ViewPager.OnPageChangeListener listener : pageChangeListeners)
	                listener.onPageScrolled(position, posOffset, posOffsetPixels);
				
			}

			@Override
			public void onPageSelected(int position) {
				// Updated before forwarding, so listeners calling getSelectedItem already see the
				// new page.
				selectedIndex = position;
	            for(ViewPager.OnPageChangeListener listener : pageChangeListeners)
	                listener.onPageSelected(position);
			}
		});
    }
    
    private ViewPager.OnPageChangeListener createPageListener()
    {
	     // True while the pager is dragging or settling. While it is idle, scroll callbacks redraw
	     // without moving the selection.
	     final AtomicBoolean ab = new AtomicBoolean(false);
    	 return new ViewPager.OnPageChangeListener(){
    		 @Override
    		 public void onPageScrollStateChanged(int state) {
    			 ab.set(state != ViewPager.SCROLL_STATE_IDLE);
    			 invalidate();
    		 }
    		 // Rounds to the nearest page. Position 1 with offset 0.6 gives 1 + (int)1.1 = 2, and
    		 // with offset 0.4 it gives 1.
    		 @Override
    		 public void onPageScrolled(int position, float posOffset,
    				 int posOffsetPixels) {
    			 // while the pager is moving, follow the nearest page
    			 if(ab.get())
    				 selectedIndex = position + (int)(0.5f + posOffset); 

    			 invalidate();

    		 }
    		 @Override
    		 public void onPageSelected(int position) {
    			 selectedIndex = position;
    			 invalidate();
    		 }
    	 };
    }
    
    public void setViewPager(ViewPager viewPager)
	{
	   	this.viewPager = viewPager;
	   	pageCount = viewPager.getAdapter().getCount();
    	selectedIndex = viewPager.getCurrentItem();
    	// Inserted at index 0, so the navigator updates its state before other forwarded listeners
    	// run.
    	pageChangeListeners.add(0, createPageListener());
    	attachPageListener();		
    	invalidate();
	}
    
    
    //-----------------------------------------------------------------------
    // Paint stuff
    //-----------------------------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When locked at the last page, the event is not consumed and the selection can't be
		// changed by touch.
		if(lockAtEnd && isLastItemSelected()){
			return false;
		}

		// Each segment is itemWidth wide. With itemWidth 55, a touch at x 120 gives index 2.
		int index = (int)(event.getX()/itemWidth);
		viewPager.setCurrentItem(index, true);
		
		return true;
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	   	
    	// Uses the declared layout height in pixels, not the measure spec.
    	int height = this.getLayoutParams().height;
    	// Worked example with height 50: arrowTop is 20, arrowHeight is 10, arrowInset is 5, and
    	// itemWidth is 50 + 5 = 55.
    	if(itemWidth==0){
		   	navHeight = height;
		   	arrowTop = (int)(0.4 * height);
		   	arrowHeight = height - 2 * arrowTop;
		   	
		   	arrowInset  =  arrowHeight / 2; // how much the V arrow indents

		   	itemWidth   = navHeight + arrowInset;    		
    	}

		// The width is one itemWidth per page, for example 3 × 55 = 165.
		setMeasuredDimension(pageCount * itemWidth, heightMeasureSpec);
        
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		
		if(pageCount==0 || itemWidth==0) { return; } // nothing to draw before measuring
		
		int halfHeight = arrowHeight / 2;
		int idleColor = getResources().getColor(R.color.view_pager_navigator_arrow_idle_color);
		int activeColor = getResources().getColor(R.color.view_pager_navigator_arrow_active_color);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);

		
		for(int i=0;i<pageCount;i++){
			paint.setColor(idleColor);
			// Every segment up to and including the selected one is active. With selectedIndex 1
			// of three pages, segments 0 and 1 are active and segment 2 is idle.
			if(i<=selectedIndex) { paint.setColor(activeColor); }
			
			int offset = i * itemWidth;
			Path path = new Path();
			
			path.moveTo(offset, arrowTop+0);
			// Only the first segment gets a round cap, a circle of radius arrowHeight/2 - 1
			// centred on the view's vertical middle.
			if(i==0)
			{
				int off = arrowHeight/2 - 1;
				int r   = off;
				
				canvas.drawCircle(offset + off, getHeight()/2, r, paint);
			}
				
			
			// draw a rect
			path.rMoveTo(arrowInset, 0);
			// These three lines trace the body's top, right and bottom edges. The body runs from
			// offset+arrowInset to offset+navHeight and spans arrowHeight vertically.
			path.rLineTo(navHeight - arrowInset, 0);
			path.rLineTo(0, arrowHeight);
			path.rLineTo(-(navHeight - arrowInset), 0);
			// Later segments close their left side with a V notch that indents arrowInset to the
			// vertical middle, where the previous segment's point sits. Both branches end at the
			// body's top-right corner.
			if(i>0){
				path.rLineTo(-arrowInset, 0);
				path.rLineTo(arrowInset, -halfHeight);
				path.rLineTo(-arrowInset, -halfHeight);
				path.rLineTo(navHeight, 0);
			}else{
				path.rLineTo(0, -arrowHeight);
				path.rLineTo(navHeight-arrowInset, 0);
			}
			
			
			// draw the fat part of the flagellum

			if(selectedIndex==i){
				// The selected segment draws a head plus two circles above and below it. With
				// arrowInset 5 and halfHeight 5, off is 15, h is 8 and r is about 5.3.
				int off = (int)(arrowInset*3.0);
				int h   = (int)(halfHeight*1.75);
				float r = (float)(Math.sqrt(4.5)*arrowInset / 2.0);

				canvas.drawCircle(offset + navHeight - off, arrowTop-h, r, paint);		// top
				canvas.drawCircle(offset + navHeight - off, arrowTop + arrowHeight + h, r, paint); // bottom
				// The head starts 2.75 × arrowInset left of the top-right corner and reaches 3.5 ×
				// halfHeight above and below that start point.
				path.rMoveTo((float)(-arrowInset*2.75), 0);
				path.rLineTo(-(arrowInset), -(halfHeight));
				
				path.rLineTo((float)(arrowInset*1.5), (float)(-(1.5*halfHeight)));
				path.rLineTo((float)(arrowInset*3.25), (float)(halfHeight*3.5));
				path.rLineTo((float)(-arrowInset*3.25), (float)(halfHeight*3.5));
				path.rLineTo((float)(-arrowInset*1.5), (float)(-1.5*halfHeight));
				path.rLineTo((float)(arrowInset), (-halfHeight));			
				path.rLineTo(0, -arrowHeight);
			}else{
				// The unselected point sticks out arrowInset past navHeight, making each segment
				// exactly itemWidth wide.
				path.rLineTo(arrowInset, halfHeight);
				path.rLineTo(-arrowInset, halfHeight);
				path.rLineTo(0, -arrowHeight);
			}

			// Each segment is filled as its own path in the colour chosen for it above.
			canvas.drawPath(path, paint);
		}

		setMeasuredDimension(itemWidth * pageCount, getHeight());
	}
	

}
