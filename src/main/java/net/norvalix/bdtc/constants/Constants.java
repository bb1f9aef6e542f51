package net.norvalix.bdtc.constants;

/**
 * Contains constants.
 */
public abstract class Constants
{
	/**
	 * Application name/label.
	 */
	public static final String label = null;

	/**
	 * Indicates whether the debug mode is enabled.
	 */
	public static boolean debugEnabled = false;

	/**
	 * Frames per second for each difficulty; the last entry is for bonus caves.
	 */
	public static final int[] framesPerSecond = new int[] { 16, 17, 18, 19, 20, 21 };
}
