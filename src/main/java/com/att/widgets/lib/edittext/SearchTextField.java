package com.att.widgets.lib.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.att.widgets.lib.Resources2;

/**
 * A combination of styled textedit and ImageButtons. Used for searching using an edittext and having a clear 
 * button and search button.
 * <br><br>
 * <b>Setting up clear and search buttons</b>
 * <br>(The examples below assume that there is an instance of SearchTextField in the layout XML with the id 'searchTextField').
 * The search button logic can be attached like this:
 * <pre>
 * {@code
 *  	SearchTextField searchField = (SearchTextField) this.findViewById(R.id.searchTextField);
 *	    searchField.setOnClickListener(new OnClickListener(){
 *        
 *	   	@Override
 *	   	public void onClick(View v) {
 *          DoMyFancySearch();
 *      }
 *	    	
 *   });
 * 
 * }
 * </pre>
 * The clear button will automatically clear the text.
 */
public class SearchTextField extends RelativeLayout {

	EditText editText;

	private ImageButton clearButton;

	private ImageButton searchButton;
	
	/**
	 * Created during field initialisation, before the constructor body runs, so it is ready when
	 * init attaches it.
	 */
	private android.view.View.OnClickListener clearListener = new ClearTextListener(this);

	/** 
	 * Standard constructor, called by the android framework
	 * @param context The Context object that this view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public SearchTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Standard constructor, called by the android framework
	 * @param context The Context object that this view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle The default style to apply to this view. If 0, no style will be applied (beyond what is included in the theme).  
	 */
	public SearchTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(final Context context){
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and added as a single child, so the ids below are found within
		// that container.
		final ViewGroup container = (ViewGroup) layoutInflater.inflate(Resources2.Layouts.searchTextField, null);
		addView(container);

		editText = (EditText) this.findViewById(Resources2.Ids.editText);
		clearButton = (ImageButton) this.findViewById(Resources2.Ids.clearButton);
		// The clear button is wired here; the search button gets its listener only through
		// setOnClickListener.
		clearButton.setOnClickListener(clearListener);
		searchButton = (ImageButton) this.findViewById(Resources2.Ids.searchButton); 
	}

	@Override
	public void setEnabled(boolean enabled){
		// The children are toggled but super.setEnabled is not called, so isEnabled on this view
		// stays unchanged.
		editText.setEnabled(enabled);
		clearButton.setEnabled(enabled);
		searchButton.setEnabled(enabled);
	}
	
	@Override
	public void setFocusable(boolean focusable){
		editText.setFocusable(focusable);
		clearButton.setFocusable(focusable);
		// Making the buttons unfocusable also disables them, so they stop taking clicks as well as
		// focus.
		clearButton.setEnabled(focusable);
		searchButton.setFocusable(focusable);
		searchButton.setEnabled(focusable);
	}

	/**
	 * Convenience method which is currently operating the ONE searchbutton.
	 */
	@Override
	public void setOnClickListener(OnClickListener clickListener) {
		// A listener set here goes to the search button, not to this layout, so clicks on other
		// parts of the field do not reach it.
		searchButton.setOnClickListener(clickListener);
	}


	/**
	 * Convenience method which passes on the listener to the inner EditText.
	 */
	@Override
	public void setOnKeyListener(OnKeyListener keyListener) {
		// Key events typed in the field reach the listener through the inner EditText, not this
		// layout.
		editText.setOnKeyListener(keyListener);
	}


}
