package net.norvalix.bdtc.cavepacks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import java.io.EOFException;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.controller.GameController;
import net.norvalix.bdtc.controller.Logic;
import net.norvalix.bdtc.controller.SubState;
import net.norvalix.bdtc.model.Options;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the cave data rests on, read as the game reads it: GameController.startGame makes a
 * Logic for the chosen pack, cave and difficulty, and Logic.restartCave reads the cave through the
 * pack and RawResourceReader.
 */
@RunWith(RobolectricTestRunner.class)
public class CavePackDataTest {
    private GameController controller;
    private Resources resources;

    @Before
    public void createGame() {
        controller = Host.create();
        resources = controller.getActivity().getResources();
    }

    /** Starts the cave as Forward does in the mode/difficulty menu; the Logic it made. */
    private Logic start(CavePackSource pack, int caveNum, int difficulty) {
        // The Logic takes its difficulty from Options, so it is set before the cave starts.
        Options.getInstance().setDifficulty(difficulty);
        return Host.startCave(pack, caveNum);
    }

    /**
     * Each pack's file holds exactly getTotal() caves; every one starts (at the pack's hardest
     * difficulty, with time and diamonds to get), and a pack with five difficulties has caves of a
     * variant that carries five.
     */
    @Test
    public void eachPackStartsEveryCaveItsFileHolds() throws Exception {
        // The cave counts follow the order of BDTC.caveSets; adding or reordering a pack means
        // changing this list.
        int[] totals = {31, 17, 20, 20, 15};
        for (int p = 0; p < BDTC.caveSets.length; p++) {
            CavePackSource pack = BDTC.caveSets[p];
            assertEquals(totals[p], pack.getLabels(resources).length);
            for (int cave = 1; cave <= totals[p]; cave++) {
                String at = pack.getHexId() + " cave " + cave;
                // getStride() is the number of difficulties, so stride - 1 is the hardest.
                Logic logic = start(pack, cave, pack.getStride() - 1);
                assertEquals(at, SubState.UNCOVER, logic.getSubState());
                assertEquals(at, cave, logic.getCaveNum());
                assertTrue(at, logic.getCaveTime() > 0 && logic.getDiamondsRequired() > 0);
                // The first byte of a cave's raw data is its variant; only variant 5 and above
                // carries five difficulties.
                assertTrue(at, pack.getStride() < 5 || pack.readRawBytes(resources, cave - 1)[0] >= 5);
            }
            try {
                // Caves are read from index 0, so index totals[p] is one past the last cave and
                // must hit end of file.
                pack.readRawBytes(resources, totals[p]);
                fail(pack.getHexId() + " holds more caves than it reads");
            } catch (EOFException expected) {
                // the file ends after the last cave
            }
        }
    }

    /** A cave with no entry ends in startGame's catch: no cave is started. */
    @Test
    public void caveWithoutEntryIsNotStarted() {
        CavePackSource pack = BDTC.caveSets[0];
        // Pack 0 holds 31 caves, so cave 32 has no data.
        Logic logic = start(pack, 32, 0);
        // The cave number is still stored, but the cave never reaches UNCOVER.
        assertEquals(32, logic.getCaveNum());
        assertNotEquals(SubState.UNCOVER, logic.getSubState());
    }

    /** The difficulty picks its own time and diamonds; an old variant has three of each. */
    @Test
    public void difficultyPicksTimeAndDiamonds() {
        int[][] got = new int[2][5];
        for (int d = 0; d < 5; d++) {
            Logic logic = start(BDTC.caveSets[0], 1, d);
            got[0][d] = logic.getCaveTime();
            got[1][d] = logic.getDiamondsRequired();
        }
        // For cave 1 of pack 0, each step up in difficulty takes 12 time units off (153 down to
        // 105) and asks for one or two more diamonds.
        assertArrayEquals(new int[] {153, 141, 129, 117, 105}, got[0]);
        assertArrayEquals(new int[] {6, 7, 9, 10, 12}, got[1]);

        // Pack 1's variant carries three difficulties, so difficulty 2 is its hardest.
        Logic old = start(BDTC.caveSets[1], 2, 2);
        assertEquals(125, old.getCaveTime());
        assertEquals(5, old.getDiamondsRequired());
    }
}
