/*
 * Holds an optional fixed-point position and draws the spawn point sprite centered on it. setValue
 * stores a copy and marks it present, clear only drops the flag, and copyTo and draw do nothing
 * while it is absent.
 */
import javax.microedition.lcdui.Graphics;

public final class Cursor {

    static {
        new Point();
    }

    private Point position;
    private boolean m_hasValue = false;

    public final boolean hasValue() {
        return m_hasValue;
    }

    public Cursor() {
        this.position = new Point();
    }

    /**
     * While no value is held, dest keeps whatever it had before.
     */
    public final void copyTo(Point dest) {
        if (m_hasValue) {
            dest.x = this.position.x;
            dest.y = this.position.y;
        }
    }

    public final void setValue(Point point) {
        this.position.x = point.x;
        this.position.y = point.y;
        m_hasValue = true;
    }

    public final void clear() {
        m_hasValue = false;
    }

    public final void draw(Graphics g) {
        if (!m_hasValue) {
            return;
        }
        
        // Positions are fixed-point and are turned into pixels before drawing.
        int screenX = Game.fixedToInt(position.x);
        int screenY = Game.fixedToInt(position.y);
        Game.spawnPointSprite.drawFrame(g, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
    }
}
