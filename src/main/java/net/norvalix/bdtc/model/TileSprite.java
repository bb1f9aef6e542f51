/*
 * Immutable record of one tile to draw: its tile and flag values, a position, a cave position, and
 * whether it is delayed. No setters exist, so each value stays as constructed.
 */
package net.norvalix.bdtc.model;

public class TileSprite {

	private int tile;
	private int flags;
	private int x;
	private int y;
	private boolean delayed;
	private int caveX;
	private int caveY;

	public TileSprite(final int tile, final int flags, final int x,
			final int y, final int caveX, final int caveY) {
		// The six-argument form leaves delayed false.
		this(tile, flags, x, y, false, caveX, caveY);
	}

	public TileSprite(final int tile, final int flags, final int x,
			final int y, final boolean delayed, final int caveX,
			final int caveY) {
		this.tile = tile;
		this.flags = flags;
		this.x = x;
		this.y = y;
		this.delayed = delayed;
		this.caveX = caveX;
		this.caveY = caveY;
	}

	public int getTile() {
		return tile;
	}

	public int getFlags() {
		return flags;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean isDelayed() {
		return delayed;
	}

	public int getCaveX() {
		return caveX;
	}

	public int getCaveY() {
		return caveY;
	}
}
