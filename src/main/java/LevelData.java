/**
 * Level settings that Controller reads. Positions in colors map from the 1-based indexes that
 * patterns pick.
 */
final class LevelData {
    int spawnMode;
    byte[] colors;
    int groupSize;
    int spawnDelay;
    int bound;
    int patternIndex;
    int useTimeline;
    int firstSegment;
}
