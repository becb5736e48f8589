/**
 * Plain record with a position, an origin, a speed, a heading and a visibility flag.
 */
final class Body {
    public int x;
    public int y;
    public int originX;
    public int originY;
    public int speed;
    public int heading;
    public boolean visible;
}
