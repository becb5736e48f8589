/**
 * Plain record holding four shorts.
 */
final class Quad {
    short p1;
    short p2;
    short p3;
    short p4;
}
