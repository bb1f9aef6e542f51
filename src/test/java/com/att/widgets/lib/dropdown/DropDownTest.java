/*
 * Runs the library's example activity and drives its DropDown. A click on the label opens the
 * popup list, and the second row is clicked through the ListView. The test then checks that the
 * popup closed, the label text changed and the listener got the DropDown. It rebuilds rows through
 * the adapter to check which one shows the check mark, and checks that two label clicks leave the
 * list shut.
 */
package com.att.widgets.lib.dropdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.att.widgets.lib.Resources2;
import com.att.widgets.lib.example.WidgetExample;

import net.norvalix.bdtc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** L6 drop-down: the label opens the list; choosing an item checks it, shows it, tells the listener. */
@RunWith(RobolectricTestRunner.class)
public class DropDownTest {

    @Test
    public void choosingAnItemChecksAndShowsItAndCallsTheListener() {
        Activity activity = Robolectric.buildActivity(WidgetExample.class).setup().get();
        DropDown dropDown = (DropDown) activity.findViewById(R.id.lib_example_drop_down);
        // A one-element array lets the lambda record the clicked view, because a captured local
        // must be effectively final.
        final View[] clicked = new View[1];
        dropDown.setOnClickListener(v -> clicked[0] = v);

        dropDown.label.performClick();
        assertTrue(dropDown.isShowing());
        // Robolectric's shadow application keeps the latest PopupWindow shown, and that popup's
        // content view is the list.
        ListView list = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // The null view, position 1 and id 1 select the second item.
        list.performItemClick(null, 1, 1);

        assertFalse(dropDown.isShowing());
        assertEquals("Second", dropDown.label.getText().toString());
        assertSame(dropDown, clicked[0]);
        DropDownItemView row = (DropDownItemView) dropDown.adapter.getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(Resources2.Ids.drop_down_item_check).getVisibility());
        // Row 1 is passed back as convertView for position 0, so a recycled row must hide the
        // check mark it showed before.
        row = (DropDownItemView) dropDown.adapter.getView(0, row, list);
        assertEquals(View.INVISIBLE, row.findViewById(Resources2.Ids.drop_down_item_check).getVisibility());

        // The label toggles the list open and shut.
        dropDown.label.performClick();
        dropDown.label.performClick();
        assertFalse(dropDown.isShowing());
    }
}
