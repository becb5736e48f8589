/**
 * Mutable pair of ints. setAngle fills it from Game.cos and Game.sin of the angle, giving that
 * angle's direction in Game's scale.
 */
final class Point {
    public int x;
    public int y;

    public Point() {
        set(0, 0);
    }

    public Point(int x, int y) {
        set(x, y);
    }

    public final void setAngle(int angle) {
        x = Game.cos(angle);
        y = Game.sin(angle);
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Point point) {
        set(point.x, point.y);
    }
}
