/*
 * Drives the options, help, about and language screens, and checks their texts through the game's
 * readString so the asserts follow the string table instead of fixed words. The record stores live
 * in a class-rule folder, which lets the toggled vibration setting be read back after a reboot.
 * Two tests boot with extra JAD lines: one opens the language menu and one turns the settings off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MenuJobsTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void keepRecords() {
        GameHarness.keepRecordsIn(home.getRoot());
    }

    private static String text(GameHarness game, int id) throws Exception {
        return (String) game.call("readString", id);
    }

    private static String item(GameHarness game) throws Exception {
        // Returns the text of the highlighted item, which is dialogItems at selectedIndex.
        return ((String[]) game.get("dialogItems"))[(Integer) game.get("selectedIndex")];
    }

    @Test
    public void optionsShowTheNewStateAtOnceAndKeepItAfterARestart() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        boolean vibration = (Boolean) game.get("vibrateOn");
        // An option line is the label text, a space, and then the on or off word.
        String on = text(game, 570360438) + " " + text(game, 570360330);
        String off = text(game, 570360438) + " " + text(game, 570360319);
        game.press(GameHarness.DOWN);
        // Down and Fire open options on screen 27, and Down then highlights the vibration line as
        // the second item.
        game.step(GameHarness.FIRE, 27);
        game.press(GameHarness.DOWN);
        assertEquals(vibration ? on : off, item(game));
        // Fire toggles the setting, and the item text changes at once without leaving the screen.
        game.press(GameHarness.FIRE);
        assertEquals(vibration ? off : on, item(game));
        game.step(GameHarness.RIGHT_SOFT, 22);

        game = GameHarness.toMainMenu();
        // After the reboot the toggled value is loaded from the stored records, and its line shows
        // the new word.
        assertEquals(!vibration, game.get("vibrateOn"));
        game.press(GameHarness.DOWN);
        game.step(GameHarness.FIRE, 27);
        assertEquals(vibration ? off : on, ((String[]) game.get("dialogItems"))[1]);
    }

    @Test
    public void aHelpTopicOpensItsPage() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.step(GameHarness.FIRE, 28);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        // The third help topic opens screen 58 with that topic's title and a single body item.
        game.step(GameHarness.FIRE, 58);
        assertEquals(text(game, 570360344), String.valueOf((char[]) game.get("titleChars")));
        assertArrayEquals(new String[] {text(game, 570360455)}, (String[]) game.get("dialogItems"));
    }

    @Test
    public void backAndNoReturnToTheItemThePlayerCameFrom() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.step(GameHarness.FIRE, 28);
        game.press(GameHarness.DOWN);
        game.step(GameHarness.FIRE, 58);
        // Back from the page returns to help with the topic still highlighted. Back from help then
        // highlights the help entry on the main menu.
        game.step(GameHarness.RIGHT_SOFT, 28);
        assertEquals(text(game, 570360385), item(game));
        game.step(GameHarness.RIGHT_SOFT, 22);
        assertEquals(text(game, 570360440), item(game));

        game.press(GameHarness.UP);
        game.step(GameHarness.FIRE, 27);
        // Up and Fire on options lead to screen 33, and Fire there returns to options with the
        // item that opened it highlighted.
        game.press(GameHarness.UP);
        game.step(GameHarness.FIRE, 33);
        game.step(GameHarness.FIRE, 27);
        assertEquals(text(game, 570360453), item(game));
    }

    @Test
    public void aboutShowsTheJadVersion() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        game.press(GameHarness.UP);
        game.press(GameHarness.UP);
        game.step(GameHarness.FIRE, 29);
        // The about text carries the version from the JAD, which is 1.0.0 here.
        assertTrue(((String[]) game.get("dialogItems"))[0].contains("\nVersion 1.0.0\n"));
    }

    @Test
    public void theLanguageMenuListsTheBootTableAndLeadsToTheMainMenu() throws Exception {
        // ms-multiLang opens the language list on screen 4 before anything else, and the list
        // holds only English.
        GameHarness game = GameHarness.boot("ms-multiLang: 1");
        game.waitForScreen(4);
        assertArrayEquals(new String[] {"English"}, (String[]) game.get("dialogItems"));
        game.step(GameHarness.FIRE, 33);
        game.step(GameHarness.FIRE, 22);
        // Choosing English stores index 0, and the main menu opens on its first item.
        assertEquals(0, game.get("selectedLanguage"));
        assertEquals(text(game, 570360449), item(game));
    }

    @Test
    public void withoutSettingsThereIsNoSoundQuestionAndNoOptions() throws Exception {
        // The no-settings line skips the sound question, so boot lands straight on the main menu
        // with sound off. The menu then has four items, and the pause menu has no options entry.
        GameHarness game = GameHarness.boot("Glu-No-Settings: 1");
        game.waitForScreen(22);
        assertFalse((Boolean) game.get("soundEnabled"));
        assertArrayEquals(new String[] {text(game, 570360449), text(game, 570360440), text(game, 570360309),
                text(game, 570360367)}, (String[]) game.get("dialogItems"));
        assertFalse(Arrays.asList((String[]) game.get("pauseMenuItems")).contains(text(game, 570360317)));
    }
}
