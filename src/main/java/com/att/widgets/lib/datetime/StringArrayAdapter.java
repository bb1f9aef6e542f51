package com.att.widgets.lib.datetime;

/**
 * An adapter for wheels whose items are the given strings.
 */
public final class StringArrayAdapter implements WheelAdapter {

    private final String[] items;

    /**
     * Creates an adapter showing the given strings in their order.
     * @param items The labels of the wheel items.
     */
    public StringArrayAdapter(String[] items) {
        // The array is kept, not copied, so later changes to it show on the wheel.
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.length;
    }

    @Override
    public final String getItem(int index) {
        // Out-of-range indexes yield null, as the interface promises.
        return index >= 0 && index < items.length ? items[index] : null;
    }

    @Override
    public final int getItemWidth() {
        // The length of the longest label.
        int width = 0;
        for (int i = 0; i < items.length; i++) {
            // Counts characters, not pixels; WheelView multiplies this by its text size. An empty
            // array gives 0.
            width = Math.max(width, items[i].length());
        }
        return width;
    }
}
