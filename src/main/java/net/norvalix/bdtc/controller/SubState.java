package net.norvalix.bdtc.controller;

/**
 * Represents the game state.
 */
public enum SubState
{
	/**
	 * Game sub-states, used through setSubState while the application state is GAME.
	 */
	UNCOVER, BIRTH, GAMEPLAY, COVER, PAUSED_MENU, AFTERCAVE, OUTRO_STORY,
	/**
	 * Used to indicate that user should unlock some cave packs before
	 * playing in Zen mode.
	 */
	ZEN_NEEDS_UNLOCKS,
}
