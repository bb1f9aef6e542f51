/*
 * Reacts to a row tap by marking it selected, copying its text into the drop down label, closing
 * the popup and notifying any click listener.
 */
package com.att.widgets.lib.dropdown;

import android.view.View;
import android.widget.AdapterView;

final class DropDownItemClickListener implements AdapterView.OnItemClickListener {


    final DropDown dropDown;

    public DropDownItemClickListener(DropDown dd) {
        this.dropDown = dd;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        dropDown.adapter.setSelectedPosition(position);
        // Redrawing rebinds each row, so the check icon moves to the newly selected position.
        dropDown.adapter.notifyDataSetChanged();
        DropDownItem item = (DropDownItem) dropDown.adapter.getItem(position);
        dropDown.label.setText(item.getText());
        dropDown.hide();
        if (dropDown.clickListener != null) {
            dropDown.clickListener.onClick(dropDown);
        }
    }
}
