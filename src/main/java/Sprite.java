/*
 * Wraps one Image and packs its size and a frame mask into frameBits: width in bits 0-11, height
 * in bits 12-23, and one bit per loaded frame from bit 24 up. Constructors either decode image
 * bytes or copy a region of another sprite into a new RGB image. The draw methods paint the whole
 * image, optionally transformed, or a horizontal strip of it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    private int frameBits;

    public final int getFrameWidth() {
        return this.frameBits & 0xFFF;
    }

    public final int getFrameHeight() {
        return (this.frameBits & 0xFFF000) >>> 12;
    }

    private void setSize(int width, int height) {
        // Each dimension must be below 4096 to fit its 12 bits. For example, 40x20 packs to 40 |
        // 20<<12 = 81960. Calling this also clears any frame bits.
        this.frameBits = width | (height << 12);
    }

    private void markFrame(int frameIndex) {
        this.frameBits |= 1 << (frameIndex + 24);
    }

    protected Sprite() {
    }

    protected Sprite(byte[] resourceData) {
        loadImage(resourceData, 0);
    }

    protected Sprite(byte[] frameData, int frameMask) {
        // Only the first frame found creates the image. Later bits set in frameMask only mark
        // their frame bit, because loadImage skips decoding once an image exists.
        for (int frameIndex = 3; frameIndex >= 0; frameIndex--) {
            if ((frameMask & (1 << frameIndex)) != 0) {
                loadImage(frameData, frameIndex);
            }
        }
    }

    /**
     * mode is not read. The top-left width by height region of source's image is copied with
     * alpha.
     */
    protected Sprite(Sprite source, int mode, int width, int height) {
        setSize(width, height);
        markFrame(0);
        int[] rgbData = new int[width * height];
        source.image.getRGB(rgbData, 0, getFrameWidth(), 0, 0, width, height);
        this.image = Image.createRGBImage(rgbData, width, height, true);
    }

    private void loadImage(byte[] data, int frameIndex) {
        if (this.image == null) {
            this.image = Image.createImage(data, 0, data.length);
            setSize(this.image.getWidth(), this.image.getHeight());
        }
        markFrame(frameIndex);
    }

    public final void draw(Graphics g, int x, int y) {
        drawTransformed(g, x, y, Graphics.TOP | Graphics.LEFT, 0);
    }

    public final void drawFrame(Graphics g, int x, int y, int anchor) {
        drawTransformed(g, x, y, anchor, 0);
    }

    public final void drawTransformed(Graphics g, int x, int y, int anchor, int transform) {
        // A nonzero transform draws the frame-sized region so rotation or mirroring applies, while
        // 0 draws the image directly.
        if (transform != 0) {
            g.drawRegion(this.image, 0, 0, getFrameWidth(), getFrameHeight(), transform, x, y, anchor);
            return;
        }
        g.drawImage(image, x, y, anchor);
    }

    public final void drawPart(Graphics g, int sourceX, int width, int height, int destX, int destY) {
        g.drawRegion(this.image, sourceX, 0, width, height, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
    }
}
