/*
 * Checks that each one-time hint opens on screen 57 only the first time its event happens. These
 * events are the start of the first level and the clearing of a special ball of type 4, while type
 * 6 is checked for its own track mode and hint screen. The record stores live in one temporary
 * folder for the whole class, so progress carries over between reboots. Tests run in name order,
 * so the test whose name starts with z runs after the others have written their records.
 * clearSpecialBall calls Game's setPowerUp and popBall directly while paused, instead of waiting
 * for a real match.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One-time hints: at level start and when a special ball is cleared; screen 57 shows each once. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HintsTest {
    @BeforeClass
    public static void keepRecords() throws Exception {
        // keepRecordsIn must run before the first boot of the class, because the emulator reads
        // user.home only once.
        File home = Files.createTempDirectory("hints").toFile();
        home.deleteOnExit();
        GameHarness.keepRecordsIn(home);
    }

    private static GameHarness toFirstLevel(GameHarness game) throws Exception {
        game.step(GameHarness.FIRE, 42);
        game.step(GameHarness.FIRE, 48);
        // the level's first frames may open a hint at once, so the caller waits for 57 or state 5
        game.press(GameHarness.FIRE);
        return game;
    }

    private static GameHarness boot() throws Exception {
        // Each call boots a fresh game and enters the first level, so each boot can trigger the
        // level-start hint.
        return toFirstLevel(GameHarness.toMainMenu());
    }

    private static void waitForGameState(GameHarness game, int state) throws Exception {
        // Polls every 20 ms and fails after 30 s, reporting the state last seen.
        long end = System.currentTimeMillis() + 30000;
        while (((Integer) game.get("gameState")).intValue() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("game state " + state + " not reached, still " + game.get("gameState"));
            }
            Thread.sleep(20);
        }
    }

    private static void assertHint(GameHarness game, int title, int body) throws Exception {
        // Waits for the hint screen and compares its title and its single body item with
        // readString of the two ids. Fire then closes the hint and returns to play on screen 101.
        game.waitForScreen(57);
        assertEquals(game.call("readString", title), String.valueOf((char[]) game.get("titleChars")));
        assertArrayEquals(new Object[] {game.call("readString", body)}, (Object[]) game.get("dialogItems"));
        game.step(GameHarness.FIRE, 101);
    }

    /** While paused, a chain ball turns special (as the bonus roll does) and is cleared (as a match does). */
    private static Object clearSpecialBall(GameHarness game, int type) throws Exception {
        // The node is the track's ring head. While head.next is the head itself, no ball has
        // rolled in yet.
        Object node = GameHarness.member(Array.get(game.get("tracks"), 0), "node");
        long end = System.currentTimeMillis() + 10000;
        while (GameHarness.member(node, "next") == node) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no ball on the track");
            }
            Thread.sleep(20);
        }
        // Pausing first keeps the loop from moving or removing the chosen ball before the two
        // direct calls take effect.
        game.step(GameHarness.RIGHT_SOFT, 32);
        Object ball = GameHarness.member(GameHarness.member(node, "next"), "owner");
        // Power-up state 7 with the given type is the special mark. After popBall, Fire on the
        // pause menu's selected first item resumes play.
        game.call("setPowerUp", ball, 7, type);
        game.call("popBall", ball);
        game.press(GameHarness.FIRE);
        return ball;
    }

    @Test
    public void theIntroHintShowsOnceAndNotOnTheNextStartOfTheLevel() throws Exception {
        GameHarness game = boot();
        // The level-start hint shows on the first boot of the class.
        assertHint(game, 570360353, 570360444);
        waitForGameState(game, 5);
        // Pause, then Up to the quit item and Fire to screen 33. Down and Fire then return to the
        // main menu (screen 22).
        game.step(GameHarness.RIGHT_SOFT, 32);
        game.press(GameHarness.UP);
        game.step(GameHarness.FIRE, 33);
        game.press(GameHarness.DOWN);
        game.step(GameHarness.FIRE, 22);
        // Entering the level again in the same run opens no hint: pendingTitle stays null and play
        // stays on screen 101.
        toFirstLevel(game).waitForScreen(101);
        waitForGameState(game, 5);
        assertNull(game.get("pendingTitle"));
        assertEquals(101, game.get("screenState"));
    }

    private static void waitForTrackMode(GameHarness game, int mode) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (((Integer) GameHarness.member(Array.get(game.get("tracks"), 0), "mode")).intValue() != mode) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("track mode " + mode + " not reached");
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void clearedStopAndReverseBallsHoldTheTracksForTheirTimeAndShowTheirHintsOnce() throws Exception {
        GameHarness game = boot();
        assertHint(game, 570360353, 570360444);
        waitForGameState(game, 5);
        clearSpecialBall(game, 4);
        game.waitForScreen(57);
        // Clearing a type-4 ball puts the first track in mode 1, and its hint shows the type-4
        // icon from powerUpIcons.
        assertEquals(1, GameHarness.member(Array.get(game.get("tracks"), 0), "mode"));
        assertSame(Array.get(game.get("powerUpIcons"), 4), game.get("dialogIcon"));
        assertHint(game, 570360307, 570360394);
        // The track must be back in mode 0 before the second type-4 ball is cleared, so that its
        // effect can be seen apart from the first.
        waitForTrackMode(game, 0);
        Object ball = clearSpecialBall(game, 4);
        long end = System.currentTimeMillis() + 5000;
        // The second type-4 ball has to leave power-up state 7 without queuing its hint again.
        while (((Integer) GameHarness.member(ball, "powerUpState")).intValue() == 7) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the second stop ball was not cleared");
            }
            Thread.sleep(20);
        }
        assertNull(game.get("pendingTitle"));
        assertEquals(101, game.get("screenState"));
        waitForTrackMode(game, 0);
        // Type 6 puts the track in mode 2 and opens screen 57. Fire closes it, and the track later
        // returns to mode 0.
        clearSpecialBall(game, 6);
        game.waitForScreen(57);
        assertEquals(2, GameHarness.member(Array.get(game.get("tracks"), 0), "mode"));
        game.step(GameHarness.FIRE, 101);
        waitForTrackMode(game, 0);
    }

    /** Runs last (the records are kept in files): the saved progress keeps the level-start hints shown. */
    @Test
    public void zTheSavedProgressKeepsTheLevelStartHintsShown() throws Exception {
        GameHarness game = boot();
        assertHint(game, 570360353, 570360444);
        // The hint was shown but is kept only in memory until saveGameData writes the progress
        // record.
        game.call("saveGameData");
        // This is the class helper, so the fresh game goes straight into the first level. The
        // saved flag means no hint follows there.
        game = boot();
        waitForGameState(game, 5);
        assertNull(game.get("pendingTitle"));
        assertEquals(101, game.get("screenState"));
    }
}
