/*
 * Slider made of an inflated layout holding a SeekBar, mapping its integer progress onto a float
 * range read from XML. Progress counts steps of 0.1 value units, and setValue turns a progress
 * count back into a value while moving the bar. Bar changes reach the registered click listener as
 * calls carrying this layout, and enable and focus calls go to the seek bar.
 */
package com.att.widgets.lib.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.att.widgets.lib.Resources2;

public class SliderControl extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

	private DisplayMetrics metrics;

	private Paint paint;

	private SeekBar seekBar;

	private float minValue, value, maxValue;

	private float step = 0.1f;
	private int maxProgress = 1000, divisions;

	private View.OnClickListener clickListener;

	public SliderControl(Context context, AttributeSet attr) {
		super(context, attr, android.R.attr.progressBarStyleHorizontal);

		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup v = (ViewGroup) factory.inflate(Resources2.Layouts.sliderLayout, null);
		this.addView(v);

		this.seekBar = (SeekBar) this.findViewById(Resources2.Ids.seekBar);

		seekBar.incrementProgressBy(1);
		// ViewGroups skip onDraw by default; this makes onDraw run.
		setWillNotDraw(false);

		TypedArray styled = getContext().obtainStyledAttributes(attr, Resources2.Styleables.sliderControl);

		minValue = styled.getInt(0, 0);
		maxValue = styled.getInt(1, 100);
		divisions = styled.getInt(2, 1);
		value = styled.getInt(3, 0);
		styled.recycle();

		if (divisions <= 0)
			divisions = 1;

		// With the defaults of 0 to 100 and a step of 0.1, the bar has 1000 steps.
		maxProgress = Math.round((maxValue - minValue) / step);
		seekBar.setMax(maxProgress);
		// A value of 25 becomes progress 250.
		seekBar.setProgress((int) ((value - minValue) * (maxProgress) / (maxValue - minValue)));

		// An XML value outside the range is replaced by the minimum, with the bar at 0; otherwise
		// setValue recomputes the same value from its progress.
		if (value > maxValue || value < minValue) {
			setValue(0);
			seekBar.setProgress(0);
		} else {
			setValue((value - minValue) * maxProgress / (maxValue - minValue));
		}

		this.paint = new Paint();
		paint.setColor(Color.LTGRAY);

		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(14);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);

		seekBar.setOnSeekBarChangeListener(this);

		metrics = new DisplayMetrics();
	}

	public final float getValue() {
		return this.value;
	}

	public final void setValue(float progress) {
		// Takes a progress count, not a value: progress 500 with a range of 0 to 100 and 1000
		// steps gives 50.
		this.value = minValue + (progress / maxProgress) * (maxValue - minValue);
		seekBar.setProgress((int) progress);
	}

	public final void setMaxValue(int value) {
		this.maxValue = value;
		seekBar.setMax(value);
	}

	public final float getMinValue() {
		return minValue;
	}

	public final void setDivisions(int value) {
		this.divisions = value;
	}

	public final void resetMinValue() {
		this.minValue = 0;
	}

	public final float getMaxValue() {
		return maxValue;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		metrics.setToDefaults();
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The value follows the bar only while a listener is set; otherwise getValue keeps the
		// last value set in code.
		if (clickListener != null) {
			setValue(progress);
			clickListener.onClick(this);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public void setEnabled(boolean enabled) {
		// Only the inner seek bar changes; the layout's own enabled state stays as it was.
		seekBar.setEnabled(enabled);
		seekBar.setFocusable(enabled);
	}

	public void setFocusable(boolean value) {
		seekBar.setFocusable(value);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}

}
