package com.att.widgets.lib.dropdown;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.att.widgets.lib.Resources2;

import java.util.Vector;

/**
 * A view that displays a dropdown menu with different items to select
 */
public class DropDown extends RelativeLayout {

    TextView label;
    private PopupWindow popup;
    private ListView listView;
    DropDownAdapter adapter;
    private ImageView arrowIcon;
    private ToggleClickListener toggleListener;
    /**
     * Used to receive notification of a click on the DropDown (same Android's View
     * usage it doesn't indicate wich or if an item was selected)
     * Use the method setOnClickListener in order to assign a listener to the view
     */
    View.OnClickListener clickListener;
    /**
     * Created as the field is set up, before init runs, so it is ready when the list is wired to
     * it.
     */
    private AdapterView.OnItemClickListener itemClickListener = new DropDownItemClickListener(this);

    /**
     * Creates a drop down instance.
     * 
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public DropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    /**
     * Creates a drop down instance.
     * 
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style will be applied (beyond what is included in the theme). This may either be an attribute resource, whose value will be retrieved from the current theme, or an explicit style resource.
     */
    public DropDown(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This constructor passes null for the attributes, so the popup and list do not get them.
        init(context, null);

    }

    //Inflates the default layout and sets up the popup list
    private void init(Context ctx, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout has to be added before the findViewById calls below can find the
        // label and arrow.
        addView(inflater.inflate(Resources2.Layouts.drop_down, null));

        label = (TextView) findViewById(Resources2.Ids.drop_down_label);
        arrowIcon = (ImageView) findViewById(Resources2.Ids.drop_down_arrow);

        label.setFocusable(true);

        popup = new PopupWindow(ctx, attrs);
        // PopupWindow needs a background drawable to close when touched outside, so it is set
        // here.
        popup.setBackgroundDrawable(getResources().getDrawable(Resources2.Drawables.drop_down_background));

        listView = new ListView(ctx, attrs);
        // A cache colour hint of 0 keeps the list from filling its background with a solid colour
        // while scrolling.
        listView.setCacheColorHint(0);
        // creates and binds the ListView's adapter
        adapter = new DropDownAdapter(ctx);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        //Sets the divider and the selector for the items
        listView.setDivider(this.getResources().getDrawable(Resources2.Drawables.drop_down_divider));
        listView.setSelector(Resources2.Drawables.drop_down_selector);

        // Sets the PopUpWindow
        //When the drop down is shown, this sets its properties
        popup.setFocusable(true);
        // Closing the popup from outside still goes through hide(), so the arrow icon resets.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                hide();
            }

        });
        popup.setContentView(listView);
        toggleListener = new ToggleClickListener();
        label.setOnClickListener(toggleListener);
        // The popup height is fixed in pixels and stays the same however many items the list has.
        popup.setHeight(144);
    }

    /**
     * This method takes control over showing the Drop Down view
     */
    public final void show() {
        arrowIcon.setBackgroundResource(Resources2.Drawables.drop_down_arrow_open);
        // The popup is given the drop down's width each time it opens, so it follows later size
        // changes.
        popup.setWidth(this.getWidth());
        // The content is set again because hide() clears it.
        popup.setContentView(listView);
        popup.showAsDropDown(this);

    }

    /**
     * This method takes control over hidding the Drop Down view
     */
    public final void hide() {
        arrowIcon.setBackgroundResource(Resources2.Drawables.drop_down_arrow_closed);
        popup.dismiss();
        // Removing the content lets the list be set on the popup again at the next show.
        popup.setContentView(null);
    }

    /**
     * Obtains whether the dropdown is showing or not.
     * 
     * @return If the dropdown is showing or not.
     */
    public final boolean isShowing() {
        return popup.isShowing();
    }

    /**
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        // Closes the popup before detaching, so it does not stay on screen after its anchor is
        // gone.
        hide();
        super.onDetachedFromWindow();
    }

    @Override
    public void setEnabled(boolean enabled) {
        label.setEnabled(enabled);
        label.setTextColor(enabled ? Color.BLACK : Color.GRAY);
        super.setEnabled(enabled);
    }

    /**
     * Alternative implementation to setOnClickListener
     *
     * @param listener The listener that will be called when the user clicks the DropDown.
     */
    //This is used instead of the base method, because passing a DropDown object
    //would be confusing for users and wouldnt profitable as no selected position would
    //be specified
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Does not call super; the listener is kept and only called after an item is chosen, with
        // the DropDown as the view.
        clickListener = listener;
    }

    /**
     * Sets the items of the list.
     * 
     * @param items The DropDownItems to choose from.
     */
    public final void setItems(Vector items) {
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }

    final class DropDownAdapter extends BaseAdapter {

        private Vector items;
        private Context context;
        /**
         * -1 means nothing is selected, so no row is shown checked at first.
         */
        private int selectedPosition = -1;

        public DropDownAdapter(Context ctx) {
            this.context = ctx;
        }

        //To allow the change of selected position
        public final void setSelectedPosition(int newPosition) {
            // Positions outside the list are ignored, keeping the old selection; this needs items
            // to be set, or it throws.
            if (newPosition >= 0 && newPosition < items.size()) {
                this.selectedPosition = newPosition;
            }
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for out-of-range positions or while there are no items.
            return (items != null && position >= 0 && position < items.size()) ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = null;
            Object item = this.getItem(position);
            // Rows whose item is not a DropDownItem get a null view back.
            if (item != null && item instanceof DropDownItem) {
                // Reuses a recycled row when it is a DropDownItemView; otherwise a new one is
                // made.
                if (convertView != null && convertView instanceof DropDownItemView) {
                    ((DropDownItemView) convertView).bind(((DropDownItem) item).getText(), position == selectedPosition);
                    itemView = convertView;
                } else {
                    itemView = new DropDownItemView(this.context);
                    ((DropDownItemView) itemView).bind(((DropDownItem) item).getText(), position == selectedPosition);
                }
            }
            return itemView;
        }
    }

    //Click listener used to handle the click event and dropdownMenu focus
    private final class ToggleClickListener implements OnClickListener {

        @Override
        public final void onClick(View v) {
            if (isShowing()) {
                hide();
            } else {
                show();
            }
        }
    }
}
