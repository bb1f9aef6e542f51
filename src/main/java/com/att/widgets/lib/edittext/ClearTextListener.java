/*
 * Empties the owning SearchTextField's edit text on any click by reading its package-private
 * editText field directly.
 */
package com.att.widgets.lib.edittext;

import android.view.View;

final class ClearTextListener implements View.OnClickListener {

	private final SearchTextField searchField;

	ClearTextListener(SearchTextField parent) {
		this.searchField = parent;
	}

	/**
	 * Called by the clear button
	 */
	public final void onClick(View view) {
		this.searchField.editText.setText("");
	}
}
