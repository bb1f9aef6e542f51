/*
 * Computes pixel positions for the in-game HUD: the top banner with its heart, diamond and clock
 * icons and the text anchors for lives, diamonds, time and score, the action wheel with bomb,
 * hammer and rotation icons, the zoom buttons, the four edge arrows and the tile selector ring.
 * The constructor only stores the canvas size and the bitmap source; layout() must run before the
 * getters or rectAt methods give meaningful results, because it fills the rects and points in
 * place and sets the radius the ring uses. Bitmap sizes come from the cache, while offsets are
 * design-space numbers scaled by per-axis steps derived from the canvas size.
 */
package net.norvalix.bdtc.graphics;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

/**
 * Computes positions of HUD elements
 */
public final class TileLayout
{
	// Computed positions

	private final Rect topBannerRect = new Rect();
	/**
	 * These objects are created once and overwritten in place by each layout() call; before the
	 * first call all of them are zero.
	 */
	private final Rect heartIconRect = new Rect();
	private final Rect diamondIconRect = new Rect();
	private final Rect diamondIconShadowRect = new Rect();
	private final Rect clockIconRect = new Rect();
	private final Point livesPos = new Point();
	private final Point diamondsPos = new Point();
	private final Point timePos = new Point();
	private final Point scorePos = new Point();
	private final Rect wheelRect = new Rect();
	private final Rect zoomPlusRect = new Rect();
	private final Rect zoomMinusRect = new Rect();

	private final Rect headerRect = new Rect();
	private final Rect bombIconRect = new Rect();
	private final Rect hammerIconRect = new Rect();
	private final Rect rotationIconRect = new Rect();
	private final Rect footerRect = new Rect();
	private final Rect sideRect = new Rect();
	private final Rect sideRightRect = new Rect();
	private final Point centerPoint = new Point();
	private final Rect centerRect = new Rect();

	// Dependencies

	private int width;
	private int height;
	/**
	 * Every bitmap size in the layout is read from here, so the cache must hold loaded bitmaps
	 * whenever layout() or computeRect runs.
	 */
	private BitmapCache assets;

	// Internal state

	private double radius;

	/**
	 * @param w canvas width
	 * @param h canvas height
	 * @param assets assets
	 */
	public TileLayout(final int w, final int h, final BitmapCache assets)
	{
		width = w;
		height = h;
		this.assets = assets;
	}

	/**
	 * Places a tile on a circle around the canvas centre whose radius and angle both scale with
	 * factor; radius is zero until layout() has run, which would put every rect at the centre.
	 * With factor 1 and offset 0 the angle is 2π, sin is 0 and cos is 1, so the centre is
	 * (width/2, height/2 - radius), straight above the middle; with factor 0.5 the angle is 1.5π
	 * and the centre is (width/2 - radius/2, height/2).
	 */
	private Rect computeRect(final double factor, final double offset)
	{
		double angle = Math.PI * factor + Math.PI + offset;

		int x = (int) (width / 2 + Math.sin(angle) * (radius * factor));
		int y = (int) (height / 2 - Math.cos(angle) * (radius * factor));

		Bitmap icon = assets.getInventoryPush();

		// The rect is the inventory-push icon size scaled by factor, so every ring slot has the
		// same size whatever tile it shows.
		int w = (int) (icon.getWidth() * factor);
		int h = (int) (icon.getHeight() * factor);

		Rect rect = new Rect();
		// Integer halving centres the rect on (x, y); for an odd width of 5 the rect spans x - 2
		// to x + 3, so the extra pixel lands on the right.
		rect.left = x - w / 2;
		rect.right = rect.left + w;
		rect.top = y - h / 2;
		rect.bottom = rect.top + h;

		return rect;
	}

	/**
	 * @return canvas width
	 */
	public final int getWidth()
	{
		return width;
	}

	/**
	 * @return canvas height
	 */
	public final int getHeight()
	{
		return height;
	}

	/**
	 * Returns a rectangle for the given tile in tile selection menu.
	 * @param factor scale factor
	 * @return rect
	 */
	public final Rect rectAt0(final double factor)
	{
		return computeRect(factor, 0.0);
	}

	/**
	 * Returns a rectangle for the given tile in tile selection menu.
	 * @param factor scale factor
	 * @return rect
	 */
	public final Rect rectAt60(final double factor)
	{
		return computeRect(factor,  Math.PI / 3);
	}

	/**
	 * Returns a rectangle for the given tile in tile selection menu.
	 * @param factor scale factor
	 * @return rect
	 */
	public final Rect rectAt120(final double factor)
	{
		return computeRect(factor,  2 * Math.PI / 3);
	}

	/**
	 * Returns a rectangle for the given tile in tile selection menu.
	 * @param factor scale factor
	 * @return rect
	 */
	public final Rect rectAt180(final double factor)
	{
		return computeRect(factor,  Math.PI);
	}

	/**
	 * Returns a rectangle for the given tile in tile selection menu.
	 * @param factor scale factor
	 * @return rect
	 */
	public final Rect rectAt240(final double factor)
	{
		return computeRect(factor,  4 * Math.PI / 3);
	}

	/**
	 * Returns a rectangle for the given tile in tile selection menu.
	 * @param factor scale factor
	 * @return rect
	 */
	public final Rect rectAt300(final double factor)
	{
		return computeRect(factor, 5.235987755982988);
	}

	/**
	 * Calculates dynamic positions based on fixed values.
	 */
	public final void layout()
	{
		// Canvases with either side at least 1024 px use the larger design reference of 800 by
		// 1280 and larger fixed offsets; smaller ones use 480 by 800.
		boolean notSoLow = width >= 1024 || height >= 1024;
		boolean landscape = width > height;
		double xStep;
		double yStep;

		// In landscape the steps swap axes, dividing the short side (height) by the short
		// reference and the long side (width) by the long one, so offsets scale as in portrait;
		// the banner is centred horizontally.
		if (landscape)
		{
			Log.d("BDTC", "landscape: " + width + "x" + height);

			if (notSoLow)
			{
				xStep = height / 800.0;
				yStep = width / 1280.0;
			}
			else
			{
				xStep = height / 480.0;
				yStep = width / 800.0;
			}

			Bitmap hudBackground = assets.getHudBackground();

			topBannerRect.left = (width - hudBackground.getWidth()) / 2;
			topBannerRect.right = topBannerRect.left + hudBackground.getWidth();
			topBannerRect.top = 0;
			topBannerRect.bottom = topBannerRect.top + hudBackground.getHeight();
		}
		else
		{
			Log.d("BDTC", "portrait: " + width + "x" + height);

			if (notSoLow)
			{
				xStep = width / 800.0;
				yStep = height / 1280.0;
			}
			else
			{
				xStep = width / 480.0;
				yStep = height / 800.0;
			}

			Bitmap hudBackground = assets.getHudBackground();

			// In portrait the banner starts a scaled 6 px from the left edge instead of being
			// centred.
			topBannerRect.left = (int) Math.round(6.0 * xStep);
			topBannerRect.right = topBannerRect.left + hudBackground.getWidth();
			topBannerRect.top = 0;
			topBannerRect.bottom = topBannerRect.top + hudBackground.getHeight();
		}

		// Heart icon

		Bitmap hudHeart = assets.getHudHeart();

		// Example: a 720 by 1280 portrait canvas counts as notSoLow, so xStep is 0.9 and yStep is
		// 1.0; the banner left is round(5.4) = 5 and the heart left is round(13.5) = 14 plus 5,
		// giving 19, with its top at 3.
		heartIconRect.left = (int) Math.round((notSoLow ? 15 : 11) * xStep) + topBannerRect.left;
		heartIconRect.right = heartIconRect.left + hudHeart.getWidth();
		heartIconRect.top = (int) Math.round(3.0 * yStep);
		heartIconRect.bottom = heartIconRect.top + hudHeart.getHeight();

		// Diamond icon

		Bitmap hudDiamond = assets.getHudDiamond();

		diamondIconRect.left = (int) Math.round((notSoLow ? 126 : 80) * xStep) + topBannerRect.left;
		diamondIconRect.right = diamondIconRect.left + hudDiamond.getWidth();
		diamondIconRect.top = (int) Math.round(1.0 * yStep);
		diamondIconRect.bottom = diamondIconRect.top + hudDiamond.getHeight();

		// The shadow rect grows the diamond icon by an eighth of its size on each side; a 40 px
		// icon gets 5 px on every edge, 50 px across.
		diamondIconShadowRect.left = diamondIconRect.left - hudDiamond.getWidth() / 8;
		diamondIconShadowRect.right = diamondIconRect.right + hudDiamond.getWidth() / 8;
		diamondIconShadowRect.top = diamondIconRect.top - hudDiamond.getHeight() / 8;
		diamondIconShadowRect.bottom = diamondIconRect.bottom + hudDiamond.getHeight() / 8;

		// Clock icon

		Bitmap hudClock = assets.getHudClock();

		clockIconRect.left = (int) Math.round((notSoLow ? 250 : 156) * xStep) + topBannerRect.left;
		clockIconRect.right = clockIconRect.left + hudClock.getWidth();
		clockIconRect.top = (int) Math.round(1.0 * yStep);
		clockIconRect.bottom = clockIconRect.top + hudClock.getHeight();

		// Text positions in the top banner

		livesPos.x = (int) Math.round((notSoLow ? 122 : 80) * xStep) + topBannerRect.left;
		// All four text anchors share this baseline y; only their x values differ.
		livesPos.y = (int) Math.round((notSoLow ? 38 : 28) * yStep) + topBannerRect.top;

		diamondsPos.x = (int) Math.round((notSoLow ? 230 : 152) * xStep) + topBannerRect.left;
		diamondsPos.y = livesPos.y;

		timePos.x = (int) Math.round((notSoLow ? 346 : 227) * xStep) + topBannerRect.left;
		timePos.y = livesPos.y;

		scorePos.x = (int) Math.round((notSoLow ? 476 : 313) * xStep) + topBannerRect.left;
		scorePos.y = livesPos.y;

		// Wheel

		Bitmap pauseButton = assets.getPauseButton();

		wheelRect.right = width;
		wheelRect.left = wheelRect.right - pauseButton.getWidth();
		// The wheel is right-aligned and starts a scaled 12 px above the top edge, so its upper
		// part lies off screen; the int cast truncates toward zero.
		wheelRect.top = (int) (-12.0 * yStep);
		wheelRect.bottom = wheelRect.top + pauseButton.getHeight();

		// (x, y) is the wheel's centre and r half the pause button's height; the three inventory
		// icons are centred on this circle.
		double x = wheelRect.left + (wheelRect.right - wheelRect.left) / 2.0;
		double y = wheelRect.top + (wheelRect.bottom - wheelRect.top) / 2.0;
		double r = pauseButton.getHeight() / 2.0;

		// Bomb icon

		Bitmap iconBomb = assets.getIconBomb();

		double angle = 3 * Math.PI / 2;

		// Canvas y grows downward, so y - cos(angle)·r with angle 3π/2 (sin -1, cos 0) puts the
		// bomb at (x - r, y), left of the centre.
		int otherX = (int) (x + Math.sin(angle) * r);
		int otherY = (int) (y - Math.cos(angle) * r);

		bombIconRect.left = otherX - iconBomb.getWidth() / 2;
		bombIconRect.right = bombIconRect.left + iconBomb.getWidth();
		bombIconRect.top = otherY - iconBomb.getHeight() / 2;
		bombIconRect.bottom = bombIconRect.top + iconBomb.getHeight();

		// Hammer icon

		Bitmap iconHammer = assets.getIconHammer();

		angle = 5 * Math.PI / 4;

		// At 5π/4 sin and cos are both about -0.707, so the hammer sits down-left at about (x -
		// 0.707r, y + 0.707r).
		otherX = (int) (x + Math.sin(angle) * r);
		otherY = (int) (y - Math.cos(angle) * r);

		hammerIconRect.left = otherX - iconHammer.getWidth() / 2;
		hammerIconRect.right = hammerIconRect.left + iconHammer.getWidth();
		hammerIconRect.top = otherY - iconHammer.getHeight() / 2;
		hammerIconRect.bottom = hammerIconRect.top + iconHammer.getHeight();

		// Rotation icon

		angle = Math.PI;

		Bitmap iconRotation = assets.getIconRotation();

		// At π sin is near 0 and cos is -1, so the rotation icon sits at (x, y + r), straight
		// below the centre.
		otherX = (int) (x + Math.sin(angle) * r);
		otherY = (int) (y - Math.cos(angle) * r);

		rotationIconRect.left = otherX - iconRotation.getWidth() / 2;
		rotationIconRect.right = rotationIconRect.left + iconRotation.getWidth();
		rotationIconRect.top = otherY - iconRotation.getHeight() / 2;
		rotationIconRect.bottom = rotationIconRect.top + iconRotation.getHeight();

		// Zoom buttons

		Bitmap zoomMinus = assets.getZoomMinus();

		// The offsets are added to width and height, so before the zoom bitmaps' sizes are
		// subtracted, the zoom-minus button sits beyond the bottom-right corner.
		zoomMinusRect.right = (int) (76.0 * xStep) + width;
		zoomMinusRect.left = zoomMinusRect.right - zoomMinus.getWidth();
		zoomMinusRect.bottom = (int) (30.0 * yStep) + height;
		zoomMinusRect.top = zoomMinusRect.bottom - zoomMinus.getHeight();

		Bitmap zoomPlus = assets.getZoomPlus();

		if (landscape)
		{
			// In landscape the zoom-plus right edge is zoomMinusRect.left shifted by the amount the
			// zoom-minus button overhangs the width. In portrait zoom-plus is stacked directly above
			// zoom-minus.
			zoomPlusRect.right = zoomMinusRect.left + zoomMinusRect.right - width;
			zoomPlusRect.left = zoomPlusRect.right - zoomPlus.getWidth();
			zoomPlusRect.top = zoomMinusRect.top;
			zoomPlusRect.bottom = zoomMinusRect.bottom;
		}
		else
		{
			zoomPlusRect.left = zoomMinusRect.left;
			zoomPlusRect.right = zoomMinusRect.right;
			zoomPlusRect.bottom = zoomMinusRect.top;
			zoomPlusRect.top = zoomPlusRect.bottom - zoomPlus.getHeight();
		}

		// Header rect

		Bitmap header = assets.getArrowUp();

		// Header and footer arrows are centred horizontally on the top and bottom edges.
		headerRect.left = (width - header.getWidth()) / 2;
		headerRect.right = headerRect.left + header.getWidth();
		headerRect.top = 0;
		headerRect.bottom = headerRect.top + header.getHeight();

		// Footer rect

		Bitmap footer = assets.getArrowDown();

		// The footer takes the header's horizontal span rather than its own bitmap width.
		footerRect.left = headerRect.left;
		footerRect.right = headerRect.right;
		footerRect.bottom = height;
		footerRect.top = footerRect.bottom - footer.getHeight();

		// Side rects

		Bitmap side = assets.getArrowLeft();

		sideRect.left = 0;
		sideRect.right = sideRect.left + side.getWidth();
		// Left and right arrows are centred vertically; the right one reuses the left one's top
		// and bottom.
		sideRect.top = (height - side.getHeight()) / 2;
		sideRect.bottom = sideRect.top + side.getHeight();

		Bitmap sideRight = assets.getArrowRight();

		sideRightRect.right = width;
		sideRightRect.left = sideRightRect.right - sideRight.getWidth();
		sideRightRect.top = sideRect.top;
		sideRightRect.bottom = sideRect.bottom;

		// Tile selector

		radius = 100.0 * yStep;

		// The ring radius set just above is 100 design px scaled by yStep, for example 100 px on a
		// 720 by 1280 portrait canvas.
		Bitmap inventoryBomb = assets.getInventoryBomb();

		centerPoint.x = inventoryBomb.getWidth() / 2;
		// centerPoint is relative to the inventory bomb bitmap, not the canvas: its horizontal
		// middle, and 10 scaled px above its bottom, moved 6 px back down on larger canvases.
		centerPoint.y = inventoryBomb.getHeight() - (int) (10.0 * yStep);
		if (notSoLow)
			centerPoint.y += 6;

		// Wheel center

		int centerX = (wheelRect.right - wheelRect.left - inventoryBomb.getWidth()) / 2;
		int centerY = (wheelRect.bottom - wheelRect.top - inventoryBomb.getHeight()) / 2;

		// centerRect centres a bomb-sized box inside the wheel rect; integer halving of the
		// leftover space puts any odd pixel on the right or bottom side.
		centerRect.left = centerX + wheelRect.left;
		centerRect.right = centerRect.left + inventoryBomb.getWidth();
		centerRect.top = centerY + wheelRect.top;
		centerRect.bottom = centerRect.top + inventoryBomb.getHeight();
	}

	/**
	 * Each getter returns the field itself rather than a copy, so a held reference reflects later
	 * layout() calls and a change made by a caller alters the shared layout.
	 */
	public final Rect getTopBannerRect()
	{
		return topBannerRect;
	}

	public final Rect getHeartIconRect()
	{
		return heartIconRect;
	}

	public final Rect getDiamondIconRect()
	{
		return diamondIconRect;
	}

	public final Rect getDiamondIconShadowRect()
	{
		return diamondIconShadowRect;
	}

	public final Rect getClockIconRect()
	{
		return clockIconRect;
	}

	public final Point getLivesPos()
	{
		return livesPos;
	}

	public final Point getDiamondsPos()
	{
		return diamondsPos;
	}

	public final Point getTimePos()
	{
		return timePos;
	}

	public final Point getScorePos()
	{
		return scorePos;
	}

	public final Rect getWheelRect()
	{
		return wheelRect;
	}

	public final Rect getZoomPlusRect()
	{
		return zoomPlusRect;
	}

	public final Rect getZoomMinusRect()
	{
		return zoomMinusRect;
	}

	public final Rect getBombIconRect()
	{
		return bombIconRect;
	}

	public final Rect getHammerIconRect()
	{
		return hammerIconRect;
	}

	public final Rect getRotationIconRect()
	{
		return rotationIconRect;
	}

	public final Point getCenterPoint()
	{
		return centerPoint;
	}

	public final Rect getCenterRect()
	{
		return centerRect;
	}
}
