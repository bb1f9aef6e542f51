/*
 * Decodes drawables into bitmaps once and keeps them in a map keyed by resource id. Any getter
 * loads its sprite on first use, while loadNextBitmap walks SPRITES and then RETRO one sprite per
 * call, telling the step each time, so a loading screen can show progress. Retro sprites are
 * templates: applyPalette draws recoloured copies into a second map, and a retro getter returns
 * the copy when one exists, else the template. The paints are built once in the constructor and
 * shared, and configureForSize builds the TileLayout that getScreenSize returns.
 */
package net.norvalix.bdtc.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.SparseArray;

import net.norvalix.bdtc.R;
import net.norvalix.bdtc.util.Step;

/**
 * The game's sprites, paints and HUD layout. Tile and Rockford sprites are vertical strips of
 * square (tile) or 32x48 (Rockford) frames. Each sprite comes from one drawable; a sprite asked
 * for before the poster has loaded it is loaded on the spot.
 */
public final class BitmapCache
{
	/**
	 * Retro templates: palette slots 0, 1 and 2 drawn in pure red, green and blue, slot 3 in
	 * black. applyPalette recolours them.
	 */
	private static final int[] RETRO = {
		R.drawable.tile_amoeba_retro, R.drawable.tile_amoeba1_retro, R.drawable.tile_amoeba2_retro,
		R.drawable.tile_amoeba3_retro, R.drawable.tile_boulder_retro, R.drawable.tile_brick_wall_retro,
		R.drawable.tile_butterfly_retro, R.drawable.tile_diamond_retro, R.drawable.tile_diamond2_retro,
		R.drawable.tile_expanding_wall_h_retro, R.drawable.tile_expanding_wall_v_retro,
		R.drawable.tile_explosion_retro, R.drawable.tile_firefly_retro, R.drawable.tile_magic_wall_retro,
		R.drawable.tile_outbox_closed_retro, R.drawable.tile_outbox_opened_retro,
		R.drawable.tile_slime_retro, R.drawable.tile_steel_wall_retro, R.drawable.tile_dirt_retro,
		R.drawable.rockford_static_retro, R.drawable.rockford_retro, R.drawable.rockford_left_retro,
		R.drawable.rockford_right_retro, R.drawable.rockford_grab_left_retro, R.drawable.rockford_bonus_retro,
		R.drawable.rockford_cave_fall_retro, R.drawable.rockford_diamond_tile_retro,
		R.drawable.rockford_push_right_retro, R.drawable.rockford_push_left_retro,
		R.drawable.rockford_grab_up_retro, R.drawable.rockford_grab_right_retro,
		R.drawable.rockford_idle_retro, R.drawable.mask_retro };

	/** Everything loadNextBitmap loads, in order. */
	private static final int[] SPRITES = {
		R.drawable.tile_amoeba, R.drawable.tile_amoeba1, R.drawable.tile_amoeba2, R.drawable.tile_amoeba3,
		R.drawable.tile_boulder, R.drawable.tile_brick_wall, R.drawable.tile_butterfly,
		R.drawable.tile_diamond, R.drawable.tile_diamond2, R.drawable.tile_expanding_wall_h,
		R.drawable.tile_expanding_wall_v, R.drawable.tile_explosion, R.drawable.tile_firefly,
		R.drawable.tile_magic_wall, R.drawable.tile_outbox_closed, R.drawable.tile_outbox_opened,
		R.drawable.tile_slime, R.drawable.tile_steel_wall, R.drawable.tile_dirt,
		R.drawable.rockford_static, R.drawable.rockford, R.drawable.rockford_left, R.drawable.rockford_right,
		R.drawable.rockford_grab_left, R.drawable.rockford_bonus, R.drawable.rockford_cave_fall,
		R.drawable.rockford_diamond_tile, R.drawable.rockford_push_right, R.drawable.rockford_push_left,
		R.drawable.rockford_grab_up, R.drawable.rockford_grab_right, R.drawable.rockford_idle, R.drawable.mask,
		R.drawable.tile_bomb, R.drawable.tile_space, R.drawable.tile_nothing, R.drawable.tile_dashes,
		R.drawable.tile_dirt_disappearing, R.drawable.item_bomb, R.drawable.item_hammer,
		R.drawable.item_rotation, R.drawable.item_placeholder, R.drawable.diamond_box,
		R.drawable.crystal_static, R.drawable.crystal_waving, R.drawable.tile_frame,
		R.drawable.cave_background, R.drawable.space_sparkle, R.drawable.huge_heart, R.drawable.aftercave,
		R.drawable.rockford_hammer_up, R.drawable.rockford_kick_left, R.drawable.rockford_kick_right,
		R.drawable.rockford_hammer_left, R.drawable.rockford_butterfly_tile,
		R.drawable.rockford_cave_complete, R.drawable.rockford_walk_up, R.drawable.rockford_walk_down,
		R.drawable.rockford_hammer_right, R.drawable.rockford_hammer_down, R.drawable.openfeint_logo_small,
		R.drawable.hud_background, R.drawable.hud_heart, R.drawable.hud_diamond, R.drawable.hud_clock,
		R.drawable.hud_clock_disabled, R.drawable.pause_button, R.drawable.play_button,
		R.drawable.icon_bomb, R.drawable.icon_hammer, R.drawable.icon_rotation, R.drawable.zoom_minus,
		R.drawable.zoom_plus, R.drawable.arrow_up, R.drawable.arrow_down, R.drawable.arrow_left,
		R.drawable.arrow_right, R.drawable.arrow_360, R.drawable.virtual_dpad, R.drawable.virtual_dpad_north,
		R.drawable.virtual_dpad_south, R.drawable.virtual_dpad_east, R.drawable.virtual_dpad_west,
		R.drawable.virtual_key_up, R.drawable.virtual_key_up_pressed, R.drawable.virtual_key_down,
		R.drawable.virtual_key_down_pressed, R.drawable.virtual_key_left, R.drawable.virtual_key_left_pressed,
		R.drawable.virtual_key_right, R.drawable.virtual_key_right_pressed,
		R.drawable.inventory_bomb, R.drawable.inventory_bomb_disabled, R.drawable.inventory_bomb_selected,
		R.drawable.inventory_hammer, R.drawable.inventory_hammer_disabled, R.drawable.inventory_hammer_selected,
		R.drawable.inventory_kick, R.drawable.inventory_kick_disabled, R.drawable.inventory_kick_selected,
		R.drawable.inventory_rotation, R.drawable.inventory_rotation_disabled,
		R.drawable.inventory_rotation_selected, R.drawable.inventory_push, R.drawable.inventory_push_selected,
		R.drawable.inventory_self_destruct, R.drawable.inventory_self_destruct_selected };

	/** One progress step per sprite. */
	public static final int SPRITE_COUNT = SPRITES.length + RETRO.length;

	// Dependencies

	private final Resources resources;
	/**
	 * Told once for each sprite loadNextBitmap takes, even when a getter had already loaded that
	 * sprite.
	 */
	private final Step step;

	// Internal state

	private final SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();
	/**
	 * Recoloured copies keyed by the retro template's id; empty until applyPalette runs and
	 * emptied again by reset.
	 */
	private final SparseArray<Bitmap> recoloured = new SparseArray<Bitmap>();
	/**
	 * Position in the combined order, SPRITES first and then RETRO; it runs from 0 up to
	 * SPRITE_COUNT.
	 */
	private int loadIndex;
	/**
	 * Null until configureForSize runs; reset leaves it in place.
	 */
	private TileLayout screenSize;

	/**
	 * Each paint is created once here and handed out by reference, so a caller that changes a
	 * paint changes it for every later user.
	 */
	private final Paint infoPaint;
	private final Paint dimPaint;
	private final Paint labelPaint;
	private final Paint monoPaint;
	private final Paint subtitlePaint;
	private final Paint titlePaint;
	private final TextPaint textPaint;

	/**
	 * @param resources where the drawables come from
	 * @param step told once per sprite loaded
	 */
	public BitmapCache(final Resources resources, final Step step)
	{
		this.resources = resources;
		this.step = step;

		// Text sizes are in dp, so text keeps its size next to the density-scaled sprites.
		float dp = resources.getDisplayMetrics().density;

		// Sizes scale with density: at 1.5 the info text is 30 px and the title 48 px.
		infoPaint = createPaint(20 * dp, Paint.Align.RIGHT, Color.WHITE, Typeface.DEFAULT_BOLD);
		// The copy takes over infoPaint's size, alignment, typeface and shadow; only the colour is
		// changed afterwards.
		dimPaint = new Paint(infoPaint);
		dimPaint.setColor(Color.GRAY);
		labelPaint = createPaint(18 * dp, Paint.Align.LEFT, Color.WHITE, Typeface.DEFAULT);
		monoPaint = createPaint(24 * dp, Paint.Align.CENTER, Color.YELLOW, Typeface.MONOSPACE);
		subtitlePaint = createPaint(28 * dp, Paint.Align.LEFT, Color.WHITE, Typeface.DEFAULT_BOLD);
		titlePaint = createPaint(32 * dp, Paint.Align.CENTER, Color.WHITE, Typeface.DEFAULT_BOLD);
		// The TextPaint is copied from a Paint built the same way as the others, since createPaint
		// only returns a plain Paint.
		textPaint = new TextPaint(createPaint(22 * dp, Paint.Align.CENTER, Color.WHITE, Typeface.DEFAULT_BOLD));
	}

	private static Paint createPaint(final float size, final Paint.Align align, final int color,
			final Typeface typeface)
	{
		// Every paint gets a black shadow of radius 3 with no offset, which rings the text so it
		// reads on light and dark backgrounds.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(size);
		paint.setTextAlign(align);
		paint.setColor(color);
		paint.setTypeface(typeface);
		paint.setShadowLayer(3, 0, 0, Color.BLACK);
		return paint;
	}

	// Loading

	/**
	 * @param resId drawable
	 * @param alpha keep transparency (ARGB_8888) or not (RGB_565)
	 * @return bitmap, null when it can't be decoded
	 */
	public final Bitmap loadBitmap(final int resId, final boolean alpha)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 needs 2 bytes a pixel against 4 for ARGB_8888 but has no alpha, so it only suits
		// opaque images.
		options.inPreferredConfig = alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		// decodeResource also scales the image from the density of its drawable folder to the
		// screen's.
		return BitmapFactory.decodeResource(resources, resId, options);
	}

	private synchronized Bitmap sprite(final int resId)
	{
		// Lookup and load happen under the object lock, so two threads asking for the same id
		// decode it only once.
		Bitmap bitmap = bitmaps.get(resId);
		if (bitmap == null)
		{
			// Only the cave background is decoded as RGB_565; every other sprite keeps its
			// transparency.
			bitmap = loadBitmap(resId, resId != R.drawable.cave_background);
			// A failed decode stores null, which the next lookup treats as missing, so every later
			// request tries to decode again.
			bitmaps.put(resId, bitmap);
		}
		return bitmap;
	}

	private synchronized Bitmap sprite(final int resId, final int retroResId, final boolean retro)
	{
		if (!retro)
			return sprite(resId);
		// Keyed by the retro id, the same key applyPalette stores under.
		Bitmap bitmap = recoloured.get(retroResId);
		// Before applyPalette has run, the raw template comes back in its red, green and blue slot
		// colours.
		return bitmap != null ? bitmap : sprite(retroResId);
	}

	/**
	 * Loads one more sprite and tells the step.
	 */
	public final synchronized void loadNextBitmap()
	{
		// Once loadIndex reaches SPRITE_COUNT, further calls do nothing and the step hears nothing
		// more.
		if (loadIndex < SPRITE_COUNT)
		{
			// Indexes past SPRITES continue into RETRO: with SPRITES of length n, index n + 2
			// loads RETRO[2], tile_amoeba2_retro.
			sprite(loadIndex < SPRITES.length ? SPRITES[loadIndex] : RETRO[loadIndex - SPRITES.length]);
			loadIndex++;
			step.execute();
		}
	}

	/**
	 * @return whether loadNextBitmap has loaded every sprite
	 */
	public final synchronized boolean isLoaded()
	{
		// Counts only loadNextBitmap's progress; sprites fetched by getters do not move it
		// forward.
		return loadIndex >= SPRITE_COUNT;
	}

	/**
	 * Lets all bitmaps go; they load again when asked for.
	 */
	public final synchronized void reset()
	{
		// The loader starts again from the first sprite, and retro getters return plain templates
		// until applyPalette runs again; the TileLayout in screenSize is kept.
		bitmaps.clear();
		recoloured.clear();
		loadIndex = 0;
	}

	/**
	 * Lays the HUD out for a canvas of the given size.
	 */
	public final void configureForSize(final int w, final int h)
	{
		TileLayout layout = new TileLayout(w, h, this);
		layout.layout();
		// The layout is stored only after layout() has returned.
		screenSize = layout;
	}

	public final TileLayout getScreenSize()
	{
		return screenSize;
	}

	/**
	 * Recolours the retro sprites.
	 * @param colors four RGB triples: palette slots 0, 1, 2 and 3 (the background)
	 */
	public final synchronized void applyPalette(final int[] colors)
	{
		// Each output channel is slot 3 plus, per template channel (red, green, blue = slots
		// 0, 1, 2), that slot's difference to slot 3.
		float[] m = new float[20];
		// Row c of the 4x5 colour matrix gives output channel c, with input channels in 0 to 255.
		// Example: slot 0 = (200, 100, 0) and slot 3 = (0, 0, 40). A pure red template pixel (255,
		// 0, 0) then gives red 255 × 200/255 + 0 = 200, green 100 and blue (0 − 40) + 40 = 0. A
		// black pixel gives only the offsets, slot 3's (0, 0, 40).
		for (int c = 0; c < 3; c++)
		{
			for (int slot = 0; slot < 3; slot++)
				m[c * 5 + slot] = (colors[slot * 3 + c] - colors[9 + c]) / 255f;
			// The offset column is in 0 to 255 units, so the background colour is added as it
			// stands.
			m[c * 5 + 4] = colors[9 + c];
		}
		// Index 18 is the alpha row's alpha entry; with it at 1 and the rest of that row 0, alpha
		// passes through unchanged and transparent pixels stay transparent.
		m[18] = 1;

		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(m)));

		for (int resId : RETRO)
		{
			// Templates not loaded yet are decoded here first.
			Bitmap template = sprite(resId);
			Bitmap bitmap = recoloured.get(resId);
			// A recoloured bitmap is created once per template and reused by later palette
			// changes.
			if (bitmap == null)
			{
				// ARGB_8888 keeps the template's alpha whatever config the template was decoded
				// with.
				bitmap = Bitmap.createBitmap(template.getWidth(), template.getHeight(), Bitmap.Config.ARGB_8888);
				recoloured.put(resId, bitmap);
			}
			// Erased before each redraw, since drawing over the old copy would let the previous
			// palette show through partly transparent pixels.
			bitmap.eraseColor(Color.TRANSPARENT);
			new Canvas(bitmap).drawBitmap(template, 0, 0, paint);
		}
	}

	// Measures

	public static int measureTextWidth(final String text, final Paint paint)
	{
		// getTextBounds measures the inked pixels, so the result depends on the letters: a string
		// of capitals measures taller than one of letters such as "ace".
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.width();
	}

	public static int measureTextHeight(final String text, final Paint paint)
	{
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.height();
	}

	/**
	 * @return the drawable's width in px, as an ImageView shows it
	 */
	public static int getResourceWidth(final Resources resources, final int resId)
	{
		// The null argument means no theme is applied; the intrinsic width is in pixels after
		// density scaling.
		return resources.getDrawable(resId, null).getIntrinsicWidth();
	}

	// Sizes (tile frames are square)

	public final int getSpaceWidth()
	{
		// Each size getter decodes its sprite on first use, so calling one before loading has
		// finished costs a decode on the calling thread.
		return getSpace().getWidth();
	}

	public final int getSpaceTileWidth()
	{
		return getSpace().getWidth();
	}

	public final int getDirtWidth()
	{
		// Sizes always read the normal sprite, even in retro mode, so they do not depend on the
		// palette.
		return getTileDirt(false).getWidth();
	}

	public final int getTileWidth()
	{
		return getTileDirt(false).getWidth();
	}

	public final int getTileHeight()
	{
		// Uses the dirt strip's width, since the strip stacks its frames vertically and its bitmap
		// height is a multiple of one tile.
		return getTileDirt(false).getWidth();
	}

	public final int getRockfordWidth()
	{
		// Strips stack frames vertically, so the bitmap width is one frame's width.
		return getRockfordImage(false).getWidth();
	}

	public final int getRockfordHeight()
	{
		// The height of the whole Rockford strip, all frames together, not of one frame.
		return getRockfordImage(false).getHeight();
	}

	public final int getTextLineHeight()
	{
		// Font spacing is the advised distance between baselines; rounding up avoids overlap, so a
		// spacing of 51.2 gives 52.
		return (int) Math.ceil(textPaint.getFontSpacing());
	}

	// Paints

	public final Paint getInfoPaint()
	{
		// Each paint getter returns the shared object itself, not a copy.
		return infoPaint;
	}

	public final Paint getDimPaint()
	{
		return dimPaint;
	}

	public final Paint getLabelPaint()
	{
		return labelPaint;
	}

	public final Paint getMonoPaint()
	{
		return monoPaint;
	}

	public final Paint getSubtitlePaint()
	{
		return subtitlePaint;
	}

	public final Paint getTitlePaint()
	{
		return titlePaint;
	}

	public final TextPaint getTextPaint()
	{
		return textPaint;
	}

	// Tiles, normal or retro

	public final Bitmap getAmoeba(final boolean retro)
	{
		// With retro set, the getters return the recoloured copy once applyPalette has run, else
		// the retro template; without it, the normal drawable.
		return sprite(R.drawable.tile_amoeba, R.drawable.tile_amoeba_retro, retro);
	}

	public final Bitmap getAmoeba1(final boolean retro)
	{
		return sprite(R.drawable.tile_amoeba1, R.drawable.tile_amoeba1_retro, retro);
	}

	public final Bitmap getAmoeba2(final boolean retro)
	{
		return sprite(R.drawable.tile_amoeba2, R.drawable.tile_amoeba2_retro, retro);
	}

	public final Bitmap getAmoeba3(final boolean retro)
	{
		return sprite(R.drawable.tile_amoeba3, R.drawable.tile_amoeba3_retro, retro);
	}

	public final Bitmap getBoulder(final boolean retro)
	{
		return sprite(R.drawable.tile_boulder, R.drawable.tile_boulder_retro, retro);
	}

	public final Bitmap getBrickWall(final boolean retro)
	{
		return sprite(R.drawable.tile_brick_wall, R.drawable.tile_brick_wall_retro, retro);
	}

	public final Bitmap getButterfly(final boolean retro)
	{
		return sprite(R.drawable.tile_butterfly, R.drawable.tile_butterfly_retro, retro);
	}

	public final Bitmap getDiamond(final boolean retro)
	{
		return sprite(R.drawable.tile_diamond, R.drawable.tile_diamond_retro, retro);
	}

	public final Bitmap getDiamond2(final boolean retro)
	{
		return sprite(R.drawable.tile_diamond2, R.drawable.tile_diamond2_retro, retro);
	}

	public final Bitmap getExpandingWallH(final boolean retro)
	{
		return sprite(R.drawable.tile_expanding_wall_h, R.drawable.tile_expanding_wall_h_retro, retro);
	}

	public final Bitmap getExpandingWallV(final boolean retro)
	{
		return sprite(R.drawable.tile_expanding_wall_v, R.drawable.tile_expanding_wall_v_retro, retro);
	}

	public final Bitmap getExplosion(final boolean retro)
	{
		return sprite(R.drawable.tile_explosion, R.drawable.tile_explosion_retro, retro);
	}

	public final Bitmap getFirefly(final boolean retro)
	{
		return sprite(R.drawable.tile_firefly, R.drawable.tile_firefly_retro, retro);
	}

	public final Bitmap getMagicWall(final boolean retro)
	{
		return sprite(R.drawable.tile_magic_wall, R.drawable.tile_magic_wall_retro, retro);
	}

	public final Bitmap getOutboxClosed(final boolean retro)
	{
		return sprite(R.drawable.tile_outbox_closed, R.drawable.tile_outbox_closed_retro, retro);
	}

	public final Bitmap getOutboxOpened(final boolean retro)
	{
		return sprite(R.drawable.tile_outbox_opened, R.drawable.tile_outbox_opened_retro, retro);
	}

	public final Bitmap getSlime(final boolean retro)
	{
		return sprite(R.drawable.tile_slime, R.drawable.tile_slime_retro, retro);
	}

	public final Bitmap getSteelWall(final boolean retro)
	{
		return sprite(R.drawable.tile_steel_wall, R.drawable.tile_steel_wall_retro, retro);
	}

	public final Bitmap getTileDirt(final boolean retro)
	{
		return sprite(R.drawable.tile_dirt, R.drawable.tile_dirt_retro, retro);
	}

	public final Bitmap getRockfordStatic(final boolean retro)
	{
		// The static Rockford picture also comes as a retro template, so it follows the palette
		// like the tiles.
		return sprite(R.drawable.rockford_static, R.drawable.rockford_static_retro, retro);
	}

	// Rockford animations, normal or retro

	public final Bitmap getRockfordImage(final boolean retro)
	{
		return sprite(R.drawable.rockford, R.drawable.rockford_retro, retro);
	}

	public final Bitmap getRockfordLeftImage(final boolean retro)
	{
		return sprite(R.drawable.rockford_left, R.drawable.rockford_left_retro, retro);
	}

	public final Bitmap getRockfordRightImage(final boolean retro)
	{
		return sprite(R.drawable.rockford_right, R.drawable.rockford_right_retro, retro);
	}

	public final Bitmap getGrabLeftImage(final boolean retro)
	{
		return sprite(R.drawable.rockford_grab_left, R.drawable.rockford_grab_left_retro, retro);
	}

	public final Bitmap getBonusImage(final boolean retro)
	{
		return sprite(R.drawable.rockford_bonus, R.drawable.rockford_bonus_retro, retro);
	}

	public final Bitmap getCaveFallImage(final boolean retro)
	{
		return sprite(R.drawable.rockford_cave_fall, R.drawable.rockford_cave_fall_retro, retro);
	}

	public final Bitmap getDiamondTileImage(final boolean retro)
	{
		return sprite(R.drawable.rockford_diamond_tile, R.drawable.rockford_diamond_tile_retro, retro);
	}

	public final Bitmap getPushRightImage(final boolean retro)
	{
		return sprite(R.drawable.rockford_push_right, R.drawable.rockford_push_right_retro, retro);
	}

	public final Bitmap getPushLeftImage(final boolean retro)
	{
		return sprite(R.drawable.rockford_push_left, R.drawable.rockford_push_left_retro, retro);
	}

	public final Bitmap getGrabUpImage(final boolean retro)
	{
		return sprite(R.drawable.rockford_grab_up, R.drawable.rockford_grab_up_retro, retro);
	}

	public final Bitmap getGrabRightImage(final boolean retro)
	{
		return sprite(R.drawable.rockford_grab_right, R.drawable.rockford_grab_right_retro, retro);
	}

	public final Bitmap getIdleImage(final boolean retro)
	{
		return sprite(R.drawable.rockford_idle, R.drawable.rockford_idle_retro, retro);
	}

	/**
	 * Half a tile wide; four half-tile rows, one per cover phase.
	 */
	public final Bitmap getMaskImage(final boolean retro)
	{
		return sprite(R.drawable.mask, R.drawable.mask_retro, retro);
	}

	// Other tiles and pictures

	public final Bitmap getBomb()
	{
		// Sprites from here on have no retro template and ignore the palette.
		return sprite(R.drawable.tile_bomb);
	}

	public final Bitmap getSpace()
	{
		return sprite(R.drawable.tile_space);
	}

	public final Bitmap getNothing()
	{
		return sprite(R.drawable.tile_nothing);
	}

	public final Bitmap getDashes()
	{
		return sprite(R.drawable.tile_dashes);
	}

	public final Bitmap getTileDirtDisappearing()
	{
		return sprite(R.drawable.tile_dirt_disappearing);
	}

	public final Bitmap getItemBomb()
	{
		return sprite(R.drawable.item_bomb);
	}

	public final Bitmap getItemHammer()
	{
		return sprite(R.drawable.item_hammer);
	}

	public final Bitmap getItemRotation()
	{
		return sprite(R.drawable.item_rotation);
	}

	public final Bitmap getItemPlaceholder()
	{
		return sprite(R.drawable.item_placeholder);
	}

	public final Bitmap getDiamondBox()
	{
		return sprite(R.drawable.diamond_box);
	}

	public final Bitmap getCrystalStatic()
	{
		return sprite(R.drawable.crystal_static);
	}

	public final Bitmap getCrystalWaving()
	{
		return sprite(R.drawable.crystal_waving);
	}

	public final Bitmap getLargeExitImage()
	{
		// The large exit pictures reuse the crystal sprites, so both names share one cached
		// bitmap.
		return getCrystalStatic();
	}

	public final Bitmap getLargeActiveExitImage()
	{
		return getCrystalWaving();
	}

	public final Bitmap getTileFrame()
	{
		return sprite(R.drawable.tile_frame);
	}

	public final Bitmap getBackground()
	{
		// The one sprite decoded without alpha, see sprite.
		return sprite(R.drawable.cave_background);
	}

	public final Bitmap getSpaceSparkleImage()
	{
		return sprite(R.drawable.space_sparkle);
	}

	public final Bitmap getHugeHeart()
	{
		return sprite(R.drawable.huge_heart);
	}

	public final Bitmap getAftercave()
	{
		return sprite(R.drawable.aftercave);
	}

	public final Bitmap getHammerUpImage()
	{
		return sprite(R.drawable.rockford_hammer_up);
	}

	public final Bitmap getKickLeftImage()
	{
		return sprite(R.drawable.rockford_kick_left);
	}

	public final Bitmap getKickRightImage()
	{
		return sprite(R.drawable.rockford_kick_right);
	}

	public final Bitmap getHammerLeftImage()
	{
		return sprite(R.drawable.rockford_hammer_left);
	}

	public final Bitmap getButterflyTileImage()
	{
		return sprite(R.drawable.rockford_butterfly_tile);
	}

	public final Bitmap getCaveCompleteImage()
	{
		return sprite(R.drawable.rockford_cave_complete);
	}

	public final Bitmap getWalkUpImage()
	{
		return sprite(R.drawable.rockford_walk_up);
	}

	public final Bitmap getWalkDownImage()
	{
		return sprite(R.drawable.rockford_walk_down);
	}

	public final Bitmap getHammerRightImage()
	{
		return sprite(R.drawable.rockford_hammer_right);
	}

	public final Bitmap getHammerDownImage()
	{
		return sprite(R.drawable.rockford_hammer_down);
	}

	public final Bitmap getOpenfeintLogo()
	{
		return sprite(R.drawable.openfeint_logo_small);
	}

	// HUD and controls

	public final Bitmap getHudBackground()
	{
		// HUD and control pictures are all in SPRITES, so each is cached once loadNextBitmap has
		// finished.
		return sprite(R.drawable.hud_background);
	}

	public final Bitmap getHudHeart()
	{
		return sprite(R.drawable.hud_heart);
	}

	public final Bitmap getHudDiamond()
	{
		return sprite(R.drawable.hud_diamond);
	}

	public final Bitmap getHudClock()
	{
		return sprite(R.drawable.hud_clock);
	}

	public final Bitmap getHudClockDisabled()
	{
		return sprite(R.drawable.hud_clock_disabled);
	}

	public final Bitmap getPauseButton()
	{
		return sprite(R.drawable.pause_button);
	}

	public final Bitmap getPlayButton()
	{
		return sprite(R.drawable.play_button);
	}

	public final Bitmap getIconBomb()
	{
		return sprite(R.drawable.icon_bomb);
	}

	public final Bitmap getIconHammer()
	{
		return sprite(R.drawable.icon_hammer);
	}

	public final Bitmap getIconRotation()
	{
		return sprite(R.drawable.icon_rotation);
	}

	/**
	 * The button fills the top-left half of the bitmap; TileLayout puts the rest past the screen
	 * edges.
	 */
	public final Bitmap getZoomMinus()
	{
		return sprite(R.drawable.zoom_minus);
	}

	public final Bitmap getZoomPlus()
	{
		return sprite(R.drawable.zoom_plus);
	}

	public final Bitmap getArrowUp()
	{
		return sprite(R.drawable.arrow_up);
	}

	public final Bitmap getArrowDown()
	{
		return sprite(R.drawable.arrow_down);
	}

	public final Bitmap getArrowLeft()
	{
		return sprite(R.drawable.arrow_left);
	}

	public final Bitmap getArrowRight()
	{
		return sprite(R.drawable.arrow_right);
	}

	/**
	 * One column of eight square frames: N, NE, E, SE, S, SW, W, NW.
	 */
	public final Bitmap getArrow360()
	{
		return sprite(R.drawable.arrow_360);
	}

	public final Bitmap getVirtualDpad()
	{
		return sprite(R.drawable.virtual_dpad);
	}

	public final Bitmap getVirtualDpadNorth()
	{
		return sprite(R.drawable.virtual_dpad_north);
	}

	public final Bitmap getVirtualDpadSouth()
	{
		return sprite(R.drawable.virtual_dpad_south);
	}

	public final Bitmap getVirtualDpadEast()
	{
		return sprite(R.drawable.virtual_dpad_east);
	}

	public final Bitmap getVirtualDpadWest()
	{
		return sprite(R.drawable.virtual_dpad_west);
	}

	public final Bitmap getVirtualKeyUp(final boolean pressed)
	{
		// pressed picks one of two separately cached drawables; both are in SPRITES, so neither
		// needs a decode during play after full loading.
		return sprite(pressed ? R.drawable.virtual_key_up_pressed : R.drawable.virtual_key_up);
	}

	public final Bitmap getVirtualKeyDown(final boolean pressed)
	{
		return sprite(pressed ? R.drawable.virtual_key_down_pressed : R.drawable.virtual_key_down);
	}

	public final Bitmap getVirtualKeyLeft(final boolean pressed)
	{
		return sprite(pressed ? R.drawable.virtual_key_left_pressed : R.drawable.virtual_key_left);
	}

	public final Bitmap getVirtualKeyRight(final boolean pressed)
	{
		return sprite(pressed ? R.drawable.virtual_key_right_pressed : R.drawable.virtual_key_right);
	}

	// Inventory

	public final Bitmap getInventoryBomb()
	{
		// Bomb, hammer, kick and rotation each have a normal, a disabled and a selected picture.
		return sprite(R.drawable.inventory_bomb);
	}

	public final Bitmap getInventoryBombDisabled()
	{
		return sprite(R.drawable.inventory_bomb_disabled);
	}

	public final Bitmap getInventoryBombSelected()
	{
		return sprite(R.drawable.inventory_bomb_selected);
	}

	public final Bitmap getInventoryHammer()
	{
		return sprite(R.drawable.inventory_hammer);
	}

	public final Bitmap getInventoryHammerDisabled()
	{
		return sprite(R.drawable.inventory_hammer_disabled);
	}

	public final Bitmap getInventoryHammerSelected()
	{
		return sprite(R.drawable.inventory_hammer_selected);
	}

	public final Bitmap getInventoryKick()
	{
		return sprite(R.drawable.inventory_kick);
	}

	public final Bitmap getInventoryKickDisabled()
	{
		return sprite(R.drawable.inventory_kick_disabled);
	}

	public final Bitmap getInventoryKickSelected()
	{
		return sprite(R.drawable.inventory_kick_selected);
	}

	public final Bitmap getInventoryRotation()
	{
		return sprite(R.drawable.inventory_rotation);
	}

	public final Bitmap getInventoryRotationDisabled()
	{
		return sprite(R.drawable.inventory_rotation_disabled);
	}

	public final Bitmap getInventoryRotationSelected()
	{
		return sprite(R.drawable.inventory_rotation_selected);
	}

	public final Bitmap getInventoryPush()
	{
		// Push and self destruct have only a normal and a selected picture, with no disabled one.
		return sprite(R.drawable.inventory_push);
	}

	public final Bitmap getInventoryPushSelected()
	{
		return sprite(R.drawable.inventory_push_selected);
	}

	public final Bitmap getInventorySelfDestruct()
	{
		return sprite(R.drawable.inventory_self_destruct);
	}

	public final Bitmap getInventorySelfDestructSelected()
	{
		return sprite(R.drawable.inventory_self_destruct_selected);
	}
}
