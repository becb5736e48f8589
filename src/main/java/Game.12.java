import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

final class Game {
    private static Layer[] layers;
    private static ListNode[] listNodes;
    private static BallLink[] ballLinks;
    private static BallLink headLink;
    private static BallLink tailLink;
    private static int viewX;
    private static int viewY;
    private static int ticks;
    private static int phase;
    private static int shots = 0;
    private static int combo = 0;
    private static int chain = 0;
    private static int bonusScore = 0;
    private static int levelScore = 0;
    private static int totalScore = 0;
    private static int lives = 0;
    private static int stage = 0;
    private static int round = 0;
    private static int highScore = 0;
    private static Decoration[] decorations;
    private static LevelConfig[] levelConfigs;
    private static WaveGroup[] waveGroups;
    private static WaveEntry[] waveEntries;
    private static BallPattern[] ballPatterns;
    private static Thresholds[] thresholdSets;
    private static Interval[] intervalSets;
    private static ScaleSettings[] scaleSets;
    private static Curve[] curveSets;
    private static Point scratchPoint = new Point();
    private static Point targetPoint = new Point();
    private static Point originPoint = new Point();
    private static Point cursorPoint;
    private static char[] textBuffer;
    private static char[] scoreChars;
    private static char[] levelChars;
    private static char[] timeChars;
    private static char[] messageChars;
    private static DataInputStream dataStream;
    private static byte[] dataBuffer;
    private static Hashtable resources;
    private static String[] texts;
    private static int lineCount;
    private static int lineIndex;
    private static short[] pathData;
    private static byte[] colorData;
    private static byte[] flagData;
    private static FrameSprite bonusMarker;
    public static FrameSprite markerSprite;
    private static FrameSprite[] ballSprites;
    private static FrameSprite[] ballOverlaySprites;
    private static int stopTimer;
    private static int defaultBallCount;
    private static int chainState;
    /**
     * One row per track mode. Column 0 is the speed set on a mode change, 1 the base speed, 2 the
     * catch-up speed, 3 the maximum reverse speed, 4 the slow-down used in chain state 2, and 5
     * the reverse acceleration.
     */
    private static int[][] modeParams;
    private static Thresholds defaultThresholds;
    private static Interval defaultInterval;
    private static ScaleSettings defaultScales;
    private static Curve defaultCurve;
    private static LevelConfig currentLevel;
    private static WaveGroup currentWaveGroup;
    private static Thresholds activeThresholds;
    private static Interval activeInterval;
    private static ScaleSettings activeScales;
    private static Curve activeCurve;
    private static int nextSpawnDelay;
    private static int spawnCount;
    private static int spawnTimer;
    private static int bonusTimer;
    private static int comboTimer;
    private static int slowTimer;
    private static int reverseTimer;
    private static int accuracyTimer;
    private static Random random;
    private static Effect[] effects;
    private static byte[] sinTable;
    private static int[] asinTable;
    private static Point drawPoint;
    private static int spawnIndex;
    private static int spawnX;
    private static int spawnY;
    private static Point spawnPosition;
    private static Point endPoint;
    private static Track[] tracks;
    private static SpawnPoint[] spawnPoints;
    private static int gameState;

    /**
     * Moves the lead ball according to chainState and pulls or pushes the rest of the chain behind
     * it. Gaps are closed only while the segment is between -1 and nodeCount - 2.
     */
    private static void updateLeadBall(Ball ball, UpdateContext context) {
        switch (chainState) {
            case 0:
                {
                    Track track = context.track;
                    // In mode 2 the direction of the ball's speed picks the next state: pushing
                    // forward for speed >= 0, otherwise rolling back (3) or pulling back (4).
                    if (track.mode == 2) {
                        chainState = 4;
                        stopTimer = 0;
                        advanceBall(ball, context);
                        int move = mulFixed(ball.speed, context.step);
                        if (ball.speed >= 0) {
                            chainState = 1;
                            pushChainForward(ball, track, ball.segment, ball.distance, move);
                        } else {
                            if (ball.rollingBack) {
                                chainState = 3;
                            } else {
                                chainState = 4;
                            }
                            if (-move > 0) {
                                pullChainBack(ball, track, ball.segment, ball.distance, -move);
                            }
                        }
                        // Every position before the track start is folded to -1, the value the gap
                        // check below accepts.
                        if (ball.segment < 0) {
                            ball.segment = -1;
                        }
                    } else if (ball.rollingBack) {
                        // Rolling back stops once the speed is no longer negative, and the speed
                        // is reset so the chain does not creep forward.
                        if (ball.speed >= 0) {
                            ball.rollingBack = false;
                            ball.speed = 0;
                        }
                        if (ball.speed < 0) {
                            ball.speed += mulFixed(reverseAcceleration(track), context.step);
                            // Clamps to the mode's maximum reverse speed. The speeds are negative
                            // here, so the bound is the negated maximum.
                            if (ball.speed < -maxReverseSpeed(track)) {
                                ball.speed = -maxReverseSpeed(track);
                            }
                            int move = mulFixed(ball.speed, context.step);
                            chainState = 3;
                            if (-move > 0) {
                                pullChainBack(ball, track, ball.segment, ball.distance, -move);
                            }
                        }
                    } else {
                        ball.speed = 0;
                        chainState = 1;
                    }
                    if (ball.segment >= -1 && ball.segment < track.nodeCount - 1) {
                        closeGaps(ball, track);
                    }
                    return;
                }
            case 1:
                {
                    Track track = context.track;
                    BallLink last = ball.link.prev;
                    int radius = ball.radius;
                    int spacing = radius << 1;
                    int gap = spacing;
                    int lastType = last.ball.type;
                    // Types 5 and 6 change the spacing behind the ball in front, and age 300 is
                    // the end of the blend range.
                    if (lastType == 5 || lastType == 6) {
                        // the gap grows back to full spacing as the ball ages
                        gap = lerpFixed(radius, spacing, 1024 - inverseLerp(0, 300 << 10, last.ball.age << 10));
                    }
                    pushChainForward(ball, track, last.ball.segment, last.ball.distance, gap);
                    if (ball.segment >= -1 && ball.segment < track.nodeCount - 1) {
                        closeGaps(ball, track);
                    }
                    return;
                }
            case 2:
                {
                    Track track = context.track;
                    ball.speed -= mulFixed(modeParams[track.mode][4], context.step);
                    if (ball.speed < -maxReverseSpeed(track)) {
                        ball.speed = -maxReverseSpeed(track);
                    }
                    int move;
                    // The speed is negative here, so the magnitude is used as a backward distance.
                    if ((move = mulFixed(Math.abs(ball.speed), context.step)) > 0) {
                        pullChainBack(ball, track, ball.segment, ball.distance, move);
                    }
                    if (ball.segment >= -1 && ball.segment < track.nodeCount - 1) {
                        closeGaps(ball, track);
                    }
                    return;
                }
            case 3:
                {
                    Track track = context.track;
                    BallLink last = ball.link.prev;
                    int spacing = ball.radius << 1;
                    pushChainForward(ball, track, last.ball.segment, last.ball.distance, spacing);
                    if (ball.segment >= -1 && ball.segment < track.nodeCount - 1) {
                        closeGaps(ball, track);
                    }
                    return;
                }
            case 4:
                {
                    Track track = context.track;
                    BallLink last = ball.link.prev;
                    int spacing = ball.radius << 1;
                    pushChainForward(ball, track, last.ball.segment, last.ball.distance, spacing);
                    if (ball.segment >= -1 && ball.segment < track.nodeCount - 1) {
                        closeGaps(ball, track);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static int trackSpeed(Track track) {
        // Without a current level the factor 1024 leaves the base speed unchanged.
        return mulFixed(modeParams[track.mode][1], currentLevel != null ? currentLevel.speedFactor : 1024);
    }

    private static int catchUpSpeed(Track track) {
        return modeParams[track.mode][2];
    }

    private static int maxReverseSpeed(Track track) {
        return modeParams[track.mode][3];
    }

    private static int reverseAcceleration(Track track) {
        return modeParams[track.mode][5];
    }

    private static void clearLink(BallLink link) {
        link.next = null;
        link.prev = null;
    }

    /**
     * The head is a sentinel of a circular list, and an empty list has the head pointing at itself
     * both ways.
     */
    public static void initList(BallLink head) {
        head.next = head;
        head.prev = head;
    }

    public static boolean isListEmpty(BallLink head) {
        if (head.next == head && head.prev == head) {
            return true;
        }
        return false;
    }

    /**
     * The null checks let this run on an anchor that is not linked, so a detached pair can be
     * built.
     */
    private static void insertAfter(BallLink anchor, BallLink link) {
        link.prev = anchor;
        link.next = anchor.next;
        if (link.prev != null) {
            link.prev.next = link;
        }
        if (link.next != null) {
            link.next.prev = link;
        }
    }

    private static void insertBefore(BallLink anchor, BallLink link) {
        link.next = anchor;
        link.prev = anchor.prev;
        if (link.next != null) {
            link.next.prev = link;
        }
        if (link.prev != null) {
            link.prev.next = link;
        }
    }

    /**
     * Links are cleared after unlinking, so nextBall on a removed link returns null.
     */
    private static void removeLink(BallLink link) {
        if (link.next != null) {
            link.next.prev = link.prev;
        }
        if (link.prev != null) {
            link.prev.next = link.next;
        }
        clearLink(link);
    }

    public static Ball nextBall(BallLink link) {
        if (link.next != null) {
            return link.next.ball;
        }
        return null;
    }

    public static void initListNode(ListNode head) {
        head.next = head;
        head.prev = head;
    }

    /**
     * The default sets are built once, on the first call, and shared afterwards.
     */
    private static void selectLevel(int level) {
        currentLevel = levelConfigs[level];
        if (defaultThresholds == null) {
            defaultThresholds = new Thresholds();
            defaultThresholds.first = 880;
            defaultThresholds.second = 737;
            defaultThresholds.third = 491;
            defaultThresholds.fourth = 368;
            defaultInterval = new Interval();
            defaultInterval.min = 5000;
            defaultInterval.max = 15000;
            defaultInterval.factor = 512;
            defaultScales = new ScaleSettings();
            defaultScales.low = 10;
            defaultScales.high = 40;
            defaultScales.stage1 = 163;
            defaultScales.stage2 = 327;
            defaultScales.stage3 = 655;
            defaultScales.stage4 = 1024;
            defaultCurve = new Curve();
            defaultCurve.points[0] = 512;
            defaultCurve.points[1] = 0;
            defaultCurve.points[2] = 716;
            defaultCurve.points[3] = 512;
            defaultCurve.points[4] = 819;
            defaultCurve.points[5] = 716;
            defaultCurve.points[6] = 921;
            defaultCurve.points[7] = 1024;
            defaultCurve.points[8] = 0;
            defaultCurve.points[9] = 0;
            defaultCurve.points[10] = 0;
            defaultCurve.points[11] = 0;
            defaultCurve.points[12] = 0;
            defaultCurve.points[13] = 0;
            defaultCurve.points[14] = 0;
            defaultCurve.points[15] = 0;
        }
        // A null entry in levelConfigs selects no wave group and every default set.
        if (currentLevel != null) {
            currentWaveGroup = waveGroups[currentLevel.waveGroup];
            // an index of -1 falls back to the built-in defaults
            if (currentLevel.thresholdIndex == -1) {
                activeThresholds = defaultThresholds;
            } else {
                activeThresholds = thresholdSets[currentLevel.thresholdIndex];
            }
            if (currentLevel.intervalIndex == -1) {
                activeInterval = defaultInterval;
            } else {
                activeInterval = intervalSets[currentLevel.intervalIndex];
            }
            if (currentLevel.scaleIndex == -1) {
                activeScales = defaultScales;
            } else {
                activeScales = scaleSets[currentLevel.scaleIndex];
            }
            if (currentLevel.curveIndex == -1) {
                activeCurve = defaultCurve;
            } else {
                activeCurve = curveSets[currentLevel.curveIndex];
            }
        } else {
            currentWaveGroup = null;
            activeThresholds = defaultThresholds;
            activeInterval = defaultInterval;
            activeScales = defaultScales;
            activeCurve = defaultCurve;
        }
        // This must follow the interval selection, because randomSpawnDelay reads activeInterval.
        nextSpawnDelay = randomSpawnDelay();
        resetCounters();
    }

    private static void resetCounters() {
        spawnTimer = 0;
        bonusTimer = 0;
        comboTimer = 0;
        slowTimer = 0;
        reverseTimer = 0;
        accuracyTimer = 0;
        spawnCount = 0;
    }

    /**
     * Counters are reset even when there are no waves. At most two tracks get a wave entry.
     */
    private static void startWaves() {
        resetCounters();
        if (currentWaveGroup != null && currentWaveGroup.firstEntry >= 0) {
            int trackIndex = 0;
            for (int i = 0; i < currentWaveGroup.entryCount; i++) {
                WaveEntry entry = waveEntries[currentWaveGroup.firstEntry + i];
                Track track;
                // skip tracks of type 31; only two tracks are used
                for (track = tracks[trackIndex]; track.type == 31; track = tracks[1]) {
                    if (++trackIndex >= 2) {
                        return;
                    }
                }
                setTrackMode(0, track);
                track.wave = entry;
                BallPattern pattern = ballPatterns[track.wave.patternIndex];
                // A wave with a sequence takes its pattern from the sequence's current position
                // instead of patternIndex.
                if (track.wave.sequenceCount > 0) {
                    track.sequence.select(track.wave.sequenceStart);
                    pattern = ballPatterns[track.sequence.current()];
                } else {
                    track.sequence.select(-1);
                }
                track.generator.setPattern(pattern);
                track.warning = 0;
                track.progress = 0;
                track.stopped = false;
                track.speed = 0;
                if (++trackIndex >= 2) {
                    return;
                }
            }
        }
    }

    private static int levelBallCount() {
        if (currentLevel != null) {
            return currentLevel.ballCount;
        }
        return defaultBallCount;
    }

    private static int randomSpawnDelay() {
        int delay = 0;
        if (activeInterval != null) {
            delay = randomRange(activeInterval.min, activeInterval.max);
        }
        return delay;
    }

    private static void incrementSpawnCount() {
        spawnCount++;
    }

    public static int randomRange(int min, int max) {
        // The result lies in min..max - 1. max must be greater than min, because max == min
        // divides by zero.
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    /**
     * Claims the first unused slot and marks it used. Returns -1 when every slot is taken, and
     * callers must check for that.
     */
    private static int allocateEffect() {
        int index = -1;
        for (int i = 0; i < effects.length; i++) {
            if (!effects[i].slot.used) {
                effects[i].slot.used = true;
                index = i;
                break;
            }
        }
        return index;
    }

    // angle in degrees << 10, result scaled so that 1.0 == 1024
    public static final int sin(int angle) {
        // Only whole degrees count, because the low 10 fraction bits are dropped.
        int degrees = angle >> 10;
        int lowerHalf = 0;
        int negative = 0;
        if (degrees < 0) {
            degrees = -degrees;
            negative = 1;
        }
        // Reduces the magnitude to 0..359 by repeated subtraction, so very large angles cost one
        // pass per turn.
        for (; degrees >= 360; degrees -= 360) {}
        // Angles past 180 are mirrored into 0..180 and flagged, so the sign is flipped later:
        // sin(360 - d) = -sin(d).
        if (degrees > 180) {
            degrees = 360 - degrees;
            lowerHalf = 1;
        }
        // Mirrors 91..180 onto 0..89, since sin(180 - d) = sin(d).
        if (degrees > 90 && degrees <= 180) {
            degrees = 180 - degrees;
        }
        int index;
        int value;
        // The index always equals degrees, so only exactly 90 reaches the else branch.
        if ((index = degrees * 90 / 90) < 90) {
            if (sinTable == null) {
                sinTable = new byte[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91,
                        95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95,
                        -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39,
                        -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6,
                        -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1};
            }
            // table entries are unsigned bytes
            if ((value = sinTable[index]) < 0) {
                value += 256;
            }
        } else {
            value = 256;
        }
        // The two flips are independent. A negative angle from the lower half is flipped twice and
        // ends positive.
        if (lowerHalf != 0) {
            value = -value;
        }
        if (negative != 0) {
            value = -value;
        }
        // Table values run 0..255 and 256 stands in for 90 degrees, so shifting left by 2 puts the
        // result on the 1024 scale; at 90 degrees the result is 256 << 2 = 1024.
        return value << 2;
    }

    public static final int cos(int angle) {
        // 92160 is 90 << 10, so this uses cos(a) = sin(a + 90 degrees).
        return sin(angle + 92160);
    }

    // maps -1024..1024 to an angle in degrees
    private static int asin(int value) {
        int negative = 0;
        int clamped = value;
        if (value < -1024) {
            clamped = -1024;
        } else if (clamped > 1024) {
            clamped = 1024;
        }
        int magnitude = clamped;
        if (clamped < 0) {
            magnitude = -magnitude;
            negative = 1;
        }
        if (asinTable == null) {
            asinTable = new int[]{0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 26, 27, 28,
                    30, 31, 32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64, 66, 70, 73, 78,
                    90};
        }
        // Spreads 0..1024 over the 51 entries, e.g. 1024 * 50 >> 10 = 50 (the last entry) and 512
        // gives 25.
        int index = magnitude * (asinTable.length - 1) >> 10;
        int degrees = asinTable[index];
        if (negative != 0) {
            degrees = -degrees;
        }
        // The result is plain degrees, not shifted by 10 like the input to sin.
        return degrees;
    }

    public static final int sqrt(int value) {
        // Negative input gives 65535 rather than failing.
        if (value < 0) {
            return 65535;
        }
        if (value == 0) {
            return 0;
        }
        // Works on 4 * value and halves the root afterwards, since sqrt(4v) / 2 = sqrt(v). The
        // value must stay below 1 << 29 so this shift keeps its sign.
        int scaled = value << 2;
        int guess = scaled;
        // Newton iteration until the estimate stops decreasing
        while (true) {
            int next = (guess + scaled / guess) / 2;
            if (guess <= next) {
                return next >>> 1;
            }
            guess = next;
        }
    }

    private static void addVectors(int[] result, int[] left, int[] right) {
        result[0] = left[0] + right[0];
        result[1] = left[1] + right[1];
    }

    private static void subtractVectors(int[] result, int[] left, int[] right) {
        result[0] = left[0] - right[0];
        result[1] = left[1] - right[1];
    }

    /**
     * The factor is on the 1024 scale, so 512 halves both components.
     */
    private static void scaleVector(int[] result, int[] vector, int factor) {
        result[0] = vector[0] * factor >> 10;
        result[1] = vector[1] * factor >> 10;
    }

    private static void drawBallAnimation(Graphics graphics, Ball ball) {
        getBallPosition(ball, drawPoint);
        if (ball.bonus == -1) {
            drawBall(graphics, ball);
            return;
        }
        // Balls with a bonus are drawn through their animation, if they have one and it is
        // visible.
        BallAnimation animation;
        if ((animation = ball.animation) != null) {
            if (animation.visible) {
                animation.draw(graphics, drawPoint.x >> 10, drawPoint.y >> 10);
            }
        }
    }

    private static void drawBallOverlay(Graphics graphics, Ball ball) {
        getBallPosition(ball, drawPoint);
        if (ball.bonus == -1) {
            int x = drawPoint.x >> 10;
            int y = drawPoint.y >> 10;
            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, which centres the sprite on the
            // ball. Positions carry 10 fraction bits.
            ballOverlaySprites[ball.color].draw(graphics, x, y, 3);
        }
    }

    private static void drawBall(Graphics graphics, Ball ball) {
        getBallPosition(ball, drawPoint);
        int color = ball.color;
        int bonus = ball.bonus;
        int x = drawPoint.x >> 10;
        int y = drawPoint.y >> 10;
        ballSprites[color].draw(graphics, x, y, 3);
        if (bonus != -1) {
            bonusMarker.draw(graphics, x, y, 3);
        }
    }

    private static void getSpawnPosition(Point point) {
        point.x = spawnX;
        point.y = spawnY;
    }

    /**
     * Searches from the slot after the current one and wraps around. At least one spawn point must
     * be free or the loop never ends.
     */
    private static void nextSpawnPoint() {
        int index = spawnIndex;
        SpawnPoint spawnPoint;
        do {
            index = (index + 1) % spawnPoints.length;
        } while (!(spawnPoint = spawnPoints[index]).isFree());
        spawnIndex = index;
        spawnPoint.getPosition(spawnPosition);
        spawnX = spawnPosition.x;
        spawnY = spawnPosition.y;
    }

    public static void addBall(Ball ball, Track track) {
        insertAfter(track.balls, ball.link);
    }

    /**
     * Releases the track's old balls first. Each node is read as four shorts in the order x, y,
     * distance, direction.
     */
    private static void loadTrack(int type, int nodeCount, DataInputStream stream, Track track) throws IOException {
        clearTrack(track);
        setTrackMode(0, track);
        track.nodeCount = nodeCount;
        for (int i = 0; i < track.nodeCount; i++) {
            PathNode node = track.nodes[i];
            node.x = stream.readShort();
            node.y = stream.readShort();
            node.distance = stream.readShort();
            node.direction = stream.readShort();
        }
        track.type = type;
        switch (track.type) {
            // Type 31 tracks get generator mode 3, and startWaves skips them.
            case 31:
                track.generator.mode = 3;
                break;
            default:
                break;
        }
        track.active = true;
        track.warning = 0;
        track.progress = 0;
        track.stopped = false;
        track.reversed = false;
        track.speed = 0;
    }

    private static void setTrackMode(int mode, Track track) {
        track.mode = mode;
        track.speed = modeParams[track.mode][0];
    }

    private static void clearTrack(Track track) {
        BallLink next;
        // The next link is saved before releaseBall, because releasing may unlink the current one.
        for (BallLink link = track.balls.next; link != null && link != track.balls; link = next) {
            next = link.next;
            releaseBall(link.ball);
        }
        initList(track.balls);
    }

    private static void updateTrack(UpdateContext context, Track track) {
        if (!track.active) {
            return;
        }
        context.track = track;
        int arrived = 0;
        BallLink link = track.balls.next;
        // updateBall returns the link to visit next before the current ball can be removed, which
        // keeps the walk valid.
        while (link != null && link != track.balls) {
            BallLink current = link;
            link = updateBall(link.ball, context);
            if (current.ball.type == 14) {
                removeBall(current.ball);
                continue;
            }
            if (current.ball.segment < track.nodeCount - 1) {
                continue;
            }
            // Outside state 12, a ball that reaches the last node is kept there and counted as
            // arrived.
            if (12 != gameState) {
                // hold the ball at the end of the track
                getTrackEnd(endPoint, track);
                setBallPosition(current.ball, endPoint.x, endPoint.y);
                track.warning = 1024;
                arrived++;
                continue;
            }
            // In state 12, reaching the end removes this ball and every ball after it in the list.
            setBallState(current.ball, 14);
            removeBall(current.ball);
            BallLink next;
            for (; link != null && link != track.balls; link = next) {
                next = link.next;
                setBallState(link.ball, 14);
                removeBall(link.ball);
            }
            break;
        }
        if (12 != gameState) {
            if (arrived > 0) {
                track.endTimer += context.elapsed;
                // After more than 2250 of elapsed time, or more than four balls waiting, the balls
                // at the end are removed from the tail back and the game enters state 12.
                if (track.endTimer > 2250 || arrived > 4) {
                    BallLink last = track.balls.prev;
                    while (last != null && last != track.balls) {
                        BallLink current = last;
                        last = last.prev;
                        // Stops at the first ball from the tail that has not reached the last
                        // node.
                        if (current.ball.segment < track.nodeCount - 1) {
                            break;
                        }
                        setBallState(current.ball, 14);
                        removeBall(current.ball);
                    }
                    setGameState(12);
                }
            } else {
                // The end timer only accumulates while some ball is waiting at the end.
                track.endTimer = 0;
            }
        }
        context.track = null;
    }

    private static int trackLength(Track track) {
        // Node values are widened by 6 bits to the units used for positions.
        return track.nodes[track.nodeCount - 1].distance << 6;
    }

    public static void getTrackStart(Point point, Track track) {
        point.x = track.nodes[0].x << 6;
        point.y = track.nodes[0].y << 6;
    }

    private static void getTrackEnd(Point point, Track track) {
        point.x = track.nodes[track.nodeCount - 1].x << 6;
        point.y = track.nodes[track.nodeCount - 1].y << 6;
    }

    private static int nodeDistance(int index, Track track) {
        if (index >= track.nodeCount) {
            return track.nodes[track.nodeCount - 1].distance << 6;
        }
        if (index < 0) {
            return 0;
        }
        return track.nodes[index].distance << 6;
    }

    /**
     * The track needs at least two nodes, because indexes past the end reuse the last segment's
     * length.
     */
    private static int segmentLength(int index, Track track) {
        if (index >= track.nodeCount) {
            return (short) (track.nodes[track.nodeCount - 1].distance - track.nodes[track.nodeCount - 2].distance) << 6;
        }
        // Any position before the start is treated as one long segment of 1000 << 10.
        if (index < 0) {
            return 1000 << 10;
        }
        // The difference is cut to 16 bits before scaling.
        return (short) (track.nodes[index + 1].distance - track.nodes[index].distance) << 6;
    }

    private static int nodeDirection(int index, Track track) {
        if (index >= track.nodeCount) {
            return track.nodes[track.nodeCount - 1].direction << 6;
        }
        if (index < 0) {
            return track.nodes[0].direction << 6;
        }
        return track.nodes[index].direction << 6;
    }
}
