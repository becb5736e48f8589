/**
 * Plain record for frame geometry and flags.
 */
final class FrameData {
    int x;
    int y;
    int w;
    int h;
    int u;
    int v;
    int dx;
    int speedFactor;
    int parTime;
}
