import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Game {

    private static Nodes[] tiles;
    private static Animation[] layers;
    private static Link[] actorLists;
    private static Link sbRect;
    private static Link markNode;
    
    private static int blockCount;
    private static int levelObjectCount;
    private static int levelScore;
    
    private static int levelCleared;

    private static int cursorRow;
    
    private static int currentPage = 0;
    private static int currentLevel = 0;
    private static int languageId = 0;
    private static int bonusCount = 0;
    private static int bonusTime = 0;

    private static int cursorY = 0;
    private static FrameData[] items;
    
    private static Offset[] animations;
    private static SaveSlot[] animFrames;
    
    private static Point pathEnd = new Point();
    private static Point cameraPos = new Point();
    private static Point aimPoint = new Point();
    private static Point cameraVel = new Point();
    private static Point cameraVec;
    
    private static char[] charBuf;
    private static final char[] digitChars2;
    
    private static byte[] cachedBytes;
    
    private static int activeCount;
    
    private static Point segmentA;
    private static Point segmentB;
    private static Point sampleVector;
    
    // =====================================================================
    // Font/Text Rendering State (MIDP Bitmap Font)
    // =====================================================================
    private static Font font;
    private static int fontColor;
    private static boolean fontReady;
    private static Sprite currentSprite;
    private static int lineHeight;
    private static int glyphSpacing;
    private static int glyphTotal;
    private static int[] glyphCodes;
    private static int[] glyphIndices;
    private static short[] glyphOffsetX;
    private static short[] shortTable;
    private static byte[] byteTable;
    private static byte[] packedBytes;
    private static byte[] glyphLeft;
    private static byte[] glyphTop;
    private static byte[] glyphAdvance;
    private static byte[] extraWidths;
    private static byte[] extraAdvances;

    private static int trackLength;

    // =====================================================================
    // Global Game State
    // =====================================================================
    private static Sprite arrowIcon;
    private static Sprite leftArrow;
    private static Sprite[] icons;
    private static Sprite[] cellIcons;
    private static Sprite cursor;
    public static Sprite backgroundPanel;
    public static Sprite menuSprite;
    private static Sprite[] trackSprites;
    private static Sprite[] buttons;
    
    private static Sprite[] frameImages;
    
    private static Sprite[] backdropImages;
    private static Sprite[][] animFrames2;
    private static Sprite[] pathTable;
    private static Sprite[] bannerSprites;
    private static Sprite[] iconSprites;
    private static Sprite[] decalSprites;
    

    private static String[] debugLines;
    private static int debugLineIndex;

    // Distance scoring
    private static int distance;
    private static int distanceGoal;
    private static int elapsedTime;
    
    private static char[] numberBuffer;
    private static char[] suffixBuffer;
    
    private static int physicsMode;

    private static Link carList;
    private static int carCount;
    private static int spawnCountdown;
    private static boolean finishReached;
    private static String resultTitle;
    private static String resultSubtitle;
    private static Sprite resultSprite;
    private static String playerName;
    private static String playerTag;
    private static GameCanvas canvas;
    private static boolean debugVisible;
    
    public static int screenHeight;
    private static int screenWidth;
    
    private static ScreenState[] labels;

    private static Point tmpRotA;
    private static Point tmpRotB;
    
    private static Cursor[] gauges;
    private static int gameState;
    

    private static void drawUnitPath(Unit unit, Sprite dotSprite, Graphics g) {
        int halfW = dotSprite.getFrameWidth() / 2;
        for (int seg = 0; seg < unit.index - 1; seg++) {
            int startPos = 0;
            int totalLength = getSlopeX(seg, unit);

            // Compute start and end points for this segment
            Point end = segmentB;
            Point start = segmentA;
            Unit u = unit;
            int s = seg;
            if (s >= u.index) {
                start.x = u.slots[u.index - 2].x << 6;
                start.y = u.slots[u.index - 2].y << 6;
                end.x = u.slots[u.index - 1].x << 6;
                end.y = u.slots[u.index - 1].y << 6;
            } else if (s < 0) {
                int angle = wrapAngle((u.slots[0].h << 6) - 184320);
                int l = 1000 << 10;
                tmpRotA.setIndex(angle);
                tmpRotB.set(mulFixed(tmpRotA.x, l), mulFixed(tmpRotA.y, l));
                end.x = u.slots[0].x << 6;
                end.y = u.slots[0].y << 6;
                start.x = end.x + tmpRotB.x;
                start.y = end.y + tmpRotB.y;
            } else {
                start.x = u.slots[s].x << 6;
                start.y = u.slots[s].y << 6;
                end.x = u.slots[s + 1].x << 6;
                end.y = u.slots[s + 1].y << 6;
            }

            // Draw dotted path along the segment
            int dist = startPos;
            while (dist < totalLength) {
                computePosition(sampleVector, dist, seg, unit);
                dotSprite.drawFrame(g, sampleVector.x >> 10, sampleVector.y >> 10, 3);
                dist += halfW << 10;
            }
        }
    }

    private static void setSpriteAndColor(Sprite sprite, int color) {
        currentSprite = sprite;
        fontColor = color;
    }

    private static void loadFont(int sbRectID, int headID) {
        try {
            font = null;
            currentSprite = new Sprite(readCompositeResource(sbRectID));
            DataInputStream in = new DataInputStream(openResource(headID));
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            lineHeight = in.readUnsignedByte();
            glyphSpacing = in.readByte();
            in.readByte();
            int count1 = in.readUnsignedShort();
            int count2 = in.readUnsignedShort();

            // Allocate arrays
            glyphTotal = count1 + count2;
            glyphCodes = new int[glyphTotal];
            glyphIndices = new int[glyphTotal];

            glyphOffsetX = new short[count1];
            shortTable = new short[count1];
            byteTable = new byte[count1];
            packedBytes = new byte[count1];
            glyphLeft = new byte[count1];
            glyphTop = new byte[count1];
            glyphAdvance = new byte[count1];

            extraWidths = new byte[count2];
            extraAdvances = new byte[count2];

            // Read normal glyph data
            char[] names1 = in.readUTF().toCharArray();
            for (int i = 0; i < count1; i++) {
                glyphOffsetX[i] = in.readShort();
                shortTable[i] = in.readShort();
                byteTable[i] = in.readByte();
                packedBytes[i] = in.readByte();
                glyphLeft[i] = in.readByte();
                glyphTop[i] = in.readByte();
                glyphAdvance[i] = in.readByte();
                in.readByte(); // skip
            }

            // Read extra glyph data
            char[] names2 = in.readUTF().toCharArray();
            for (int j = 0; j < count2; j++) {
                extraWidths[j] = in.readByte();
                extraAdvances[j] = in.readByte();
            }

            // Build sorted glyph index table
            int count3 = 0, p1 = 0, p2 = 0;
            while (count3 < glyphTotal) {
                if (p2 != count2 && (p1 >= count1 || names1[p1] >= names2[p2])) {
                    glyphIndices[count3] = -p2 - 1;
                    glyphCodes[count3++] = names2[p2++];
                } else {
                    glyphIndices[count3] = p1 + 1;
                    glyphCodes[count3++] = names1[p1++];
                }
            }

            fontReady = true;
        } catch (Exception e) {
            // Font load failed silently
        }
    }

    private static int findGlyphIndex(char ch) {
        int[] table = glyphCodes;
        int maxidx = glyphTotal - 1;
        if (maxidx < 0) {
            maxidx = table.length;
        }
        int minidx = 0;
        while (minidx <= maxidx) {
            int idx = (minidx + maxidx) >> 1;
            if (table[idx] == ch) {
                return glyphIndices[idx];
            } else if (ch < table[idx]) {
                maxidx = idx - 1;
            } else if (ch > table[idx]) {
                minidx = idx + 1;
            }
        }
        return 0;
    }

    private static int stringWidth(String text) {
        int len = text.length();
        if (font != null) {
            return font.substringWidth(text, 0, len);
        } else {
            int totalWidth = 0;
            if (text != null) {
                for (int i = 0; i < len; i++) {
                    totalWidth += charWidth(text.charAt(i));
                }
            }
            return totalWidth;
        }
    }

    // Get width of a single character
    private static int charWidth(char ch) {
        if (font != null) {
            return font.charWidth(ch);
        } else if (ch == '\u0001') {
            return 0;
        } else if (ch == '\u0002') {
            return 1;
        } else {
            int index = findGlyphIndex(ch);
            int w = 0;
            if (index > 0) {
                w = glyphAdvance[index - 1] + glyphSpacing;
            } else if (index < 0) {
                w = extraAdvances[-1 - index];
            }
            return w;
        }
    }

    // Measure width of a character array segment
    private static int measureChars(char[] cbuf, int start, int n) {
        int totalWidth = 0;
        int end = start + n;
        for (int i = start; i < end; i++) {
            totalWidth += charWidth(cbuf[i]);
        }
        return totalWidth;
    }

    // Draw a character array at (x, y) with anchor
    private static void drawChars(Graphics g, char[] cbuf, int x, int y, int anchor) {
        drawCharsClipped(g, cbuf, 0, cbuf.length, x, y,
                g.getClipX(), g.getClipY(),
                g.getClipWidth(), g.getClipHeight(), anchor);
    }

    private static void drawCharsClipped(Graphics g, char[] cbuf, int start, int n,
            int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        try {
            if (font != null) {
                g.setFont(font);
                g.setColor(fontColor);
                g.drawChars(cbuf, start, n, x, y, anchor);
                return;
            }

            // Adjust position based on anchor
            if ((anchor & 1) != 0) {
                x -= measureChars(cbuf, start, n) / 2;
            }
            if ((anchor & 8) != 0) {
                x -= measureChars(cbuf, start, n);
            }
            if ((anchor & 32) != 0) {
                y -= lineHeight;
            }

            int end = start + n;
            for (int i = start; i < end; i++) {
                char ch = cbuf[i];
                if (ch == '\u0001') {
                    continue; // skip
                } else if (ch == '\u0002') {
                    x += 1; // one pixel gap
                } else {
                    int index = findGlyphIndex(ch);
                    if (index > 0) {
                        int gi = index - 1;
                        byte w = byteTable[gi];
                        byte h = packedBytes[gi];
                        byte gl = glyphLeft[gi];
                        byte gtt = glyphTop[gi];
                        byte adv = glyphAdvance[gi];
                        int px = x + gl;
                        int py = y + gtt;

                        // Clip the glyph
                        int cx1 = Math.max(px, clipX);
                        int cy1 = Math.max(py, clipY);
                        int cx2 = clipW < 0 ? px + w : Math.min(px + w, clipX + clipW);
                        int cy2 = clipH < 0 ? py + h : Math.min(py + h, clipY + clipH);
                        int cw = cx2 - cx1;
                        int ch2 = cy2 - cy1;
                        if (cw > 0 && ch2 > 0) {
                            g.setClip(cx1, cy1, cw, ch2);
                            currentSprite.draw(g,
                                    x + gl - glyphOffsetX[gi],
                                    y + gtt - shortTable[gi]);
                        }
                        x += adv + glyphSpacing;
                    } else if (index < 0) {
                        x += extraAdvances[-1 - index];
                    }
                }
            }
            g.setClip(clipX, clipY, clipW, clipH);
        } catch (Exception e) {
            // silently ignore
        }
    }

    // =====================================================================
    // Resource Loading Methods
    // =====================================================================

    private static void initArrays() {
        icons = new Sprite[8];
        cellIcons = new Sprite[3];
        trackSprites = new Sprite[6];
        backdropImages = new Sprite[7];
        frameImages = new Sprite[3];
        decalSprites = new Sprite[7];
        buttons = new Sprite[6];
        animFrames2 = new Sprite[6][4];
        pathTable = new Sprite[1];
        bannerSprites = new Sprite[3];
        iconSprites = new Sprite[3];
    }

    private static void loadSprites() {
        icons[6] = new Sprite(readCompositeResource(570556964));
        leftArrow = new Sprite(mergeBytes(readResource(570557062), readResource(604111278)));
        arrowIcon = new Sprite(readCompositeResource(570557032));
        
        cellIcons[0] = new Sprite(readCompositeResource(570556965));
        cellIcons[1] = new Sprite(readCompositeResource(570557044));
        cellIcons[2] = new Sprite(readCompositeResource(570556999));
        cursor = new Sprite(readCompositeResource(570556935));
        
    }



    private static void setActorMode(Actor a, int mode) {
        a.timer = mode;
        switch (a.timer) {
        case 0:
            a.ticks = 0;
            break;
        case 1:
            a.ticks = 25000;
            break;
        }
    }

    // =====================================================================
    // Text Formatting Utilities
    // =====================================================================

    // Replaces numbered placeholders like %0s, %1s, etc., then any remaining %s with "s"
    private static String formatArgs(String str, String[] args) {
        for (int i = 0; i < args.length; i++) {
            str = replaceAll(str, new StringBuffer().append("%").append(i).append("s").toString(), args[i]);
        }
        return replaceAll(str, "%s", "s");
    }

    // Replaces all occurrences of 'find' with 'replace' in str
    private static String replaceAll(String str, String find, String replace) {
        if (replace == null) {
            replace = "";
        }
        int idx;
        while ((idx = str.indexOf(find)) != -1) {
            str = new StringBuffer().append(str.substring(0, idx)).append(replace)
                    .append(str.substring(idx + find.length())).toString();
        }
        return str;
    }

    // Converts a Vector of strings to a String array
    private static String[] toStringArray(Vector vec) {
        String[] arr = new String[vec.size()];
        vec.copyInto(arr);
        return arr;
    }

    // Returns true if string equals "true" or "1"
    private static boolean isTrue(String str) {
        return "true".equals(str) || "1".equals(str);
    }

    // =====================================================================
    // Debug Logging (MIDP)
    // =====================================================================

    // Logs debug message to console and stores it for display
    private static void debugLog(String msg, boolean isError) {
        if (msg == null) {
            msg = "(null)";
        }
        System.out.println(new StringBuffer().append("DEBUG> ").append(msg).toString());
        Font f = Font.getFont(0, 0, 8);
        if (debugLines == null) {
            debugLines = new String[screenHeight / (f.getHeight() + 2)];
        }
        while (msg.length() > 0) {
            int len = 0;
            while (len < msg.length() && f.stringWidth(msg.substring(0, len + 1)) < screenWidth - 4) {
                len++;
            }
            debugLines[debugLineIndex] = msg.substring(0, len);
            debugLineIndex = (debugLineIndex + 1) % debugLines.length;
            msg = msg.substring(len);
        }
        debugVisible = true;
        ((Canvas) canvas).repaint();
        ((Canvas) canvas).serviceRepaints();
    }

    // =====================================================================
    // Distance / Scoring
    // =====================================================================

    public static int getDistance() {
        return distance;
    }

    // Adds to the distance and checks the finish and goal conditions
    private static void updateDistance(int dist) {
        distance += dist;
        if (!finishReached) {
            Cursor[] gaugeList = gauges;
            int count = 0;
            boolean shouldFinish = false;
            for (int i = 0; i < gaugeList.length; i++) {
                if (gaugeList[i].isSet()) {
                    count++;
                    if (count >= 2) {
                        shouldFinish = true;
                        break;
                    }
                }
            }
            if (shouldFinish && distance >= 500) {
                finishReached = true;
                resultTitle = playerTag;
                resultSubtitle = playerName;
                resultSprite = menuSprite;
            }
        }
        if (distance >= distanceGoal) {
            if (gameState == 5) {
                elapsedTime = 0;
                setState(7);
            }
        }
    }

    private static void addLabel(int x, int y, int type, int speed, char[] text1, int value, int text2, int health) {
        int idx = findFreeSlot();
        if (idx != -1) {
            ScreenState label = labels[idx];
            if (text1 != null) {
                System.arraycopy(text1, 0, label.lineChars, 0, text1.length);
                label.scrollX = (short) text1.length;
                if (value > 1) {
                    int numLen = measureDigits(numberBuffer, value);
                    label.lineChars[text1.length] = ' ';
                    label.lineChars[text1.length + 1] = 'x';
                    label.scrollX += 2;
                    System.arraycopy(numberBuffer, 0, label.lineChars, text1.length + 2, numLen);
                    label.scrollX += numLen;
                }
            }
            int suffixLen = measureDigits(suffixBuffer, text2);
            label.otherChars[0] = '+';
            System.arraycopy(suffixBuffer, 0, label.otherChars, 1, suffixLen);
            label.scrollY = (short) (suffixLen + 1);
            ScreenState labelCopy = label;
            int healthValue = health;
            int speedValue = speed;
            int yValue = y;
            int xValue = x;
            ScreenState entry = labelCopy;
            entry.cursorX = 0;
            int half = Math.max(measureChars(entry.lineChars, 0, entry.scrollX) / 2 << 10, measureChars(entry.otherChars, 0, entry.scrollY) / 2 << 10) + 1024;

            int clampedX = Math.min(Math.max(xValue, half), (screenWidth << 10) - half);
            entry.timer = speedValue;
            entry.cursorY = -healthValue;
            setVector(entry.cell, clampedX, yValue);
            limitVector(entry.cell, 276480, 30720);
        }
    }

    private static void addSpriteLabel(int x, int y, int type, Sprite sprite, int health) {
        int idx = findFreeSlot();
        if (idx != -1) {
            ScreenState label = labels[idx];
            Object text = null;
            Sprite icon = sprite;
            int healthValue = health;
            int yValue = y;
            int xValue = x;
            ScreenState entry = label;
            entry.cursorX = 1;
            entry.icon = icon;
            int halfWidth = entry.icon.getFrameWidth() / 2 << 10;
            

            int clampedX = Math.min(Math.max(xValue, halfWidth), (screenWidth << 10) - halfWidth);
            entry.cursorY = -healthValue;
            setVector(entry.cell, clampedX, yValue);
            limitVector(entry.cell, 276480, 30720);
        }
    }

    private static int clampSpeed(Actor actor, Event event) {
        Unit unit = event.target;
        int speed = actor.scoreTemp;
        int result;
        if (speed > getScaledSpan(unit)) {
            result = speed - mulFixed(500 << 10, event.x);
            if (result < getScaledSpan(unit)) {
                result = getScaledSpan(unit);
            }
        } else if (speed < getScaledSpan(unit)) {
            result = speed + mulFixed(getLowerBound(unit), event.x);
            if (result > getScaledSpan(unit)) {
                result = getScaledSpan(unit);
            }
        } else {
            result = speed;
        }
        return result;
    }

    private static void updateSpeed(Actor actor, Event event) {
        switch (physicsMode) {
        case 0: {
            int phase;
            Unit unit;
            int speed, result;
            unit = event.target;
            speed = actor.scoreTemp;
            if (speed < 0) {
                result = speed + mulFixed(getStopOffset(unit), event.x);
                if (result > getScaledSpan(unit)) {
                    result = getScaledSpan(unit);
                }
                if (result < -getUpperBound(unit)) {
                    result = -getUpperBound(unit);
                }
            } else {
                if (unit.route == actor) {
                    int base = 0;
                    int scale = 100 << 10;
                    int threshold = divFixed(85 << 10, scale);
                    if ((phase = unit.phase) >= threshold) {
                        int weight = 1024 - inverseLerp(threshold, 1024, phase);
                        int span = getScaledSpan(unit);
                        int upper = mulFixed(span, divFixed(70 << 10, scale));
                        result = mulFixed(span, divFixed(40 << 10, scale));
                        result = lerpFixed(result, upper, weight);
                        if (result > getScaledSpan(unit)) {
                            result = getScaledSpan(unit);
                        }
                        if (result < -getUpperBound(unit)) {
                            result = -getUpperBound(unit);
                        }
                    } else if (speed == getScaledSpan(unit)) {
                        result = speed;
                    } else {
                        result = clampSpeed(actor, event);
                    }
                } else if (speed == getScaledSpan(unit)) {
                    result = speed;
                } else {
                    result = clampSpeed(actor, event);
                }
            }
            if (unit.phase <= 0 && result < 0) {
                actor.scoreTemp = 0;
            } else {
                actor.scoreTemp = result;
            }
            return;
        }
        case 1: {
            Unit unit;
            int speed, result;
            unit = event.target;
            speed = actor.scoreTemp;
            if (speed < 0) {
                result = speed + mulFixed(getStopOffset(unit), event.x);
            } else {
                result = speed + mulFixed(5500 << 10, event.x);
            }
            if (result > 150 << 10) {
                result = 150 << 10;
            }
            if (result < -getUpperBound(unit)) {
                result = -getUpperBound(unit);
            }
            if (unit.phase <= 0 && result < 0) {
                actor.scoreTemp = 0;
            } else {
                actor.scoreTemp = result;
            }
            return;
        }
        case 2: {
            Unit unit;
            int speed, result, cap;
            unit = event.target;
            speed = actor.scoreTemp;
            if (speed < 0) {
                result = speed + mulFixed(getStopOffset(unit), event.x);
            } else {
                result = speed + mulFixed(getLowerBound(unit), event.x);
            }
            cap = mulFixed(getScaledSpan(unit), 4096);
            if (result > cap) {
                result = cap;
            }
            if (result < -getUpperBound(unit)) {
                result = -getUpperBound(unit);
            }
            if (unit.phase <= 0 && result < 0) {
                actor.scoreTemp = 0;
            } else {
                actor.scoreTemp = result;
            }
            return;
        }
        default:
            return;
        }
    }

    /**
     * キャラ一覧を破棄してlistsに格納
     */
    private static void clearCarList() {
        if (carList == null) {
            initRing(carList = new Link());
            carCount = 0;
            spawnCountdown = 0;
        }
        Link link = carList.next;
        while (link != null && link != carList) {
            Animation anim;
            if ((anim = link.owner.anim) != null) {
                anim.playing = false;
                link.owner.anim = null;
            }
            Link next = link.next;
            removeNode(link);
            insertBefore(markNode, link);
            link = next;
        }
        initRing(carList);
    }

    private static void spawnCar(int offset) {
        int idx;
        if ((idx = findPendingIndex()) != -1) {
            int min = 0;
            int max = 6;
            int id = randomInRange(min, max);
            Actor actor = getEntry(idx);
            Actor entry = actor;
            int startOffset = offset;
            int carId = id;
            Actor car = entry;
            setStartPosition(car, 7, startOffset);
            setActorState(car, 7);
            setActorMode(car, 2);
            car.moving = true;
            car.id = carId;
            car.lastTick = trackLength;
            car.y = 0;
            car.phase = -7;
            car.bit = 0;
            car.flag = 0;
            car.frame = getStageLimit();
            car.mark = 0;
            car.scoreTemp = 0;
            car.enabled = false;
            
            setPosition(car, 0, 0);
            for (int i = 0; i < 4; i++) {
                car.tiles[i] = -1;
            }
            insertAfter(carList, actor.link);
        }
    }

}
