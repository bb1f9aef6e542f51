package com.att.widgets.lib.datetime;

/**
 * An adapter for wheels that range from one numeric value to another.
 */
public final class NumericWheelAdapter implements WheelAdapter {

    private int start;
    private int end;
    private String format = null;
    /**
     * Creates a adapter for the wheel with the range 0..9.
     */
    public NumericWheelAdapter() {
        this(0, 9);
    }

    /**
     * Creates a adapter for the wheel with the specified range.
     * @param start The integer value to start the range.
     * @param end The integer value to end the range.
     */
    public NumericWheelAdapter(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Creates a adapter for the wheel with the specified range that will be
     * formatted according to the provided formatting string.
     * @param start The integer value to start the range.
     * @param end The integer value to end the range.
     * @param format The format string used to format the numeric values in the range.
     */
    public NumericWheelAdapter(int start, int end, String format) {
        this.start = start;
        this.end = end;
        this.format = format;
    }

    @Override
    public final int getCount() {
        // Both ends are inclusive, so 0..9 gives 10 items; if end is below start the count is zero
        // or negative.
        return end - start + 1;
    }

    @Override
    public final String getItem(int index) {
        // Out-of-range indexes yield null rather than throwing, as the interface promises.
        if (index >= 0 && index < getCount()) {
            if (format != null) {
                // With the "%02d" pattern used for the time wheels, index 5 of a 0..59 range
                // renders as "05".
                return String.format(format, start + index);
            } else {
                return Integer.toString(start + index);
            }
        }
        return null;
    }

    @Override
    public final int getItemWidth() {
        //Returns the length of the string of the widest (highest or lowest) number that is possible in the wheel's range.
        int length = Integer.toString(Math.max(Math.abs(end), Math.abs(start))).length();
        // The minus sign takes one more character, so -10..5 gives a width of 3.
        if (start < 0) {
            ++length;
        }
        return length;
    }
}
