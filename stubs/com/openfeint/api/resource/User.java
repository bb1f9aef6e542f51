/*
 * Stand-in for an OpenFeint user (part of the gone OpenFeint service); a is the user's name.
 */
package com.openfeint.api.resource;

public class User {

	public String a;

	public User(String name) {
		a = name;
	}
}
