/*
 * Full-screen canvas that hands all work to Game. Visibility changes pause or resume the game
 * unless Game.ignoreNotify is set. Key presses and releases both go to Game.handleKey with a
 * pressed flag, and run, paint and commands are passed straight through.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        if (!Game.ignoreNotify) {
            Game.pauseGame();
        }
    }

    public final void showNotify() {
        if (!Game.ignoreNotify) {
            Game.resumeGame();
        }
    }

    public final void keyPressed(int keyCode) {
        Game.handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        Game.handleKey(keyCode, false);
    }

    public final void run() {
        Game.runGameLoop();
    }

    public final void paint(Graphics g) {
        Game.paint(g);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        Game.handleCommand(cmd);
    }

    public final void sizeChanged(int width, int height) {
        // A height below Game.screenHeight asks for full-screen mode again instead of shrinking
        // the game, so only equal or larger sizes reach Game.setScreenSize.
        if (height < Game.screenHeight) {
            setFullScreenMode(true);
        } else {
            Game.setScreenSize(width, height);
        }
    }
}
