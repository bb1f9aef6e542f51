package com.att.widgets.lib.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.att.widgets.lib.Resources2;

/**
 * Base UI class for text entry, with a clear button.
 */
public class SimpleTextField extends RelativeLayout implements View.OnClickListener {

	private EditText editText;

	private ImageButton clearButton;

	/** 
	 * Standard constructor, called by the android framework.
	 * @param context The Context object that this view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public SimpleTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Standard constructor, called by the android framework.
	 * @param context The Context object that this view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle The default style to apply to this view. If 0, no style will be applied (beyond what is included in the theme).  
	 */
	public SimpleTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(final Context context){
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewGroup container = (ViewGroup) layoutInflater.inflate(Resources2.Layouts.simpleTextField, null);
		addView(container);

		editText = (EditText) this.findViewById(Resources2.Ids.editText);
		clearButton = (ImageButton) this.findViewById(Resources2.Ids.clearButton);

		// This view is its own click listener, so onClick below only ever handles the clear
		// button.
		clearButton.setOnClickListener(this);
	}

	/**
	 * Click listener for clearing the text.
	 */
	public void onClick(View view) {
		editText.setText("");
	}

	@Override
	public void setEnabled(boolean enabled){
		editText.setEnabled(enabled);
		clearButton.setEnabled(enabled);
	}
	
	@Override
	public void setFocusable(boolean focusable){
		editText.setFocusable(focusable);
		clearButton.setFocusable(focusable);
		// Turning focus off also disables the clear button; turning it back on enables it again.
		clearButton.setEnabled(focusable);
	}

}
