package com.att.widgets.lib.datetime;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.att.widgets.lib.Resources2;
import com.att.widgets.lib.button.StaticTextButton;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dialog used for the TimePicker in order to modify the time.
 * It is shown when the users click on the TimePicker Button and
 * the form format of the dialog changes depending on what format
 * was set for the TimePicker (12 hour clock or 24 hour clock).
 */
public final class TimePickerDialog extends Dialog implements View.OnClickListener {

    private TimePicker picker;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private WheelView amPmWheel;
    private TimeSelectionListener listener;
    private String pattern;
    private StaticTextButton confirmButton;

    /**
     * Creates a dialog for the provided time picker that will handle the setting of the time
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param picker The Time Picker whose time will be modifed through this dialog.
     */
    public TimePickerDialog(Context context, TimePicker picker) {
        super(context, Resources2.Styles.dialog_theme);

        // The "%%" escapes to a literal percent sign, so this builds the pattern "%02d" for
        // zero-padded two-digit values.
        pattern = String.format("%%0%dd", 2);
        this.picker = picker;

        //Sets the appropiate content for the dialog
        this.setContentView(Resources2.Layouts.time_picker_dialog);

        //Parameters for the wheels
        hourWheel = (WheelView) findViewById(Resources2.Ids.hour_wheel);
        minuteWheel = (WheelView) findViewById(Resources2.Ids.minute_wheel);
        amPmWheel = (WheelView) findViewById(Resources2.Ids.am_pm_wheel);

        //Sets up the AM and PM wheel
        amPmWheel.setVisibleItems(6);
        // The am/pm wheel's positions follow the order of TimePicker.amPmStrings; position 0 is
        // taken as AM below.
        amPmWheel.setAdapter(new StringArrayAdapter(TimePicker.amPmStrings));
        amPmWheel.setCyclic(false);

        //Sets the numerical interval for the hours (1 to 12)
        hourWheel.setAdapter(new NumericWheelAdapter(1, 12, pattern));
        hourWheel.setVisibleItems(4);
        hourWheel.setCyclic(true);

        //Sets the appropriate numerical intervals for the minutes
        minuteWheel.setVisibleItems(5);
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, pattern));
        minuteWheel.setCyclic(true);

        // Wheel index 0 holds hour 1, so the index is the hour minus one.
        hourWheel.setCurrentItem(this.picker.getHour() - 1); 
        minuteWheel.setCurrentItem(this.picker.getMinute());

        // The "a" pattern gives the marker in the US locale, which prints "AM" whatever the
        // device's locale.
        SimpleDateFormat formatTime = new SimpleDateFormat("a", Locale.US);

        if (!this.picker.is24Hour()) {
            String amPm = formatTime.format(this.picker.getCalendar().getTime());
            if (amPm.equals("AM")) {
                amPmWheel.setCurrentItem(0); //AM is at position 0

            } else {
                amPmWheel.setCurrentItem(1); //PM is at position 1

            }
        } else {
            // In 24-hour mode the wheel holds hours 0 to 23, so the raw hour becomes the index,
            // replacing the one-off value set above; getFormattedTime reads it back without the +1.
            hourWheel.setAdapter(new NumericWheelAdapter(0, 23, pattern));
            hourWheel.setCurrentItem(this.picker.getHour());
        }

        //Sets the apporiate properties to the confirm button
        confirmButton = (StaticTextButton) findViewById(Resources2.Ids.confirm_button);
        // Style 2 is applied before the text colour, so the white set next is not overwritten by
        // the style.
        confirmButton.applyStyle(2);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setOnClickListener(this);

    }

    /**
     * Enables the wheels for this widget to receive focus.
     */
    public final void enableWheels() {
    	hourWheel.setFocusable(true);
        hourWheel.setEnabled(true);
        minuteWheel.setFocusable(true);
        minuteWheel.setEnabled(true);
        amPmWheel.setFocusable(true);
        amPmWheel.setEnabled(true);
    }
    
    /**
     * Sets the listener that will be notified when a time is confirmed.
     * 
     * @param listener The listener.
     */
    public final void setListener(TimeSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Enables input in touch mode for keyboard-less devices.
     */
    public final void enableTouchInput() {
        hourWheel.setFocusableInTouchMode(true);
        minuteWheel.setFocusableInTouchMode(true);
        amPmWheel.setFocusableInTouchMode(true);
        hourWheel.setFocusable(true);
        minuteWheel.setFocusable(true);
        amPmWheel.setFocusable(true);
    }

    /**
     * Obtains the time in the format specified.
     * 
     * @return The time in the format specified.
     */
    public final String getFormattedTime() {
        if (!picker.is24Hour()) {
            // The +1 turns the wheel index back into an hour from 1 to 12; the am/pm index picks
            // the label straight from amPmStrings.
            return String.format("%02d:%02d %s", hourWheel.getCurrentItem() + 1, minuteWheel.getCurrentItem(), TimePicker.amPmStrings[amPmWheel.getCurrentItem()]);
        } else {
            // In 24-hour mode the index itself is printed, matching how the constructor set it.
            return String.format("%02d:%02d", hourWheel.getCurrentItem(), minuteWheel.getCurrentItem());
        }
    }
    
    @Override
    public final void onClick(View v) {
        // With no listener the dialog still closes, and DialogDismissListener still updates the
        // picker.
        if (listener != null) {
            listener.onTimeSelected(getFormattedTime());
        }
        this.dismiss();
    }
    
    /**
     * Listener that executes the code when the time is selected.
     */
    public interface TimeSelectionListener {
        
        /**
         * Callback to notify the listener that a time has been selected.
         * 
         * @param time The selected time in the format specified.
         */
        public void onTimeSelected(String time);
        
    }

}
