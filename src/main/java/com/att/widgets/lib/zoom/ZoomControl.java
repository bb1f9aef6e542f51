package com.att.widgets.lib.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.att.widgets.lib.Resources2;
import com.att.widgets.lib.zoom.slider.ZoomSlider;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * {@code ZoomControl} is a {@link RelativeLayout} containing a {@link ZoomSlider} and an {@link ImageView} containing a zoom button.  
 * When the button is clicked, the slider will be visible (and the zoom button won't be).  
 * After 4 seconds the slider is hidden again and the button becomes visible, moved next to the slider position.
 *  <pre>
 * {@code 
 * 		<com.att.widgets.lib.zoom.ZoomControl
 * 			android:id="@+id/zoomControl"
 * 			android:layout_width="50dp"
 * 			android:layout_height="200dp"
 * 			android:visibility="invisible"
 * 			/>
 * }
 * </pre>
 */
public class ZoomControl extends RelativeLayout {
	/**
	 * On screen buttons are displayed for displaying/hiding the slider 
	 */
	ImageView zoomButton;

	/**
	 * The zoom slider
	 */
	ZoomSlider slider;

	/**
	 * The zoom area
	 */
	ZoomView zoomView;

	HideTimer hideTimer;

	/** Guards cancelling the hide timer */
	final Lock lock = new ReentrantLock();

	/** 
	 * Standard constructor, called by the android framework
	 * @param context The Context object that this view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public ZoomControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflates straight into this layout, so the findViewById calls below find the children
		// directly.
		inflate(context, Resources2.Layouts.zoomControl, this); 

		slider = (ZoomSlider)findViewById(Resources2.Ids.zoomSlider);
		zoomView = (ZoomView)findViewById(Resources2.Ids.zoomView);
		zoomButton = (ImageView)findViewById(Resources2.Ids.zoomButton);
		// These listener fields are set during field initialisation, which runs before this
		// constructor body, so they are not null here.
		zoomButton.setOnClickListener(buttonClickListener);

		slider.setListener(sliderListener);
	}

	private OnClickListener buttonClickListener = new ZoomButtonListener(this);

	private ZoomSlider.Listener sliderListener = new ZoomSliderListener(this);

	/**
	 * Starts the hide timer unless one is already running.
	 */
	void startHideTimer() {
		// A second click while the timer is running does not start another timer; the first one
		// keeps its original four-second deadline.
		if(hideTimer==null){
			hideTimer = new HideTimer();
			hideTimer.start();
		}
	}

	/**
	 * Shows the slider and hides the zoom button, or hides the slider and shows the button next to the slider position.
	 */
	void showSlider(boolean show) {
		if(show){
			zoomButton.setVisibility(View.GONE);
			slider.setVisibility(View.VISIBLE);
		}else{
			zoomButton.setVisibility(View.VISIBLE);

			// Places the button at the slider thumb's vertical position, shifted down by half the
			// button height.
			int top = slider.getTop()+slider.getThumbOffset()+zoomButton.getHeight()/2;

			// Replaces any layout params from XML with wrap-content params that carry only this
			// top margin.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, top, 0, 0); 
			zoomButton.setLayoutParams(params); 

			slider.setVisibility(View.GONE);
		}
	}

	/**
	 * Interrupts and drops the running hide timer, if any.
	 */
	void cancelHideTimer() {
		// The timer thread takes the lock too when it clears hideTimer at its end.
		lock.lock();
		if(hideTimer!=null){
			hideTimer.interrupt();
			hideTimer = null;
		}
		lock.unlock();
	}

	/**
	 * Hides the slider when not being used by the user.  Expects to be cancelled 
	 * via {@link #interrupt()}.
	 */
	final class HideTimer extends Thread{

		boolean expired;

		/**
		 * Sleeps 4000 ms and then asks the UI thread to hide the slider. Interruption skips the
		 * hide. Nothing in this class sets expired to false, so the loop runs once.
		 */
		public final void run() {
			try{
				do{
					expired=true;
					Thread.sleep(4000L);
				} while(!expired);
				// post runs showSlider on the UI thread, because views must not be changed from
				// this thread.
				post(new Runnable(){

					public final void run() {
						showSlider(false);
					}

				});
			}catch (InterruptedException e){
			}
			// Runs after both a normal finish and an interrupt, so startHideTimer can start a new
			// timer later; a newer timer already in the field is kept.
			lock.lock();
			if(hideTimer==this){
				hideTimer = null;
			}
			lock.unlock();
		}
	};
}
