/**
 * Plain record of three ints: a spawn config index, a useTimeline switch and a first segment.
 */
final class Coord3 {
    int spawnConfigIndex;
    int useTimeline;
    int firstSegment;
}
