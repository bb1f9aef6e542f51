/*
 * Anything a hint page can draw; hintFrame is the animation counter HintPage passes in.
 */
package net.norvalix.bdtc.hints;

import android.graphics.Canvas;

import net.norvalix.bdtc.controller.Logic;

public interface Hint {

	void draw(Canvas canvas, Logic logic, int hintFrame);

}
