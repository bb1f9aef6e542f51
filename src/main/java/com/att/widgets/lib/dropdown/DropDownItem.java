package com.att.widgets.lib.dropdown;

/**
 * Represents the View Model for the class DropDownItemView
 *
 */
public final class DropDownItem {

    /**
     * Never assigned here, so getText returns null unless it is set elsewhere.
     */
    private String text;

    /**
     * Gets the text of this item.
     * 
     * @return The text of this item.
     */
    public String getText() {
        return text;
    }
}
