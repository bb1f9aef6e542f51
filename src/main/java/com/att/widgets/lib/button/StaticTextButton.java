/*
 * Button with five fixed looks, each a background drawable plus a white or black text color. Both
 * constructors read the look number from XML and pass it to applyStyle, which callers can also use
 * later to switch looks.
 */
package com.att.widgets.lib.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import com.att.widgets.lib.Resources2;

public class StaticTextButton extends Button {

	private int	style	= 1;

	public StaticTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedAtts = this.getContext().obtainStyledAttributes(attrs, Resources2.Styleables.staticTextButton);
		// Index 0 of the staticTextButton styleable; when it is absent the look is 1, with white
		// text.
		applyStyle(typedAtts.getInt(0, 1));
		typedAtts.recycle();
	}

	public StaticTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedAtts = this.getContext().obtainStyledAttributes(attrs, Resources2.Styleables.staticTextButton);
		applyStyle(typedAtts.getInt(0, 1));
		typedAtts.recycle();
	}

	public final void applyStyle(int type) {
		Context context = getContext();
		style = type;
		// A number outside 1 to 5 is stored but changes neither background nor text color, so the
		// previous look stays.
		switch (style) {
		case 1:
			// Styles 1, 3 and 4 set white text; 2 and 5 set black.
			this.setBackgroundDrawable(context.getResources().getDrawable(Resources2.Drawables.staticTextButtonStyle1));
			this.setTextColor(Color.WHITE);
			break;
		case 2:
			this.setBackgroundDrawable(context.getResources().getDrawable(Resources2.Drawables.staticTextButtonStyle2));
			this.setTextColor(Color.BLACK);
			break;
		case 3:
			this.setBackgroundDrawable(context.getResources().getDrawable(Resources2.Drawables.staticTextButtonStyle3));
			this.setTextColor(Color.WHITE);
			break;
		case 4:
			this.setBackgroundDrawable(context.getResources().getDrawable(Resources2.Drawables.staticTextButtonStyle4));
			this.setTextColor(Color.WHITE);
			break;
		case 5:
			this.setBackgroundDrawable(context.getResources().getDrawable(Resources2.Drawables.staticTextButtonStyle5));
			this.setTextColor(Color.BLACK);
			break;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
	}

}
