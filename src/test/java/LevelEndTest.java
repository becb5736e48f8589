import static org.junit.Assert.assertEquals;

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

    /** The progress record as the game holds it: the 18 flags, then first/second/third of each level. */
    private static String progress(GameHarness game) throws Exception {
        StringBuilder s = new StringBuilder();
        for (String flag : new String[] {"flagOne", "flagTwo", "flagThree", "tutorial4Shown", "demoOver",
                "tutorial3Shown", "tutorial2Shown", "tutorial6Shown", "firstHint", "tutorial1Shown",
                "tutorial7Shown", "tutorial8Shown", "secondHint", "tutorial5Shown", "tutorial9Shown",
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
