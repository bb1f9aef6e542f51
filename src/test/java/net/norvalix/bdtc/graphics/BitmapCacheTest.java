/*
 * Runs BitmapCache directly on the application's resources with native graphics. It checks three
 * things: sprites load one per loadNextBitmap call with a progress callback each, the HUD
 * rectangles fit 800x480 and 480x800 screens, and palettes recolour only the retro tiles.
 */
package net.norvalix.bdtc.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The sprite store: poster loading, the HUD layout it builds, retro palettes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCacheTest {

	/**
	 * Counts progress callbacks from the cache's loader.
	 */
	private int steps;
	private final BitmapCache cache = new BitmapCache(RuntimeEnvironment.getApplication().getResources(), () -> steps++);

	@Test
	public void loadsEverySpriteWithOneProgressStepEach() {
		int calls = 0;
		// Calls are counted until isLoaded turns true.
		while (!cache.isLoaded()) {
			cache.loadNextBitmap();
			calls++;
		}
		// One extra call after loading must add no callback, so both counts equal SPRITE_COUNT.
		cache.loadNextBitmap();
		assertEquals(BitmapCache.SPRITE_COUNT, calls);
		assertEquals(BitmapCache.SPRITE_COUNT, steps);

		// strips hold as many frames as Logic's drawing indexes
		final int tile = cache.getSpaceTileWidth();
		// Animation strips stack their frames vertically, so a 16-frame boulder strip is 16 tiles
		// high.
		assertEquals(16 * tile, cache.getBoulder(true).getHeight());
		assertEquals(16 * tile, cache.getExplosion(false).getHeight());
		assertEquals(16 * cache.getTileWidth(), cache.getTileDirt(false).getHeight());
		assertEquals(8 * tile, cache.getDiamond(false).getHeight());
		assertEquals(8 * cache.getRockfordHeight(), cache.getCaveCompleteImage().getHeight());
		// The arrow strip holds 8 square frames, each as high as the strip is wide.
		assertEquals(8 * cache.getArrow360().getWidth(), cache.getArrow360().getHeight());

		// After reset the cache must be loaded again.
		cache.reset();
		assertFalse(cache.isLoaded());
	}

	@Test
	public void hudLiesInsideLandscapeAndPortraitScreens() {
		// Landscape and then portrait, reusing the same cache.
		for (int[] size : new int[][] { { 800, 480 }, { 480, 800 } }) {
			cache.configureForSize(size[0], size[1]);
			final TileLayout l = cache.getScreenSize();
			final Rect screen = new Rect(0, 0, size[0], size[1]);
			final Rect banner = l.getTopBannerRect();
			for (Rect r : new Rect[] { banner, l.getHeartIconRect(), l.getDiamondIconRect(), l.getClockIconRect(),
					l.getBombIconRect(), l.getHammerIconRect(), l.getRotationIconRect(), l.getCenterRect() }) {
				assertTrue(r + " in " + screen, screen.contains(r));
			}
			for (Point p : new Point[] { l.getLivesPos(), l.getDiamondsPos(), l.getTimePos(),
					l.getScorePos() }) {
				// Rect.contains excludes the right and bottom edges, so testing p.x - 1 lets a
				// text position sit exactly on the banner's right edge.
				assertTrue(p + " on " + banner, banner.contains(p.x - 1, p.y));
			}
			assertFalse(Rect.intersects(banner, l.getWheelRect()));
			// the zoom buttons show in the top-left of their bitmaps
			final Rect zoomPlus = shown(l.getZoomPlusRect());
			final Rect zoomMinus = shown(l.getZoomMinusRect());
			assertTrue(zoomPlus + " " + zoomMinus, screen.contains(zoomPlus) && screen.contains(zoomMinus));
			assertFalse(Rect.intersects(zoomPlus, zoomMinus));
		}
	}

	/**
	 * Left half and top two thirds of the rectangle; a 90x60 rectangle gives a 45x40 region.
	 */
	private static Rect shown(final Rect r) {
		return new Rect(r.left, r.top, r.left + r.width() / 2, r.top + r.height() * 2 / 3);
	}

	@Test
	public void paletteRecoloursRetroTilesOnly() {
		// Four RGB triples; the first three set the colours that the boulder, dirt and brick wall
		// retro tiles must show.
		cache.applyPalette(new int[] { 255, 255, 255, 163, 110, 48, 84, 84, 84, 0, 0, 0 });
		assertColor(Color.rgb(255, 255, 255), cache.getBoulder(true));
		assertColor(Color.rgb(163, 110, 48), cache.getTileDirt(true));
		assertColor(Color.rgb(84, 84, 84), cache.getBrickWall(true));

		cache.applyPalette(new int[] { 120, 191, 78, 75, 61, 183, 193, 193, 193, 0, 0, 0 });
		assertColor(Color.rgb(120, 191, 78), cache.getBoulder(true));
		assertColor(Color.rgb(75, 61, 183), cache.getTileDirt(true));
		// The non-retro dirt keeps its own colour after the palette changes.
		assertColor(0xFF7A4A20, cache.getTileDirt(false));
	}

	private static void assertColor(final int expected, final Bitmap bitmap) {
		// Samples the pixel at (width/2, width/2), the centre of a square tile, then compares all
		// four bytes, alpha included, allowing a difference of 1.
		final int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getWidth() / 2);
		for (int shift = 0; shift < 32; shift += 8) {
			assertEquals(Integer.toHexString(actual), (expected >>> shift) & 255, (actual >>> shift) & 255, 1);
		}
	}
}
