/*
 * Stand-in for com.amo.demo.wheelview.WheelView, a third-party wheel widget that no registry
 * serves: a small working replacement. It shows the current value with its neighbours above and
 * below, and a vertical drag of one item height moves to the next or previous value.
 */
package com.amo.demo.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WheelView extends View {

	/** Text size of the values, in dp; shared by all wheels. */
	public static int TEXT_SIZE = 24;

	private NumericWheelAdapter adapter;
	private boolean cyclic;
	private int currentItem;
	private float lastY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		currentItem = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		currentItem = normalize(index);
		invalidate();
	}

	/** Wraps the index when cyclic, else clamps it to the adapter's items. */
	private int normalize(int index) {
		int count = adapter.getItemsCount();
		if (cyclic) {
			return ((index % count) + count) % count;
		}
		return Math.max(0, Math.min(count - 1, index));
	}

	private float textSize() {
		return TEXT_SIZE * getResources().getDisplayMetrics().density;
	}

	private int itemHeight() {
		return Math.round(textSize() * 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = Math.round(textSize() * 3);
		int height = itemHeight() * 3;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null) {
			return;
		}
		int itemHeight = itemHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		paint.setTextSize(textSize());
		Paint.FontMetrics fm = paint.getFontMetrics();
		float baseline = centerY - (fm.ascent + fm.descent) / 2;
		// 选中值的底色
		paint.setColor(0xFFDDEEFF);
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
		for (int offset = -1; offset <= 1; offset++) {
			int index = currentItem + offset;
			if (!cyclic && (index < 0 || index >= adapter.getItemsCount())) {
				continue;
			}
			paint.setColor(offset == 0 ? 0xFF000000 : 0xFF999999);
			canvas.drawText(adapter.getItem(normalize(index)), centerX, baseline + offset * itemHeight, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			int itemHeight = itemHeight();
			// 手指下移露出上面的值，上移露出下面的值
			while (event.getY() - lastY >= itemHeight) {
				lastY += itemHeight;
				setCurrentItem(currentItem - 1);
			}
			while (lastY - event.getY() >= itemHeight) {
				lastY -= itemHeight;
				setCurrentItem(currentItem + 1);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
