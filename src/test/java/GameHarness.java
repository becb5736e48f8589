import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet in MicroEmulator's headless device, in this JVM, and reads Game's
 * static state.
 */
final class GameHarness {
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            }
        };
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !(current() instanceof GameCanvas)) {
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
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
