package com.att.widgets.lib.datetime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * A wheel of items, one of which is current. Dragging scrolls it, a fling keeps it turning, and
 * when it stops it snaps to the nearest item. A cyclic wheel wraps round; a plain one stops at its
 * first and last items.
 */
public class WheelView extends View {

    /** Height of one item, in dp. */
    private static final int ITEM_HEIGHT = 40;

    /** Duration of the snap to the nearest item, in ms. */
    private static final int SNAP_DURATION = 400;

    WheelAdapter adapter;

    boolean cyclic;

    /**
     * Index of the current item; times getItemHeight() it gives the wheel's scroll position.
     */
    int currentItem;

    /**
     * Pixels the wheel has moved past the current item, towards the next one when positive.
     */
    int scrollOffset;

    /**
     * The scroller position last taken by the handler.
     */
    int scrollY;

    boolean scrolling;

    boolean focused;

    final Scroller scroller;

    /**
     * Steps the wheel along the scroller: message 0 while it moves on its own, 1 while it snaps.
     */
    final WheelScrollHandler handler = new WheelScrollHandler(this);

    private final GestureDetector gestureDetector;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int visibleItems = 5;

    /**
     * Creates a wheel from a layout.
     *
     * @param context The Context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new WheelGestureListener(this));
        gestureDetector.setIsLongpressEnabled(false);
        setOnFocusChangeListener(new WheelFocusListener(this));
        // Text is half an item high: at density 2, items are 80 px and text is 40 px.
        paint.setTextSize(ITEM_HEIGHT * getResources().getDisplayMetrics().density / 2);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public final void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    public final void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public final void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public final int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes the given item current. A cyclic wheel wraps the index; a plain one ignores an index
     * outside its items.
     */
    public final void setCurrentItem(int index) {
        int count = adapter.getCount();
        if (cyclic && count > 0) {
            // Negative indexes wrap too: with 12 items, -1 becomes (-1 % 12 + 12) % 12 = 11.
            index = (index % count + count) % count;
        }
        // An empty adapter is skipped as well, since no index is below a count of 0.
        if (index >= 0 && index < count) {
            currentItem = index;
            scrollOffset = 0;
            invalidate();
        }
    }

    /**
     * The height of one item, in pixels.
     */
    int getItemHeight() {
        return (int) (ITEM_HEIGHT * getResources().getDisplayMetrics().density);
    }

    /**
     * Moves the wheel content down by the given pixels (up when negative); each whole item passed
     * changes the current item.
     */
    void scrollBy(int pixels) {
        int height = getItemHeight();
        int count = adapter.getCount();
        // Positive pixels move the content down and bring earlier items in, so the offset falls.
        scrollOffset -= pixels;
        // Whole items in the offset move the current item. Java division rounds toward zero: with
        // height 80, offset 170 gives item + 2 and offset 10, and offset -170 gives item - 2 and
        // offset -10.
        int item = currentItem + scrollOffset / height;
        scrollOffset %= height;
        if (cyclic) {
            item = (item % count + count) % count;
        } else if (item < 0 || (item == 0 && scrollOffset < 0)) {
            item = 0;
            scrollOffset = 0;
        } else if (item > count - 1 || (item == count - 1 && scrollOffset > 0)) {
            item = count - 1;
            scrollOffset = 0;
        }
        currentItem = item;
        invalidate();
    }

    void startScrolling() {
        scrolling = true;
    }

    /**
     * Drops the pending scroll steps, leaving the wheel where it is.
     */
    void stopScrolling() {
        // Both message kinds are removed, because either one may be pending.
        handler.removeMessages(0);
        handler.removeMessages(1);
        scrolling = false;
    }

    /**
     * Starts the steps that move the wheel along the scroller; once it stops, the wheel snaps to
     * the nearest item.
     */
    void justifyScrollPosition() {
        stopScrolling();
        // Set again here because stopScrolling has just cleared it.
        scrolling = true;
        handler.sendEmptyMessage(0);
    }

    /**
     * The wheel has stopped between items: it snaps to the nearer one, or finishes when it is on
     * one already.
     */
    void onScrollStopped() {
        int height = getItemHeight();
        int distance = -scrollOffset;
        // Past half an item, the snap goes on to the neighbour instead of back. With height 80,
        // offset 50 gives distance -50 + 80 = 30, and offset 30 gives -30.
        if (Math.abs(scrollOffset) > height / 2) {
            distance += scrollOffset < 0 ? -height : height;
        }
        if (distance == 0) {
            onScrollFinished();
        } else {
            // The scroller restarts from 0, so the last position the handler took restarts from 0
            // too.
            scrollY = 0;
            scroller.startScroll(0, 0, 0, distance, SNAP_DURATION);
            handler.sendEmptyMessage(1);
        }
    }

    void onScrollFinished() {
        scrolling = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the parent can handle it.
        if (!isEnabled() || adapter == null) {
            return false;
        }
        // A release that starts no fling snaps the wheel to the nearest item.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            onScrollStopped();
        }
        // Every event is consumed, so the view keeps getting the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the longest label plus 2 characters, times the text size; with no adapter, 2
        // characters. Labels of 2 characters at 40 px text give (2 + 2) * 40 = 160 px.
        int chars = adapter != null ? adapter.getItemWidth() : 2;
        setMeasuredDimension(resolveSize((int) (paint.getTextSize() * (chars + 2)), widthMeasureSpec),
                resolveSize(visibleItems * getItemHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null) {
            return;
        }
        int height = getItemHeight();
        int centerY = getHeight() / 2;
        // The band behind the current item is blue while the wheel has focus.
        paint.setColor(focused ? 0xFF8EC3F0 : 0xFFDDDDDD);
        canvas.drawRect(0, centerY - height / 2, getWidth(), centerY + height / 2, paint);
        paint.setColor(isEnabled() ? Color.BLACK : Color.GRAY);
        int count = adapter.getCount();
        // One extra row is drawn past each edge so that partly scrolled rows show; 5 visible items
        // draw i from -3 to 3.
        for (int i = -visibleItems / 2 - 1; i <= visibleItems / 2 + 1; i++) {
            int index = currentItem + i;
            if (cyclic && count > 0) {
                index = (index % count + count) % count;
            }
            String label = adapter.getItem(index);
            // Past its ends a plain wheel gets null and leaves those rows blank.
            if (label != null) {
                // drawText positions the baseline, so it is moved down a third of the text size to
                // roughly centre the glyphs on the row.
                canvas.drawText(label, getWidth() / 2, centerY + i * height - scrollOffset + paint.getTextSize() / 3, paint);
            }
        }
    }
}
