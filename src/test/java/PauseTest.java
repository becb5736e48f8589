/*
 * Exercises pausing from the pause menu and from the host's hide, show, pause and start callbacks,
 * which the tests call directly on the canvas or the MIDlet. Holding the MIDlet's monitor keeps
 * the game loop from taking its next frame, so a key press and a callback can both land before the
 * loop sees either. Tests compare gameState and stateTimer before and after, to show the level
 * neither moved nor ran while paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class PauseTest {
    /** Calls one of the MIDlet's or the canvas's own callbacks, as the host does. */
    private static void host(GameHarness game, String owner, String callback) throws Exception {
        Object target = game.get(owner);
        Method m = target.getClass().getMethod(callback);
        m.invoke(target);
    }

    private static void choose(GameHarness game, int item, int screen) throws Exception {
        // Presses Up at most four times until the wanted item is highlighted, then presses Fire
        // and waits for the screen.
        for (int i = 0; i < 4 && ((Integer) game.get("selectedIndex")).intValue() != item; i++) {
            game.press(GameHarness.UP);
        }
        game.step(GameHarness.FIRE, screen);
    }

    @Test
    public void pauseMenuLeadsBackToTheLevelOrQuitsToTheMainMenu() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        game.playFirstLevel();
        // From the pause menu on screen 32, item 1 leads to screen 28, item 2 to 27 and item 3 to
        // the question on 33. On that question, item 0 returns to the pause menu.
        game.step(GameHarness.RIGHT_SOFT, 32);
        Object level = game.get("gameState");
        Object clock = game.get("stateTimer");
        choose(game, 1, 28);
        game.step(GameHarness.RIGHT_SOFT, 32);
        choose(game, 2, 27);
        game.step(GameHarness.RIGHT_SOFT, 32);
        choose(game, 3, 33);
        choose(game, 0, 32);
        // After those screens the level's state and timer are unchanged, so play did not run
        // behind the menus.
        assertEquals(level, game.get("gameState"));
        assertEquals(clock, game.get("stateTimer"));
        choose(game, 0, 101);
        // The right soft key switches between the pause menu and play.
        game.step(GameHarness.RIGHT_SOFT, 32);
        game.step(GameHarness.RIGHT_SOFT, 101);
        game.step(GameHarness.RIGHT_SOFT, 32);
        // Item 1 of the quit question lands on the main menu.
        choose(game, 3, 33);
        choose(game, 1, 22);
    }

    @Test
    public void hidingInPlayStopsTheLevelAndShowingBringsUpThePauseMenu() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        game.playFirstLevel();
        Object canvas = game.get("canvas");
        Object midlet = game.get("midlet");
        Object level;
        Object clock;
        // Down reaches the canvas as the phone hides it, before the loop's next frame
        synchronized (midlet) {
            // Down is still held when hideNotify runs, and the state and timer are read under the
            // same lock.
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, GameHarness.DOWN);
            host(game, "canvas", "hideNotify");
            level = game.get("gameState");
            clock = game.get("stateTimer");
        }
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, GameHarness.DOWN);
        // 400 ms after the release, with the canvas hidden, neither the state nor the timer may
        // have moved.
        Thread.sleep(400);
        assertEquals(level, game.get("gameState"));
        assertEquals(clock, game.get("stateTimer"));
        // the first frame back, which waits for the lock with its step taken, counts from the show
        synchronized (midlet) {
            long showing = System.currentTimeMillis();
            host(game, "canvas", "showNotify");
            Object shown = game.get("lastTime");
            // Waits up to about 2 s for the first frame back to change lastTime. That frame's
            // delta must not exceed the time since showNotify, so the hidden span is never added
            // to the step.
            for (int i = 0; i < 400 && game.get("lastTime").equals(shown); i++) {
                Thread.sleep(5);
            }
            assertTrue((Long) game.get("lastDelta") <= (Long) game.get("lastTime") - showing);
        }
        // Showing the canvas again brings up the pause menu with its first item selected, and the
        // level stays where it was hidden.
        game.waitForScreen(32);
        assertEquals(level, game.get("gameState"));
        assertEquals(clock, game.get("stateTimer"));
        assertEquals(0, game.get("selectedIndex"));
    }

    @Test
    public void aPressQueuedAsThePhonePausesTheGameIsDropped() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        Object canvas = game.get("canvas");
        // the press and the pause come before the loop's next frame takes the press
        synchronized (game.get("midlet")) {
            // The press and pauseApp both happen while the monitor is held, so the loop cannot
            // take the press first.
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, GameHarness.FIRE);
            host(game, "midlet", "pauseApp");
        }
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, GameHarness.FIRE);
        host(game, "midlet", "startApp");
        // the game runs again, and Fire did not choose Play
        game.press(GameHarness.DOWN);
        // The game is still on screen 22 with item 1 highlighted, so Down was the only key the
        // menu acted on.
        assertEquals(22, game.get("screenState"));
        assertEquals(1, game.get("selectedIndex"));
    }
}
