/**
 * Plain record of an entry count plus the first and last entry indexes.
 */
final class SaveSlot {
    int entryCount;
    int firstEntry;
    int lastEntry;
}
