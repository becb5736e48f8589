/**
 * Timeline step. start selects the advance rule, end is its threshold, next is the jump target or
 * -1, and duration is used as the pattern index.
 */
final class Segment {
    int start;
    int end;
    int next;
    int duration;
}
