/**
 * Plain data record holding the two int fields baseId and tileSet.
 */
final class Offset {
    int baseId;
    int tileSet;
}
