/*
 * Immutable serializable record of three ints: an existing tile, a new tile and an offset. Only
 * the constructor sets them, and the getters return them unchanged.
 */
package net.norvalix.bdtc.model;

import java.io.Serializable;

public class DelayedRelativeTile implements Serializable {

	private static final long serialVersionUID = 7818950422477413043L;

	private int existingTile;
	private int newTile;
	private int offset;

	public DelayedRelativeTile(final int existingTile, final int newTile,
			final int offset) {
		this.existingTile = existingTile;
		this.newTile = newTile;
		this.offset = offset;
	}

	public int getExistingTile() {
		return existingTile;
	}

	public int getNewTile() {
		return newTile;
	}

	public int getOffset() {
		return offset;
	}
}
