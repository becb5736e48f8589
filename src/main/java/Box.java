/**
 * Rectangle given by its edges.
 */
public final class Box {
    int left;
    int top;
    int right;
    int bottom;
}
