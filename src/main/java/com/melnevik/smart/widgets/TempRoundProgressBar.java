package com.melnevik.smart.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round gauge for a temperature set point: a grey ring, an orange arc for the part of the
 * min..max range up to the current value, and the value in °C in the middle. Values outside
 * min..max are drawn clamped.
 */
public class TempRoundProgressBar extends View {
	private int max = 100;
	private int min = 0;
	private int progress = 0;

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public TempRoundProgressBar(Context context) {
		this(context, null);
	}

	public TempRoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TempRoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		float density = getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(10 * density);
		ringPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(10 * density);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setColor(Color.rgb(0xFF, 0x8C, 0x00));
		textPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** Upper end of the range; not checked against min, which may be set afterwards. */
	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	/** Lower end of the range; not checked against max, which may be set before. */
	public void setMin(int min) {
		this.min = min;
		invalidate();
	}

	/** The value in °C; redraws. */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	/** The value clamped to min..max. */
	private int shownValue() {
		if (progress > max) {
			return max;
		}
		if (progress < min) {
			return min;
		}
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = ringPaint.getStrokeWidth();
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= stroke) {
			return;
		}
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		oval.set(left + stroke / 2, top + stroke / 2, left + size - stroke / 2, top + size - stroke / 2);

		// A 270-degree ring open at the bottom, filled clockwise from its lower-left end.
		canvas.drawArc(oval, 135, 270, false, ringPaint);
		int value = shownValue();
		float fraction = max > min ? (float) (value - min) / (max - min) : 0f;
		if (fraction > 0) {
			canvas.drawArc(oval, 135, 270 * fraction, false, arcPaint);
		}

		textPaint.setTextSize(size / 4);
		float baseline = oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(value + "°C", oval.centerX(), baseline, textPaint);
	}
}
