/*
 * Holds one hint trigger: its numeric id, an optional level and the ordered list of hint pages
 * shown for it.
 */
package net.norvalix.bdtc.hints;

import java.util.ArrayList;
import java.util.List;

public final class Trigger {
	private List pages = new ArrayList();
	private int id;
	/**
	 * Default -1 means no level was set. Because setLevel subtracts one, setLevel(3) stores 2 and
	 * setLevel(0) also gives -1.
	 */
	private int level = -1;
	
	public final int getPageCount() {
		return pages.size();
	}

	public final HintPage getPage(int page) {
		return (HintPage) pages.get(page);
	}

	public final void addPage(HintPage page) {
		pages.add(page);
	}

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final int getLevel() {
		return level;
	}

	// stored zero-based, given one-based
	public final void setLevel(int level) {
		this.level = level - 1;
	}
}
