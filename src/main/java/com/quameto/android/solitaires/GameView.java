/*
 * Draws one card-sized bitmap at a fixed absolute position on the table and records which view a
 * touch started on.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

public class GameView extends View {
	final AbsoluteLayout.LayoutParams		layoutParams; // Position and layout
	// information
	SolitaireGame					activity;	  // Parent activity
	Paint							paint;
	Bitmap							background;
	Rect							srcRect, dstRect;
	Card							card;

	public GameView(int x, int y, int width, int height, SolitaireGame parent) {
		super(parent.getApplicationContext());
		activity = parent;
		layoutParams = new AbsoluteLayout.LayoutParams(width, height, x, y);
		setLayoutParams(layoutParams);
		paint = new Paint();
		// Both start as the full card rectangle, so onDraw copies the bitmap one to one.
		srcRect = new Rect(0, 0, parent.cardWidth, parent.cardHeight);
		dstRect = new Rect(srcRect);
		setWillNotCacheDrawing(true);
	}

	public void getBounds(Rect rect) {
		rect.set(layoutParams.x, layoutParams.y, layoutParams.x + layoutParams.width, layoutParams.y + layoutParams.height);
	}

	protected void onDraw(Canvas canvas) {
		if (background != null)
			canvas.drawBitmap(background, srcRect, dstRect, paint);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always one pixel wider and taller than a card, whatever the parent offers.
		setMeasuredDimension(activity.cardWidth+1, activity.cardHeight+1);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Only the first view touched while the table is unlocked claims touchTarget; other views
		// leave it alone until something else clears it.
		if (!activity.locked && activity.touchTarget == null) {
			activity.touchTarget = this;
		}
		return super.onTouchEvent(event);
	}
}
