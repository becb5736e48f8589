/*
 * Checks the mode list and the level grid against the status of the level records, which the tests
 * set by reflection before opening those screens. Selection skips records with status 0, and
 * starting a level loads the levelConfigs entry at the chosen index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Array;

import org.junit.Test;

/** Choosing a mode and a level: locked ones are skipped, the chosen level is the one that loads. */
public class LevelSelectTest {
    /** Marks a level record as the progress record does: 0 locked, 1 open, 2 done under par. */
    private static void mark(GameHarness game, int record, int mark) throws Exception {
        GameHarness.setMember(Array.get(game.get("levelRecords"), record), "status", mark);
    }

    @Test
    public void theChosenLevelIsTheOneThatLoads() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        // With record 1 done and record 2 open, the grid starts on index 2. Two Lefts and two
        // Rights must come back to it.
        mark(game, 1, 2);
        mark(game, 2, 1);
        game.step(GameHarness.FIRE, 42);
        game.step(GameHarness.FIRE, 48);
        assertEquals(2, game.get("selectedIndex"));
        game.press(GameHarness.LEFT);
        game.press(GameHarness.LEFT);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        game.startLevel();
        assertEquals(2, game.get("levelIndex"));
        assertSame(Array.get(game.get("levelConfigs"), 2), game.get("levelConfig"));
    }

    @Test
    public void lockedModesAndLevelsAreSkipped() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        game.step(GameHarness.FIRE, 42);
        // With record 10 still locked, Down on the mode list keeps the first mode, and Right on
        // the grid stays on level 0.
        game.press(GameHarness.DOWN);
        assertEquals(0, game.get("selectedIndex"));
        game.step(GameHarness.FIRE, 48);
        game.press(GameHarness.RIGHT);
        assertEquals(0, game.get("selectedIndex"));
        assertEquals(0, game.get("levelIndex"));
        game.step(GameHarness.RIGHT_SOFT, 22);
        // Opening record 10 makes the second mode selectable, and its first level is record 10.
        mark(game, 10, 1);
        game.step(GameHarness.FIRE, 42);
        game.press(GameHarness.DOWN);
        assertEquals(1, game.get("selectedIndex"));
        game.step(GameHarness.FIRE, 48);
        game.startLevel();
        assertEquals(10, game.get("levelIndex"));
    }
}
