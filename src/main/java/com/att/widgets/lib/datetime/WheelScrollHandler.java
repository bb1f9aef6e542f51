package com.att.widgets.lib.datetime;

import android.os.Handler;
import android.os.Message;

//Receives callbacks to scroll the wheel over time
final class WheelScrollHandler extends Handler {

    final WheelView wheel;

    /**
     * Creates the handler for the time wheel.
     * 
     * @param view The wheel.
     */
    WheelScrollHandler(WheelView view) {
        wheel = view;
    }

    /**
     * Processes each message to apply scrolling or stop scrolling.
     * 
     * @param msg The message to process.
     */
    @Override
    public final void handleMessage(Message msg) {
        // Moves the scroller forward one step before its position is read.
        wheel.scroller.computeScrollOffset();
        int currentPosition = wheel.scroller.getCurrY();
        // Position is tracked as a difference from the last step, so only the change is passed to
        // scrollBy.
        int delta = wheel.scrollY - currentPosition;
        wheel.scrollY = currentPosition;

        if (delta != 0) {
            wheel.scrollBy(delta);
        }

        // Once the final position is reached the scroller is forced to finish, ending the message
        // loop.
        if (Math.abs(currentPosition - wheel.scroller.getFinalY()) <= 0) {
            wheel.scroller.forceFinished(true);
        }

        if (!wheel.scroller.isFinished()) {
            // Sends the same message again so each step runs until the scroller finishes; what ==
            // 0 then means stopped, anything else means finished.
            wheel.handler.sendEmptyMessage(msg.what);
        } else if (msg.what == 0) {
            wheel.onScrollStopped();
        } else {
            wheel.onScrollFinished();
        }
    }

}
