/*
 * Lets the player pick a background colour from a hue ring and a brightness seek bar. Static
 * fields hold the hue, brightness and resulting colour, and the activity and its wheel view share
 * them. A touch outside the knob sets the hue, the seek bar sets the brightness, and each change
 * recomputes the colour with scaleBrightness and repaints the knob. OK saves that colour and
 * finishes; releasing a knob drag over the knob hands the colour to the listener.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class ColorPickerActivity extends	Activity implements SeekBar.OnSeekBarChangeListener {
	private static int[]	gradientColors;	// Size == 7
	private static int		selectedColor;
	private static int		hueColor;

	private static int		brightness;
	private static Paint	colorPaint;

	public OnColorPickedListener	colorListener;

	private ColorWheelView	wheel;

	private SeekBar			seekBar;
	private int				savedColor;

	private static int lerpChannel(int a, int b, float t) {
		// Blends one channel linearly: going from 0 to 255 at t 0.5 gives round(127.5) = 128.
		return Math.round((b - a) * t) + a;
	}

	private static int scaleBrightness(int color, int brightness) {
		// Alpha stays the same while each colour channel is scaled by brightness/255: pure red at
		// brightness 128 becomes red 128.
		return Color.argb((color >> 24) & 0xFF, ((color >> 16) & 0xFF) * brightness / 255, ((color >> 8) & 0xFF) * brightness / 255,
				(color & 0xFF) * brightness / 255);
	}

	private static int sampleGradient(int[] colors, float position) {
		int result;
		if (position <= 0)
			result = colors[0];
		else if (position >= 1)
			result = colors[colors.length - 1];
		else {
			// Spreads position over the 6 gaps between 7 colours: 0.25 becomes 1.5, blending the
			// second and third colours half and half into 0xFF8000FF.
			position = position * (colors.length - 1);
			int leftColor = (int) position;
			int rightColor = leftColor + 1;
			float t = position - leftColor;
			leftColor = colors[leftColor];
			rightColor = colors[rightColor];
			int a = lerpChannel(Color.alpha(leftColor), Color.alpha(rightColor), t);
			int r = lerpChannel(Color.red(leftColor), Color.red(rightColor), t);
			int g = lerpChannel(Color.green(leftColor), Color.green(rightColor), t);
			int b = lerpChannel(Color.blue(leftColor), Color.blue(rightColor), t);
			result = Color.argb(a, r, g, b);
		}
		return result;
	}

	private static class ColorWheelView extends View {
		/**
		 * Fixed when this class is first used, so SolitaireGame.screenScale must be set by then;
		 * at 1.5 the view is 300 pixels square with a knob radius of 48.
		 */
		private static final int	halfWidth	= (int) (100*SolitaireGame.screenScale);
		private static final int	halfHeight	= (int) (100*SolitaireGame.screenScale);
		private static final int	knobRadius	= (int) (32*SolitaireGame.screenScale);

		private OnColorPickedListener	callback;
		private Paint					ringPaint;
		private boolean					dragging;
		private boolean					inside;

		ColorWheelView(Context context, OnColorPickedListener picker, int selectedColor) {
			super(context);
			callback = picker;
			// The first and last colours match so the sweep joins without a seam at angle 0.
			gradientColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
			Shader ringShader = new SweepGradient(0, 0, gradientColors, null);
			ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			ringPaint.setShader(ringShader);
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth(32*SolitaireGame.screenScale);
			colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			colorPaint.setColor(selectedColor);
			colorPaint.setStrokeWidth(5);
		}

		protected void onDraw(Canvas canvas) {
			// Insetting by half the stroke keeps the ring inside the view, and the translation
			// puts the gradient's origin at the ring centre.
			float half = halfWidth - ringPaint.getStrokeWidth() * 0.5f;
			canvas.translate(halfWidth, halfWidth);
			canvas.drawOval(new RectF(-half, -half, half, half), ringPaint);
			canvas.drawCircle(0, 0, knobRadius, colorPaint);
			// Dragging adds an outline round the knob, opaque while the finger is on it and
			// half-transparent off it. Style and colour are then restored because the paint is
			// shared.
			if (dragging) {
				Paint paint = colorPaint;
				int selectedColor = paint.getColor();
				paint.setStyle(Paint.Style.STROKE);
				if (inside)
					paint.setAlpha(255);
				else
					paint.setAlpha(128);
				canvas.drawCircle(0, 0, knobRadius + paint.getStrokeWidth(), paint);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(selectedColor);
			}
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(halfWidth * 2, halfHeight * 2);
		}

		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() - halfWidth;
			float y = event.getY() - halfHeight;
			// Coordinates are relative to the view centre; inside means the touch is on the knob.
			boolean inside = Math.sqrt(x * x + y * y) <= knobRadius;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragging = inside;
				if (inside) {
					this.inside = true;
					invalidate();
					break;
				}
				// A press on the ring picks the hue right away
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					if (this.inside != inside) {
						this.inside = inside;
						invalidate();
					}
				} else {
					// Screen y grows downward, so atan2 runs clockwise from the right like the
					// sweep gradient, and the fraction of a turn picks the hue drawn at that spot;
					// a touch straight below the centre gives 0.25.
					float angle = (float) Math.atan2(y, x) / 6.283185f;
					if (angle < 0)
						angle += 1;
					hueColor = sampleGradient(gradientColors, angle);
					selectedColor = scaleBrightness(hueColor, brightness);
					colorPaint.setColor(selectedColor);
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// A drag counts only if it is released on the knob; otherwise it is simply
				// cancelled.
				if (dragging) {
					if (inside)
						callback.onColorPicked(colorPaint.getColor());
					dragging = false;
					invalidate();
				}
				break;
			}
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final OnColorPickedListener listener = new OnColorPickedListener() {
			public void onColorPicked(int color) {
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				prefs.putInt(SolitaireGame.prefix + "backGroundColor", color);
				prefs.commit();
				finish();
			}
		};
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.color);
		RelativeLayout container = (RelativeLayout) findViewById(R.id.ring);
		setTitle("Pick a Color");
		setProgressBarIndeterminateVisibility(true);
		seekBar = (SeekBar) findViewById(R.id.seek);
		seekBar.setOnSeekBarChangeListener(this);
		savedColor = PreferenceManager.getDefaultSharedPreferences(this).getInt(SolitaireGame.prefix + "backGroundColor", 0xFF007F00);
		wheel = new ColorWheelView(getBaseContext(), listener, savedColor);
		container.addView(wheel);
		
		// Set up for brightness
		int a, r, g, b;
		a = 0xFF & (savedColor >> 24);
		r = 0xFF & (savedColor >> 16);
		g = 0xFF & (savedColor >> 8);
		b = 0xFF & savedColor;
		
		// Normalize color.
		int max = Math.max(r, g);
		max = Math.max(max, b);
		float ratio = (float)255/(float)max;
		r *= ratio;
		g *= ratio;
		b *= ratio;
		// Set initial hue and brightness
		hueColor = Color.argb(a, r, g, b);
		// By now wheel and colorPaint exist, which onProgressChanged needs if setProgress triggers
		// it.
		seekBar.setProgress(max);
		ImageView brtIcon = (ImageView)findViewById(R.id.brticon);
		brtIcon.setImageResource(R.drawable.bright);
		
		Button ok = (Button)findViewById(R.id.ok);
		Button cancel = (Button)findViewById(R.id.cancel);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				// Uses the same prefixed key that savedColor was read from.
				prefs.putInt(SolitaireGame.prefix + "backGroundColor", selectedColor);
				prefs.commit();
				finish();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void onProgressChanged(SeekBar cseekBar, int progress, boolean fromUser) {
		// Brightness is applied to the stored hue, so the slider never changes the hue itself.
		brightness = progress;
		selectedColor = scaleBrightness(hueColor, brightness);
		colorPaint.setColor(selectedColor);

		wheel.invalidate();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {}

	public void onStopTrackingTouch(SeekBar seekBar) {}

	public interface OnColorPickedListener {
		public void onColorPicked(int color);
	}
}
