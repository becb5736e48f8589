/*
 * Drives the demo build through the headless harness. Each test boots with extra JAD lines that
 * set the demo mode, its level count, its time limit or the purchase address. Tests move between
 * screens by key presses and read Game's static fields and methods by reflection, so each
 * assertion sees whatever state the game thread has reached. startDemoLevel must start on the main
 * menu, as toMainMenu leaves it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The demo version: its screens, its limits and the way to the full game. */
public class DemoTest {
    /** From the main menu: Start Demo, the intro, the first mode and its first level. */
    private static void startDemoLevel(GameHarness game) throws Exception {
        // Down moves to Start Demo, and Fire opens the intro on screen 34.
        game.press(GameHarness.DOWN);
        game.step(GameHarness.FIRE, 34);
        // The left soft key leaves the intro for the mode list on screen 42, and Fire picks the
        // first mode, reaching the level grid on screen 48.
        game.step(GameHarness.LEFT_SOFT, 42);
        game.step(GameHarness.FIRE, 48);
        game.startLevel();
    }

    @Test
    public void buyShowsTheInfoAndStartDemoTheIntroThenTheModes() throws Exception {
        // The expected texts come from the game's own readString, so this check follows the string
        // table rather than fixed words.
        GameHarness game = GameHarness.toMainMenu("ms-demoMode: 1", "ms-demoLevels: 1");
        Object[] items = (Object[]) game.get("dialogItems");
        assertEquals(game.call("readString", 570360336), items[0]);
        assertEquals(game.call("readString", 570360428), items[1]);
        // Fire on the first item leads to screen 63, and the right soft key goes back to the main
        // menu (screen 22).
        game.step(GameHarness.FIRE, 63);
        game.step(GameHarness.RIGHT_SOFT, 22);
        game.press(GameHarness.DOWN);
        game.step(GameHarness.FIRE, 34);
        // assertSame checks that the soft keys hold the very label objects Game keeps, not just
        // equal text.
        assertSame(game.get("exitLabel"), game.get("leftSoftLabel"));
        assertSame(game.get("continueLabel"), game.get("rightSoftLabel"));
        game.step(GameHarness.LEFT_SOFT, 42);
    }

    @Test
    public void winningTheLastDemoLevelEndsTheDemo() throws Exception {
        GameHarness game = GameHarness.toMainMenu("ms-demoMode: 1", "ms-demoLevels: 1");
        startDemoLevel(game);
        // a goal that two matches reach
        game.set("scoreGoal", 100);
        game.playUntilTheLevelEnds();
        // With ms-demoLevels set to 1, winning ends on screen 36 and leaves the second level
        // record at status 0, so it stays locked.
        game.waitForScreen(36);
        assertEquals(0, GameHarness.member(Array.get(game.get("levelRecords"), 1), "status"));
    }

    @Test
    public void playEndsWhenTheDemoTimeIsSpent() throws Exception {
        // A 2000 ms demo duration ends play with no key pressed, on screen 36, whose right soft
        // key is Back.
        GameHarness game = GameHarness.toMainMenu("ms-demoMode: 1", "ms-demoDuration: 2000");
        startDemoLevel(game);
        game.waitForScreen(36);
        assertSame(game.get("backLabel"), game.get("rightSoftLabel"));
        game.step(GameHarness.RIGHT_SOFT, 22);
    }

    @Test
    public void selectOnDemoOverRequestsTheUrlInMode2() throws Exception {
        // Every access is synchronized on the list, because the polling loop below reads it while
        // messages are being added.
        final List<String> asked = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                synchronized (asked) {
                    asked.add(text);
                }
            }
        });
        GameHarness game = GameHarness.toMainMenu("ms-demoMode: 2", "ms-demoUrl: http://example.com/buy");
        startDemoLevel(game);
        // Pause to screen 32, then Up and Fire to screen 33, then Down and Fire to the demo-over
        // screen 36.
        game.step(GameHarness.RIGHT_SOFT, 32);
        game.press(GameHarness.UP);
        game.step(GameHarness.FIRE, 33);
        game.press(GameHarness.DOWN);
        game.step(GameHarness.FIRE, 36);
        assertSame(game.get("cancelLabel"), game.get("leftSoftLabel"));
        game.press(GameHarness.FIRE);
        String request = "MIDlet requests that the device handle the following URL: http://example.com/buy";
        // The URL request arrives on its own, so the loop polls every 50 ms for up to 10 s and
        // asserts once the request is seen or time runs out.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            synchronized (asked) {
                if (asked.contains(request) || System.currentTimeMillis() > end) {
                    assertEquals(true, asked.contains(request));
                    break;
                }
            }
            Thread.sleep(50);
        }
    }
}
