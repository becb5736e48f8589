/*
 * Plays levels to a win or a loss, then checks the level records, the results text and the
 * progress record that a reboot reads back. The record stores live in one temporary folder shared
 * by all tests in the class. The win test deletes the store file first, and the other tests take
 * whatever progress earlier ones left. progress() renders every flag and every level record as one
 * string, so comparing it before and after a reboot checks the whole save and load round trip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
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

    /** Forgets the progress kept by earlier tests of this class. */
    private static void forgetProgress() {
        // Deleting this store file under the temporary home means the next boot finds no saved
        // progress.
        File store = new File(home, ".microemulator/suite-null/template.1p_1.rs");
        store.delete();
    }

    private static int gameState(GameHarness game) throws Exception {
        return ((Integer) game.get("gameState")).intValue();
    }

    /**
     * The progress record as the game holds it: the 18 flags, then status/bestScore/bestTime of
     * each level.
     */
    private static String progress(GameHarness game) throws Exception {
        // The flag order is fixed, so two renderings are equal only when every flag and all three
        // numbers of every level match.
        StringBuilder s = new StringBuilder();
        for (String flag : new String[] {"flagOne", "introHintShown", "flagThree", "tutorial4Shown", "wallHintShown",
                "tutorial3Shown", "tutorial2Shown", "tutorial6Shown", "level4HintShown", "tutorial1Shown",
                "tutorial7Shown", "tutorial8Shown", "level8HintShown", "tutorial5Shown", "tutorial9Shown",
                "tutorial10Shown", "tutorial11Shown", "tutorial12Shown"}) {
            s.append(game.get(flag)).append(' ');
        }
        Object cells = game.get("levelRecords");
        for (int i = 0; i < Array.getLength(cells); i++) {
            Object cell = Array.get(cells, i);
            s.append('\n').append(GameHarness.member(cell, "status")).append(' ')
                    .append(GameHarness.member(cell, "bestScore")).append(' ').append(GameHarness.member(cell, "bestTime"));
        }
        return s.toString();
    }

    @Test
    public void aLevelWonShowsTheResultsAndOpensTheNextLevelForGood() throws Exception {
        forgetProgress();
        GameHarness game = GameHarness.toMainMenu();
        game.playFirstLevel();
        // the first level's goal (1000) takes this player minutes: two matches reach this one
        game.set("scoreGoal", 100);
        game.playUntilTheLevelEnds();
        // Screen 51 is the results screen after a win.
        game.waitForScreen(51);
        int score = ((Integer) game.get("score")).intValue();
        int time = ((Integer) game.get("levelElapsed")).intValue();
        int par = ((Integer) game.call("parTime")).intValue();
        Object level = Array.get(game.get("levelRecords"), 0);
        assertEquals(score, GameHarness.member(level, "bestScore"));
        assertEquals(time, GameHarness.member(level, "bestTime"));
        // Status 2 means the time is at or within par, otherwise status is 1. The next level's
        // record opens with status 1.
        assertEquals(time <= par ? 2 : 1, GameHarness.member(level, "status"));
        assertEquals(1, GameHarness.member(Array.get(game.get("levelRecords"), 1), "status"));
        // Shifting right by 10 turns the time into whole seconds. For example, 71680 >> 10 = 70
        // gives 70 / 60 = 1 and 70 % 60 = 10, so the clock reads "01:10".
        String clock = String.format("%02d:%02d", (time >> 10) / 60, (time >> 10) % 60);
        // The bonus is 1000 only when the time is strictly under par. On a first win the best time
        // equals the time, and the total equals the score.
        assertEquals("Level 1\nBonus " + (time < par ? 1000 : 500) + "\n\nTime " + clock + "\nBest time " + clock
                + "\n\nBalls " + game.get("spawnedCount") + "\nScore " + score + "\nTotal " + score,
                ((Object[]) game.get("dialogItems"))[0]);
        // Back on the level grid, the newly opened second level is the one selected.
        game.step(GameHarness.FIRE, 48);
        assertEquals(1, game.get("selectedIndex"));
        String before = progress(game);
        // After a reboot the loaded progress must match the string taken before, and the grid must
        // again select index 1.
        game = GameHarness.toMainMenu();
        assertEquals(before, progress(game));
        game.step(GameHarness.FIRE, 42);
        game.step(GameHarness.FIRE, 48);
        assertEquals(1, game.get("selectedIndex"));
    }

    @Test
    public void aLevelLostOffersTheRetry() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        // the second level's two short tracks fill first
        GameHarness.setMember(Array.get(game.get("levelRecords"), 1), "status", 1);
        game.playFirstLevel();
        // No key is pressed, so this level can end only when it is lost by waiting, which is state
        // 12.
        while (gameState(game) != 12) {
            Thread.sleep(100);
        }
        game.waitForScreen(33);
        // The loss dialog on screen 33 carries labelMainMenu as its confirm text. Fire retries,
        // and the level index must stay the same after the restart.
        assertEquals(game.get("labelMainMenu"), game.get("confirmText"));
        int level = ((Integer) game.get("levelIndex")).intValue();
        game.step(GameHarness.FIRE, 101);
        assertEquals(level, game.get("levelIndex"));
        game.waitForScreen(33);
        // The level is lost again, and Up then Fire quits to the main menu.
        game.press(GameHarness.UP);
        game.step(GameHarness.FIRE, 22);
    }

    @Test
    public void theProgressRecordWrittenIsReadBackTheSame() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        Object cells = game.get("levelRecords");
        // Thirteen records get distinct values. Status alternates 1 and 2, the score grows by 37
        // per record, and the time is 50 + i seconds shifted by 10, for example (50 + 2) << 10 =
        // 53248 for i = 2.
        for (int i = 0; i < 13; i++) {
            Object cell = Array.get(cells, i);
            GameHarness.setMember(cell, "status", 1 + i % 2);
            GameHarness.setMember(cell, "bestScore", 1000 + 37 * i);
            GameHarness.setMember(cell, "bestTime", (50 + i) << 10);
        }
        game.set("tutorial3Shown", true);
        String written = progress(game);
        // saveGameData must return true. The reboot then reads the record back, and it must render
        // to the same string.
        assertEquals(Boolean.TRUE, game.call("saveGameData"));
        game = GameHarness.toMainMenu();
        assertEquals(written, progress(game));
    }
}
