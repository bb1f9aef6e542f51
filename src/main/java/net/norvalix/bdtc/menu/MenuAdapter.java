/*
 * Builds every grid cell up front, in the constructor, adding views in menu order and returning
 * them unchanged from getView, so the grid never reuses a cell and a position is simply the order
 * in which a view was added. The kind of view comes from the item: hidden items get an invisible
 * placeholder, items without toggles become buttons chosen by id, and items with toggles become
 * option rows whose current choice is read from Options. Clicks and changes go to the
 * MenuListener; the adapter itself writes to Options only when it clamps the difficulty. Any cave
 * pack or cave entry switches the grid to auto-fit columns.
 */
package net.norvalix.bdtc.menu;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.att.widgets.lib.button.ImageToggleButton;
import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.att.widgets.lib.control.SliderControl;

import java.util.ArrayList;
import java.util.List;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.model.ControlType;
import net.norvalix.bdtc.model.GameMode;
import net.norvalix.bdtc.model.MenuItem;
import net.norvalix.bdtc.model.Options;
import net.norvalix.bdtc.view.CaveButton;
import net.norvalix.bdtc.view.CavePackButton;

public final class MenuAdapter extends BaseAdapter {

    /**
     * Stays 1, a single column, unless a cave pack or cave entry is built; then it becomes -1,
     * which is GridView's auto-fit value.
     */
    private int numColumns = 1;

    /**
     * Column width for auto-fit, taken from whichever cave pack or cave entry was built last; 0
     * when there is none.
     */
    private int columnWidth = 0;

    /**
     * Prebuilt cell views; the index here is the grid position.
     */
    private final List views = new ArrayList();

    /**
     * caveSetImgWidth and caveImgWidth are the column widths for cave pack and cave entries. The
     * grid's column count, width and selection are set only after all views are built.
     */
    public MenuAdapter(final Menu menu, final MenuListener listener, int caveSetImgWidth,
            int caveImgWidth, GridView gridView) {
        for (int i = 0; i < menu.getMenuItemCount(); i++) {
            final MenuItem item = menu.getMenuItem(i);
            // Read for each item; the option rows below take their current choice from it.
            Options options = Options.getInstance();

            // Hidden items still get an invisible placeholder, so positions keep lining up with
            // menu indexes.
            if (!item.isVisible()) {
                // preserve "space"
                TextView textView = new TextView(gridView.getContext());
                textView.setVisibility(View.INVISIBLE);
                views.add(textView);

                continue;
            }

            // Items without toggles become clickable buttons. The others take the else branch
            // below, which builds toggle and slider option rows.
            if (0 == item.getToggleCount()) {
                // Shared by every button branch below; it reports the menu and the item, not the
                // clicked view.
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    public final void onClick(View view) {
                        listener.onMenuItemClicked(menu, item);
                    }
                };

                // 4 and 44 are the openfeint entries
                if (4 == item.getId()
                        || 44 == item.getId()) {
                    // Ids 4 and 44 are checked before the id ranges, so they always get this
                    // image-only layout with the shared click listener.
                    ImageView imageView = (ImageView) BDTC.inflater.inflate(
                            R.layout.inflated_menu_item_openfeint, gridView, false);
                    imageView.setOnClickListener(onClickListener);
                    views.add(imageView);
                } else if (item.getId() >= 64
                        && item.getId() < 64 + BDTC.caveSets.length) {
                    // cave pack entries start at id 64
                    numColumns = -1;
                    columnWidth = caveSetImgWidth;

                    // Example: with three packs, ids 64, 65 and 66 map to index 0, 1 and 2, used
                    // for both caveSets and menuItemLayouts, so these two arrays must line up.
                    final int caveSetIndex = item.getId() - 64;
                    final CavePackSource caveSet = BDTC.caveSets[caveSetIndex];
                    LinearLayout itemView = (LinearLayout) BDTC.inflater.inflate(
                            BDTC.menuItemLayouts[caveSetIndex], gridView, false);
                    // The pack button must be the first child of its layout.
                    CavePackButton button = (CavePackButton) itemView.getChildAt(0);
                    button.setPack(caveSet);
                    button.setScaleType(ImageView.ScaleType.CENTER);

                    // The enabled state is read after setPack. A disabled pack is drawn in grey
                    // (saturation 0) and gets no listener, so its clicks never reach the menu
                    // listener.
                    if (button.isEnabled()) {
                        button.setOnClickListener(onClickListener);
                    } else {
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        button.setColorFilter(new ColorMatrixColorFilter(matrix));
                    }

                    views.add(itemView);
                } else if (item.getId() >= 256
                        && item.getId() < 256 + menu.getMenuItemCount()) {
                    // cave entries start at id 256
                    numColumns = -1;
                    // The upper bound follows the menu's item count: with 20 items, ids 256 to 275
                    // count as caves.
                    columnWidth = caveImgWidth;

                    // A disabled cave entry is locked. A locked cave gets the locked layout, no
                    // name and no click handler.
                    boolean locked = item.isDisabled();
                    CaveButton button = (CaveButton) BDTC.inflater.inflate(
                            locked ? R.layout.inflated_menu_item_cave_locked
                                    : R.layout.inflated_menu_item_cave_unlocked, gridView, false);
                    button.setEnabled(!locked);
                    // Completion is shown for locked and unlocked caves alike.
                    button.setCaveCompleted(item.getCaveCompleted());

                    if (locked) {
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);
                        button.setColorFilter(new ColorMatrixColorFilter(matrix));
                    } else {
                        button.setCaveName(item.getText());
                        button.setOnClickListener(onClickListener);
                    }

                    views.add(button);
                } else {
                    // A disabled plain entry is greyed out: it uses the disabled layout and gets
                    // no click listener.
                    TextView textView = (TextView) BDTC.inflater.inflate(
                            item.isDisabled() ? R.layout.inflated_menu_item_disabled
                                    : R.layout.inflated_menu_item, gridView, false);
                    textView.setText(item.getText());

                    if (!item.isDisabled()) {
                        textView.setOnClickListener(onClickListener);
                    }

                    views.add(textView);
                }
            } else {
                // Depending on the id, only a toggle or only a slider is set; the shared code
                // after the id checks wires up whichever one is not null. An item with toggles
                // whose id matches none of the cases below adds no view.
                LinearLayout itemView = null;
                SliderControl sliderControl = null;
                SegmentedTextToggleButton toggle = null;
                TextView valueTextView = null;

                if (10 == item.getId()) {
                    itemView = (LinearLayout) BDTC.inflater
                            .inflate(R.layout.inflated_menu_item_gamemodedifficulty_mode, gridView,
                                    false);

                    // In each option layout the control is the second child, at index 1.
                    toggle = (SegmentedTextToggleButton) itemView.getChildAt(1);

                    GameMode gameMode = options.getGameMode();

                    // equals is called on the constant, so a null mode falls to the else branch
                    // instead of throwing.
                    if (GameMode.CLASSIC.equals(gameMode)) {
                        toggle.setCheckedIndex(0);
                    } else if (GameMode.ZEN.equals(gameMode)) {
                        toggle.setCheckedIndex(1);
                    } else {
                        Log.e("BDTC", "unsupported game mode: " + gameMode);
                        toggle.setCheckedIndex(0); // set to first
                    }

                    views.add(itemView);
                } else if (11 == item.getId()) {
                    int tc = item.getToggleCount();

                    itemView = (LinearLayout) BDTC.inflater
                            .inflate(R.layout.inflated_menu_item_gamemodedifficulty_difficulty_slider,
                                    gridView, false);

                    // The third child, at index 2, shows the text of the chosen toggle next to the
                    // slider.
                    sliderControl = (SliderControl) itemView.getChildAt(1);
                    valueTextView = (TextView) itemView.getChildAt(2);

                    // The slider is set up from the item's toggle count. With 5 toggles, the divisions
                    // get 3 and the max value gets 4.
                    sliderControl.setDivisions(tc - 2);
                    sliderControl.resetMinValue();
                    sliderControl.setMaxValue(tc - 1);

                    // use selection index
                    int diff = options.getDifficulty();

                    // A stored difficulty above the slider's range is clamped and saved back. With
                    // 5 toggles the max is 4, so a stored 6 becomes 4 in both the slider and
                    // Options.
                    if (diff > sliderControl.getMaxValue()) {
                        diff = (int) sliderControl.getMaxValue();
                        options.setDifficulty(diff);
                    }

                    sliderControl.setValue(diff);
                    // The slider value also serves as the toggle index for the label text.
                    valueTextView.setText(item.getToggle(diff));

                    Log.d("BDTC", "slider.minValue=" + sliderControl.getMinValue()
                            + "  slider.maxValue=" + sliderControl.getMaxValue()
                            + "  slider.current=" + sliderControl.getValue());

                    views.add(itemView);
                } else if (30 == item.getId()) {
                    itemView = (LinearLayout) BDTC.inflater
                            .inflate(R.layout.inflated_menu_item_settings_controltype, gridView,
                                    false);

                    toggle = (SegmentedTextToggleButton) itemView.getChildAt(1);

                    ControlType controlType = options.getControlType();

                    // Six control types fold into three segments: touch drag is 0, virtual keys of
                    // either hand are 1, and D-pad of either hand is 2.
                    if (ControlType.TOUCH_DRAG.equals(controlType)) {
                        toggle.setCheckedIndex(0);
                    } else if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType)
                            || ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType)) {
                        toggle.setCheckedIndex(1);
                    } else if (ControlType.DPAD_RIGHT_HANDED.equals(controlType)
                            || ControlType.DPAD_LEFT_HANDED.equals(controlType)) {
                        toggle.setCheckedIndex(2);
                    } else {
                        Log.e("BDTC", "unsupported control type: " + controlType);
                        toggle.setCheckedIndex(0);
                    }

                    views.add(itemView);
                } else if (31 == item.getId()) {
                    itemView = (LinearLayout) BDTC.inflater.inflate(
                            R.layout.inflated_menu_item_settings_controlorientation, gridView,
                            false);

                    toggle = (SegmentedTextToggleButton) itemView.getChildAt(1);

                    ControlType controlType = options.getControlType();

                    // Touch drag has no handedness, so the toggle is disabled and its index is
                    // left as the layout sets it. Right-handed types select 1 and left-handed
                    // types select 0.
                    if (ControlType.TOUCH_DRAG.equals(controlType)) {
                        toggle.setEnabled(false);
                    } else if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType)
                            || ControlType.DPAD_RIGHT_HANDED.equals(controlType)) {
                        toggle.setEnabled(true);
                        toggle.setCheckedIndex(1);
                    } else if (ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType)
                            || ControlType.DPAD_LEFT_HANDED.equals(controlType)) {
                        toggle.setEnabled(true);
                        toggle.setCheckedIndex(0);
                    } else {
                        // For an unknown type, the index is set to 1 but the enabled state stays
                        // as the layout has it.
                        Log.e("BDTC", "unsupported control orientation: " + controlType);
                        toggle.setCheckedIndex(1);
                    }

                    views.add(itemView);
                } else if (32 == item.getId()) {
                    itemView = (LinearLayout) BDTC.inflater.inflate(
                            R.layout.inflated_menu_item_settings_hints, gridView, false);

                    toggle = (SegmentedTextToggleButton) itemView.getChildAt(1);

                    int hintsType = options.getHintsType();

                    // Hint types map to segments 0, 1 and 2 for never, once and always; anything
                    // else is logged and shown as 0.
                    if (Options.HINTS_NEVER == hintsType) {
                        toggle.setCheckedIndex(0);
                    } else if (Options.HINTS_ONCE == hintsType) {
                        toggle.setCheckedIndex(1);
                    } else if (Options.HINTS_ALWAYS == hintsType) {
                        toggle.setCheckedIndex(2);
                    } else {
                        Log.e("BDTC", "unsupported hints type: " + hintsType);
                        toggle.setCheckedIndex(0);
                    }

                    views.add(itemView);
                } else if (33 == item.getId()) {
                    itemView = (LinearLayout) BDTC.inflater.inflate(
                            R.layout.inflated_menu_item_settings_music, gridView, false);

                    toggle = (SegmentedTextToggleButton) itemView.getChildAt(1);
                    // In the on/off rows, segment 0 means on and segment 1 means off; the same
                    // holds for the rows below.
                    toggle.setCheckedIndex(options.isMusicEnabled() ? 0 : 1);

                    views.add(itemView);
                } else if (34 == item.getId()) {
                    itemView = (LinearLayout) BDTC.inflater.inflate(
                            R.layout.inflated_menu_item_settings_sfx, gridView, false);

                    toggle = (SegmentedTextToggleButton) itemView.getChildAt(1);
                    toggle.setCheckedIndex(options.isSfxEnabled() ? 0 : 1);

                    views.add(itemView);
                } else if (35 == item.getId()) {
                    itemView = (LinearLayout) BDTC.inflater.inflate(
                            R.layout.inflated_menu_item_settings_vibra, gridView, false);

                    toggle = (SegmentedTextToggleButton) itemView.getChildAt(1);
                    toggle.setCheckedIndex(options.isVibraEnabled() ? 0 : 1);

                    views.add(itemView);
                } else if (36 == item.getId()) {
                    itemView = (LinearLayout) BDTC.inflater.inflate(
                            R.layout.inflated_menu_item_settings_zoom, gridView, false);

                    toggle = (SegmentedTextToggleButton) itemView.getChildAt(1);
                    toggle.setCheckedIndex(options.isZoomEnabled() ? 0 : 1);

                    views.add(itemView);
                } else if (37 == item.getId()) {
                    itemView = (LinearLayout) BDTC.inflater.inflate(
                            R.layout.inflated_menu_item_settings_sendanonymoususagestatistics,
                            gridView, false);

                    toggle = (SegmentedTextToggleButton) itemView.getChildAt(1);
                    toggle.setCheckedIndex(options.isSendAnonymousUsageStatistics() ? 0 : 1);

                    views.add(itemView);
                }

                // Segment j gets the item's toggle text j, so the layout needs at least
                // getToggleCount() segments; a missing child gives null and the label call throws.
                if (null != toggle) {
                    for (int j = 0; j < item.getToggleCount(); j++) {
                        ImageToggleButton itb = (ImageToggleButton) toggle.getChildAt(j);
                        itb.setLabel(item.getToggle(j));
                    }

                    // Final copy so the listener below can capture the control.
                    final SegmentedTextToggleButton st = toggle;
                    toggle.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            // The listener gets the control itself, from which the new choice can
                            // be read.
                            listener.onToggleChanged(item, st);
                        }
                    });
                }

                if (null != sliderControl) {
                    final SliderControl sc = sliderControl;
                    final TextView vtv = valueTextView;
                    sliderControl.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            // The value label goes along so the listener can update it together
                            // with the slider.
                            listener.onSliderChanged(item, sc, vtv);
                        }
                    });
                }
            }
        }

        // Applied once after all views exist, so a single cave entry switches the whole grid to
        // auto-fit.
        gridView.setNumColumns(numColumns);
        gridView.setColumnWidth(columnWidth);
        // The listener picks the starting position, which indexes the views list.
        gridView.setSelection(listener.getSelectedIndex(menu));
    }

    public final Object getItem(int position) {
        // No item objects are exposed; callers get items from the menu.
        return null;
    }

    public final long getItemId(int position) {
        // Ids are just positions.
        return position;
    }

    public final View getView(int position, View view, ViewGroup parent) {
        // convertView and parent are ignored: the same prebuilt view is returned for a position
        // every time.
        return (View) views.get(position);
    }

    public final int getCount() {
        return views.size();
    }
}
