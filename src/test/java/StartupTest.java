/*
 * Boots the game through GameHarness and checks the sound question, the main menu and the soft
 * keys. Each test boots afresh and waits for screen 33 before it steps keys, and step is given the
 * screen number it expects to reach.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void bootsThroughTheSoundQuestionToTheMainMenu() throws Exception {
        GameHarness game = GameHarness.boot();
        assertEquals("GameCanvas", game.get("canvas").getClass().getName());
        game.waitForScreen(33);
        game.press(GameHarness.DOWN);
        // Moving down before FIRE picks the answer that turns sound on, while FIRE alone leaves it
        // off, as the next test checks.
        game.step(GameHarness.FIRE, 22);
        assertTrue((Boolean) game.get("soundEnabled"));
        // The menu must hold these five strings in this order.
        assertArrayEquals(new Object[] {game.call("readString", 570360449), game.call("readString", 570360317),
                game.call("readString", 570360440), game.call("readString", 570360309),
                game.call("readString", 570360367)}, (Object[]) game.get("dialogItems"));
        assertEquals(0, game.get("selectedIndex"));
        game.press(GameHarness.DOWN);
        assertEquals(1, game.get("selectedIndex"));
        game.press(GameHarness.UP);
        // The selection wraps: from 1, two UP presses go to 0 and then to 4, the last item.
        game.press(GameHarness.UP);
        assertEquals(4, game.get("selectedIndex"));
    }

    @Test
    public void answeringNoLeavesSoundOff() throws Exception {
        GameHarness game = GameHarness.boot();
        game.waitForScreen(33);
        game.step(GameHarness.FIRE, 22);
        assertFalse((Boolean) game.get("soundEnabled"));
    }

    @Test
    public void softKeysSelectAndGoBack() throws Exception {
        GameHarness game = GameHarness.boot();
        game.waitForScreen(33);
        // LEFT_SOFT confirms like FIRE, reaching screen 22 and then 42, and RIGHT_SOFT goes back
        // to 22.
        game.step(GameHarness.LEFT_SOFT, 22);
        game.step(GameHarness.LEFT_SOFT, 42);
        game.step(GameHarness.RIGHT_SOFT, 22);
    }
}
