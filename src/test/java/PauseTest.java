import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class PauseTest {
    /** Calls one of the MIDlet's or the canvas's own callbacks, as the host does. */
    private static void host(GameHarness game, String owner, String callback) throws Exception {
        Object target = game.get(owner);
        Method m = target.getClass().getMethod(callback);
        m.invoke(target);
    }

    @Test
    public void aPressQueuedAsThePhonePausesTheGameIsDropped() throws Exception {
        GameHarness game = GameHarness.boot();
        game.waitForScreen(33);
        game.step(GameHarness.FIRE, 22);
        Object canvas = game.get("canvas");
        // the press and the pause come before the loop's next frame takes the press
        synchronized (game.get("midlet")) {
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, GameHarness.FIRE);
            host(game, "midlet", "pauseApp");
        }
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, GameHarness.FIRE);
        host(game, "midlet", "startApp");
        // the game runs again, and Fire did not choose Play
        game.press(GameHarness.DOWN);
        assertEquals(22, game.get("screenState"));
        assertEquals(1, game.get("selectedIndex"));
    }
}
