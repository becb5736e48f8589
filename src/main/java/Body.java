/**
 * Plain record with a rectangle, a color, a row and a visibility flag.
 */
final class Body {
    public int x;
    public int y;
    public int width;
    public int height;
    public int color;
    public int row;
    public boolean visible;
}
