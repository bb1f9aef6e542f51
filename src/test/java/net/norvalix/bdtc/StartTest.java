/*
 * Drives BDTC from launch under Robolectric through Host and checks three things: the main menu
 * and its quit confirmation, a hints setting that survives a rebuilt activity, and the menu laid
 * out again after a switch to landscape. Each test reaches the menu through start(), which waits
 * until the caption reads "Main Menu". tearDown closes whatever Host the test left open.
 */
package net.norvalix.bdtc;

import static net.norvalix.bdtc.Host.await;
import static net.norvalix.bdtc.Host.item;
import static net.norvalix.bdtc.Host.items;
import static net.norvalix.bdtc.Host.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.att.widgets.lib.button.SegmentedTextToggleButton;

import java.util.Arrays;

import net.norvalix.bdtc.model.Options;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start through BDTC as Robolectric builds it: logos, poster and main menu (G1, G2), a
 * setting kept when the activity is built again (G8), the menu in a second orientation (G17).
 * The start alone, printing each state: mvn -B test -Dtest=StartTest#startReachesMainMenu
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The running activity of the current test; a test that closes it midway sets it to null so
     * tearDown does not close it twice.
     */
    private Host host;

    @After
    public void tearDown() throws InterruptedException {
        if (null != host) {
            host.close();
        }
    }

    /**
     * Waiting for the caption keeps later item() clicks from landing on the logos or poster
     * instead of the main menu.
     */
    private void start() {
        host = Host.start();
        await(() -> "Main Menu".equals(text(R.id.menuCaption)));
    }

    private GridView grid() {
        return (GridView) Host.view(R.id.menuContainer);
    }

    /**
     * Each menu row is a LinearLayout whose second child is the segmented toggle; in Settings, row
     * 2 is the hints row.
     */
    private SegmentedTextToggleButton toggle(final int row) {
        return (SegmentedTextToggleButton) ((LinearLayout) item(row)).getChildAt(1);
    }

    @Test
    public void startReachesMainMenu() {
        start();
        assertEquals(View.VISIBLE, host.built.get().findViewById(R.id.menuFrame).getVisibility());
        // Six entries, so Quit is index 5 and the fourth entry is reported by items() as
        // "[image]".
        assertEquals(Arrays.asList("New Game", "Help", "Settings", "[image]", "About", "Quit"), items());

        // Quit asks first; Yes ends the activity.
        item(5).performClick();
        await(() -> "Please confirm".equals(text(R.id.menuCaption)));
        assertEquals(Arrays.asList("Yes", "No"), items());
        // Yes is entry 0 of the confirmation menu.
        item(0).performClick();
        await(() -> host.built.get().isFinishing());
    }

    @Test
    public void settingIsKeptWhenActivityIsBuiltAgain() throws InterruptedException {
        start();
        item(2).performClick();
        await(() -> "Settings".equals(text(R.id.menuCaption)));
        // A fresh start shows hints set to once.
        assertEquals(Options.HINTS_ONCE, toggle(2).getCheckedIndex());
        // hints: Never
        toggle(2).getChildAt(0).performClick();
        // The click reaches Options asynchronously, so the test waits on the stored value before
        // closing the activity.
        await(() -> Options.HINTS_NEVER == Options.getInstance().getHintsType());
        host.close();
        host = null;

        start();
        item(2).performClick();
        await(() -> "Settings".equals(text(R.id.menuCaption)));
        // The second activity reads back Never, so the choice outlived the first one.
        assertEquals(Options.HINTS_NEVER, toggle(2).getCheckedIndex());
    }

    @Test
    public void secondOrientationLaysMenuOutAgain() {
        start();
        final View background = host.built.get().findViewById(R.id.background);
        assertEquals(R.drawable.menu_background_portrait,
                shadowOf(background.getBackground()).getCreatedFromResId());
        // Kept so the relayout can be detected by the grid getting a different adapter instance.
        final ListAdapter before = grid().getAdapter();

        // Switches the resource qualifiers to landscape, delivers the configuration change, then
        // idles the main looper so posted work runs before the surface is resized.
        RuntimeEnvironment.setQualifiers("+land");
        host.built.configurationChange(host.built.get().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        Host.resizeSurface();
        await(() -> grid().getAdapter() != before);

        assertEquals(R.drawable.menu_background_landscape,
                shadowOf(background.getBackground()).getCreatedFromResId());
        // The landscape grid still holds all six entries.
        assertEquals(6, grid().getAdapter().getCount());
    }
}
