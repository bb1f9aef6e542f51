package com.att.widgets.lib.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Vector;

/**
 * {@code ZoomView} draws a zoomed and panned part of its bitmap, plus optional markers, and pans on touch.
 */
public class ZoomView extends ImageView {

	private ZoomState zoomState;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Rect srcRect = new Rect();   // This is the rect that we're going to zoom in on.
	private Rect dstRect = new Rect();   // This is the rect we're going to draw into.
	private float zoomLevel = 0f;
	private Vector markers;

	/** 
	 * Standard constructor, called by the android framework
	 * @param context The Context object that this view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private float getZoomFactor(){
		// Linear zoom: each level adds 5 %, so level 0 gives 1.0 and level 20 gives 2.0.
		return 1.0f+(zoomLevel * 0.05f);
	}

	/**
	 * Allows programmatic zoom level setting.  If an image has not been set, then this has no meaning and will be ignored.  
	 * 
	 * @param level The zoom level
	 */
	public final void setZoomLevel(final float level){
		// Without a bitmap the level is discarded, not stored, so it must be set again once a
		// bitmap exists.
		if(bitmap!=null){
			zoomLevel = level;
			// Assumes zoomState is already set whenever bitmap is set.
			zoomState.setScale(getZoomFactor());
			invalidate();
		}
	}

	private Bitmap bitmap;
	private float aspectRatio;

	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// A bitmap handed in after the layout needs its aspect ratio worked out here.
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	public final void setZoomState(ZoomState zoomState) {
		this.zoomState = zoomState;
		invalidate();
	}

	/**
	 * @param markers The ZoomMarkers to draw over the image.
	 */
	public final void setMarkers(Vector markers) {
		this.markers = markers;
		invalidate();
	}

	/**
	 * Overriding onDraw() and drawing the bitmap ourself rather than using the ImageView's automatic management of the image. 
	 */
	@Override
	protected void onDraw(Canvas canvas){

		// There must be an image and a zoom state set
		if(bitmap==null || zoomState==null){
			return;
		}

		// Define some limits so we don't pan the image to the point that it doesn't render correctly. 
		float minX, maxX, minY, maxY;

		// Determine the zoom w and h by taking the width of the component, times the mScale, times the image width(div the overall image width), 
		// and the same for height.
		float zoomX = this.getWidth()*zoomState.getScaledWidth(aspectRatio)/bitmap.getWidth()*bitmap.getWidth();
		minX = 0.5f - (zoomX-this.getWidth())/(zoomX*2);  // if less than this, we're at the left edge.
		maxX = (zoomX-this.getWidth())/(zoomX*2) + 0.5f;  // if more than this, we're at the right edge.
		// Worked example: view width 100 and zoomX 200 give minX 0.25 and maxX 0.75. The view
		// centre can then go from a quarter to three quarters of the image.
		if( minX > 0.5f || maxX < 0.5f ){
			// If we're zoomed out so far that the detail pane is bigger than the zoomed image, then disallow panning. Calibrate to "0.5".
			zoomState.setPanX(0.5f);   // lock it down
		}else if(zoomState.getPanX()<minX){
			// Beyond the left edge. Calibrate to the left edge value.
			zoomState.setPanX(minX);
		}else if(zoomState.getPanX()>maxX){
			// Beyond the right edge. Calibrate to the right edge value.
			zoomState.setPanX(maxX);
		}

		float zoomY = this.getHeight()*zoomState.getScaledHeight(aspectRatio)/bitmap.getHeight()*bitmap.getHeight();
		minY = 0.5f - (zoomY-this.getHeight())/(zoomY*2);  // if less than this, we're at the top edge.
		maxY = (zoomY-this.getHeight())/(zoomY*2) + 0.5f;  // if more than this, we're at the bottom edge.
		if( minY > 0.5f || maxY < 0.5f ){
			// If we're zoomed out so far that the detail pane is bigger than the zoomed image, then disallow panning. Calibrate to "0.5".
			zoomState.setPanY(0.5f);   // lock it down
		}else if(zoomState.getPanY()<minY){
			// Beyond the top edge. Calibrate to the top edge value.
			zoomState.setPanY(minY);
		}else if(zoomState.getPanY()>maxY){
			// Beyond the bottom edge. Calibrate to the bottom edge value.
			zoomState.setPanY(maxY);
		}

		final int viewWidth = getWidth();
		final int viewHeight = getHeight();
		final int bitmapWidth = bitmap.getWidth();
		final int bitmapHeight = bitmap.getHeight();

		// So, we want to zoom in based on the original image size.  The relationship between the sizes of the bitmap versus the ImageView 
		// is the image scaling factor.
		final float panFracWidth = zoomState.getPanX();
		final float panFracHeight = zoomState.getPanY();

		// Basically, we calculate where in the originating image (left/top), and the size of the sub-image to take.  All of this is based on 
		// the image scaling factor -- that is, how much we've zoomed into the image, based on its dims versus the ImageView's dims and the 
		// slider's zoom factor.
		final float scaleFactorWidth = zoomState.getScaledWidth(aspectRatio) * viewWidth / bitmapWidth;
		final float scaleFactorHeight = zoomState.getScaledHeight(aspectRatio) * viewHeight / bitmapHeight;

		// Now make the source rect for the rendering.
		srcRect.left = (int) (panFracWidth * bitmapWidth - viewWidth  / (scaleFactorWidth * 2));
		srcRect.top = (int) (panFracHeight * bitmapHeight - viewHeight / (scaleFactorHeight * 2));
		srcRect.right = (int) (srcRect.left + viewWidth / scaleFactorWidth);
		srcRect.bottom = (int) (srcRect.top + viewHeight / scaleFactorHeight);

		// And the destination rect for the rendering. 
		dstRect.left = 0;
		dstRect.top = 0;
		dstRect.right = viewWidth;
		dstRect.bottom = viewHeight;

		// Straighten paper if we dog-eared it on any one edge, by adjusting the target rectangle.
		if (srcRect.left < 0) {
			// Clipping the source moves the matching destination edge by the clipped pixels times
			// the scale, so the image is not stretched.
			dstRect.left += -srcRect.left*scaleFactorWidth;   // Straighten paper if we dog-eared it on the left edge.
			srcRect.left = 0;
		}
		if (srcRect.right > bitmapWidth) {
			dstRect.right -= (srcRect.right - bitmapWidth)*scaleFactorWidth;   // Straighten paper if we dog-eared it on the right edge.
			srcRect.right = bitmapWidth;
		}
		if (srcRect.top < 0) {
			dstRect.top += -srcRect.top*scaleFactorHeight;   // Straighten paper if we dog-eared it on the top edge.
			srcRect.top = 0;
		}
		if (srcRect.bottom > bitmapHeight) {
			dstRect.bottom -= (srcRect.bottom - bitmapHeight)*scaleFactorHeight;   // Straighten paper if we dog-eared it on the bottom edge.
			srcRect.bottom = bitmapHeight;
		}

		
		canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
		
		System.out.println("ZOOM X: "+scaleFactorWidth+" ZOOM Y: "+scaleFactorHeight+" panx: "+panFracWidth+" pany: "+panFracHeight);
		System.out.println("surce w: "+(srcRect.right-srcRect.left)+" h: "+(srcRect.bottom-srcRect.top));

		
		if(markers!=null){
			final float zoomedWidth = bitmapWidth*scaleFactorWidth;
			final float zoomedHeight = bitmapHeight*scaleFactorHeight;
			final float centerX = (float)viewWidth/2;
			final float centerY = (float)viewHeight/2;
			float markerX;
			float markerY;
			ZoomMarker tempMarker;
			for(int i=0;i<markers.size();i++){
				tempMarker = (ZoomMarker)markers.get(i);
				// The marker position is mapped to screen coordinates around the view centre,
				// shifted by the pan, and drawn with the marker bitmap centred on it.
				markerX = ((((float)tempMarker.x/(float)bitmapWidth)-0.5f)*zoomedWidth) // this calculates the position on the zoomed image
				+centerX  // this centers it into the background image
				+(0.5f-panFracWidth)*zoomedWidth  // this compensates for pan
				- (tempMarker.bitmap.getWidth()/2) // this compensates for the center of the bitmap rather than the corner
				;
				
				markerY = ((((float)tempMarker.y/(float)bitmapHeight)-0.5f)*zoomedHeight) // this calculates the position on the zoomed image
				+centerY   // this centers it into the background image
				+(0.5f-panFracHeight)*zoomedHeight  // this compensates for pan
				- (tempMarker.bitmap.getHeight()/2) // this compensates for the center of the bitmap rather than the corner
				;
				// If it's off the top, bottom, left, or right, don't bother drawing it.
				if(
						(markerX>=(0-tempMarker.bitmap.getWidth()))
						&& (markerY>=(0-tempMarker.bitmap.getHeight()))
						&& (markerX<=viewWidth)
						&& (markerY<=viewHeight)
					){
					canvas.drawBitmap(tempMarker.bitmap, markerX, markerY, null);
				}
			}
		}
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(this.bitmap!=null){
			// Image aspect ratio divided by view aspect ratio; 1 means they match. It is
			// recomputed on a size change and when setBitmap hands in a new bitmap.
			this.aspectRatio = ((float)bitmap.getWidth()/(float)bitmap.getHeight())/(this.getWidth()/((float)this.getHeight()));
		}
	}

	/**
	 * For handling pans
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Just get out as fast as possible if we don't have a bitmap with which to work.
		if(bitmap==null){ return true; }

		final int action = ev.getAction();
		// Account for the factor the image has been scaled by.
		float x = (ev.getX()/getZoomFactor()) * ((float)bitmap.getWidth()/(float)getWidth());
		float y = (ev.getY()/getZoomFactor()) * ((float)bitmap.getHeight() /(float) getHeight());

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = x;
			lastTouchY = y;
			break;
		case MotionEvent.ACTION_MOVE:

			// Dividing by the bitmap size turns the distance into a fraction of the image for
			// the pan values.
			float dx = (x - lastTouchX) / bitmap.getWidth();
			float dy = (y - lastTouchY) / bitmap.getHeight();

			// Pan the detail area by the dragged distance.
			zoomState.setPanX(zoomState.getPanX() - dx);
			zoomState.setPanY(zoomState.getPanY() - dy);

			// Ask for re-draw
			invalidate();

			lastTouchX = x;
			lastTouchY = y;
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		// Returns true even with no bitmap, so this view always consumes the touch stream.
		return true;
	}

	// The last touch x and y, for purposes of panning
	private float lastTouchX;
	private float lastTouchY;
	
	
}
