/**
 * Plain record holding three ints.
 */
final class Coord3 {
    int x;
    int y;
    int z;
}
