import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Winning and losing a level, and the progress kept across restarts. */
public class LevelEndTest {
    private static File home;

    @BeforeClass
    public static void keepRecords() throws Exception {
        home = Files.createTempDirectory("levelend").toFile();
        GameHarness.keepRecordsIn(home);
    }

    /** Boots to the main menu, answering No to the sound question. */
    private static GameHarness toMainMenu() throws Exception {
        GameHarness game = GameHarness.boot();
        game.waitForScreen(33);
        game.step(GameHarness.FIRE, 22);
        return game;
    }

    /** Forgets the progress kept by earlier tests of this class. */
    private static void forgetProgress() {
        File store = new File(home, ".microemulator/suite-null/template.1p_1.rs");
        store.delete();
    }

    /** From the main menu: Play, the first mode, the first open level; past the intro hint. */
    private static void startLevel(GameHarness game) throws Exception {
        game.step(GameHarness.FIRE, 42);
        game.step(GameHarness.FIRE, 48);
        game.startLevel();
    }

    private static int gameState(GameHarness game) throws Exception {
        return ((Integer) game.get("gameState")).intValue();
    }

    /** The progress record as the game holds it: the 18 flags, then first/second/third of each level. */
    private static String progress(GameHarness game) throws Exception {
        StringBuilder s = new StringBuilder();
        for (String flag : new String[] {"flagOne", "introHintShown", "flagThree", "tutorial4Shown", "wallHintShown",
                "tutorial3Shown", "tutorial2Shown", "tutorial6Shown", "level4HintShown", "tutorial1Shown",
                "tutorial7Shown", "tutorial8Shown", "level8HintShown", "tutorial5Shown", "tutorial9Shown",
                "tutorial10Shown", "tutorial11Shown", "tutorial12Shown"}) {
            s.append(game.get(flag)).append(' ');
        }
        Object cells = game.get("cellTable");
        for (int i = 0; i < Array.getLength(cells); i++) {
            Object cell = Array.get(cells, i);
            s.append('\n').append(field(cell, "first")).append(' ').append(field(cell, "second")).append(' ')
                    .append(field(cell, "third"));
        }
        return s.toString();
    }

    private static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    private static void setField(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    @Test
    public void aLevelWonShowsTheResultsAndOpensTheNextLevelForGood() throws Exception {
        forgetProgress();
        GameHarness game = toMainMenu();
        startLevel(game);
        // the first level's goal (1000) takes this player minutes: two matches reach this one
        Field goal = game.game.getDeclaredField("distanceGoal");
        goal.setAccessible(true);
        goal.setInt(null, 100);
        game.playUntilTheLevelEnds();
        game.waitForScreen(51);
        int score = ((Integer) game.get("distance")).intValue();
        int time = ((Integer) game.get("valueLimit")).intValue();
        int par = ((Integer) game.call("parTime")).intValue();
        Object level = Array.get(game.get("cellTable"), 0);
        assertEquals(score, field(level, "second"));
        assertEquals(time, field(level, "third"));
        assertEquals(time <= par ? 2 : 1, field(level, "first"));
        assertEquals(1, field(Array.get(game.get("cellTable"), 1), "first"));
        String clock = String.format("%02d:%02d", (time >> 10) / 60, (time >> 10) % 60);
        assertEquals("Level 1\nBonus " + (time < par ? 1000 : 500) + "\n\nTime " + clock + "\nBest time " + clock
                + "\n\nBalls " + game.get("spawnedCount") + "\nScore " + score + "\nTotal " + score,
                ((Object[]) game.get("dialogItems"))[0]);
        game.step(GameHarness.FIRE, 48);
        assertEquals(1, game.get("selectedIndex"));
        String before = progress(game);
        game = toMainMenu();
        assertEquals(before, progress(game));
        game.step(GameHarness.FIRE, 42);
        game.step(GameHarness.FIRE, 48);
        assertEquals(1, game.get("selectedIndex"));
    }

    @Test
    public void aLevelLostOffersTheRetry() throws Exception {
        GameHarness game = toMainMenu();
        // the second level's two short tracks fill first
        setField(Array.get(game.get("cellTable"), 1), "first", 1);
        startLevel(game);
        while (gameState(game) != 12) {
            Thread.sleep(100);
        }
        game.waitForScreen(33);
        assertEquals(game.get("labelMainMenu"), game.get("nextScreen"));
        int level = ((Integer) game.get("levelIndex")).intValue();
        game.step(GameHarness.FIRE, 101);
        assertEquals(level, game.get("levelIndex"));
        game.waitForScreen(33);
        game.press(GameHarness.UP);
        game.step(GameHarness.FIRE, 22);
    }

    @Test
    public void theProgressRecordWrittenIsReadBackTheSame() throws Exception {
        GameHarness game = toMainMenu();
        Object cells = game.get("cellTable");
        for (int i = 0; i < 13; i++) {
            Object cell = Array.get(cells, i);
            setField(cell, "first", 1 + i % 2);
            setField(cell, "second", 1000 + 37 * i);
            setField(cell, "third", (50 + i) << 10);
        }
        Field flag = game.game.getDeclaredField("tutorial3Shown");
        flag.setAccessible(true);
        flag.setBoolean(null, true);
        String written = progress(game);
        assertEquals(Boolean.TRUE, game.call("saveGameData"));
        game = toMainMenu();
        assertEquals(written, progress(game));
    }
}
