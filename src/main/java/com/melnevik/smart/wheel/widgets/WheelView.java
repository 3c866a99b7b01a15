/*
 * Draws labels from a TextPickerAdapter as fixed-height rows and keeps one selected index, which
 * only setCurrentItem writes, so it stays clamped to the adapter's range. onMeasure sizes the view
 * from the widest label and the row count. onDraw lays out rows around the middle one, and
 * onTouchEvent turns vertical movement or a tap into a new index.
 */
package com.melnevik.smart.wheel.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.melnevik.smart.adapters.TextPickerAdapter;

/**
 * A vertical wheel of text entries with an optional title above it. The current entry sits in
 * the middle of the visible rows on a highlighted band. Dragging moves the wheel one entry per
 * row height; tapping a row above or below the middle moves to that entry.
 */
public class WheelView extends View {
	private TextPickerAdapter adapter;
	private int currentItem = 0;
	/**
	 * Rows drawn; the middle row is visibleItems / 2, so 5 gives rows 0 to 4 with row 2 holding
	 * the current entry.
	 */
	private int visibleItems = 5;
	private String title;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	/**
	 * Row height in pixels, 2.2 times the 18sp text size; it is also the drag distance per entry
	 * and the title row's height.
	 */
	private final int itemHeight;
	private final int touchSlop;

	/**
	 * Touch state set on ACTION_DOWN: start Y, start index, and whether the finger has passed the
	 * slop, which makes the gesture a drag rather than a tap.
	 */
	private float downY;
	private int downItem;
	private boolean dragging;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.rgb(0x9E, 0x9E, 0x9E));
		currentPaint.setTextSize(textSize);
		currentPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
		currentPaint.setFakeBoldText(true);
		titlePaint.setTextSize(textSize * 0.85f);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setColor(Color.rgb(0x42, 0x42, 0x42));
		bandPaint.setColor(Color.rgb(0xBB, 0xDE, 0xFB));
		itemHeight = (int) (textSize * 2.2f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** A label drawn above the wheel; null or "" for none. */
	public void setTitle(String title) {
		this.title = title;
		requestLayout();
		invalidate();
	}

	public void setViewAdapter(TextPickerAdapter adapter) {
		this.adapter = adapter;
		// Re-clamps the old index to the new adapter's range, e.g. index 7 becomes 2 with a
		// three-entry adapter.
		setCurrentItem(currentItem);
		invalidate();
	}

	/** Number of rows shown; the middle one is the current entry. */
	public void setVisibleItems(int count) {
		this.visibleItems = count;
		requestLayout();
		invalidate();
	}

	/** Selects an entry; an index outside the adapter's range is clamped to it. */
	public void setCurrentItem(int index) {
		// With no adapter or an empty one, count is 0, so the first clamp gives -1 and the second
		// gives 0; an empty wheel sits at index 0.
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (index >= count) {
			index = count - 1;
		}
		if (index < 0) {
			index = 0;
		}
		if (index != currentItem) {
			currentItem = index;
			invalidate();
		}
	}

	/** The selected index. */
	public int getCurrentItem() {
		return currentItem;
	}

	private int titleHeight() {
		return title == null || title.length() == 0 ? 0 : itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float textWidth = 0;
		int count = adapter == null ? 0 : adapter.getItemsCount();
		for (int i = 0; i < count; i++) {
			textWidth = Math.max(textWidth, currentPaint.measureText(adapter.getItemText(i)));
		}
		if (titleHeight() > 0) {
			textWidth = Math.max(textWidth, titlePaint.measureText(title));
		}
		int wantWidth = (int) textWidth + itemHeight + getPaddingLeft() + getPaddingRight();
		int wantHeight = titleHeight() + visibleItems * itemHeight + getPaddingTop()
				+ getPaddingBottom();
		setMeasuredDimension(resolveSize(wantWidth, widthMeasureSpec),
				resolveSize(wantHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		int top = getPaddingTop();
		if (titleHeight() > 0) {
			canvas.drawText(title, centerX, baseline(top, titlePaint), titlePaint);
			top += titleHeight();
		}
		int middleRow = visibleItems / 2;
		int bandTop = top + middleRow * itemHeight;
		canvas.drawRect(getPaddingLeft(), bandTop, getWidth() - getPaddingRight(),
				bandTop + itemHeight, bandPaint);
		if (adapter == null) {
			return;
		}
		int count = adapter.getItemsCount();
		for (int row = 0; row < visibleItems; row++) {
			// Neighbouring rows show neighbouring entries; indices before 0 or past the end leave
			// the row blank, e.g. current 0 blanks rows 0 and 1 of five.
			int index = currentItem - middleRow + row;
			if (index < 0 || index >= count) {
				continue;
			}
			Paint p = row == middleRow ? currentPaint : textPaint;
			canvas.drawText(adapter.getItemText(index), centerX,
					baseline(top + row * itemHeight, p), p);
		}
	}

	/** Baseline that centres text of paint p in the row starting at rowTop. */
	private float baseline(int rowTop, Paint p) {
		// ascent is negative, so subtracting the mean of descent and ascent moves the baseline
		// down until the glyphs' vertical centre sits on the row centre.
		return rowTop + itemHeight / 2f - (p.descent() + p.ascent()) / 2f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			downItem = currentItem;
			dragging = false;
			// Keep a surrounding ScrollView from taking the drag.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE: {
			float dy = event.getY() - downY;
			if (Math.abs(dy) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// Position comes from the total movement since down, not per event: dragging down
				// 2.6 row heights rounds to 3 and moves three entries back, clamped at the ends.
				setCurrentItem(downItem - Math.round(dy / itemHeight));
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				// Row under the tap, counted below the padding and the title. With five rows, a
				// tap in row 4 moves two entries forward; a tap on the title gives a negative row
				// and is ignored.
				int row = (int) Math.floor((event.getY() - getPaddingTop() - titleHeight()) / itemHeight);
				if (row >= 0 && row < visibleItems) {
					setCurrentItem(currentItem + row - visibleItems / 2);
				}
				performClick();
			}
			return true;
		default:
			return true;
		}
	}
}
