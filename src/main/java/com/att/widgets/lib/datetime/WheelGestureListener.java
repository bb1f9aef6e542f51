package com.att.widgets.lib.datetime;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Used for evaluating touch gestures of the user, such as
 * dragging the finger around the screen.
 */
final class WheelGestureListener extends GestureDetector.SimpleOnGestureListener {

    final WheelView wheel;

    /**
     * Creates the gesture listener for the wheel.
     * 
     * @param view The WheelView to which this instance is associated with.
     */
    WheelGestureListener(WheelView view) {
        wheel = view;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        boolean forcedStop = false;
        // Touching a moving wheel halts it at once; returning false when it was idle leaves the
        // event unconsumed.
        if (wheel.scrolling) {
            wheel.scroller.forceFinished(true);
            wheel.stopScrolling();
            forcedStop = true;
        }
        return forcedStop; //If wheel.scrolling was false at start, this function returns false if not handled
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Turns the current item and partial offset into a pixel position for the fling to start
        // from.
        wheel.scrollY = wheel.currentItem * wheel.getItemHeight() + wheel.scrollOffset;
        // Cyclic wheels fling with no real bound; others stop within the adapter's total height.
        int maxVal = wheel.cyclic ? Integer.MAX_VALUE : (wheel.adapter.getCount() * wheel.getItemHeight());
        int minVal = wheel.cyclic ? -maxVal : 0;
        // Halving the velocity slows the fling; its sign is flipped to match the scroll direction.
        wheel.scroller.fling(0, wheel.scrollY, 0, (int) -velocityY / 2, 0, 0, minVal, maxVal);
        wheel.justifyScrollPosition();
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        wheel.startScrolling();
        // The sign is flipped so the content follows the finger.
        wheel.scrollBy((int) -distanceY); //Inversion is to obtain the desired feel of scrolling
        return true;
    }

}
