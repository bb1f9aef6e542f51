/*
 * Horizontal group that makes its ImageToggleButton children act as one single-choice control.
 * After inflation it collects those children in layout order, gives them first, middle and last
 * segment backgrounds, makes them focusable and listens to their clicks. A click checks only the
 * clicked child and then notifies the group's own listener. The list is built in onFinishInflate,
 * so the index and enable methods need inflation to have finished.
 */
package com.att.widgets.lib.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.att.widgets.lib.Resources2;

import java.util.Vector;

public class SegmentedTextToggleButton extends LinearLayout implements View.OnClickListener {

	private OnClickListener clickListener;

	private Vector buttons;

	public SegmentedTextToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	private void updateChecked(View button) {
		for (int i = 0; i < buttons.size(); i++) {
			ImageToggleButton b = (ImageToggleButton) buttons.get(i);
			b.setChecked(button == b);
		}
	}

	private void collectButtons() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof ImageToggleButton) {
				buttons.add(child);
			}
		}
	}

	private void applySegmentBackgrounds() {
		// A single button keeps its own background; with four, index 0 gets the first segment, 1
		// and 2 the middle one, and 3 the last.
		if (buttons.size() > 1) {
			ImageToggleButton button = (ImageToggleButton) buttons.get(0);
			button.setBackgroundResource(Resources2.Drawables.segmentFirst);

			for (int i = 1; i < buttons.size() - 1; i++) {
				((ImageToggleButton) buttons.get(i)).setBackgroundResource(Resources2.Drawables.segmentMiddle);
			}
			((ImageToggleButton) buttons.get(buttons.size() - 1))
					.setBackgroundResource(Resources2.Drawables.segmentLast);
		}
	}

	private void attachListeners() {
		for (int i = 0; i < buttons.size(); i++) {
			((ImageToggleButton) buttons.get(i)).setOnClickListener(this);
			((ImageToggleButton) buttons.get(i)).setFocusable(true);
		}
	}

	public final int getCheckedIndex() {
		for (int i = 0; i < buttons.size(); i++) {
			if (((ImageToggleButton) buttons.get(i)).isChecked()) {
				return i;
			}
		}
		return -1;
	}

	public final void setCheckedIndex(int index) {
		// Out-of-range indexes, including -1, leave the selection unchanged.
		if (index >= 0 && index < buttons.size()) {
			updateChecked((View) buttons.get(index));
		}
	}

	public void onClick(View v) {
		updateChecked(v);
		if (clickListener != null) {
			// The listener receives the group, not the clicked child; getCheckedIndex tells which
			// segment was picked.
			clickListener.onClick(this);
		}
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		buttons = new Vector();
		collectButtons();
		applySegmentBackgrounds();
		attachListeners();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < buttons.size(); i++) {
			((ImageToggleButton) buttons.get(i)).setEnabled(enabled);
		}
	}

	public void setOnClickListener(OnClickListener listener) {
		clickListener = listener;
	}

}
