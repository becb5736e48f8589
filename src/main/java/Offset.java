/**
 * Plain data record holding the two int fields dx and dy.
 */
final class Offset {
    int dx;
    int dy;
}
