/**
 * Text and scroll state for a screen, with two 16-character buffers.
 */
final class ScreenState {
    int cursorX;
    int cursorY;
    int timer;
    Sprite icon;
    public char[] lineChars;
    public char[] otherChars;
    public short scrollX;
    public short scrollY;
    public Body cell;

    public ScreenState() {
        this.cell = new Body();
        this.lineChars = new char[16];
        this.otherChars = new char[16];
        reset();
    }

    /**
     * cursorX and the character buffers are kept across a reset.
     */
    final void reset() {
        cursorY = 0;
        timer = 0;
        icon = null;
        scrollX = 0;
        scrollY = 0;
        cell.visible = false;
    }
}
