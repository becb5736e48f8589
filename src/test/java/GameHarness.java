import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packed MIDlet (target/game.jar, with target/game.jad) in MicroEmulator's headless
 * device, in this JVM, as the start command does in the phone window. Each boot gets a fresh
 * MIDlet class loader, so a fresh Game. Keys are the device's key codes, sent to the canvas as the
 * emulator sends them; Game's state is read through the MIDlet's own class loader.
 */
final class GameHarness {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static GameHarness last;
    private static String rms = "memory";

    final Class<?> game;
    private final MIDlet midlet;

    private GameHarness(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.game = midlet.getClass().getClassLoader().loadClass("Game");
    }

    /**
     * Keeps the record stores in files under this folder, as the phone keeps them across restarts;
     * call before the first boot of the test class (MicroEmulator reads user.home once).
     */
    static void keepRecordsIn(File home) {
        System.setProperty("user.home", home.getAbsolutePath());
        rms = "file";
    }

    /** Starts the game with the JAD's properties and these more lines ("Name: value"). */
    static GameHarness boot(String... jadLines) throws Exception {
        String jad = "target/game.jad";
        if (jadLines.length > 0) {
            File f = File.createTempFile("game", ".jad");
            f.deleteOnExit();
            StringBuilder text = new StringBuilder(new String(Files.readAllBytes(Paths.get(jad)), "UTF-8")).append('\n');
            for (String line : jadLines) {
                text.append(line).append('\n');
            }
            Files.write(f.toPath(), text.toString().getBytes("UTF-8"));
            jad = f.getAbsolutePath();
        }
        final String[] args = {"--rms", rms, "--propertiesjad", jad, "--classpath", "target/game.jar", "GameMidlet"};
        if (last != null) {
            // ends the earlier game's loop, as a hidden canvas does, so only one game runs
            Field loop = last.game.getDeclaredField("gameThread");
            loop.setAccessible(true);
            loop.set(null, null);
        }
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Thread t = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 60000;
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == previous) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        return last = new GameHarness(midlet);
    }

    Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    void press(int keyCode) throws Exception {
        Object canvas = get("canvas");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        Thread.sleep(150);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
        Thread.sleep(150);
    }

    /** Presses a key, then waits for the screen it leads to. */
    void step(int keyCode, int screen) throws Exception {
        press(keyCode);
        waitForScreen(screen);
    }

    /** Waits until the game shows the given screen; fails after 60 s. */
    void waitForScreen(int screen) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (((Integer) get("screenState")).intValue() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not reached, still on " + get("screenState"));
            }
            Thread.sleep(50);
        }
    }
}
