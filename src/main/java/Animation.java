/*
 * Plays a sprite frame sequence: start loads the frames and rewinds, update counts time down and
 * steps one frame when it runs out, and draw paints the current frame centered. playing gates both
 * update and draw, and nothing here sets it.
 */
import javax.microedition.lcdui.Graphics;

final class Animation {
    private Sprite[] frames;
    private int frameDuration;
    private int timeLeft;
    private int frameIndex;
    private boolean loop;
    boolean playing;
    private boolean finished;

    public final void start(Sprite[] frames, int frameDuration, boolean loop) {
        this.frames = frames;
        this.frameDuration = frameDuration;
        this.loop = loop;
        frameIndex = 0;
        finished = false;
    }

    public final void update(int deltaTime) {
        if (!playing) {
            return;
        }
        
        timeLeft -= deltaTime;
        if (timeLeft <= 0) {
            frameIndex = (frameIndex + 1) % frames.length;
            timeLeft = frameDuration;
            // A non-looping run ends once the index wraps back to 0. With 3 frames, the third step
            // gives (2+1)%3 = 0, and finished then hides it in draw.
            if (!loop && frameIndex == 0) {
                finished = true;
            }
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (!playing || finished) {
            return;
        }
        
        frames[frameIndex].drawFrame(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
