/*
 * Drives a level through GameHarness key presses and reflection, checking the aim, the ammo queue,
 * matching and scoring, how the chains are fed, and wall bounces. Each test starts through play,
 * which opens level records and then waits until ammoCount reaches 3. The helpers read the first
 * track's circular ball list and the ammo queue's tail, and they poll shared game fields with
 * timeouts, so a stalled game fails the test with a message instead of hanging it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Playing a level through the keys: aiming, the ammo queue, shots joining and matching, walls. */
public class PlayTest {
    /**
     * Angles in fields such as cursorY and heading are in 1024ths of a degree, so 270 * DEGREE is
     * 276480 and a full turn is 368640.
     */
    private static final int DEGREE = 1024;

    /**
     * Narrows through Number.intValue, so byte, short and int fields can all be read this way.
     */
    static int intOf(Object o, String name) throws Exception {
        return ((Number) GameHarness.member(o, name)).intValue();
    }

    /** Boots and starts level {@code record} of the first mode (records 0 .. record open). */
    static GameHarness play(int record) throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        // Starts at 1, so record 0 keeps the status it booted with; play(2) sets records 1 and 2
        // to status 1.
        for (int r = 1; r <= record; r++) {
            Object cell = Array.get(game.get("levelRecords"), r);
            GameHarness.setMember(cell, "status", 1);
        }
        game.playFirstLevel();
        // The level counts as ready once ammoCount is 3, and tests that call nextShot rely on this
        // wait.
        waitFor(game, "ammoCount", 3);
        return game;
    }

    static void waitFor(GameHarness game, String name, int value) throws Exception {
        // Polls every 20 ms for at most 20 s, and the field must hold an Integer or the cast
        // fails.
        long end = System.currentTimeMillis() + 20000;
        while (((Integer) game.get(name)).intValue() != value) {
            // The message shows the last value seen, so a timeout reports how far the field got.
            assertTrue(name + " is " + game.get(name) + ", not " + value, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The balls of the first track from its rear (newest) to its front. */
    static List<Object> chain(GameHarness game) throws Exception {
        // The track's node is the sentinel of a circular list: the walk starts at its next and
        // stops on coming back to it, so the sentinel is never collected and an empty track gives
        // an empty list.
        Object head = GameHarness.member(Array.get(game.get("tracks"), 0), "node");
        List<Object> balls = new ArrayList<Object>();
        for (Object link = GameHarness.member(head, "next"); link != head; link = GameHarness.member(link, "next")) {
            balls.add(GameHarness.member(link, "owner"));
        }
        return balls;
    }

    /** The shot that fire launches: the tail of the ammo queue. */
    static Object nextShot(GameHarness game) throws Exception {
        // The queue's head links back to its tail through prev, so the last ball is read without
        // walking the queue.
        return GameHarness.member(GameHarness.member(game.get("ammoQueue"), "prev"), "owner");
    }

    /** Fires and waits until the shot has joined the chain. */
    static void fireIntoChain(GameHarness game, Object shot) throws Exception {
        // The shot counts as joined only once chain lists it, polled every 5 ms for up to 10 s.
        game.press(GameHarness.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (!chain(game).contains(shot)) {
            assertTrue("the shot did not join the chain", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static void waitForScore(GameHarness game, int score) throws Exception {
        waitFor(game, "score", score);
    }

    @Test
    public void turningAndSwappingChangeTheAimAndTheQueue() throws Exception {
        GameHarness game = play(0);
        int aim = (Integer) game.get("cursorY");
        // A fresh level aims straight up, at 270 degrees.
        assertEquals(270 * DEGREE, aim);
        game.press(GameHarness.LEFT);
        int left = (Integer) game.get("cursorY");
        // One press turns the aim left by less than 30 degrees.
        assertTrue(left < aim && left > aim - 30 * DEGREE);
        game.press(GameHarness.RIGHT);
        int right = (Integer) game.get("cursorY");
        assertTrue(right > left);
        game.press(GameHarness.DOWN);
        // DOWN turns the cannon around: with right at 276480 the aim becomes (276480 + 184320) %
        // 368640 = 92160, which is 90 degrees.
        assertEquals((right + 180 * DEGREE) % (360 * DEGREE), game.get("cursorY"));

        Object first = nextShot(game);
        // The ball after the shot sits one prev step behind it in the queue.
        Object second = GameHarness.member(GameHarness.member(GameHarness.member(first, "link"), "prev"), "owner");
        game.press(GameHarness.UP);
        // UP swaps the two balls, so the former second becomes the tail and the former first sits
        // right behind it.
        assertSame(second, nextShot(game));
        assertSame(first, GameHarness.member(GameHarness.member(GameHarness.member(second, "link"), "prev"), "owner"));
    }

    @Test
    public void aShotJoinsTheChainAndThreeOrMoreOfItsColourVanishForPoints() throws Exception {
        GameHarness game = play(0);
        Object shot = nextShot(game);
        int colour = intOf(shot, "color");
        // Balls in state 16 are recoloured to the shot's colour before firing, so the test does
        // not depend on where among them the shot lands.
        for (Object ball : chain(game)) {
            if (intOf(ball, "state") == 16) {
                GameHarness.setMember(ball, "color", colour);
            }
        }
        fireIntoChain(game, shot);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the first points of the match.
        while ((Integer) game.get("score") == 0) {
            assertTrue("no match scored", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        int vanishing = 0;
        for (Object ball : chain(game)) {
            // Balls in state 11 are counted as the vanishing group, and the score must fit that
            // count: four of them give 60.
            if (intOf(ball, "state") == 11) {
                vanishing++;
            }
        }
        assertTrue(vanishing >= 3);
        // 50 for three balls, 10 for each more
        assertEquals(50 + 10 * (vanishing - 3), game.get("score"));
    }

    @Test
    public void theChainClosesUpAndAMatchOnClosingIsACombo() throws Exception {
        GameHarness game = play(0);
        Object shot = nextShot(game);
        int a = intOf(shot, "color");
        // b differs from a because colours run from 0 to 5 here, and (a + 2) % 6 and (a + 3) % 6
        // below differ from both.
        int b = (a + 1) % 6;
        fireIntoChain(game, shot);
        // around the shot: a | b b | alternating others, so only the shot's three and then the
        // two pairs of b that meet when the gap closes can match
        List<Object> balls = chain(game);
        // The recolouring runs after the shot has joined, so at is the shot's final place in the
        // chain.
        int at = balls.indexOf(shot);
        for (int i = 0; i < balls.size(); i++) {
            Object ball = balls.get(i);
            int d = Math.abs(i - at);
            int kind = intOf(ball, "state");
            // The shot keeps its colour, and balls in states 0, 1 and 2 are left alone.
            if (ball == shot || kind == 0 || kind == 1 || kind == 2) {
                continue;
            }
            // Distance 1 gives a and distances 2 and 3 give b; beyond that the offset of one on
            // the near side makes the two ends differ: with at = 10, index 14 gets (a + 2) % 6 and
            // index 6 gets (a + 3) % 6, so the four b that meet are flanked by different colours
            // and the combo stops there.
            int colour = d == 1 ? a : d <= 3 ? b : (i + (i > at ? 0 : 1)) % 2 == 0 ? (a + 2) % 6 : (a + 3) % 6;
            GameHarness.setMember(ball, "color", colour);
        }
        // The first match is the shot and its two neighbours, worth 50.
        waitForScore(game, 50);
        // four of b at the combo's first level: 60 x 1.5
        waitForScore(game, 50 + 90);
        // Exactly one combo level was reached, and the queue has moved on to a new shot.
        assertEquals(1, game.get("bestCombo"));
        assertNotSame(shot, nextShot(game));
    }

    @Test
    public void theChainsAreFedWithTheLevelsColoursAndShufflesPickEachIndexOnce() throws Exception {
        GameHarness game = play(0);
        // Gives the chains two seconds to be fed before their colours are checked.
        Thread.sleep(2000);
        Object controller = GameHarness.member(Array.get(game.get("tracks"), 0), "controller");
        // Every ball in state 16 must have a colour equal to one of these bytes from the track
        // controller's config.
        byte[] weights = (byte[]) GameHarness.member(GameHarness.member(controller, "config"), "colors");
        int fed = 0;
        for (Object ball : chain(game)) {
            if (intOf(ball, "state") == 16) {
                boolean known = false;
                for (byte w : weights) {
                    known |= w == intOf(ball, "color");
                }
                assertTrue("colour " + intOf(ball, "color"), known);
                fed++;
            }
        }
        // Requiring three such balls keeps an empty chain from passing the check.
        assertTrue(fed >= 3);

        // Builds a Pattern with mode 172 and two values of 30 directly, without loading a level.
        Object pattern = game.type("Pattern").newInstance();
        GameHarness.setMember(pattern, "mode", 172);
        Field values = pattern.getClass().getDeclaredField("values");
        values.setAccessible(true);
        values.set(pattern, new byte[] {30, 30});
        java.lang.reflect.Constructor<?> make = game.type("Sequencer").getDeclaredConstructor();
        make.setAccessible(true);
        Object sequencer = make.newInstance();
        java.lang.reflect.Method start = sequencer.getClass().getMethod("start", pattern.getClass(), int.class);
        start.setAccessible(true);
        // Fifty runs, because start shuffles: each run must put 1 to 4 once each into the first
        // four slots, set the rest to -1 and total the values, 30 + 30 = 60.
        for (int run = 0; run < 50; run++) {
            start.invoke(sequencer, pattern, 4);
            byte[] slots = (byte[]) GameHarness.member(sequencer, "slots");
            boolean[] seen = new boolean[5];
            for (int i = 0; i < 4; i++) {
                // seen has five entries so that indices 1 to 4 can be used directly, and a
                // repeated index fails here.
                assertTrue(slots[i] >= 1 && slots[i] <= 4 && !seen[slots[i]]);
                seen[slots[i]] = true;
            }
            for (int i = 4; i < slots.length; i++) {
                assertEquals(-1, slots[i]);
            }
            assertEquals(60, GameHarness.member(sequencer, "total"));
        }
    }

    @Test
    public void aShotComesOffAWallMirrored() throws Exception {
        GameHarness game = play(2);
        Object canvas = game.get("canvas");
        // Holds RIGHT through the canvas's keyPressed, unlike press, so the aim keeps turning
        // until it passes 325 degrees.
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, GameHarness.RIGHT);
        while ((Integer) game.get("cursorY") < 325 * DEGREE) {
            Thread.sleep(2);
        }
        // keyReleased stops the turn, and the aim is read after a 100 ms pause because it may have
        // moved past 325 degrees.
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, GameHarness.RIGHT);
        Thread.sleep(100);
        int aim = (Integer) game.get("cursorY");
        Object shot = nextShot(game);
        game.press(GameHarness.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // bounces turns nonzero at the first wall hit, within 5 s; an aim of 325 degrees should
        // then leave a heading of 35 degrees, within 2 degrees.
        while (intOf(shot, "bounces") == 0) {
            assertTrue("the shot did not reach the wall", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // the wall is horizontal: the angle is mirrored about it
        assertEquals(360 * DEGREE - aim, intOf(shot, "heading"), 2 * DEGREE);
    }
}
