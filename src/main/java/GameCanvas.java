import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Passes every canvas callback on to Game.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        // Pauses on hide only while not already paused.
        if (!Game.paused) {
            Game.pauseGame();
        }
    }

    public final void showNotify() {
        // Resumes only when the paused flag is clear, so a pause that set the flag keeps the game
        // stopped.
        if (!Game.paused) {
            Game.resumeGame();
        }
    }

    public final void keyPressed(int keyCode) {
        Game.keyEvent(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        Game.keyEvent(keyCode, false);
    }

    public final void run() {
        Game.gameLoop();
    }

    public final void paint(Graphics g) {
        Game.paint(g);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        Game.commandEvent(cmd);
    }

    public final void sizeChanged(int width, int height) {
        // When the height drops below minHeight, it asks for full-screen mode again instead of
        // resizing.
        if (height < Game.minHeight) {
            setFullScreenMode(true);
        } else {
            Game.resize(width, height);
        }
    }
}
