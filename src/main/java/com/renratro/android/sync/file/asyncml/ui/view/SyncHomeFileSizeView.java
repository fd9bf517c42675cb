/*
 * Draws a bar showing the backup, in-progress and pending backup counts from AppSettings2, summed,
 * as a share of the total file size. onDraw fills the background and draws one segment only when
 * the total is above zero, which keeps the division in drawProgress away from zero. It then
 * strokes the border last so the border lies over the segment.
 */
package com.renratro.android.sync.file.asyncml.ui.view;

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
	 * Single-element cell that drawProgress moves past each segment it draws; onDraw resets it to
	 * 0 before drawing.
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
		// Two pixels are taken off the width before scaling, so on a 202-pixel view a ratio of 50
		// to 100 gives a 100-pixel segment. A ratio that rounds to 0 is still drawn 1 pixel wide.
		int width = Math.round((getWidth() - 2.0f) * (size / totalSize));
		width = width > 0 ? width : 1;
		paint.setColor(getResources().getColor(colorResourceId));
		canvas.drawRect(progressOffset[0], 0, progressOffset[0] + width, getHeight() - 1, paint);
		progressOffset[0] += width;
	}
	
}
