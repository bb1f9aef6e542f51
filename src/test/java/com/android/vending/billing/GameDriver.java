package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.menu.Menu;
import net.norvalix.bdtc.menu.MenuListener;
import net.norvalix.bdtc.model.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the host for the game: builds BDTC, hands the surface a size, moves the clock in 20 ms
 * steps while the worker thread ticks, and runs the main looper. Reads the controller's fields.
 */
public final class GameDriver {
    public final ActivityController<BDTC> activity = Robolectric.buildActivity(BDTC.class).setup();
    public final Object controller = BDTC.gameView.getController();

    public GameDriver() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(BDTC.gameView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
        }
    }

    /** Steps the clock until done holds; false after about 60 s of game time. */
    public boolean until(BooleanSupplier done) {
        for (int i = 0; i < 3000; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            step(20);
        }
        return done.getAsBoolean();
    }

    public void step(long ms) {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public Object get(String name) {
        try {
            Field f = controller.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(controller);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public boolean showing(String menu) {
        return get(menu) != null && get(menu) == get("currentMenu");
    }

    public void toMainMenu() {
        if (!until(() -> "MAIN_MENU".equals(String.valueOf(get("state"))) && showing("mainMenu"))) {
            throw new AssertionError("no main menu, state " + get("state"));
        }
    }

    /** Chooses the item with this id in the menu showing, as its click does. */
    public void choose(int id) {
        Menu menu = (Menu) get("currentMenu");
        for (int i = 0; i < menu.getMenuItemCount(); i++) {
            MenuItem item = menu.getMenuItem(i);
            if (item.getId() == id) {
                ((MenuListener) controller).onMenuItemClicked(menu, item);
                return;
            }
        }
        throw new AssertionError("no item " + id + " in " + menu);
    }

    public void finish() {
        activity.pause().stop().destroy();
    }
}
