/*
 * Draws a vertical list of strings as a scrolling wheel and reports which string sits in the
 * centre band. Each Item keeps a committed position y, which is index times itemHeight when built,
 * plus a transient offset. Dragging sets every offset from the finger's total travel. On a slow
 * release, releaseScroll commits that travel into y through shiftBy and starts a fling thread; a
 * quick, long swipe starts a smooth-scroll thread instead. The centre band runs from
 * contentHeight/2 - itemHeight/2 + 2 to contentHeight/2 + itemHeight/2 - 2, the same lines
 * drawDividers draws, and isInCenter, getCenterDistance and both listener calls all measure
 * against it.
 */
package com.obvifen.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obvifen.R;

import java.util.ArrayList;

public class ScrollerNumberPicker extends View {

	private static final int MSG_REFRESH = 1;

	private static final int DEFAULT_VISIBLE_COUNT = 5;

	private Paint linePaint;

	private float viewWidth;

	private float contentHeight;

	// Scrolling
	private boolean isTouching = false;
	ArrayList<Item> items = new ArrayList<ScrollerNumberPicker.Item>();

	private ArrayList<String> texts = new ArrayList<String>();
	SelectListener selectListener;

	private int downY;// 按下的Y值
	private long downTime = 0;
	/**
	 * A release counts as a swipe only when it comes less than tapTimeout ms after the press and
	 * the finger has moved more than minSlideDistance px vertically; see ACTION_UP.
	 */
	private long tapTimeout = 200;
	private int minSlideDistance = 100;

	private int lineColor = 0xff000000;
	private float normalTextSize = 14;
	private float selectedTextSize = 22;
	/**
	 * contentHeight is derived from this and itemNumber only in the constructors, so both must be
	 * set before contentHeight is computed.
	 */
	int itemHeight = 50;
	private int itemNumber = 7;
	private int normalTextColor = 0xff000000;
	private int selectedTextColor = 0xffff0000;

	private float maskHeight = 48;

	private boolean enabled = true;
	/**
	 * When true, settleSelection pulls the list back after a release so that some item lies in the
	 * centre band; when false, settleSelection returns at once.
	 */
	private boolean noEmpty = false;
	/**
	 * Set while rebuildItems refills items, so that drawItems skips that frame.
	 */
	private boolean updating = false;
	Handler handler = new PickerRedrawHandler(this);

	public interface SelectListener {
		/**
		 * 元素滑至中间时触发
		 */
		public void onSelected(int position, String text);

		/**
		 * 手指抬起后选中元素时触发
		 */
		public void onScrolled(int position, String text);
	}

	public ScrollerNumberPicker(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
		rebuildItems();
	}

	public ScrollerNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		rebuildItems();
	}

	public ScrollerNumberPicker(Context context) {
		super(context);
		// No attributes are read here, so the field defaults apply: 7 rows of 50 px give a
		// contentHeight of 350.
		contentHeight = itemNumber * itemHeight;
		rebuildItems();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.NumberPicker);
		itemHeight = (int) array.getDimension(R.styleable.NumberPicker_unitHight, 32);
		normalTextSize = array.getDimension(R.styleable.NumberPicker_normalTextSize,
				14);
		selectedTextSize = array.getDimension(R.styleable.NumberPicker_selecredTextSize,
				22);
		itemNumber = array.getInt(R.styleable.NumberPicker_itemNumber, 7);
		normalTextColor = array.getColor(R.styleable.NumberPicker_normalTextColor,
				0xff000000);
		selectedTextColor = array.getColor(R.styleable.NumberPicker_selecredTextColor,
				0xffff0000);
		lineColor = array.getColor(R.styleable.NumberPicker_lineColor, 0xff000000);
		maskHeight = array.getDimension(R.styleable.NumberPicker_maskHight, 48);
		noEmpty = array.getBoolean(R.styleable.NumberPicker_noEmpty,
				false);
		enabled = array.getBoolean(R.styleable.NumberPicker_isEnable, true);
		array.recycle();
		// Computed after itemHeight and itemNumber are read; with the attribute defaults, 7 rows
		// of 32 px give 224.
		contentHeight = itemNumber * itemHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawDividers(canvas);
		drawItems(canvas);
		drawMask(canvas);
	}

	private void drawDividers(Canvas canvas) {
		if (linePaint == null) {
			linePaint = new Paint();

			linePaint.setColor(lineColor);
			linePaint.setAntiAlias(true);
			linePaint.setStrokeWidth(1);
		}

		// With contentHeight 350 and itemHeight 50, the two lines fall at y 152 and 198, the inner
		// edges of the band that isInCenter tests.
		canvas.drawLine(0, contentHeight / 2 - itemHeight / 2 + 2, viewWidth,
				contentHeight / 2 - itemHeight / 2 + 2, linePaint);

		canvas.drawLine(0, contentHeight / 2 + itemHeight / 2 - 2, viewWidth,
				contentHeight / 2 + itemHeight / 2 - 2, linePaint);
	}

	private void drawMask(Canvas canvas) {
		LinearGradient lg = new LinearGradient(0, 0, 0, maskHeight, 0xf2f2f2,
				0xf2f2f2, Shader.TileMode.MIRROR);
		Paint paint = new Paint();
		paint.setShader(lg);
		canvas.drawRect(0, 0, viewWidth, maskHeight, paint);

		lg = new LinearGradient(0, contentHeight - maskHeight, 0, contentHeight,
				0xf2f2f2, 0xf2f2f2, Shader.TileMode.MIRROR);
		paint = new Paint();
		paint.setShader(lg);
		canvas.drawRect(0, contentHeight - maskHeight, viewWidth,
				contentHeight, paint);

	}

	private synchronized void drawItems(Canvas canvas) {
		if(updating)
			return;
		try{
		for (Item item : items) {
			item.draw(canvas);
		}
		}catch(Exception e){
			
		}
	}

	public boolean isDragging() {
		return isTouching;
	}

	public boolean isInteractive() {
		return enabled;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getWidth();
		// getWidth is still 0 before the first layout, so in that case the size from super is
		// kept; after that, the height is forced to exactly itemNumber rows.
		if (viewWidth == 0)
			return;

		setMeasuredDimension(getWidth(), itemNumber * itemHeight);
		viewWidth = getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enabled) {
			return true;
		}
		int y = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isTouching = true;
			downY = (int) event.getY();
			downTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_MOVE:
			// dy is the total travel since the press, not a per-event step, and setOffset replaces
			// each offset rather than adding to it. onSelected may fire for two items when both
			// touch the band.
			scrollItems(y - downY);
			notifySelected();
			break;
		case MotionEvent.ACTION_UP:
			// Example: a 150 px upward swipe in 120 ms gives z = 150, which is over 100 and within
			// 200 ms, so startSmoothScroll runs; an 80 px drag goes to releaseScroll.
			int z = y - downY;
			if(z<=0)z=z*-1;
			if (System.currentTimeMillis() - downTime < tapTimeout
					&& z>minSlideDistance) {
				startSmoothScroll(y - downY);
			} else
				releaseScroll(y - downY);
			// Runs straight after the scroll thread is started, against the item positions as they
			// stand at that moment.
			settleSelection();
			isTouching = false;
			break;

		default:
			break;
		}

		return true;
	}

	private void scrollItems(int dy) {
		for (Item i : items) {
			i.setOffset(dy);
		}

		invalidate();
	}

	/**
	 * Keeps a reference to the passed list and rebuilds items at their base positions, which drops
	 * any scroll; it does not call invalidate itself.
	 */
	public void setData(ArrayList<String> data) {
		texts = data;
		rebuildItems();
	}

	public String getTextAt(int index) {
		if (items == null) {
			return "";
		}
		return items.get(index).text;
	}

	/**
	 * index must be within 0 to getListSize()-1, or ArrayList.get throws. Moving every item by the
	 * chosen item's centre distance puts that item's top on the band; with 350 and 50, index 0
	 * moves from y 0 to y 150.
	 */
	public void setDefault(int index) {
		moveItems((int) items.get(index).getCenterDistance());
	}

	public void setEnable(boolean v) {
		enabled = v;
	}

	public void setOnSelectListener(SelectListener listener) {
		selectListener = listener;
	}

	final void settleSelection() {
		if (!noEmpty) {
			return;
		}

		for (Item item : items) {
			if (item.isInCenter()) {
				return;
			}
		}
		// No item is centred, so the list has run past one of its ends. A negative distance means
		// item 0 lies below the band, and moving by that distance lifts it onto the band: item 0
		// at 200 with the band top at 150 gives -50. Otherwise the last item is moved onto the
		// band.
		int offset = (int) items.get(0).getCenterDistance();

		if (offset < 0) {
			moveItems(offset);
		} else {
			offset = (int) items.get(items.size() - 1).getCenterDistance();
			moveItems(offset);
		}
		for (Item item : items) {
			if (item.isInCenter()) {
				if (selectListener != null) {
					selectListener.onScrolled(item.index, item.text);
				}
				break;
			}
		}
	}

	private void rebuildItems() {
		updating = true;
		items.clear();

		for (int i = 0; i < texts.size(); i++) {
			Item item = new Item();
			item.index = i;
			item.text = texts.get(i);
			item.x = 0;
			// Item i starts at i*itemHeight, so item 0 starts at the top edge, not in the centre
			// band.
			item.y = i * itemHeight;
			items.add(item);
		}
		updating = false;
	}

	private void moveItems(int offset) {
		for (Item item : items) {
			// Folds the pending drag offset into y together with the extra move, because shiftBy
			// clears offset.
			item.shiftBy(item.offset + offset);
		}

		Message message = new Message();
		message.what = MSG_REFRESH;
		handler.sendMessage(message);
	}

	/**
	 * Like scrollItems, this sets only the transient offsets, but it requests a redraw by posting
	 * MSG_REFRESH instead of calling invalidate.
	 */
	final void applyOffset(int offset) {
		for (Item item : items) {
			item.setOffset(offset);
		}

		Message message = new Message();
		message.what = MSG_REFRESH;
		handler.sendMessage(message);
	}

	private void notifySelected() {
		if (selectListener == null) return;
		for (Item item : items) {
			if (item.isInCenter()) {
				selectListener.onSelected(item.index, item.text);
			}
		}
	}

	/**
	 * Finds the centred item before the drag is committed, because isInCenter still includes the
	 * offsets. Two items can touch the band at once, so a downward drag (offset > 0) takes the
	 * lower index and any other drag takes the higher one; destPos stays 0 if no item is centred.
	 */
	final void releaseScroll(int offset) {
		int destPos = 0;
		SelectListener listener = selectListener;
		if (offset > 0) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).isInCenter()) {
					destPos = (int) items.get(i).getCenterDistance();
					if (listener != null)
						listener.onScrolled(items.get(i).index, items.get(i).text);
					break;
				}
			}
		} else {
			for (int i = items.size() - 1; i >= 0; i--) {
				if (items.get(i).isInCenter()) {
					destPos = (int) items.get(i).getCenterDistance();
					if (listener != null)
						listener.onScrolled(items.get(i).index, items.get(i).text);
					break;
				}
			}
		}

		// Commits the release travel: shiftBy clears each offset and adds the travel to y.
		for (Item item : items) {
			item.shiftBy(offset);
		}

		animateTo(destPos);

		Message message = new Message();
		message.what = MSG_REFRESH;
		handler.sendMessage(message);
	}

	private synchronized void animateTo(int destPos) {

		// Each call starts a new thread; synchronized covers only the starting of it.
		new Thread(new PickerFlingRunnable(this,destPos)).start();
	}

	private synchronized void startSmoothScroll(int offset) {

		new Thread(new PickerScrollRunnable(this,offset)).start();
	}


	public int getListSize() {
		return (items == null ? 0 : items.size());
	}

	/**
	 * Returns the first centred item in list order, or -1 when no item touches the band.
	 */
	public int getSelected() {
		int ret = -1;

		for (Item item : items) {
			if (item.isInCenter()) {
				ret = item.index;
				break;
			}
		}

		return ret;
	}

	public String getSelectedText() {
		String ret = "";

		for (Item item : items) {
			if (item.isInCenter()) {
				ret = item.text;
				break;
			}
		}

		return ret;
	}

	class Item {
		public int index = 0;
		public String text = "";
		public int x = 0;
		public int y = 0;

		public int offset = 0;

		private Paint textPaint;
		private Rect textBounds;

		public void draw(Canvas canvas) {
			if (textPaint == null) {
				textPaint = new Paint();
				textPaint.setAntiAlias(true);
			}
			if (textBounds == null) {
				textBounds = new Rect();
			}

			if (isInCenter()) {
				textPaint.setColor(selectedTextColor);
				float v = getCenterDistance();
				if (v > 0) {
				} else {
					v = v * -1;
				}
				// Scales the text from selectedTextSize at the centre toward normalTextSize; with
				// 14, 22 and an itemHeight of 50, a distance of 25 px gives 14 + 8 * 0.5 = 18.
				float size = normalTextSize
						+ (selectedTextSize - normalTextSize)
						* (1 - v / itemHeight);
				textPaint.setTextSize(size);
			} else {
				textPaint.setColor(normalTextColor);
				textPaint.setTextSize(normalTextSize);
			}
			// Measured before the visibility check because isVisible reads textBounds.
			textPaint.getTextBounds(text, 0, text.length(), textBounds);

			if (!isVisible()) {
				return;
			}
			
			// Centres the text horizontally and puts the baseline half a text height below the
			// middle of the row.
			canvas.drawText(text,
					x + viewWidth / 2 - textBounds.width() / 2,
					y + offset + itemHeight / 2 + textBounds.height() / 2,
					textPaint);
		}

		/**
		 * Drops the transient offset and adds value to y, so a caller must include in value any
		 * offset it wants kept.
		 */
		public void shiftBy(int value) {
			offset = 0;
			y += value;
		}

		public float getCenterDistance() {
			float distance = 0;

			float center = contentHeight / 2f - itemHeight / 2;
			float current = y + offset;
			distance = center - current;

			return distance;
		}

		public boolean isInCenter() {
			// With 350 and 50 the band is 152 to 198. The item counts as centred when its top is
			// in the band, when its bottom is, or when it spans the band. Example: a top at 120
			// puts the bottom at 170, which is true, and the next item, with its top at 170, is
			// true as well.
			if ((y + offset)  >=  (contentHeight / 2 - itemHeight / 2)+2
					&& (y + offset) <= (contentHeight / 2 + itemHeight / 2)-2) {
				return true;
			}
			if ((y + offset + itemHeight) >= (contentHeight / 2 - itemHeight / 2)+2
					&& (y + offset + itemHeight) <= (contentHeight / 2 + itemHeight / 2)-2) {
				return true;
			}
			if ((y + offset ) <= (contentHeight / 2 - itemHeight / 2)+2
					&& (y + offset +itemHeight) >= (contentHeight / 2 + itemHeight / 2)-2) {
				return true;
			}
			return false;
		}

		public boolean isVisible() {
			// Hidden once its top passes below contentHeight, or once its text baseline would sit
			// above 0.
			if (y + offset > contentHeight) {
				return false;
			}
			if (y + offset + itemHeight / 2 + textBounds.height() / 2 < 0) {
				return false;
			}

			return true;
		}

		public void setOffset(int dy) {
			offset = dy;
		}
	}
}
