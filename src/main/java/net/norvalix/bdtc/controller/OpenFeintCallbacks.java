/*
 * Listens to OpenFeint events on behalf of the GameController reached through its
 * OpenFeintInitializer. Dashboard appear and disappear events set the controller's dashboardOpen
 * flag, which makes the game loop draw only the OpenFeint logo. Login and logout store whether
 * OpenFeint signs in automatically next time.
 */
package net.norvalix.bdtc.controller;

import android.util.Log;

import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

import net.norvalix.bdtc.model.Options;

final class OpenFeintCallbacks extends OpenFeintDelegate {

    final OpenFeintInitializer initializer;

    OpenFeintCallbacks(OpenFeintInitializer openFeintInitializer) {
        super();
        initializer = openFeintInitializer;
    }

    @Override
    public final void onDashboardAppear() {
        Log.d("BDTC", "dashboard appeared");
        super.onDashboardAppear();
        initializer.gameController.dashboardOpen = true;
    }

    @Override
    public final void onDashboardDisappear() {
        Log.d("BDTC", "dashboard disappeared");
        super.onDashboardDisappear();
        initializer.gameController.dashboardOpen = false;
        // When the dashboard closes over the main menu, the menu is rebuilt and shown, because
        // gameplayFinished hides the menu frame while scores are posted.
        if (State.MAIN_MENU.equals(initializer.gameController.state)) {
            initializer.gameController.buildMainMenu();
            initializer.gameController
                    .setMenu(initializer.gameController.mainMenu);
        }
    }

    @Override
    public final void userLoggedIn(CurrentUser currentuser) {
        Log.d("BDTC", "user logged in");
        super.userLoggedIn(currentuser);
        // A login turns automatic login on, and a logout turns it off, for the next
        // initialization.
        Options.getInstance().setOpenFeintAutoLogin(true);
    }

    @Override
    public final void userLoggedOut(User user) {
        Log.d("BDTC", "user logged out");
        super.userLoggedOut(user);
        Options.getInstance().setOpenFeintAutoLogin(false);
    }
}
