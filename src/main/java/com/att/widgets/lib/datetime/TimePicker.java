package com.att.widgets.lib.datetime;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Shows a time as text; clicking the text opens a TimePickerDialog whose wheels set it. The
 * format (12 hour clock with AM/PM, or 24 hour clock) follows the device's setting.
 */
public class TimePicker extends LinearLayout {

    /**
     * The AM/PM wheel's labels; position 0 is AM.
     */
    static final String[] amPmStrings = { "AM", "PM" };

    TextView timeText;

    TimePickerDialog pickerDialog;

    private final Calendar calendar = Calendar.getInstance();

    private final boolean is24Hour;

    /**
     * Creates a time picker showing the current time.
     *
     * @param context The Context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once at construction; a later change of the device setting shows only in a new
        // picker.
        is24Hour = DateFormat.is24HourFormat(context);

        timeText = new TextView(context);
        timeText.setTextColor(0xFF000000);
        timeText.setTextSize(20);
        addView(timeText);

        // The dialog is made before the text is set, because the first text comes from the
        // dialog's formatted time.
        pickerDialog = new TimePickerDialog(context, this);
        pickerDialog.setListener(new TimeSetListener(this));
        pickerDialog.setOnDismissListener(new DialogDismissListener(this));
        timeText.setOnClickListener(new OpenDialogClickListener(this));
        timeText.setText(pickerDialog.getFormattedTime());
    }

    /**
     * The hour: 1 to 12 on a 12 hour clock, 0 to 23 on a 24 hour one.
     */
    public final int getHour() {
        // HOUR runs from 0 to 11, so midnight and noon read 0: (0 + 11) % 12 + 1 = 12, while 1
        // stays (1 + 11) % 12 + 1 = 1.
        return is24Hour ? calendar.get(Calendar.HOUR_OF_DAY) : (calendar.get(Calendar.HOUR) + 11) % 12 + 1;
    }

    public final int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    public final boolean is24Hour() {
        return is24Hour;
    }

    public final Calendar getCalendar() {
        // Returns the live instance, not a copy; changing it changes what getHour and getMinute
        // return.
        return calendar;
    }
}
