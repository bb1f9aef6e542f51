/*
 * A single no-argument action with no result, run through execute.
 */
package net.norvalix.bdtc.util;

public interface Step {
	void execute();
}
