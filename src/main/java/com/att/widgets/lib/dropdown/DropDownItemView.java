package com.att.widgets.lib.dropdown;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.att.widgets.lib.Resources2;

/**
 * This is the view of an Item in a Drop Down
 *
 */
public class DropDownItemView extends LinearLayout {

    private TextView titleView;
    private ImageView checkIcon;

    public DropDownItemView(Context context) {
        super(context);
        inflate(context, Resources2.Layouts.drop_down_item, this);
        titleView = (TextView) findViewById(Resources2.Ids.drop_down_item_text);
        checkIcon = (ImageView) findViewById(Resources2.Ids.drop_down_item_check);
    }

    /**
     * Prepares the view for reusing with new data
     * @param text The string set to the view's inner text
     * @param isChecked Sets the state of the view (whether the check icon and
     * the selected background are shown)
     */
    public final void bind(String text, boolean isChecked) {
        titleView.setText(text);
        // INVISIBLE rather than GONE, so the text stays aligned whether or not a row is checked.
        checkIcon.setVisibility(isChecked ? VISIBLE : INVISIBLE);

        // A null background on unchecked rows clears the highlight left over from reuse.
        setBackgroundDrawable(isChecked ? getResources().getDrawable(Resources2.Drawables.drop_down_item_selected) : null);
    }
}
