/**
 * Plain data record holding three int fields.
 */
final class SaveSlot {
    int value;
    int limit;
    int offset;
}
