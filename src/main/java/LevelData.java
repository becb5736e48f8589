/**
 * Level settings that Controller reads. Positions in weights map from the 1-based indexes that
 * patterns pick.
 */
final class LevelData {
    int id;
    byte[] weights;
    int width;
    int height;
    int bound;
    int startIdx;
    int jumpTo;
    int rows;
}
