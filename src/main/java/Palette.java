/**
 * Holds a table of 16 int colors, allocated as zeros in the constructor.
 */
public final class Palette {
    int[] colors;

    public Palette() {
        this.colors = new int[16];
    }
}
