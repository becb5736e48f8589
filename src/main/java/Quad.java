/**
 * Plain record of four short fields: x, y, distance and heading.
 */
final class Quad {
    short x;
    short y;
    short distance;
    short heading;
}
