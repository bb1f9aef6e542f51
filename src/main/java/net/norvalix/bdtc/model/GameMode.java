/*
 * Two play modes, CLASSIC and ZEN; Options stores the selected one.
 */
package net.norvalix.bdtc.model;

public enum GameMode {
	CLASSIC, ZEN
}
