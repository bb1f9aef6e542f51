/*
 * Keeps an ordered list of menu items with a caption and optional page text, and shows them in
 * views that are looked up once, in the constructor, from the activity's layout. layoutMenu and
 * hide don't change views directly; each posts a runnable to BDTC.handler, so the change happens
 * later, when that handler runs it. When the layout runnable runs, it builds a MenuAdapter from
 * the items present at that moment, so items added afterwards appear only after another layoutMenu
 * call. onOrientationChanged swaps the orientation backgrounds at once and then posts a new
 * layout.
 */
package net.norvalix.bdtc.menu;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.controller.Controller;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.model.MenuItem;
import net.norvalix.bdtc.view.ButtonNavigator;

public final class Menu extends ButtonNavigator {

    /**
     * Order matters: an item's index here is its position in the grid, and duplicates are kept.
     */
    private final List menuItems = new ArrayList();

    private String caption;

    private MenuListener listener;

    /**
     * Used only in onOrientationChanged.
     */
    private Controller controller;

    private ViewGroup frameView;

    private TextView captionView;

    private GridView containerView;

    /**
     * Optional page text; null hides the text view at the next layout.
     */
    private String text;

    public Menu(Activity activity, String caption, int navigationFlags,
            MenuListener listener, Controller controller) {
        this.caption = caption;
        this.listener = listener;
        this.controller = controller;
        setNavigationFlags(navigationFlags);

        // The activity must already show a layout that contains menuFrame; otherwise findViewById
        // gives null and the next line throws.
        frameView = (ViewGroup) activity
                .findViewById(R.id.menuFrame);
        captionView = (TextView) frameView.findViewById(R.id.menuCaption);
        containerView = (GridView) frameView
                .findViewById(R.id.menuContainer);
    }

    public final MenuItem getMenuItem(int index) {
        // Throws for an index outside 0 to getMenuItemCount() - 1.
        return (MenuItem) menuItems.get(index);
    }

    public final void hide() {
        // Captured in a final local so the posted runnable can use it after hide returns.
        final ViewGroup f = frameView;

        // Hides both the frame and the root-level background, the same two views that layoutMenu
        // makes visible.
        BDTC.handler.post(new Runnable() {
            public final void run() {
                f.setVisibility(View.GONE);
                f.getRootView().findViewById(R.id.background).setVisibility(View.GONE);
            }
        });
    }

    public final void onOrientationChanged(Configuration newConfig) {
        Log.d("BDTC", "menu.orientationChanged");
        // The logged time covers only the background swap and the posting below, not the posted
        // layout itself.
        long t = SystemClock.elapsedRealtime();

        boolean landscape = (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation);
        // Backgrounds are swapped now from the new configuration; the posted layout applies them
        // again, judged from the root view's size.
        applyOrientationBackgrounds(landscape);

        // The return value is not used, so this call only has whatever side effect getCavePack
        // has.
        controller.getCavePack();
        layoutMenu();

        Log.d("BDTC", "orientation changed in " + (SystemClock.elapsedRealtime() - t) + " ms");
    }

    /**
     * Runs the same steps for the root background and then the menuBox: detach the old drawable's
     * callback so it no longer refers to the view, clear it, request a collection, then set the
     * drawable for the orientation. Any Throwable, including errors such as OutOfMemoryError, is
     * only logged, so a failure on the first view leaves the box background unchanged.
     */
    private void applyOrientationBackgrounds(boolean landscape) {
        try {
            View frameBackground = frameView.getRootView().findViewById(R.id.background);

            if (null != frameBackground.getBackground()) {
                frameBackground.getBackground().setCallback(null);
                frameBackground.setBackgroundDrawable(null);
                System.gc();
            }

            frameBackground.setBackgroundResource(landscape ? R.drawable.menu_background_landscape
                    : R.drawable.menu_background_portrait);
            frameBackground.invalidate();

            View menu = frameView.findViewById(R.id.menuBox);

            if (null != menu.getBackground()) {
                menu.getBackground().setCallback(null);
                menu.setBackgroundDrawable(null);
                System.gc();
            }

            menu.setBackgroundResource(landscape ? R.drawable.menu_box_landscape
                    : R.drawable.menu_box_portrait);
            menu.invalidate();
        } catch (Throwable t) {
            Log.e("BDTC", "error", t);
        }
    }

    public final void setText(String text) {
        // Takes effect only at the next layoutMenu.
        this.text = text;
    }

    public final void addMenuItem(MenuItem menuItem) {
        // Appends without checks; the item takes the next index.
        menuItems.add(menuItem);
    }

    public final int indexOfMenuItem(MenuItem menuItem) {
        // First match by equals, or -1 if the item is absent.
        return menuItems.indexOf(menuItem);
    }

    public final void layoutMenu() {
        // Inside the Runnable, this means the runnable, so the menu is captured here for the
        // adapter.
        final Menu menu = this;

        BDTC.handler.post(
                new Runnable() {

            public final void run() {
                Log.d("BDTC", "menu layout runnable started");
                long t = SystemClock.elapsedRealtime();

                // Orientation comes from the root view's size: width greater than height is
                // landscape, so a square view, or one not yet measured (0 by 0), counts as
                // portrait.
                final View rootView = containerView.getRootView();

                // setup background for the current orientation
                applyOrientationBackgrounds(rootView.getWidth() > rootView.getHeight());

                captionView.setText(caption);

                // menu page text
                TextView textPage = (TextView) rootView.findViewById(R.id.menuText);

                if (null == text) {
                    textPage.setText("");
                    textPage.setVisibility(View.GONE);
                } else {
                    textPage.setText(text);
                    textPage.setVisibility(View.VISIBLE);
                }

                Resources r = containerView.getResources();

                // The two drawable widths become the adapter's column widths: the first for cave
                // pack entries, the second for cave entries.
                int imgWidth = BitmapCache.getResourceWidth(r, R.drawable.cavepack_bdme2_default);
                int lockedWidth = BitmapCache.getResourceWidth(r, R.drawable.cave_locked);
                MenuAdapter menuAdapter = new MenuAdapter(menu, listener, imgWidth, lockedWidth,
                        containerView);
                // A new adapter replaces the old one on each layout, so every item view is
                // rebuilt.
                containerView.setAdapter(menuAdapter);

                frameView.setVisibility(View.VISIBLE);
                View frameRootView = frameView.getRootView();
                frameRootView.findViewById(R.id.background).setVisibility(View.VISIBLE);

                updateButtons((ViewGroup) frameRootView); // make sure button visibility is applied

                frameRootView.findViewById(R.id.textPage).setVisibility(View.GONE); // hide text page

                t = SystemClock.elapsedRealtime() - t;
                Log.d("BDTC", "menu layout completed in " + t + " ms");
                Log.d("BDTC", "menu items: " + menuAdapter.getCount());
            }
        });

        // Logged when posting returns; the runnable may not have run yet.
        Log.d("BDTC", "menu layout runnable posted");
    }

    public final int getMenuItemCount() {
        return menuItems.size();
    }

    public final String getCaption() {
        return caption;
    }

    public final String toString() {
        return "Menu(caption=" + caption 
                + ", listener=" + listener 
                + ", frameView=" + frameView
                + ", captionView=" + captionView
                + ", containerView=" + containerView
                + ", menuItems=" + ((null == menuItems) ? null : menuItems.toString())
                + ", text=" + text + ")";
    }
}
