package com.att.widgets.lib.datetime;

import android.view.View;

//Listener embedded in the time input which opens up the time picker dialog
final class OpenDialogClickListener implements View.OnClickListener {

    final TimePicker picker;

    OpenDialogClickListener(TimePicker tp) {
        picker = tp;
    }

    @Override
    public final void onClick(View v) {
        // Only opens the dialog; the shown text is updated later by the dismiss and selection
        // listeners.
        picker.pickerDialog.show();
    }
}
