/**
 * One on-screen entry with two 16-char text buffers and a Body cell. The constructor allocates
 * them and then calls reset, which leaves kind as it is.
 */
final class ScreenState {
    int kind;
    int age;
    int color;
    Sprite icon;
    public char[] lineChars;
    public char[] otherChars;
    public short lineLength;
    public short otherLength;
    public Body cell;

    public ScreenState() {
        this.cell = new Body();
        this.lineChars = new char[16];
        this.otherChars = new char[16];
        reset();
    }

    /**
     * kind and the character buffers are kept across a reset.
     */
    final void reset() {
        age = 0;
        color = 0;
        icon = null;
        // Zeroing the lengths empties both texts without touching the buffers.
        lineLength = 0;
        otherLength = 0;
        cell.visible = false;
    }
}
