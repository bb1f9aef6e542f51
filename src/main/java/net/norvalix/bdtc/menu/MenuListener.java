/*
 * Callbacks that MenuAdapter attaches to item views: button clicks, toggle and slider changes,
 * plus getSelectedIndex, which sets the grid's starting selection.
 */
package net.norvalix.bdtc.menu;

import android.widget.TextView;

import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.att.widgets.lib.control.SliderControl;

import net.norvalix.bdtc.model.MenuItem;

public abstract interface MenuListener {
    
    public abstract void onMenuItemClicked(Menu menu, MenuItem menuItem);

    public abstract void onSliderChanged(MenuItem menuItem, SliderControl sliderControl, TextView label);

    public abstract void onToggleChanged(MenuItem menuItem, SegmentedTextToggleButton button);

    public abstract int getSelectedIndex(Menu menu);
}
