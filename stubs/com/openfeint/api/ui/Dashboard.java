/*
 * Stand-in for the OpenFeint dashboard screen (part of the gone OpenFeint service): opening it
 * tells the delegate it appeared; close (the player leaving it, a test's own call) tells the
 * delegate it disappeared.
 */
package com.openfeint.api.ui;

import com.openfeint.api.OpenFeint;

public class Dashboard {

	private static boolean open;
	private static String leaderboardId;

	public static void open() {
		openLeaderboard(null);
	}

	public static void openLeaderboard(final String id) {
		OpenFeint.post(new Runnable() {
			@Override
			public void run() {
				open = true;
				leaderboardId = id;
				OpenFeint.getDelegate().onDashboardAppear();
			}
		});
	}

	public static void close() {
		OpenFeint.post(new Runnable() {
			@Override
			public void run() {
				if (open) {
					open = false;
					OpenFeint.getDelegate().onDashboardDisappear();
				}
			}
		});
	}

	public static boolean isOpen() {
		return open;
	}

	/**
	 * The leaderboard shown, or null for the dashboard's front page.
	 */
	public static String getLeaderboardId() {
		return leaderboardId;
	}
}
