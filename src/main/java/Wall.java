import javax.microedition.lcdui.Graphics;

/**
 * A line segment that is drawn as horizontal when its two ends are within 1 pixel vertically, and
 * as vertical otherwise.
 */
final class Wall {
    public boolean active = false;
    public Point start = new Point();
    public Point end = new Point();

    final void setEndpoints(int startX, int startY, int endX, int endY) {
        start.x = startX;
        start.y = startY;
        end.x = endX;
        end.y = endY;
        active = true;
    }

    public final void draw(Graphics g) {
        int startPixelX = Game.toPixel(start.x);
        int startPixelY = Game.toPixel(start.y);
        int endPixelX = Game.toPixel(end.x);
        int endPixelY = Game.toPixel(end.y);
        
        // Sorting the ends lets each loop step from the low end to the high end.
        if (startPixelX > endPixelX) {
            int temp = startPixelX;
            startPixelX = endPixelX;
            endPixelX = temp;
        }
        
        if (startPixelY > endPixelY) {
            int temp = startPixelY;
            startPixelY = endPixelY;
            endPixelY = temp;
        }
        
        // Uses the horizontal pieces when the two ends lie within 1 pixel vertically.
        if (Math.abs(startPixelY - endPixelY) <= 1) {
            Game.wallHeadH.drawFrame(g, startPixelX, startPixelY, 6);
            Game.wallMidH.drawFrame(g, startPixelX, startPixelY, 6);
            
            // Each step is clamped to one tile before the end, so the last middle piece meets the
            // tail instead of passing it. For example, ends at 0 and 50 with tileW 16 place middle
            // pieces at 0, 16, 32 and 34.
            while (startPixelX < endPixelX - Game.tileW) {
                startPixelX = Math.min(startPixelX + Game.tileW, endPixelX - Game.tileW);
                Game.wallMidH.drawFrame(g, startPixelX, startPixelY, 6);
            }
            
            Game.wallTailH.drawFrame(g, endPixelX, endPixelY, 10);
        } else {
            Game.wallHeadV.drawFrame(g, startPixelX, startPixelY, 17);
            Game.wallMidV.drawFrame(g, startPixelX, startPixelY, 17);
            
            // Vertical version of the clamped step, using tileH.
            while (startPixelY < endPixelY - Game.tileH) {
                startPixelY = Math.min(startPixelY + Game.tileH, endPixelY - Game.tileH);
                Game.wallMidV.drawFrame(g, startPixelX, startPixelY, 17);
            }
            
            Game.wallTailV.drawFrame(g, endPixelX, endPixelY, 33);
        }
    }
}
