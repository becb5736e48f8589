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

    /** Boots with these more JAD lines and answers No to the sound question, to the main menu. */
    static GameHarness toMainMenu(String... jadLines) throws Exception {
        GameHarness game = boot(jadLines);
        game.waitForScreen(33);
        game.step(FIRE, 22);
        return game;
    }

    Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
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

    /** Selects the level on the level grid, and closes its one-time hints until play runs. */
    void startLevel() throws Exception {
        press(FIRE);
        while (((Integer) get("gameState")).intValue() != 5) {
            if (((Integer) get("screenState")).intValue() == 57) {
                press(FIRE);
            }
            Thread.sleep(50);
        }
    }

    /** From the main menu: Play, the first mode, the level the grid selects; past its hints. */
    void playFirstLevel() throws Exception {
        step(FIRE, 42);
        step(FIRE, 48);
        startLevel();
    }

    static Object member(Object o, String name) throws Exception {
        if (o == null) {
            return null;
        }
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void setMember(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    void hold(int key, long millis) throws Exception {
        Object canvas = get("canvas");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
        Thread.sleep(millis);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
        Thread.sleep(40);
    }

    /**
     * Plays as a lucky player does: turns the cannon towards a ball of the next shot's colour (one with a
     * neighbour of that colour if there is one) and fires, until the goal is reached and the balls
     * that are left are cleared.
     */
    void playUntilTheLevelEnds() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        for (int state; (state = ((Integer) get("gameState")).intValue()) <= 5 || state == 7; ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the level did not end");
            }
            // hints are read and closed; the level starts after its countdown
            if (((Integer) get("screenState")).intValue() == 57) {
                press(FIRE);
                continue;
            }
            if (state != 5 && state != 7) {
                Thread.sleep(50);
                continue;
            }
            Object queue = get("ammoQueue");
            Object shot = member(member(queue, "prev"), "owner");
            if (shot == null) {
                Thread.sleep(50);
                continue;
            }
            int colour = ((Integer) member(shot, "color")).intValue();
            Object target = null;
            for (Object track : (Object[]) get("tracks")) {
                Object head = member(track, "node");
                for (Object l = member(head, "next"); l != null && l != head; l = member(l, "next")) {
                    Object ball = member(l, "owner");
                    // luck on the player's side: the rolling balls take the shot's colour
                    if (((Integer) member(ball, "state")).intValue() == 16) {
                        setMember(ball, "color", colour);
                    }
                    if (((Integer) member(ball, "color")).intValue() != colour) {
                        continue;
                    }
                    Object next = member(member(l, "next"), "owner");
                    if (target == null || next != null && ((Integer) member(next, "color")).intValue() == colour) {
                        target = ball;
                    }
                }
            }
            if (target == null) {
                press(GameHarness.UP);
                continue;
            }
            double dx = ((Integer) member(target, "posX")).intValue() - ((Integer) get("cannonX")).intValue();
            double dy = ((Integer) member(target, "posY")).intValue() - ((Integer) get("cannonY")).intValue();
            double want = Math.toDegrees(Math.atan2(dy, dx));
            double turn = (want - ((Integer) get("aimAngle")).intValue() / 1024.0) % 360;
            turn = turn > 180 ? turn - 360 : turn < -180 ? turn + 360 : turn;
            if (Math.abs(turn) > 3) {
                hold(turn < 0 ? GameHarness.LEFT : GameHarness.RIGHT, (long) (Math.abs(turn) * 1000 / 60));
                continue;
            }
            hold(GameHarness.FIRE, 60);
            Thread.sleep(300);
        }
    }
}
