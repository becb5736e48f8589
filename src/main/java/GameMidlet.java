/*
 * MIDlet entry point. The constructor registers itself with Game and creates the canvas, startApp
 * puts the remembered screen back and resumes when that screen is the canvas, and pauseApp pauses.
 * run is a background worker body whose task Game.worker selects.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {

    private static GameCanvas canvas;

    private static Displayable shownDisplayable;

    public final String getConfig(String key, String defaultValue) {
        String value = getAppProperty(key);
        // A missing property gives defaultValue, and a present one is trimmed.
        return value == null ? defaultValue : value.trim();
    }

    public void run() {
        // busyWorkers counts running workers. Because any Exception from loading is swallowed, the
        // decrement below still runs.
        Game.busyWorkers++;
        try {
            switch (Game.worker) {
                case 0:
                    Game.loadStrings();
                    break;
                case 4:
                    Game.loadStateAssets();
                    break;
            }
        } catch (Exception ignored) {
        }
        Game.busyWorkers--;
        // Frees this worker's thread slot, using Game.worker as read at the end of the run.
        Game.threads[Game.worker] = null;
    }

    public void destroyApp(boolean unconditional) {
    }

    public GameMidlet() {
        Game.midlet = this;
        shownDisplayable = canvas = Game.createCanvas();
    }

    public void pauseApp() {
        Game.pauseGame();
    }

    public void startApp() {
        Displayable current = shownDisplayable;
        // The remembered screen is only set again if a different one is current.
        if (current != null && Game.display.getCurrent() != current) {
            Game.display.setCurrent(current);
        }
        if (shownDisplayable == canvas) {
            Game.resumeGame();
        }
    }

}
