package com.att.widgets.lib.dropdown;

/**
 * Represents the View Model for the class DropDownItemView
 *
 */
public final class DropDownItem {

    private String text;

    /**
     * Creates an item showing the given text.
     * 
     * @param text The text of this item.
     */
    public DropDownItem(String text) {
        this.text = text;
    }

    /**
     * Gets the text of this item.
     * 
     * @return The text of this item.
     */
    public String getText() {
        return text;
    }
}
