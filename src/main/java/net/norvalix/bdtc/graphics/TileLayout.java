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
	private final Rect firstIconRect = new Rect();
	private final Rect secondIconRect = new Rect();
	private final Rect secondIconShadowRect = new Rect();
	private final Rect thirdIconRect = new Rect();
	private final Point firstPointPos = new Point();
	private final Point secondPointPos = new Point();
	private final Point thirdPointPos = new Point();
	private final Point fourthPointPos = new Point();
	private final Rect wheelRect = new Rect();
	private final Rect lampRect = new Rect();
	private final Rect counterRect = new Rect();

	private final Rect headerRect = new Rect();
	private final Rect hubRectA = new Rect();
	private final Rect hubRectB = new Rect();
	private final Rect hubRectC = new Rect();
	private final Rect footerRect = new Rect();
	private final Rect sideRect = new Rect();
	private final Rect sideRightRect = new Rect();
	private final Point centerPoint = new Point();
	private final Rect centerRect = new Rect();

	// Dependencies

	private int width;
	private int height;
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
	 * Places an icon on a circle around the canvas centre. Both the distance from the centre and
	 * the icon size scale with factor. The result is only meaningful after layout() has set
	 * radius, and it always uses the push icon's dimensions.
	 */
	private Rect computeRect(final double factor, final double offset)
	{
		// Adding π starts the angle at the bottom. For example, factor 0 with offset 0 gives
		// sin(π)=0 and -cos(π)=1, which is straight below the centre, although the distance is 0
		// in that case.
		double angle = Math.PI * factor + Math.PI + offset;

		int x = (int) (width / 2 + Math.sin(angle) * (radius * factor));
		int y = (int) (height / 2 - Math.cos(angle) * (radius * factor));

		Bitmap icon = assets.getInventoryPush();

		int w = (int) (icon.getWidth() * factor);
		int h = (int) (icon.getHeight() * factor);

		Rect rect = new Rect();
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
		// 5.235987755982988 equals 5π/3, which is 300 degrees.
		return computeRect(factor, 5.235987755982988);
	}

	/**
	 * Calculates dynamic positions based on fixed values.
	 */
	public final void layout()
	{
		// Screens with either side at least 1024 px use the 1280x800 reference grid. All others
		// use the 800x480 grid.
		boolean notSoLow = width >= 1024 || height >= 1024;
		boolean landscape = width > height;
		double xStep;
		double yStep;

		if (landscape)
		{
			Log.d("BDTC", "landscape: " + width + "x" + height);

			if (notSoLow)
			{
				// In landscape the steps are taken across the axes: x scales by the height and y
				// by the width, relative to a portrait reference. For example, 1280x800 gives
				// xStep 1.0 and yStep 1.0.
				xStep = height / 800.0;
				yStep = width / 1280.0;
			}
			else
			{
				xStep = height / 480.0;
				yStep = width / 800.0;
			}

			Bitmap hudBackground = assets.getHudBackground();

			// In landscape the banner is centred horizontally. In portrait it is offset 6 steps
			// from the left edge.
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

			topBannerRect.left = (int) Math.round(6.0 * xStep);
			topBannerRect.right = topBannerRect.left + hudBackground.getWidth();
			topBannerRect.top = 0;
			topBannerRect.bottom = topBannerRect.top + hudBackground.getHeight();
		}

		// First icon

		Bitmap hudHeart = assets.getHudHeart();

		// All banner offsets are relative to topBannerRect, so the banner must be positioned
		// first.
		firstIconRect.left = (int) Math.round((notSoLow ? 15 : 11) * xStep) + topBannerRect.left;
		firstIconRect.right = firstIconRect.left + hudHeart.getWidth();
		firstIconRect.top = (int) Math.round(3.0 * yStep);
		firstIconRect.bottom = firstIconRect.top + hudHeart.getHeight();

		// Second icon

		Bitmap hudDiamond = assets.getHudDiamond();

		secondIconRect.left = (int) Math.round((notSoLow ? 126 : 80) * xStep) + topBannerRect.left;
		secondIconRect.right = secondIconRect.left + hudDiamond.getWidth();
		secondIconRect.top = (int) Math.round(1.0 * yStep);
		secondIconRect.bottom = secondIconRect.top + hudDiamond.getHeight();

		// The shadow extends one eighth of the icon size on every side. For example, a 64 px icon
		// gives an 8 px margin.
		secondIconShadowRect.left = secondIconRect.left - hudDiamond.getWidth() / 8;
		secondIconShadowRect.right = secondIconRect.right + hudDiamond.getWidth() / 8;
		secondIconShadowRect.top = secondIconRect.top - hudDiamond.getHeight() / 8;
		secondIconShadowRect.bottom = secondIconRect.bottom + hudDiamond.getHeight() / 8;

		// Third icon

		Bitmap hudClock = assets.getHudClock();

		thirdIconRect.left = (int) Math.round((notSoLow ? 250 : 156) * xStep) + topBannerRect.left;
		thirdIconRect.right = thirdIconRect.left + hudClock.getWidth();
		thirdIconRect.top = (int) Math.round(1.0 * yStep);
		thirdIconRect.bottom = thirdIconRect.top + hudClock.getHeight();

		// Text positions in the top banner

		firstPointPos.x = (int) Math.round((notSoLow ? 122 : 80) * xStep) + topBannerRect.left;
		// All four text points share this baseline.
		firstPointPos.y = (int) Math.round((notSoLow ? 38 : 28) * yStep) + topBannerRect.top;

		secondPointPos.x = (int) Math.round((notSoLow ? 230 : 152) * xStep) + topBannerRect.left;
		secondPointPos.y = firstPointPos.y;

		thirdPointPos.x = (int) Math.round((notSoLow ? 346 : 227) * xStep) + topBannerRect.left;
		thirdPointPos.y = firstPointPos.y;

		fourthPointPos.x = (int) Math.round((notSoLow ? 476 : 313) * xStep) + topBannerRect.left;
		fourthPointPos.y = firstPointPos.y;

		// Wheel

		Bitmap pauseButton = assets.getPauseButton();

		wheelRect.right = width;
		wheelRect.left = wheelRect.right - pauseButton.getWidth();
		// The negative top shifts the wheel partly above the screen edge. For example, yStep 1.0
		// puts the top 12 px above it.
		wheelRect.top = (int) (-12.0 * yStep);
		wheelRect.bottom = wheelRect.top + pauseButton.getHeight();

		double x = wheelRect.left + (wheelRect.right - wheelRect.left) / 2.0;
		double y = wheelRect.top + (wheelRect.bottom - wheelRect.top) / 2.0;
		double r = pauseButton.getHeight() / 2.0;

		// A

		Bitmap iconBomb = assets.getIconBomb();

		// With y taken as centre minus cos, an angle of 3π/2 lands on the left of the wheel
		// centre, 5π/4 lands lower-left, and π lands straight below.
		double angle = 3 * Math.PI / 2;

		int otherX = (int) (x + Math.sin(angle) * r);
		int otherY = (int) (y - Math.cos(angle) * r);

		hubRectA.left = otherX - iconBomb.getWidth() / 2;
		hubRectA.right = hubRectA.left + iconBomb.getWidth();
		hubRectA.top = otherY - iconBomb.getHeight() / 2;
		hubRectA.bottom = hubRectA.top + iconBomb.getHeight();

		// B

		Bitmap iconHammer = assets.getIconHammer();

		angle = 5 * Math.PI / 4;

		otherX = (int) (x + Math.sin(angle) * r);
		otherY = (int) (y - Math.cos(angle) * r);

		hubRectB.left = otherX - iconHammer.getWidth() / 2;
		hubRectB.right = hubRectB.left + iconHammer.getWidth();
		hubRectB.top = otherY - iconHammer.getHeight() / 2;
		hubRectB.bottom = hubRectB.top + iconHammer.getHeight();

		// C

		angle = Math.PI;

		Bitmap iconRotation = assets.getIconRotation();

		otherX = (int) (x + Math.sin(angle) * r);
		otherY = (int) (y - Math.cos(angle) * r);

		hubRectC.left = otherX - iconRotation.getWidth() / 2;
		hubRectC.right = hubRectC.left + iconRotation.getWidth();
		hubRectC.top = otherY - iconRotation.getHeight() / 2;
		hubRectC.bottom = hubRectC.top + iconRotation.getHeight();

		// Lamp and counter

		Bitmap zoomMinus = assets.getZoomMinus();

		// The offsets are added to width and height, so before the zoom bitmaps' sizes are
		// subtracted, the counter sits beyond the bottom-right corner.
		counterRect.right = (int) (76.0 * xStep) + width;
		counterRect.left = counterRect.right - zoomMinus.getWidth();
		counterRect.bottom = (int) (30.0 * yStep) + height;
		counterRect.top = counterRect.bottom - zoomMinus.getHeight();

		Bitmap zoomPlus = assets.getZoomPlus();

		if (landscape)
		{
			// In landscape the lamp's right edge is counterRect.left shifted by the amount the
			// counter overhangs the width. In portrait the lamp is stacked directly above the
			// counter.
			lampRect.right = counterRect.left + counterRect.right - width;
			lampRect.left = lampRect.right - zoomPlus.getWidth();
			lampRect.top = counterRect.top;
			lampRect.bottom = counterRect.bottom;
		}
		else
		{
			lampRect.left = counterRect.left;
			lampRect.right = counterRect.right;
			lampRect.bottom = counterRect.top;
			lampRect.top = lampRect.bottom - zoomPlus.getHeight();
		}

		// Header rect

		Bitmap header = assets.getArrowUp();

		headerRect.left = (width - header.getWidth()) / 2;
		headerRect.right = headerRect.left + header.getWidth();
		headerRect.top = 0;
		headerRect.bottom = headerRect.top + header.getHeight();

		// Footer rect

		Bitmap footer = assets.getArrowDown();

		// The footer reuses the header's horizontal span, which assumes both arrows have the same
		// width.
		footerRect.left = headerRect.left;
		footerRect.right = headerRect.right;
		footerRect.bottom = height;
		footerRect.top = footerRect.bottom - footer.getHeight();

		// Side rects

		Bitmap side = assets.getArrowLeft();

		sideRect.left = 0;
		sideRect.right = sideRect.left + side.getWidth();
		sideRect.top = (height - side.getHeight()) / 2;
		sideRect.bottom = sideRect.top + side.getHeight();

		Bitmap sideRight = assets.getArrowRight();

		sideRightRect.right = width;
		sideRightRect.left = sideRightRect.right - sideRight.getWidth();
		// The right arrow copies the left arrow's vertical span, so its own height is ignored.
		sideRightRect.top = sideRect.top;
		sideRightRect.bottom = sideRect.bottom;

		// Tile selector

		radius = 100.0 * yStep;

		Bitmap inventoryBomb = assets.getInventoryBomb();

		centerPoint.x = inventoryBomb.getWidth() / 2;
		centerPoint.y = inventoryBomb.getHeight() - (int) (10.0 * yStep);
		// The fixed 6 px shift is not scaled by yStep.
		if (notSoLow)
			centerPoint.y += 6;

		// Wheel center

		int centerX = (wheelRect.right - wheelRect.left - inventoryBomb.getWidth()) / 2;
		// This is the inset that centres the inventory icon inside the wheel rect, relative to the
		// wheel's top-left corner.
		int centerY = (wheelRect.bottom - wheelRect.top - inventoryBomb.getHeight()) / 2;

		centerRect.left = centerX + wheelRect.left;
		centerRect.right = centerRect.left + inventoryBomb.getWidth();
		centerRect.top = centerY + wheelRect.top;
		centerRect.bottom = centerRect.top + inventoryBomb.getHeight();
	}

	public final Rect getTopBannerRect()
	{
		return topBannerRect;
	}

	public final Rect getFirstIconRect()
	{
		return firstIconRect;
	}

	public final Rect getSecondIconRect()
	{
		return secondIconRect;
	}

	public final Rect getSecondIconShadowRect()
	{
		return secondIconShadowRect;
	}

	public final Rect getThirdIconRect()
	{
		return thirdIconRect;
	}

	public final Point getFirstPointPos()
	{
		return firstPointPos;
	}

	public final Point getSecondPointPos()
	{
		return secondPointPos;
	}

	public final Point getThirdPointPos()
	{
		return thirdPointPos;
	}

	public final Point getFourthPointPos()
	{
		return fourthPointPos;
	}

	public final Rect getWheelRect()
	{
		return wheelRect;
	}

	public final Rect getLampRect()
	{
		return lampRect;
	}

	public final Rect getCounterRect()
	{
		return counterRect;
	}

	public final Rect getHubRectA()
	{
		return hubRectA;
	}

	public final Rect getHubRectB()
	{
		return hubRectB;
	}

	public final Rect getHubRectC()
	{
		return hubRectC;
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
