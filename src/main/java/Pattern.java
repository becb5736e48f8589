/**
 * A pattern of values read from records 170-172. The mode is the record kind: 170 steps through
 * the values in order, 171 picks by weight and 172 by a shuffled order.
 */
public final class Pattern {
    int mode;
    byte[] values;
    int length;
    int repeatLimit;
    int cycleLimit;
}
