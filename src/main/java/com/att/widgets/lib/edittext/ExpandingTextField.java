package com.att.widgets.lib.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.att.widgets.lib.Resources2;

/**
 * Base UI class for text entry. Uses the library's text field background and shows at most four lines.
 */
public class ExpandingTextField extends EditText {

	/** 
	 * Standard constructor, called by the android framework
	 * @param context The Context object that this view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public ExpandingTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Standard constructor, called by the android framework
	 * @param context The Context object that this view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle The default style to apply to this view. If 0, no style will be applied (beyond what is included in the theme).  
	 */
	public ExpandingTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Called from both constructors, so the background and line limit replace whatever came from
	 * XML attributes or the style.
	 */
	private void init(){
		setBackgroundResource(Resources2.Drawables.expandingTextFieldBackground);
		// Caps the height at four lines; more text scrolls inside the field.
		setMaxLines(4);

	}
	
	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
	}
	
	@Override
	public void setFocusable(boolean focusable){
		super.setFocusable(focusable);
	}
}
