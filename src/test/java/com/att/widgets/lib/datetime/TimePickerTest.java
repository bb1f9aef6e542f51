/*
 * Robolectric tests that drive the TimePicker through its text and its TimePickerDialog. The first
 * test checks the starting text, then opens the dialog by clicking the text. It turns the three
 * wheels and leaves the dialog once by confirming and once by cancelling, reading the picker's
 * text after each. The second test sets the picker's calendar and builds dialogs directly under
 * the 24-hour and 12-hour system settings, checking where the hour wheel starts and what
 * getFormattedTime gives. The tests read package-visible fields such as timeText, pickerDialog and
 * adapter, which this package can reach.
 */
package com.att.widgets.lib.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.att.widgets.lib.Resources2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;

/** L5 time picker: the text opens the dialog, the wheels set the time. */
@RunWith(RobolectricTestRunner.class)
public class TimePickerTest {

    @Test
    public void textOpensDialogWhoseWheelsSetTheTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimePicker picker = new TimePicker(activity, null);
        // Calendar.AM_PM is 0 before noon and 1 after, so the expected string pairs the picker's
        // own hour and minute with the matching suffix.
        String amPm = picker.getCalendar().get(java.util.Calendar.AM_PM) == 0 ? "AM" : "PM";
        assertEquals(String.format("%02d:%02d %s", picker.getHour(), picker.getMinute(), amPm), picker.timeText.getText().toString());

        picker.timeText.performClick();
        // The dialog is read only after the click, because the assertions need the dialog that the
        // click showed.
        TimePickerDialog dialog = picker.pickerDialog;
        assertTrue(dialog.isShowing());
        ((WheelView) dialog.findViewById(Resources2.Ids.hour_wheel)).setCurrentItem(6);
        ((WheelView) dialog.findViewById(Resources2.Ids.minute_wheel)).setCurrentItem(5);
        ((WheelView) dialog.findViewById(Resources2.Ids.am_pm_wheel)).setCurrentItem(1);
        dialog.findViewById(Resources2.Ids.confirm_button).performClick();
        assertFalse(dialog.isShowing());
        // Hour item 6, minute item 5 and am/pm item 1 give "07:05 PM", so on this wheel hour item
        // 6 stands for 7 and minute item 5 stands for 5.
        assertEquals("07:05 PM", picker.timeText.getText().toString());

        // Closing the dialog without confirming also shows what the wheels hold.
        picker.timeText.performClick();
        ((WheelView) dialog.findViewById(Resources2.Ids.minute_wheel)).setCurrentItem(30);
        // The dialog is cancelled rather than confirmed, so the text update has to come from the
        // cancel path.
        dialog.cancel();
        // Dialog.cancel hands its listeners to the main looper's message queue, so the looper is
        // idled before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07:30 PM", picker.timeText.getText().toString());
    }

    @Test
    public void dialogStartsOnThePickersTimeOnEitherClock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 24-hour clock: an afternoon hour is on the wheel, shown and read back as itself.
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
        TimePicker picker = new TimePicker(activity, null);
        // The calendar is set before the dialog is constructed, so the dialog starts from 15:20.
        picker.getCalendar().set(Calendar.HOUR_OF_DAY, 15);
        picker.getCalendar().set(Calendar.MINUTE, 20);
        TimePickerDialog dialog = new TimePickerDialog(activity, picker);
        WheelView hours = (WheelView) dialog.findViewById(Resources2.Ids.hour_wheel);
        // On the 24-hour clock the hour wheel's current item reads "15" rather than a 12-hour
        // value.
        assertEquals("15", hours.adapter.getItem(hours.getCurrentItem()));
        assertEquals("15:20", dialog.getFormattedTime());

        // 12-hour clock in a locale that names the morning in its own words: a morning starts on AM.
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "12");
        Locale locale = Locale.getDefault();
        // With the Japanese default locale, the expected "AM" shows that the dialog's suffix does
        // not follow the locale's own word for morning.
        Locale.setDefault(Locale.JAPAN);
        try {
            picker = new TimePicker(activity, null);
            picker.getCalendar().set(Calendar.HOUR_OF_DAY, 9);
            picker.getCalendar().set(Calendar.MINUTE, 20);
            assertEquals("09:20 AM", new TimePickerDialog(activity, picker).getFormattedTime());
        } finally {
            // Restoring the default locale in finally keeps the Japanese locale from leaking into
            // other tests, even when the assertion fails.
            Locale.setDefault(locale);
        }
    }
}
