/*
 * Stand-in for the OpenFeint service (sign-in, leaderboards and dashboard; the service is gone).
 * It keeps its state in this process: nobody is signed in until login is called (a test's own
 * call, standing for a player signing in), and the delegate hears of sign-in, sign-out and the
 * dashboard on the main thread. The network counts as connected once initialized.
 */
package com.openfeint.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

public class OpenFeint {

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static OpenFeintDelegate delegate;
	private static CurrentUser currentUser;

	public static void initialize(Context context, OpenFeintSettings settings,
			OpenFeintDelegate delegate) {
		// No account is remembered here, so logging in at start finds nobody to sign in.
		initializeWithoutLoggingIn(context, settings, delegate);
	}

	public static void initializeWithoutLoggingIn(Context context, OpenFeintSettings settings,
			OpenFeintDelegate delegate) {
		OpenFeint.delegate = delegate;
	}

	public static CurrentUser getCurrentUser() {
		return currentUser;
	}

	public static boolean isNetworkConnected() {
		return delegate != null;
	}

	public static OpenFeintDelegate getDelegate() {
		return delegate;
	}

	/**
	 * Signs in the player with the given name.
	 */
	public static void login(String name) {
		final CurrentUser user = new CurrentUser(name);
		currentUser = user;
		post(new Runnable() {
			@Override
			public void run() {
				delegate.userLoggedIn(user);
			}
		});
	}

	public static void logoutUser() {
		final User user = currentUser;
		currentUser = null;
		post(new Runnable() {
			@Override
			public void run() {
				delegate.userLoggedOut(user);
			}
		});
	}

	/**
	 * Runs r on the main thread, as the service's answers came; dropped while no delegate is set.
	 */
	public static void post(final Runnable r) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (delegate != null) {
					r.run();
				}
			}
		});
	}
}
