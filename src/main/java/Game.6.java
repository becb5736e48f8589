import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// Fixed-point and vector helpers, the saved score table and its record-store I/O,
// and the motion update for a car on its track.
final class Game {

    private static Nodes[] tiles;
    private static Link ringHead;
    private static Link ballHead;
    private static int cursorRow;
    private static int selRow0 = 0;
    private static int menuIndex = 0;
    private static int menuScroll = 0;
    public static Pattern[] carTemplates;
    private static Item[] items;

    private static Point cameraPos = new Point();
    private static Point cameraVel = new Point();

    private static Command command;
    private static char[] charBuffer;
    private static char[] nameChars;

    public static int frameTick;

    public static Sprite cameraPath;

    private static Point pointA;
    private static Point pointB;
    private static Point dirVec;
    private static Point posVec;
    private static Point frontPos;
    private static Point rearPos;
    private static Point frontDelta;
    private static Point frontForce;
    private static Point frontCorr;
    private static Point frontTmp;
    private static Point backPos;
    private static Point backVel;
    private static Point backDelta;
    private static Point backForce;
    private static Point backCorr;
    private static Point backTmp;
    private static Point netForce;
    private static Point accel;
    private static Point nextVel;
    private static Point targetPos;
    private static Point finalVel;

    // Hi-scores (RMS-backed): parallel arrays of scores and names.
    private static int[] scoreTable;
    private static String[] names;

    private static int recordVersion;

    private static Point segmentVec;
    private static Point offsetVec;
    private static Point forwardStart;
    private static Point forwardEnd;
    private static Point forwardHit;
    private static Point backwardStart;
    private static Point backwardEnd;
    private static Point backwardHit;

    private static int cachedX;
    private static int cachedY;
    private static int cachedX2;
    private static int cachedY2;

    private static int curvature;
    private static int heading;

    private static Point headingDir;
    private static Point headingOffset;

    /**
     * Opens the store without creating it first, creating it only if that fails. Record 1 is
     * overwritten, or added when missing. Returns false on any other failure; the store is closed
     * on every path.
     */
    private static boolean writeRecord(int slot, int unused, byte[] data) {
        boolean saved = false;
        RecordStore store = null;
        String storeName = saveSlotName(slot);
        try {
            try {
                store = RecordStore.openRecordStore(storeName, false);
            } catch (Exception e) {
                closeStore(null);
                store = RecordStore.openRecordStore(storeName, true);
            }
            store.setRecord(1, data, 0, data.length);
            saved = true;
        } catch (InvalidRecordIDException e) {
            // The store exists but has no first record yet.
            try {
                // In a new store the first added record gets id 1, so later saves overwrite it
                // through setRecord.
                store.addRecord(data, 0, data.length);
                saved = true;
            } catch (Exception e2) {
            }
        } catch (Exception e) {
        }
        closeStore(store);
        return saved;
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static int dotProduct(Point a, Point b) {
        return mulFixed(a.x, b.x) + mulFixed(a.y, b.y);
    }

    /**
     * Snaps a vector to an axis once a component passes 1.0 by 10/1024 or more. Later checks win,
     * so a large y overrides an x snap.
     */
    private static void clampVector(Point v) {
        if (v.x >= 1024 + 10) {
            v.x = 1024;
            v.y = 0;
        }
        if (v.x <= -1024 - 10) {
            v.x = -1024;
            v.y = 0;
        }
        if (v.y >= 1024 + 10) {
            v.y = 1024;
            v.x = 0;
        }
        if (v.y <= -1024 - 10) {
            v.y = -1024;
            v.x = 0;
        }
    }

    /**
     * Angles are fixed-point degrees (360 << 10 is a full turn). Only one turn is added or
     * removed, so input must lie within -360..720 degrees.
     */
    private static int wrapAngle(int a) {
        if (a >= 360 << 10) {
            a -= 360 << 10;
        }
        if (a < 0) {
            a += 360 << 10;
        }
        return a;
    }

    private static void addVec(Point out, Point a, Point b) {
        out.x = a.x + b.x;
        out.y = a.y + b.y;
    }

    public static final void subVec(Point out, Point a, Point b) {
        out.x = a.x - b.x;
        out.y = a.y - b.y;
    }

    private static void scaleVec(Point out, Point v, int scale) {
        // Plain int multiply: v * scale must fit in 32 bits, unlike mulFixed, which widens to
        // long.
        out.x = v.x * scale >> 10;
        out.y = v.y * scale >> 10;
    }

    public static int lengthSquared(Point p) {
        return mulFixed(p.x, p.x) + mulFixed(p.y, p.y);
    }

    private static int divFixed(int a, int b) {
        // Shifts in long so a << 10 cannot overflow; divFixed(1024, 2048) = 512 (0.5). b must not
        // be 0.
        return (int) (((long) a << 10) / (long) b);
    }

    private static int mulFixed(int a, int b) {
        // 22.10 fixed point, 1024 = 1.0: mulFixed(1536, 2048) = 3072 (1.5 * 2 = 3).
        return (int) ((long) a * (long) b >> 10);
    }

    public static final int maxRange() {
        return 100 << 10;
    }

    public static final int fixedToInt(int v) {
        return v >> 10;
    }

    private static int lerpFixed(int a, int b, int f) {
        return a + mulFixed(f, b - a);
    }

    private static int inverseLerp(int a, int b, int v) {
        // Needs a != b; inverseLerp(0, 2048, 512) = 256 (0.25).
        return divFixed(v - a, b - a);
    }

    private static void setPosition2(Actor car, int px, int py) {
        car.speedX = px;
        car.speedY = py;
    }

    /**
     * Moves car relative to car2 along path. Segments past the end reuse the last one and negative
     * segments use a backward extension, so path needs at least two slots.
     */
    private static void updateCar(Actor car, Actor car2, Unit path, Event trackEcho, int drag) {
        int segment = car2.phase;
        if (segment >= path.index) {
            pointA.x = path.slots[path.index - 2].x << 6;
            pointA.y = path.slots[path.index - 2].y << 6;
            pointB.x = path.slots[path.index - 1].x << 6;
            pointB.y = path.slots[path.index - 1].y << 6;
            // The short cast keeps only the low 16 bits of the distance difference before it is
            // scaled.
            curvature = (short) (path.slots[path.index - 1].dist - path.slots[path.index - 2].dist) << 6;
            heading = path.slots[path.index - 1].heading << 6;
        } else if (segment < 0) {
            // Before the first segment: extend the path backwards from its start.
            heading = path.slots[0].heading << 6;
            // Before the start there is no previous slot, so pointA is placed 1000 units back
            // along the reversed start heading.
            curvature = 1000 << 10;
            // Turning by 180 degrees can go negative; wrapAngle brings it back into 0..360.
            headingDir.setIndex(wrapAngle(heading - (180 << 10)));
            headingOffset.set(mulFixed(headingDir.x, curvature), mulFixed(headingDir.y, curvature));
            pointB.x = path.slots[0].x << 6;
            pointB.y = path.slots[0].y << 6;
            pointA.x = pointB.x + headingOffset.x;
            pointA.y = pointB.y + headingOffset.y;
        } else {
            pointA.x = path.slots[segment].x << 6;
            pointA.y = path.slots[segment].y << 6;
            pointB.x = path.slots[segment + 1].x << 6;
            pointB.y = path.slots[segment + 1].y << 6;
            curvature = (short) (path.slots[segment + 1].dist - path.slots[segment].dist) << 6;
            heading = path.slots[segment].heading << 6;
        }
        dirVec.x = pointB.x - pointA.x;
        dirVec.y = pointB.y - pointA.y;
        posVec.setIndex(heading);
        int startHeading = heading;

        copyPrevPosition(car2, frontPos);
        copyCurrentPosition(car2, rearPos);
        subVec(frontDelta, frontPos, rearPos);
        int dist = sqrt(lengthSquared(frontDelta)) << 5;
        if (dist != 0) {
            frontCorr.set(divFixed(frontDelta.x, dist), divFixed(frontDelta.y, dist));
            int f = mulFixed(divFixed(dist, trackEcho.kind << 10), drag << 10);
            frontTmp.copyFrom(frontCorr);
            scaleVec(frontTmp, frontTmp, f);
            addVec(frontForce, frontPos, frontTmp);
        } else {
            frontForce.copyFrom(rearPos);
        }

        copyPrevPosition(car, backPos);
        copyCurrentPosition(car, backVel);
        subVec(backDelta, backPos, backVel);
        dist = sqrt(lengthSquared(backDelta)) << 5;
        if (dist != 0) {
            backCorr.set(divFixed(frontDelta.x, dist), divFixed(frontDelta.y, dist));
            int f2 = mulFixed(divFixed(dist, trackEcho.kind << 10), drag << 10);
            backTmp.copyFrom(backCorr);
            backTmp.x = mulFixed(backTmp.x, f2);
            backTmp.y = mulFixed(backTmp.y, f2);
            addVec(backForce, backPos, backTmp);
        } else {
            backForce.copyFrom(backVel);
        }

        subVec(netForce, backForce, frontForce);
        accel.copyFrom(netForce);
        // Dividing by 2048 (2.0) halves the gap, so nextVel lands midway between frontForce and
        // backForce.
        accel.x = divFixed(accel.x, 2048);
        accel.y = divFixed(accel.y, 2048);
        addVec(nextVel, frontForce, accel);

        // Direction from the heading turned 90 degrees; its sign against finalVel sets car.ok.
        targetPos.setIndex(wrapAngle(startHeading + (90 << 10)));
        subVec(finalVel, frontForce, nextVel);
        dist = sqrt(lengthSquared(finalVel)) << 5;
        finalVel.x = divFixed(finalVel.x, dist);
        finalVel.y = divFixed(finalVel.y, dist);
        clampVector(finalVel);
        boolean lag = dotProduct(targetPos, finalVel) >= 0;
        // A negative dot with the heading direction means the motion runs against the segment's
        // heading, so the car takes the forward-orbit branch.
        boolean behind = dotProduct(posVec, finalVel) < 0;

        zeroVector(car.link);
        car.lastUpdate = frameTick;
        if (behind) {
            dotProduct(car2.link, car.link);
            setState(car, 6);
            if (car2.leader == 1) {
                car2.leader = 0;
                car.leader = 1;
            }
            car.frame = 300;
            car.ok = lag;
            computeOrbitPoint(car2, forwardStart, forwardEnd, path, car.ok);
            // cachedX and cachedY are the outputs of computeOrbitPoint; read them before another
            // call overwrites them.
            int newPhase = cachedX;
            int newDir = cachedY;
            int t = clipToSurface(forwardHit, forwardStart, forwardEnd, nextVel);
            // Frame counts down with progress t: t = 512 (half way) gives 300 * 0.5 = 150.
            car.frame = lerpFixed(0, 300 << 10, 1024 - t) >> 10;
            car.phase = newPhase;
            car.dir = newDir;
            setPosition(car, forwardHit.x, forwardHit.y);
            return;
        }
        copyVector(car2.link, car.link);
        setState(car, 5);
        car.frame = 300;
        car.ok = lag;
        computeOrbitPointBack(car2, backwardStart, backwardEnd, path, car.ok);
        // The backward branch reads its results from cachedX2 and cachedY2.
        int newPhase = cachedX2;
        int newDir = cachedY2;
        car.frame = lerpFixed(0, 300 << 10, 1024 - clipToSurface(backwardHit, backwardStart, backwardEnd, nextVel)) >> 10;
        car.phase = newPhase;
        car.dir = newDir;
        setPosition(car, backwardHit.x, backwardHit.y);
    }

    /**
     * Layout must match saveScores: a version int, then five pairs of UTF name and int score.
     */
    private static void loadScores(DataInputStream in) throws IOException {
        recordVersion = in.readInt();
        for (int i = 0; i < 5; i++) {
            names[i] = in.readUTF();
            scoreTable[i] = in.readInt();
        }
    }

    private static void saveScores(DataOutputStream out) throws IOException {
        out.writeInt(recordVersion);
        for (int i = 0; i < 5; i++) {
            // writeUTF throws on a null name, so a slot blanked by insertScore needs a name before
            // saving.
            out.writeUTF(names[i]);
            out.writeInt(scoreTable[i]);
        }
    }

    private static void resetScores(String town) {
        for (int i = 0; i < 5; i++) {
            // Default table runs 50, 40, 30, 20, 10, named town 1 to town 5.
            scoreTable[i] = (5 - i) * 10;
            names[i] = "" + town + " " + (i + 1);
        }
    }

    private static void insertScore(int val, String name) {
        // Find the slot for a zero score, shift the entries below it down and blank that slot.
        int target = 0;
        // Picks the first slot, from the bottom, whose score is negative while the one above is
        // not. It falls back to slot 0 when none matches.
        for (int i = 5 - 1; i > 0; i--) {
            if (0 > scoreTable[i] && 0 <= scoreTable[i - 1]) {
                target = i;
                break;
            }
        }
        // Shifting down drops the last entry, keeping the table at five.
        for (int i = 5 - 1; i > target; i--) {
            scoreTable[i] = scoreTable[i - 1];
            names[i] = names[i - 1];
        }
        scoreTable[target] = 0;
        names[target] = null;
    }

    private static void expandBounds(Point[] sprite, int anchor, Point min, Point max) {
        for (int k = 0; k < 2; k++) {
            if (k == 0) {
                if (sprite[0].x < min.x) {
                    min.x = sprite[0].x;
                }
                if (sprite[0].x > max.x) {
                    max.x = sprite[0].x;
                }
                if (sprite[0].y < min.y) {
                    min.y = sprite[0].y;
                }
                if (sprite[0].y > max.y) {
                    max.y = sprite[0].y;
                }
            }
        }
    }

    private static boolean collides(int x1, int y1, int r1, int x2, int y2, int r2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Compares squared distance with squared radius sum, so no square root is needed.
        int distSq = mulFixed(dx, dx) + mulFixed(dy, dy);
        int sumRadius = r1 + r2;
        return distSq <= mulFixed(sumRadius, sumRadius);
    }

    // Projects q onto the segment origin..p, stores the nearest point in out
    // and returns its position along the segment (0..1024).
    private static int clipToSurface(Point out, Point origin, Point p, Point q) {
        subVec(segmentVec, p, origin);
        subVec(offsetVec, q, origin);
        int dot2 = dotProduct(offsetVec, segmentVec);
        int ratio;
        // A non-positive dot means q projects at or before origin.
        if (dot2 <= 0) {
            ratio = 0;
            out.x = origin.x;
            out.y = origin.y;
        } else {
            int dot = dotProduct(segmentVec, segmentVec);
            if (dot2 >= dot) {
                ratio = 1024;
                out.x = p.x;
                out.y = p.y;
            } else {
                // Here 0 < dot2 < dot, so the divisor is non-zero and the ratio falls strictly
                // between 0 and 1024.
                ratio = divFixed(dot2, dot);
                scaleVec(out, segmentVec, ratio);
                addVec(out, origin, out);
            }
        }
        return ratio;
    }
}
