package com.att.widgets.lib.edittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.att.widgets.lib.Resources2;

/**
 * UI wrapper for a text field. Includes a label textview and a clear button.
 */
public class EditableTextField extends RelativeLayout implements View.OnClickListener {

	private EditText editText;

	private TextView labelView;

	private ImageButton clearButton;

	private String label;

	private String text;

	private boolean editable = true;

	private ViewGroup container;

	private boolean clearHidden;
	
	/**
	 * Standard constructor, called by the android framework
	 * 
	 * @param context
	 *            The Context object that this view is running in, through which it can access the
	 *            current theme, resources, etc.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public EditableTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Standard constructor, called by the android framework
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public EditableTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(final Context context, final AttributeSet attrs){
		final TypedArray a = getContext().obtainStyledAttributes(attrs, Resources2.Styleables.editableTextField);

		// Attribute indexes follow the order of the Resources2.Styleables.editableTextField array:
		// 0 is the text, 1 the label, 2 the editable flag.
		label = a.getString(1);
		text = a.getString(0);
		editable = a.getBoolean(2, true);
		a.recycle();
		
		// Missing attributes come back as null; they are turned into empty strings so later
		// setText calls get a value.
		if (text == null) {
			text = "";
		}

		if (label == null) {
			label = "";
		}

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added, so this RelativeLayout holds one extra
		// container level around the inflated views.
		container = (ViewGroup) layoutInflater.inflate(Resources2.Layouts.editableTextField, null);
		addView(container);

		// These lookups only work after addView, because findViewById searches this view's
		// children.
		labelView = (TextView) this.findViewById(Resources2.Ids.label);
		editText = (EditText) this.findViewById(Resources2.Ids.editText);
		clearButton = (ImageButton) this.findViewById(Resources2.Ids.clearButton);

		labelView.setText(label);
		editText.setText(text);

		// Only the inner EditText takes the XML editable flag; the label and the clear button stay
		// as inflated.
		editText.setEnabled(editable);
		editText.setMaxLines(4);

		clearButton.setOnClickListener(this);
		clearHidden = false;
	}

	/**
	 * Called by the clear button
	 */
	public void onClick(View view) {
		editText.setText("");
	}

	/**
	 * Hides the button when disabled.
	 */
	public void setEnabled(boolean enabled){
		// Disabling always hides the clear button; enabling shows it again only if an earlier
		// disable hid it.
		if(!enabled){
			clearButton.setVisibility(GONE);
			clearHidden = true;
		}else if(clearHidden){
			clearButton.setVisibility(VISIBLE);
			clearHidden = false;
		}
		// The wrapper's own enabled state is not changed, because super.setEnabled is never
		// called.
		editText.setEnabled(enabled);
		labelView.setEnabled(enabled);
	}
	
	@Override
	public void setFocusable(boolean focusable){
		editText.setFocusable(focusable);
		labelView.setFocusable(focusable);
		clearButton.setFocusable(focusable);
	}

}
