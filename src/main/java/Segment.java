/**
 * Timeline step. advanceRule selects the advance rule, threshold is its threshold, next is the jump
 * target or -1, and dataIndex is used as the pattern index.
 */
final class Segment {
    int advanceRule;
    int threshold;
    int next;
    int dataIndex;
}
