/*
 * Keeps a wall as two fixed-point endpoints and draws it from cap and middle tiles. setEndpoints
 * stores both endpoints and sets active. draw converts them to pixels and sorts each axis so start
 * is the smaller value. It treats the wall as horizontal when the pixel y values differ by at most
 * 1, and as vertical otherwise.
 */
import javax.microedition.lcdui.Graphics;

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
        int startPixelX = Game.fixedToInt(start.x);
        int startPixelY = Game.fixedToInt(start.y);
        int endPixelX = Game.fixedToInt(end.x);
        int endPixelY = Game.fixedToInt(end.y);
        
        // Sorting each axis on its own lets both tile loops walk only in the positive direction.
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
        
        if (Math.abs(startPixelY - endPixelY) <= 1) {
            Game.wallLeftSprite.drawFrame(g, startPixelX, startPixelY, Graphics.VCENTER | Graphics.LEFT);
            Game.wallHorizontalSprite.drawFrame(g, startPixelX, startPixelY, Graphics.VCENTER | Graphics.LEFT);
            
            // Steps one tile width at a time but clamps the last step to end minus one tile, so
            // the final middle tile stops flush before the right end. With start 0, end 50 and
            // tile 16, tiles land at 0, 16, 32 and 34.
            while (startPixelX < endPixelX - Game.wallTileWidth) {
                startPixelX = Math.min(startPixelX + Game.wallTileWidth, endPixelX - Game.wallTileWidth);
                Game.wallHorizontalSprite.drawFrame(g, startPixelX, startPixelY, Graphics.VCENTER | Graphics.LEFT);
            }
            
            // The right cap is anchored by its right edge so it ends exactly at endPixelX.
            Game.wallRightSprite.drawFrame(g, endPixelX, endPixelY, Graphics.VCENTER | Graphics.RIGHT);
        } else {
            Game.wallTopSprite.drawFrame(g, startPixelX, startPixelY, Graphics.TOP | Graphics.HCENTER);
            Game.wallVerticalSprite.drawFrame(g, startPixelX, startPixelY, Graphics.TOP | Graphics.HCENTER);
            
            // Same clamped stepping as the horizontal case, using the tile height and stopping one
            // tile above the bottom end.
            while (startPixelY < endPixelY - Game.wallTileHeight) {
                startPixelY = Math.min(startPixelY + Game.wallTileHeight, endPixelY - Game.wallTileHeight);
                Game.wallVerticalSprite.drawFrame(g, startPixelX, startPixelY, Graphics.TOP | Graphics.HCENTER);
            }
            
            // The bottom cap is anchored by its bottom edge so it ends exactly at endPixelY.
            Game.wallBottomSprite.drawFrame(g, endPixelX, endPixelY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
