/*
 * Holds one menu entry: an id, a label, enabled and visible flags, an optional list of toggle
 * strings and an optional per-cave completion array. The shorter constructors chain to the
 * four-argument form, which defaults to enabled and visible.
 */
package net.norvalix.bdtc.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MenuItem {

	private int id;
	private String text;
	private boolean selected;
	private boolean disabled;
	private boolean visible;
	/**
	 * Created on the first addToggle call. Until then getToggleCount returns 0, and getToggle must
	 * not be called.
	 */
	private List toggles;
	private boolean[] caveCompleted;

	public MenuItem(final int id, final String text) {
		this(id, text, true, true);
	}

	public MenuItem(final int id, final String text, final boolean enabled) {
		this(id, text, enabled, true);
	}

	public MenuItem(final int id, final String text, final boolean enabled,
			final boolean visible) {
		this.id = id;
		this.text = text;
		// Stored inverted, so isDisabled returns the opposite of the enabled argument.
		this.disabled = !enabled;
		this.visible = visible;
	}

	public final int getId() {
		return id;
	}

	public final String getToggle(final int i) {
		return (String) toggles.get(i);
	}

	public final void addToggle(final String str) {
		if (null == toggles) {
			toggles = new ArrayList();
		}
		toggles.add(str);
	}

	public final void setCaveCompleted(final boolean[] caveCompleted) {
		// Keeps the caller's array itself, so later changes to it show through getCaveCompleted.
		this.caveCompleted = caveCompleted;
	}

	public final String getText() {
		return text;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final boolean isDisabled() {
		return disabled;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final int getToggleCount() {
		return toggles == null ? 0 : toggles.size();
	}

	public final boolean[] getCaveCompleted() {
		return caveCompleted;
	}

	@Override
	public final String toString() {
		return "MenuItem(" + "id=" + id + ", text=" + text + ", selected="
				+ selected + ", disabled=" + disabled + ", visible=" + visible
				+ ", toggles=" + (null == toggles ? null : toggles.toString())
				+ ", caveCompleted="
				+ (null == caveCompleted ? null : Arrays.toString(caveCompleted))
				+ ")";
	}
}
