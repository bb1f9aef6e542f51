package net.norvalix.bdtc.controller;

/**
 * Represents the application state.
 */
public enum State
{
	/**
	 * Values are listed in enum declaration order, so any code that relies on ordinal() depends on
	 * this order.
	 */
	FSS_LOGO, IC_LOGO, OF_LOGO,
	POSTER, MAIN_MENU, HELP, CREDITS, INTRO_STORY,
	GAME
}
