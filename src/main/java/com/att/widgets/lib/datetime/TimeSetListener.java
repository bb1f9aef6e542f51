package com.att.widgets.lib.datetime;

import com.att.widgets.lib.datetime.TimePickerDialog.TimeSelectionListener;

/**
 * Listener for the time dialog so it can notify the time picker widget
 * when a time is picked.
 */
final class TimeSetListener implements TimeSelectionListener {

    /**
     * The picker whose timeText is overwritten each time a time is selected.
     */
    final TimePicker picker;

    /**
     * Creates the listener for the time picker widget.
     * 
     * @param tp The time picker used to pick the time.
     */
    TimeSetListener(TimePicker tp) {
        picker = tp;
    }

    /**
     * Updates the time picker widget embedded text with the time
     * picked by the user.
     */
    @Override
    public final void onTimeSelected(String time) {
        //Sets the text of the selected time
        picker.timeText.setText(time);
    }

}
