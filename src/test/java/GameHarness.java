import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packed MIDlet (target/game.jar, with target/game.jad) in MicroEmulator's headless device, in this JVM, as
 * the start command does in the phone window, and reads Game's static state through the MIDlet's
 * own class loader.
 */
final class GameHarness {
    private static Class<?> game;

    static synchronized void start() throws Exception {
        if (game != null) {
            return;
        }
        Thread t = new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "target/game.jad", "--classpath", "target/game.jar", "GameMidlet"});
            }
        };
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                game = midlet.getClass().getClassLoader().loadClass("Game");
                if (current() != null && current().getClass().getName().equals("GameCanvas")) {
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    static Displayable current() {
        try {
            Display display = (Display) get("display");
            return display == null ? null : display.getCurrent();
        } catch (Exception e) {
            return null;
        }
    }

    static Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
