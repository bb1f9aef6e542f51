/*
 * Stand-in for an OpenFeint user (part of the gone OpenFeint service).
 */
package com.openfeint.api.resource;

public class User {

	public String name;

	public User(String name) {
		this.name = name;
	}
}
