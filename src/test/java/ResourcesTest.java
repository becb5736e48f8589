/*
 * Checks that every resource id the game code uses can be read through the game's own reader
 * methods. ids gathers candidate ids by scanning the source of Game.java for nine-digit literals
 * and by adding the ids the game builds from its tile tables and from fixed bases. The first test
 * picks a reader for each id from bits 24 to 28 and checks each result. The second test starts the
 * first level and checks the parsed level tables and layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every resource id the code names loads through the game's own loader as its reader expects. */
public class ResourcesTest {
    /** The packed ids written as literals in Game.java, with the ids it computes from tables. */
    private static Set<Integer> ids(GameHarness game) throws Exception {
        Set<Integer> ids = new TreeSet<Integer>();
        // Finds whole-word nine-digit numbers without a leading zero in the source, read as UTF-8
        // from a path relative to the working directory, so the test must run from the project
        // root.
        Matcher m = Pattern.compile("\\b[1-9][0-9]{8}\\b").matcher(
                new String(Files.readAllBytes(Paths.get("src/main/java/Game.java")), "UTF-8"));
        while (m.find()) {
            // Parsed as long because nine digits can exceed Integer.MAX_VALUE, and those values
            // are dropped before the int cast.
            long v = Long.parseLong(m.group());
            int archive = (int) (v >> 16 & 0xff);
            // Keeps a literal only if bit 29 (0x20000000) is set and bits 16 to 23 are 2, 8 or
            // 255, which filters out other nine-digit numbers.
            if (v <= Integer.MAX_VALUE && (v & 0x20000000) != 0 && (archive == 2 || archive == 8 || archive == 255)) {
                ids.add((int) v);
            }
        }
        int[] tiles = (int[]) game.get("tileSetIds");
        int[] tilePalettes = (int[]) game.get("tilePaletteIds");
        for (int set = 0; set < tiles.length; set++) {
            // Each tile set spans 20 consecutive ids from its base, plus two palette ids.
            for (int i = 0; i < 20; i++) {
                ids.add(tiles[set] + i);
            }
            ids.add(tilePalettes[set]);
            ids.add(tilePalettes[set] + 1);
        }
        // Ids formed by adding an offset at run time have no literal to scan, so they are added
        // here.
        for (int colour = 0; colour < 6; colour++) {
            ids.add(604111276 + colour);
        }
        for (int entry = 383; entry <= 385; entry++) {
            ids.add(570359808 + entry);
        }
        return ids;
    }

    private static Object newSprite(Class<?> sprite, Object data) throws Exception {
        // The byte[] constructor of Sprite may not be public, hence setAccessible.
        java.lang.reflect.Constructor<?> c = sprite.getDeclaredConstructor(byte[].class);
        c.setAccessible(true);
        return c.newInstance(data);
    }

    @Test
    public void everyNamedResourceLoadsAsItsReaderExpects() throws Exception {
        GameHarness game = GameHarness.boot();
        game.waitForScreen(33);
        Class<?> sprite = game.type("Sprite");
        // The base bytes for case 4: each such id is merged onto a fresh clone, so every merge
        // starts from the same base whatever mergeBytes does with its first argument.
        byte[] indexed = (byte[]) game.call("readResource", 570557062);
        Set<Integer> ids = ids(game);
        // Keeps a scan that finds next to nothing from letting the loop pass without checking
        // anything.
        assertTrue(ids.size() > 200);
        for (int id : ids) {
            String what = "resource " + id;
            // The reader is chosen from bits 24 to 28 of the id.
            switch (id >>> 24 & 0x1f) {
                case 1:
                    assertNotNull(what, game.call("readString", id));
                    break;
                case 2:
                    Object image = newSprite(sprite, game.call("readCompositeResource", id));
                    assertTrue(what, (Integer) sprite.getMethod("getFrameWidth").invoke(image) > 0);
                    break;
                case 4:
                    byte[] patched = (byte[]) game.call("mergeBytes", indexed.clone(), game.call("readResource", id));
                    image = newSprite(sprite, patched);
                    assertTrue(what, (Integer) sprite.getMethod("getFrameWidth").invoke(image) > 0);
                    break;
                case 5:
                    assertNotNull(what, game.call("readIntArray", id));
                    break;
                case 0xB:
                    // These must be Standard MIDI Files, whose first four bytes are MThd.
                    assertEquals(what, "MThd", new String((byte[]) game.call("readResource", id), 0, 4, "US-ASCII"));
                    break;
                default:
                    // Any other kind only needs to read as nonempty bytes.
                    assertTrue(what, ((byte[]) game.call("readResource", id)).length > 0);
                    break;
            }
        }
    }

    @Test
    public void startingTheFirstLevelParsesTheLevelsAndLoadsItsLayout() throws Exception {
        GameHarness game = GameHarness.toMainMenu();
        game.playFirstLevel();
        // Thirty configs, matching the 30 level records that MakeResources writes.
        assertEquals(30, Array.getLength(game.get("levelConfigs")));
        assertEquals(30, game.get("levelConfigCount"));
        assertNotNull(game.get("gridCells"));
        Object track = Array.get(game.get("tracks"), 0);
        // nodeCount is a public field, so it is read through getField rather than member.
        assertTrue((Integer) track.getClass().getField("nodeCount").get(track) >= 3);
        Object badge = Array.get(game.get("spawnPoints"), 0);
        assertTrue((Boolean) badge.getClass().getMethod("hasValue").invoke(badge));
    }
}
