/*
 * Robolectric tests of WheelView, turned by calling WheelGestureListener's onScroll, onFling and
 * onDown directly with null events. The settle helper advances the shadow clock by 20 ms and runs
 * one main-looper task per frame, for as long as the wheel's scrolling flag is set. One test
 * checks drag arithmetic on a cyclic wheel and on a plain one. The other checks that a fling ends
 * snapped to an item, and that a touch halts a wheel while it is turning.
 */
package com.att.widgets.lib.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Wheel rules: drag, wrap or stop at the ends, fling and snap. */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    /**
     * JUnit creates one instance per test method, so each test gets a freshly set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private WheelView wheel(WheelAdapter adapter, boolean cyclic) {
        WheelView wheel = new WheelView(activity, null);
        wheel.setAdapter(adapter);
        wheel.setCyclic(cyclic);
        return wheel;
    }

    /** Runs the wheel's scroll steps frame by frame until it stops. */
    private static void settle(WheelView wheel) {
        // The cap is 1000 frames of 20 ms, or 20 s of clock time. A wheel that never stops then
        // fails the assertion below instead of looping forever.
        for (int i = 0; i < 1000 && wheel.scrolling; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(wheel.scrolling);
    }

    @Test
    public void cyclicWheelWrapsAndPlainWheelStopsAtItsEnds() {
        WheelView hours = wheel(new NumericWheelAdapter(1, 12), true);
        WheelGestureListener drag = new WheelGestureListener(hours);
        int height = hours.getItemHeight();
        // Dragging down by one item brings the previous one, here round from the first to the last.
        drag.onScroll(null, null, 0, -height);
        // Item 0 of the 1–12 adapter is "1". Dragging back one item height wraps round to index
        // 11, the last of the twelve.
        assertEquals(11, hours.getCurrentItem());
        drag.onScroll(null, null, 0, 2 * height);
        // From index 11, dragging forward two heights passes 0 and lands on index 1, so the wrap
        // works forwards too.
        assertEquals(1, hours.getCurrentItem());

        WheelView amPm = wheel(new StringArrayAdapter(TimePicker.amPmStrings), false);
        drag = new WheelGestureListener(amPm);
        drag.onScroll(null, null, 0, -height / 2);
        // The am/pm wheel is not cyclic. Dragging half an item before the first item leaves it on
        // item 0 with no partial offset left over.
        assertEquals(0, amPm.getCurrentItem());
        assertEquals(0, amPm.scrollOffset);
        drag.onScroll(null, null, 0, 5 * height);
        // Five heights forward on a two-item wheel stops at the last index, 1, again with a zero
        // offset.
        assertEquals(1, amPm.getCurrentItem());
        assertEquals(0, amPm.scrollOffset);
    }

    @Test
    public void flingTurnsTheWheelAndSnapsToAnItemUnlessTouched() {
        WheelView minutes = wheel(new NumericWheelAdapter(0, 59, "%02d"), true);
        WheelGestureListener gestures = new WheelGestureListener(minutes);
        // A third of an item's drag leaves a partial offset before the fling, so the zero offset
        // checked after settling shows that the snap cleared it.
        gestures.onScroll(null, null, 0, minutes.getItemHeight() / 3);
        gestures.onFling(null, null, 0, -1500);
        settle(minutes);
        assertTrue(minutes.getCurrentItem() > 1);
        assertEquals(0, minutes.scrollOffset);

        // A touch halts a turning wheel where it is.
        gestures.onFling(null, null, 0, 1500);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // One frame of the fling runs, so the wheel is still moving when the touch arrives.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(gestures.onDown(null));
        int item = minutes.getCurrentItem();
        int offset = minutes.scrollOffset;
        // Two seconds of idling would carry any fling on. The item and offset staying the same
        // show that onDown stopped the scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(item, minutes.getCurrentItem());
        assertEquals(offset, minutes.scrollOffset);
    }
}
