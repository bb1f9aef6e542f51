/*
 * Robolectric tests of the text field widgets. An EditableTextField is built from an attribute set
 * giving its text, label and an editable flag of false; the test then checks its clear button and
 * how enabling and disabling it affects the text and clear button. The search, simple and
 * expanding fields are built with null attributes. The test checks the search button's listener
 * call, both clear buttons and the expanding field's default line limit.
 */
package com.att.widgets.lib.edittext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.att.widgets.lib.Resources2;

import net.norvalix.bdtc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** L7 text fields: label, editable, clear and search. */
@RunWith(RobolectricTestRunner.class)
public class TextFieldsTest {

	@Test
	public void fieldsShowTheirTextAndClearIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// The attribute set uses the app's R.attr names, so the field reads lib_text, lib_label
		// and lib_editable as if inflated from XML.
		EditableTextField editable = new EditableTextField(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.lib_text, "Hello").addAttribute(R.attr.lib_label, "Name")
				.addAttribute(R.attr.lib_editable, "false").build());
		EditText text = (EditText) editable.findViewById(Resources2.Ids.editText);
		View clear = editable.findViewById(Resources2.Ids.clearButton);
		assertEquals("Name", ((TextView) editable.findViewById(Resources2.Ids.label)).getText().toString());
		assertEquals("Hello", text.getText().toString());
		// lib_editable "false" leaves the inner EditText disabled at first.
		assertFalse(text.isEnabled());
		clear.performClick();
		// Clearing works while the field is not editable.
		assertEquals("", text.getText().toString());
		editable.setEnabled(false);
		assertEquals(View.GONE, clear.getVisibility());
		editable.setEnabled(true);
		// setEnabled(false) removes the clear button with GONE, and setEnabled(true) brings it
		// back and enables the text as well.
		assertEquals(View.VISIBLE, clear.getVisibility());
		assertTrue(text.isEnabled());

		SearchTextField search = new SearchTextField(activity, null);
		final boolean[] searched = new boolean[1];
		search.setOnClickListener(v -> searched[0] = true);
		search.editText.setText("cave");
		// A click on the search button reaches the listener set on the field itself.
		search.findViewById(Resources2.Ids.searchButton).performClick();
		assertTrue(searched[0]);
		search.findViewById(Resources2.Ids.clearButton).performClick();
		assertEquals("", search.editText.getText().toString());

		SimpleTextField simple = new SimpleTextField(activity, null);
		EditText simpleText = (EditText) simple.findViewById(Resources2.Ids.editText);
		simpleText.setText("rock");
		simple.findViewById(Resources2.Ids.clearButton).performClick();
		assertEquals("", simpleText.getText().toString());

		ExpandingTextField expanding = new ExpandingTextField(activity, null);
		// With no attributes, the expanding field allows at most 4 lines.
		assertEquals(4, expanding.getMaxLines());
	}
}
