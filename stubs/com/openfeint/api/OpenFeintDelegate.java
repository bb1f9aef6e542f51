/*
 * Stand-in for OpenFeint's listener (part of the gone OpenFeint service); the game overrides the
 * calls it wants.
 */
package com.openfeint.api;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

public abstract class OpenFeintDelegate {

	public void onDashboardAppear() {
	}

	public void onDashboardDisappear() {
	}

	public void userLoggedIn(CurrentUser user) {
	}

	public void userLoggedOut(User user) {
	}
}
