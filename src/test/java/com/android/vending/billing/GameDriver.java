package com.android.vending.billing;

import java.util.function.BooleanSupplier;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.menu.Menu;
import net.norvalix.bdtc.menu.MenuListener;
import net.norvalix.bdtc.model.MenuItem;

/**
 * The game run to its main menu by Host, with the menu choices the tests here make.
 */
public final class GameDriver {
    public final Host host = Host.start();
    public final Object controller = BDTC.gameView.getController();

    /** Steps the game until done holds; false after two minutes. */
    public boolean until(BooleanSupplier done) {
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end;) {
            if (done.getAsBoolean()) {
                return true;
            }
            Host.step();
        }
        return done.getAsBoolean();
    }

    public void step(int frames) {
        for (int i = 0; i < frames; i++) {
            Host.step();
        }
    }

    public Object get(String name) {
        return Host.read(name);
    }

    public boolean showing(String menu) {
        return get(menu) != null && get(menu) == get("currentMenu");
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

    public void finish() throws InterruptedException {
        host.close();
    }
}
