/*
 * Stand-in for the signed-in OpenFeint user (part of the gone OpenFeint service).
 */
package com.openfeint.api.resource;

public class CurrentUser extends User {

	public CurrentUser(String name) {
		super(name);
	}
}
