package com.att.widgets.lib.datetime;

import android.content.DialogInterface;

/**
 * Used to listen for the picker dialog being dismissed so it can
 * update the time picker widget.
 */
final class DialogDismissListener implements DialogInterface.OnDismissListener {

    final TimePicker picker;

    /**
     * Creates the listener of the picker dialog.
     * 
     * @param tp The time picker that uses the dialog.
     */
    DialogDismissListener(TimePicker tp) {
        picker = tp;
    }

    /**
     * Called when the dialog is dismissed and updates the shown time.
     */
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Runs on every dismissal, confirmed or not, so the text always matches the wheels'
        // current positions.
        picker.timeText.setText(picker.pickerDialog.getFormattedTime());
    }

}
