package com.att.widgets.lib.datetime;

import android.view.View;

/**
 * Records whether the wheel has focus.
 */
final class WheelFocusListener implements View.OnFocusChangeListener {

    final WheelView wheel;

    /**
     * Creates the focus listener for the wheel view.
     * 
     * @param view The wheel.
     */
    WheelFocusListener(WheelView view) {
        wheel = view;
    }

    /**
     * Stores the focus state in the wheel.
     */
    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Records only the latest focus change, without checking which view sent it.
        wheel.focused = hasFocus;
    }

}
