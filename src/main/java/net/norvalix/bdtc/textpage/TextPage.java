/*
 * Shows a text screen: a caption plus a body that the inherited parse builds from an XML stream
 * into the activity's textContainer. Display work is posted to BDTC.handler rather than run
 * directly. show swaps backgrounds to match the screen shape, replaces the container's content,
 * shows an error label if parsing fails, and switches from the menu frame to the text page.
 * attachView keeps the page hidden until show runs.
 */
package net.norvalix.bdtc.textpage;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.layout.XmlLayoutBuilder;

public final class TextPage extends XmlLayoutBuilder {
	private TextView captionView;
	private String caption;
	private InputStream stream;
	
	// constructors
	
	public TextPage(Activity context, BitmapCache bitmapCache, String caption, InputStream stream, int contentId) {
		// Uses R.style.Text as the default style.
		this(context, bitmapCache, caption, stream, contentId, R.style.Text);
	}

	public TextPage(Activity context, BitmapCache bitmapCache, String caption, InputStream stream, int contentId, int stylableResId) {
		// Views are looked up in the activity's current content, so that layout must already be
		// set when this constructor runs.
		super((ViewGroup) context.findViewById(R.id.textContainer), bitmapCache, stylableResId);
		captionView = (TextView) context.findViewById(R.id.textCaption);
		this.caption = caption;
		this.stream = stream;
		setNavigationFlags(contentId);
	}

	// implementation
	
	public final void attachView() {
		BDTC.handler.post(new Runnable() {

			public final void run() {
				getContainer().getRootView().findViewById(R.id.textPage).setVisibility(View.GONE);
			}
		});
	}

	public final void onOrientationChanged(Configuration cfg) {
		Log.d("BDTC", "textPage.orientationChanged");
		applyOrientation(Configuration.ORIENTATION_LANDSCAPE == cfg.orientation);
	}

	public final void show() {
		BDTC.handler.post(new Runnable() {

			public final void run() {
				final long start = SystemClock.elapsedRealtime();

				final ViewGroup container = getContainer();
				final View rootView = container.getRootView();

				// Orientation here comes from comparing the root view's width and height, because
				// no Configuration is at hand. For example, 800 by 480 counts as landscape.
				applyOrientation(rootView.getWidth() > rootView.getHeight());
				updateButtons((ViewGroup) rootView);

				captionView.setText(caption);
				// Old content is removed before parsing so that the new body is not appended to
				// the previous one.
				container.removeAllViews();
				try {
					parse(stream);
				} catch (Exception e) {
					Log.e("BDTC", "error parsing xml", e);
					String msg = e.toString();
					// Clearing again drops any views the failed parse had already added, so only
					// the error label remains.
					container.removeAllViews();
					TextView errLabel = new TextView(container.getContext(), null, R.style.Text);
					errLabel.setText("error parsing xml:\n"+msg);
					container.addView(errLabel);
				}

				View pageContainer = container.getRootView().findViewById(R.id.textPage);
				pageContainer.setVisibility(View.VISIBLE);

				pageContainer.getRootView().findViewById(R.id.background).setVisibility(View.VISIBLE);
				pageContainer.getRootView().findViewById(R.id.menuFrame).setVisibility(View.GONE);

				final ScrollView sv = (ScrollView) container.getRootView().findViewById(R.id.textScroll);
				sv.setSmoothScrollingEnabled(true);
				// The scroll to the top is posted to the ScrollView so that it runs after the new
				// content has been laid out.
				sv.post(new Runnable() {

					public final void run() {
						sv.scrollTo(0, 0);
					}
				});

				Log.d("BDTC", "view parsed and created in "+(SystemClock.elapsedRealtime() - start)+" ms");
			}
		});
	}

	/**
	 * Returns the whole root view, not just the text container.
	 */
	public final View getView() {
		return getContainer().getRootView();
	}

	// private methods
	
	private void applyOrientation(boolean isLandscape) {
		// Catching Throwable means any failure while loading a background, including an Error, is
		// logged and not thrown. Each old drawable's callback and background are cleared, and a
		// collection is requested, before the next resource is set.
		try {
			ViewGroup cont = getContainer();
			View bg = cont.getRootView().findViewById(R.id.background);
			if (bg.getBackground() != null) {
				bg.getBackground().setCallback(null);
				bg.setBackgroundDrawable(null);
				System.gc();
			}
			bg.setBackgroundResource(isLandscape ? R.drawable.menu_background_landscape : R.drawable.menu_background_portrait);
			bg.invalidate();
			View box = cont.getRootView().findViewById(R.id.textBox);
			if (box.getBackground() != null) {
				box.getBackground().setCallback(null);
				box.setBackgroundDrawable(null);
				System.gc();
			}
			box.setBackgroundResource(isLandscape ? R.drawable.menu_box_landscape : R.drawable.menu_box_portrait);
			box.invalidate();
		} catch (Throwable th) {
			Log.e("BDTC", "error", th);
		}
	}

	public String toString() {
		return "TextPage[caption="+caption+"]";
	}
}
