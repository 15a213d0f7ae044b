package com.quameto.android.solitaires;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Generic class for displaying one line of text.
 */
public class TextLabelView extends View
{
	/**
	 * Paint used to draw text.
	 */
	private Paint paint;
	
	/**
	 * Text to be displayed (onDraw() and onMeasure() use this).
	 */
	private String text;
	
	/**
	 * Ascent of the current font (negative), used to place the baseline.
	 */
	private int baseline;
	
	/**
	 * Measure the view and its content to determine the bounds' width.
	 * @param measureSpec A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec.
	 */
	private int measureWidth(int measureSpec)
	{
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		
		int result = specSize;
		
		if (specMode != MeasureSpec.EXACTLY)
		{
			result = (int)paint.measureText(text) + getPaddingLeft() + getPaddingRight();
			
			if (specMode == MeasureSpec.AT_MOST) result = Math.min(result, specSize); 
		}
		
		return result;
	}

	/**
	 * Measure the view and its content to determine the bounds' height.
	 * @param measureSpec A measureSpec packed into an int
	 * @return The height of the view, honoring constraints from measureSpec
	 */
	private int measureHeight(int measureSpec)
	{
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);

		int result = specSize;

		baseline = (int)paint.ascent();
		
		if (specMode != MeasureSpec.EXACTLY)
		{
			result = (int)(-this.baseline + paint.descent()) + getPaddingTop() + getPaddingBottom();
			
			if (specMode == MeasureSpec.AT_MOST) result = Math.min(result, specSize);
		}
		
		return result;
	}
	
	/**
	 * Measures the draw width
	 */
	public int getTextWidth()
	{
		return (int)(paint.measureText(text) + 0.5);
	}
	
	/**
	 * Returns text draw bounds
	 * @param bounds Where to store calculated rectangle bounds
	 */
	public void getTextBounds(Rect bounds)
	{
		bounds.set(getLeft(), getTop(), getLeft() + getTextWidth(), getBottom());
	}
	
	/**
	 * Assign new text to this view.
	 * @param text String text to display
	 */
	public void setText(String text)
	{
		this.text = text;
		
		// recalculate view size
		
		requestLayout();
		
		invalidate();
	}
	
	/**
	 * Set the text color.
	 * @param color The new color
	 */
	public void setTextColor(int color)
	{
		paint.setColor(color);
		
		invalidate();
	}
	
	public void setTextSize(int size)
	{
		paint.setTextSize(size);
		
		requestLayout();
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		canvas.drawText(text, getPaddingLeft(), getPaddingTop() - baseline, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
	
	
	private final void initPaint(float density)
    {
    	final Paint paint = new Paint();
		
		paint.setAntiAlias(true);
		paint.setTextSize(22 * density);
		paint.setColor(Color.WHITE);
		
		this.paint = paint;
		
		text = "";
    }

    public TextLabelView(Context context)
    {
		super(context);

		initPaint(1.0f);
    }
    
	public TextLabelView(Context context, float density)
	{
		super(context);

		initPaint(density);
	}
}
