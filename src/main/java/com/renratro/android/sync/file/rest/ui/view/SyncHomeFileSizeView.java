/*
 * Renders the summed backup, in-progress and pending backup counts from AppSettings2 as a filled
 * share of the total file size. The background is filled first, the single progress segment is
 * drawn only when the total is positive so the ratio never divides by zero, and the border is
 * stroked last so it stays visible over the segment.
 */
package com.renratro.android.sync.file.rest.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renratro.android.app.settings.AppSettings2;
import com.renratro.android.sync.SyncResources;

public class SyncHomeFileSizeView  extends View{

	private Paint paint;
	/**
	 * Holds the x position where the next segment starts, in an array so drawProgress can update
	 * it in place; reset to 0 on each onDraw.
	 */
	private int[] progressOffset;
	
	public SyncHomeFileSizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	
	public SyncHomeFileSizeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	private void initPaint(){
		paint = new Paint();
		progressOffset = new int[1];
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		AppSettings2 appSettings = AppSettings2.getInstance(getContext());
		float totalFileSize = appSettings.getTotalFileSize();
		float backupCount = appSettings.getBackupCount();
		float backupInProgressCount = appSettings.getBackupInProgressCount();
		float pendingBackupCount = appSettings.getPendingBackupCount();
		
		drawFrame(canvas, true, SyncResources.color.sync_file_size_background);
		if (totalFileSize > 0.0) {
			progressOffset[0] = 0;
			drawProgress(
					canvas, 
					progressOffset, 
					backupCount + backupInProgressCount + pendingBackupCount, 
					totalFileSize,
					SyncResources.color.sync_file_size_total_progress);
		}
		drawFrame(canvas, false, SyncResources.color.sync_file_size_border);
    }
	
	public void drawFrame(Canvas canvas, boolean fill, int colorResourceId){
		paint.setColor(getResources().getColor(colorResourceId));
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		paint.setStrokeWidth(2.0f);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
	
	public void drawProgress(Canvas canvas, int[] progressOffset, float size, float totalSize, int colorResourceId){
		// Example: a view 102 pixels wide with a ratio of 1 to 4 gives round(100 * 0.25) = 25
		// pixels, and any result of 0 is raised to 1 below.
		int width = Math.round((getWidth() - 2.0f) * (size / totalSize));
		width = width > 0 ? width : 1;
		paint.setColor(getResources().getColor(colorResourceId));
		canvas.drawRect(progressOffset[0], 0, progressOffset[0] + width, getHeight() - 1, paint);
		progressOffset[0] += width;
	}
	
}
