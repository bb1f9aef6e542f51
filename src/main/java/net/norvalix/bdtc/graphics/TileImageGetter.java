/*
 * Maps tile names to bitmaps from a BitmapCache and wraps them for display in text: getDrawable
 * serves Android's Html.ImageGetter, which passes the src of each img tag, while createTileView
 * and createImageView build views for the same names. All three share loadTileBitmap for the
 * bitmap lookup, and the framed variants also use getTileHeight and the cache's tile frame.
 * Nothing is produced until the cache is present and reports isLoaded, so the cache must be loaded
 * before text that embeds tiles is rendered.
 */
package net.norvalix.bdtc.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;

import net.norvalix.bdtc.R;
import net.norvalix.bdtc.view.AnimatedTileDrawable;
import net.norvalix.bdtc.view.ImageView;
import net.norvalix.bdtc.view.TileView;

/**
 * Retrieves images for the text view.
 */
public final class TileImageGetter implements Html.ImageGetter
{
	/**
	 * May be null; every method tests it and isLoaded first and falls back to null or zero instead
	 * of touching the cache.
	 */
	private BitmapCache bitmapCache;
	private int tileStyle;

	// Dependencies

	public TileImageGetter(final BitmapCache bitmapCache)
	{
		this.bitmapCache = bitmapCache;
		// One style resource is applied to both the framed tile views and the plain image views.
		tileStyle = R.style.Tile;
	}

	// Private helpers

	private int getTileHeight(final String id)
	{
		// Starts at zero, so a missing or unloaded cache gives a height of 0. For most ids the
		// height equals the space tile's width, giving a square cell; the rockford and crystal ids
		// take the rockford sprite height instead.
		int tileHeight = 0;
		if (bitmapCache != null && bitmapCache.isLoaded())
		{
			tileHeight = bitmapCache.getSpaceTileWidth();

			if ("rockford".equalsIgnoreCase(id) || "crystal".equalsIgnoreCase(id))
				tileHeight = bitmapCache.getRockfordHeight();
		}

		return tileHeight;
	}

	private Bitmap loadTileBitmap(final String id)
	{
		// A chain of name tests picks the bitmap; an id that matches no name, or a null id, leaves
		// this null.
		Bitmap image = null;
		if (bitmapCache != null && bitmapCache.isLoaded())
		{
			if ("rockford".equalsIgnoreCase(id))
				image = bitmapCache.getRockfordStatic(false);
			else
			if ("crystal".equals(id))
				image = bitmapCache.getCrystalWaving();
			else
			if ("amoeba".equalsIgnoreCase(id))
				image = bitmapCache.getAmoeba(false);
			else
			if ("bomb".equalsIgnoreCase(id))
				image = bitmapCache.getBomb();
			else
			if ("boulder".equalsIgnoreCase(id))
				image = bitmapCache.getBoulder(false);
			else
			if ("brick_wall".equalsIgnoreCase(id))
				image = bitmapCache.getBrickWall(false);
			else
			if ("butterfly".equalsIgnoreCase(id))
				image = bitmapCache.getButterfly(false);
			else
			if ("diamond".equalsIgnoreCase(id))
				image = bitmapCache.getDiamond(false);
			else
			if ("dirt".equalsIgnoreCase(id))
				image = bitmapCache.getTileDirt(false);
			else
			if ("expanding_wall_horizontal".equalsIgnoreCase(id))
				image = bitmapCache.getExpandingWallH(false);
			else
			if ("expanding_wall_vertical".equalsIgnoreCase(id))
				image = bitmapCache.getExpandingWallV(false);
			else
			if ("explosion".equalsIgnoreCase(id))
				image = bitmapCache.getExplosion(false);
			else
			if ("firefly".equalsIgnoreCase(id))
				image = bitmapCache.getFirefly(false);
			else
			if ("item_bomb".equalsIgnoreCase(id))
				image = bitmapCache.getInventoryBomb();
			else
			if ("item_hammer".equalsIgnoreCase(id))
				image = bitmapCache.getInventoryHammer();
			else
			if ("item_rotation".equalsIgnoreCase(id))
				image = bitmapCache.getInventoryRotation();
			else
			if ("item_kick".equalsIgnoreCase(id))
				image = bitmapCache.getInventoryKick();
			else
			if ("item_push".equalsIgnoreCase(id))
				image = bitmapCache.getInventoryPush();
			else
			if ("item_self_destruct".equalsIgnoreCase(id))
				image = bitmapCache.getInventorySelfDestruct();
			else
			if ("magic_wall".equalsIgnoreCase(id))
				image = bitmapCache.getMagicWall(false);
			else
			if ("outbox_closed".equalsIgnoreCase(id))
				image = bitmapCache.getOutboxClosed(false);
			else
			if ("outbox_opened".equalsIgnoreCase(id))
				image = bitmapCache.getOutboxOpened(false);
			else
			if ("space".equalsIgnoreCase(id))
				image = bitmapCache.getSpace();
			else
			if ("steel_wall".equalsIgnoreCase(id))
				image = bitmapCache.getSteelWall(false);
			else
			if ("slime".equalsIgnoreCase(id))
				image = bitmapCache.getSlime(false);
		}
		return image;
	}

	// Business methods

	/**
	 * Retrieves a framed tile view.
	 * @param context context
	 * @param id resource identifier
	 * @return resource or `null'
	 */
	public final TileView createTileView(final Context context, final String id)
	{
		TileView view = null;

		if (bitmapCache != null && bitmapCache.isLoaded())
		{
			Bitmap tileFrame = bitmapCache.getTileFrame();
			Bitmap bitmap = loadTileBitmap(id);
			int tileHeight = getTileHeight(id);
			// The view is built even if loadTileBitmap returned null for an unmatched id, so a
			// TileView is still returned, whereas getDrawable returns null for the same id.
			view = new TileView(context, tileStyle, tileFrame, bitmap, tileHeight);
		}

		return view;
	}

	/**
	 * Retrieves an image view.
	 * @param context context
	 * @param id resource identifier
	 * @return resource or `null'
	 */
	public final ImageView createImageView(final Context context, final String id)
	{
		ImageView view = null;

		if (bitmapCache != null && bitmapCache.isLoaded())
		{
			Bitmap bitmap = loadTileBitmap(id);
			view = new ImageView(context, tileStyle, bitmap);
		}

		return view;
	}

	// Implementation of the Html.ImageGetter interface

	/**
	 * Gets a framed tile drawable for the given tile id.
     *
     * @param id resource identifier
     * @return drawable or `null' if there is no such tile
	 */
	@Override
	public final Drawable getDrawable(final String id)
	{
		AnimatedTileDrawable drawable = null;

		if (bitmapCache != null && bitmapCache.isLoaded())
		{
			Bitmap tileFrame = bitmapCache.getTileFrame();
			Bitmap bitmap = loadTileBitmap(id);
			int tileHeight = getTileHeight(id);
			// Only a matched bitmap produces a drawable; unknown ids return null.
			if (bitmap != null)
			{
				drawable = new AnimatedTileDrawable(tileFrame, bitmap, tileHeight);
				// Bounds come from the tile frame bitmap, so the text reserves one frame-sized box
				// per embedded tile whatever the inner bitmap's size.
				drawable.setBounds(0, 0, tileFrame.getWidth(), tileFrame.getHeight());
			}
		}

		return drawable;
	}
}
