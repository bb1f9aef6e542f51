/*
 * Vertical position of a balloon hint, choosing which balloon layout is inflated.
 */
package net.norvalix.bdtc.hints;

public enum Align {

	TOP, CENTER, BOTTOM

}
