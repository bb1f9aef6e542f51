package com.att.widgets.lib.datetime;

/**
 * An adapter that provides the labels for the wheel items.
 */
public interface WheelAdapter {

    /**
     * Obtains the number of items in the wheel.
     * 
     * @return The number of items in the wheel.
     */
    public int getCount();

    /**
     * Obtains the label for the wheel item specified.
     * 
     * @param index The index of the label to obtain.
     * @return The item at the index specified, or null if the index is out of bounds.
     */
    public String getItem(int index);

    /**
     * Obtains the width in characters to use for every item in the wheel.
     * 
     * @return The number of characters used for each of the labels displayed in the wheel items.
     */
    public int getItemWidth();

}
