/*
 * Posted to the main thread's handler by GameController when the logo sequence ends. It
 * initializes OpenFeint with a callback object tied to the controller, signing in only if
 * automatic login is stored as on.
 */
package net.norvalix.bdtc.controller;

import android.util.Log;

import com.openfeint.api.OpenFeint;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.model.Options;

final class OpenFeintInitializer implements Runnable {

    final GameController gameController;

    OpenFeintInitializer(GameController controller) {
        gameController = controller;
    }

    @Override
    public final void run() {
        Log.d("BDTC", (new StringBuilder())
                .append("initializing OpenFeint, autoLogin=")
                .append(Options.getInstance().isOpenFeintAutoLogin()).toString());
        OpenFeintCallbacks openfeintcallbacks = new OpenFeintCallbacks(this);

        // Auto-login set by an earlier login signs in at once. Otherwise OpenFeint starts without
        // signing in.
        if (Options.getInstance().isOpenFeintAutoLogin()) {
            OpenFeint.initialize(gameController.context, BDTC.openFeintSettings,
                    openfeintcallbacks);
        } else {
            OpenFeint.initializeWithoutLoggingIn(gameController.context,
                    BDTC.openFeintSettings, openfeintcallbacks);
        }
    }
}
