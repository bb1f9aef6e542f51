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
	 * This may be null or not yet loaded. In that case every lookup returns 0 or null instead of
	 * failing.
	 */
	private BitmapCache game;
	private int tileStyle;

	// Dependencies

	public TileImageGetter(final BitmapCache game)
	{
		this.game = game;
		tileStyle = R.style.Tile;
	}

	// Private helpers

	private int getTileHeight(final String id)
	{
		// The result is 0 when the cache is missing or not loaded.
		int tileHeight = 0;
		if (game != null && game.isLoaded())
		{
			tileHeight = game.getSpaceTileWidth();

			// The comparison is case-insensitive here, while loadTileBitmap matches "crystal"
			// case-sensitively, so "Crystal" gets the Rockford variant but no bitmap.
			if ("rockford".equalsIgnoreCase(id) || "crystal".equalsIgnoreCase(id))
				tileHeight = game.getRockfordHeight();
		}

		return tileHeight;
	}

	/**
	 * Ids are matched against a fixed set of names. An unknown id, a null id, or an unloaded cache
	 * gives null.
	 */
	private Bitmap loadTileBitmap(final String id)
	{
		Bitmap image = null;
		if (game != null && game.isLoaded())
		{
			if ("rockford".equalsIgnoreCase(id))
				image = game.getRockfordStatic(false);
			else
			if ("crystal".equals(id))
				image = game.getCrystalWaving();
			else
			if ("amoeba".equalsIgnoreCase(id))
				image = game.getAmoeba(false);
			else
			if ("bomb".equalsIgnoreCase(id))
				image = game.getBomb();
			else
			if ("boulder".equalsIgnoreCase(id))
				image = game.getBoulder(false);
			else
			if ("brick_wall".equalsIgnoreCase(id))
				image = game.getBrickWall(false);
			else
			if ("butterfly".equalsIgnoreCase(id))
				image = game.getButterfly(false);
			else
			if ("diamond".equalsIgnoreCase(id))
				image = game.getDiamond(false);
			else
			if ("dirt".equalsIgnoreCase(id))
				image = game.getTileDirt(false);
			else
			if ("expanding_wall_horizontal".equalsIgnoreCase(id))
				image = game.getExpandingWallH(false);
			else
			if ("expanding_wall_vertical".equalsIgnoreCase(id))
				image = game.getExpandingWallV(false);
			else
			if ("explosion".equalsIgnoreCase(id))
				image = game.getExplosion(false);
			else
			if ("firefly".equalsIgnoreCase(id))
				image = game.getFirefly(false);
			else
			if ("item_bomb".equalsIgnoreCase(id))
				image = game.getInventoryBomb();
			else
			if ("item_hammer".equalsIgnoreCase(id))
				image = game.getInventoryHammer();
			else
			if ("item_rotation".equalsIgnoreCase(id))
				image = game.getInventoryRotation();
			else
			if ("item_kick".equalsIgnoreCase(id))
				image = game.getInventoryKick();
			else
			if ("item_push".equalsIgnoreCase(id))
				image = game.getInventoryPush();
			else
			if ("item_self_destruct".equalsIgnoreCase(id))
				image = game.getInventorySelfDestruct();
			else
			if ("magic_wall".equalsIgnoreCase(id))
				image = game.getMagicWall(false);
			else
			if ("outbox_closed".equalsIgnoreCase(id))
				image = game.getOutboxClosed(false);
			else
			if ("outbox_opened".equalsIgnoreCase(id))
				image = game.getOutboxOpened(false);
			else
			if ("space".equalsIgnoreCase(id))
				image = game.getSpace();
			else
			if ("steel_wall".equalsIgnoreCase(id))
				image = game.getSteelWall(false);
			else
			if ("slime".equalsIgnoreCase(id))
				image = game.getSlime(false);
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
		// Returns null when the cache is not loaded. A loaded cache with an unknown id still
		// produces a view, but its bitmap is null.
		TileView view = null;

		if (game != null && game.isLoaded())
		{
			Bitmap tileFrame = game.getTileFrame();
			Bitmap bitmap = loadTileBitmap(id);
			int tileHeight = getTileHeight(id);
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

		if (game != null && game.isLoaded())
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
		// Unlike createTileView, this returns null for an unknown id, so Html leaves that image
		// out.
		AnimatedTileDrawable drawable = null;

		if (game != null && game.isLoaded())
		{
			Bitmap tileFrame = game.getTileFrame();
			Bitmap bitmap = loadTileBitmap(id);
			int tileHeight = getTileHeight(id);
			if (bitmap != null)
			{
				drawable = new AnimatedTileDrawable(tileFrame, bitmap, tileHeight);
				// The bounds equal the frame size, so the text layout reserves exactly one
				// frame-sized slot per tile.
				drawable.setBounds(0, 0, tileFrame.getWidth(), tileFrame.getHeight());
			}
		}

		return drawable;
	}
}
