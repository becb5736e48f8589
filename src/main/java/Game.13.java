import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Game {
    private static Nodes[] tiles;
    private static Animation[] layers;
    private static Link[] actorLists;
    private static Link ringHead;
    private static Link ballHead;
    private static int altMode;
    private static int blockCount;
    private static int gateCount;
    private static int cooldownTimer;
    private static int currentPage = 0;
    private static int afCount = 0;
    private static int aaCount = 0;
    private static int level = 0;
    private static int phase2 = 0;
    private static int bonusCount = 0;
    private static int cursorY = 0;
    private static int depth = 0;
    private static int baseIndex;
    private static Point cursorPoint = new Point();
    private static Point listD = new Point();
    private static Point cameraVel = new Point();
    private static char[] leftLabel;
    private static char[] charBuf;
    private static char[] boldStyleMap;
    private static final char[] digitChars2;
    private static Hashtable cache;
    private static String[] groupNames;
    private static int[] indirectIds;
    private static char[][] textRows;
    private static int bonusTimer;
    private static int activeCount;
    private static int gridSel;
    private static Font font;
    private static Sprite[] cellIcons;
    public static Sprite backgroundPanel;
    private static int elapsedSaved;
    private static int elapsedA;
    private static Triple[] cellTable;
    private static int difficulty;
    public static Display display;
    private static int demoMode;
    private static int demoLevels;
    private static int valueLimit;
    private static int segmentIndex;
    private static int segmentOffset;
    private static int segmentDistance;
    private static int segmentIndexBack;
    private static int segmentOffsetBack;
    private static int segmentDistanceBack;
    private static Point basePos;
    private static Point baseAngle;
    private static Point tangent;
    private static Point startOffset;
    private static Point startPos;
    private static Point offset;
    private static boolean soundEnabled;
    private static boolean vibrateOn;
    private static Player currentPlayer;
    private static long lastPlayTime;
    private static Unit[] actors;
    private static Wall[] events;
    private static Cursor[] badges;
    private static int trackCount;
    private static int eventCount;
    private static int structureCount;
    private static Point tempSize;
    private static int pauseTimer;
    private static int pauseCounter;
    private static int pauseLimit;
    private static int contactMode;
    private static int eventCode;
    private static boolean[] timerActive;
    private static int[] timerRemaining;
    private static int[] timerReload;
    private static char[] minutesDigits;
    private static char[] secondsDigits;
    private static char[] zeroDigits;
    private static final char[] digitChars;
    private static byte gridCols;
    private static byte gridRows;
    private static byte gridDepth;
    private static byte[] gridCells;
    private static Sprite[] frames2;
    private static final int[] frameBase;
    private static final int[] frameSpan;
    private static int cellWidth;
    private static int cellHeight;
    private static int stageCounter;
    private static int stageTimer;
    private static int phase;
    private static int[][] stageTable;

    /**
     * Walks forward from offset lead inside segment index by distance in 1/64 units and stores
     * where it lands in segmentIndex and segmentOffset, with the distance actually covered in
     * segmentDistance. Index -1 is a lead-in segment whose length comes from getSlopeX. A distance
     * of zero or less, or an index outside -1 to unit.index - 1, leaves the previous results
     * untouched.
     */
    private static void findPathSegment(int index, int lead, int distance, Unit unit) {
        int step;
        if (distance <= 0) {
            return;
        }
        if (index >= -1 && index < unit.index) {
            if (index < 0) {
                segmentDistance = 0;
                step = getSlopeX(index, unit) - lead;
                while (distance >= step) {
                    if (index >= unit.index - 1) {
                        segmentIndex = unit.index - 1;
                        segmentOffset = getSlopeX(segmentIndex, unit);
                        segmentDistance += segmentOffset;
                        return;
                    }
                    segmentDistance += step;
                    distance -= step;
                    index++;
                    lead = 0;
                    step = getSlopeX(index, unit);
                }
                segmentIndex = index;
                segmentOffset = lead + distance;
                segmentDistance += distance;
                return;
            }
            if (index < unit.index - 1) {
                segmentDistance = 0;
                // The slot difference is truncated to 16 bits before scaling by 64; pos 10 and 14
                // give a step of 256, less the part already covered.
                step = ((short) (unit.slots[index + 1].pos - unit.slots[index].pos) << 6) - lead;
                while (distance >= step) {
                    // The walk is clamped at the last slot, so segmentDistance can be less than
                    // the distance asked for.
                    if (index >= unit.index - 1) {
                        segmentIndex = unit.index - 1;
                        segmentOffset = 0;
                        segmentDistance += segmentOffset;
                        return;
                    }
                    segmentDistance += step;
                    distance -= step;
                    index++;
                    lead = 0;
                    step = ((short) (unit.slots[index + 1].pos - unit.slots[index].pos) << 6);
                }
                segmentIndex = index;
                segmentOffset = lead + distance;
                segmentDistance += distance;
                return;
            }
            if (index < unit.index - 1) {
                segmentDistance = 0;
                step = ((short) (unit.slots[unit.index - 1].pos - unit.slots[unit.index - 2].pos) << 6) - lead;
                segmentIndex = unit.index - 1;
                if (distance >= step) {
                    segmentOffset = unit.slots[unit.index - 1].pos << 6;
                    segmentDistance = step;
                    return;
                }
                segmentOffset = lead + distance;
                segmentDistance = distance;
                return;
            }
            // Already on the last slot, so nothing is covered and the offset is set to that
            // segment's full length.
            segmentIndex = unit.index - 1;
            segmentOffset = (short) (unit.slots[unit.index - 1].pos - unit.slots[unit.index - 2].pos) << 6;
            segmentDistance = 0;
            return;
        }
    }

    /**
     * Walks backward by distance, where lead is how far the start lies into its segment. Index 2,
     * lead 100, distance 30 ends on segment 2 at offset 70 with 30 covered. Running past segment
     * -1 clamps to index -1, offset 0.
     */
    private static void findPathSegmentBack(int index, int lead, int distance, Unit unit) {
        if (distance <= 0) {
            return;
        }
        if (index >= -1 && index < unit.index) {
            segmentDistanceBack = 0;
            // After a step back, the new lead is the full length of the earlier segment.
            for (; distance >= lead; lead = getSlopeX(index, unit)) {
                segmentDistanceBack += lead;
                distance -= lead;
                if (index <= -1) {
                    segmentIndexBack = -1;
                    segmentOffsetBack = 0;
                    return;
                }
                index--;
            }
            segmentIndexBack = index;
            segmentOffsetBack = lead - distance;
            segmentDistanceBack += distance;
            return;
        }
    }

    /**
     * Positions are fixed point with 6 fractional bits. Past the last slot, the second-to-last
     * position is used with the last slot's direction, so unit.index must be at least 2.
     */
    private static void computePosition(Point out, int amount, int index, Unit unit) {
        if (index >= unit.index) {
            int x = unit.slots[unit.index - 2].x;
            basePos.x = x << 6;
            int y = unit.slots[unit.index - 2].y;
            basePos.y = y << 6;
            baseAngle.setIndex(unit.slots[unit.index - 1].dir << 6);
        } else if (index < 0) {
            // Before slot 0 the base point is moved from slot 0 by startOffset along the turned
            // tangent.
            int angle = unit.slots[0].dir << 6;
            int zero = 0;
            int scale = 1000 << 10;
            tangent.setIndex(wrapAngle(angle - 184320));
            startOffset.set(mulFixed(tangent.x, scale), mulFixed(tangent.y, scale));
            int x0 = unit.slots[0].x;
            startPos.x = x0 << 6;
            int y0 = unit.slots[0].y;
            startPos.y = y0 << 6;
            basePos.x = startPos.x + startOffset.x;
            basePos.y = startPos.y + startOffset.y;
            baseAngle.setIndex(angle);
        } else {
            int x = unit.slots[index].x;
            basePos.x = x << 6;
            int y = unit.slots[index].y;
            basePos.y = y << 6;
            baseAngle.setIndex(unit.slots[index].dir << 6);
        }
        offset.set(mulFixed(baseAngle.x, amount), mulFixed(baseAngle.y, amount));
        out.x = basePos.x + offset.x;
        out.y = basePos.y + offset.y;
    }

    /**
     * Positive when the second point lies further along the path; points at 0 and 500 with offsets
     * 20 and 10 give 490.
     */
    private static int distanceOnPath(int firstOffset, int firstIndex, int secondOffset, int secondIndex, Unit unit) {
        int first = getPointX(firstIndex, unit) + firstOffset;
        return getPointX(secondIndex, unit) + secondOffset - first;
    }

    private static Player createPlayer(int type) {
        Player player = null;
        int kind;
        String mime;
        // The masked high bits of the id pick the MIME type; any kind other than the first two is
        // treated as WAV. A failed load returns null.
        if ((kind = type & 0x1f000000) == 184549376) {
            mime = "audio/midi";
        } else if (kind == 167772160) {
            mime = "audio/mpeg";
        } else {
            mime = "audio/x-wav";
        }
        try {
            player = Manager.createPlayer(openResource(type), mime);
        } catch (Exception ex) {}
        return player;
    }

    private static void playSound(int id) {
        if (soundEnabled && id != 0) {
            long now;
            // Sounds within 750 ms of the last accepted one are dropped, not queued. The time is
            // stored before loading, so a failed load also counts.
            if ((now = System.currentTimeMillis()) - lastPlayTime < 750L) {
                return;
            }
            lastPlayTime = now;
            if (soundEnabled && id != 0) {
                stopPlayer();
                Object unused = null;
                Player player;
                currentPlayer = player = createPlayer(id);
                try {
                    // If createPlayer returned null, start() throws and the catch swallows it, so
                    // no sound plays.
                    player.start();
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            return;
        }
    }

    private static void stopPlayer() {
        Player player;
        if ((player = currentPlayer) == null) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
        } catch (Exception ex) {}
        // close() sits outside the try so it runs even when stop or deallocate threw.
        player.close();
        currentPlayer = null;
    }

    private static void vibrate(int ms) {
        if (!vibrateOn) {
            return;
        }
        display.vibrate(ms);
    }

    private static void resetTracks() {
        // The pools are allocated on the first call only; later calls reset the same objects.
        if (actors == null) {
            actors = new Unit[2];
            events = new Wall[6];
            badges = new Cursor[4];
            for (int i = 0; i < actors.length; i++) {
                actors[i] = new Unit();
            }
            for (int i = 0; i < events.length; i++) {
                events[i] = new Wall();
            }
            for (int i = 0; i < badges.length; i++) {
                badges[i] = new Cursor();
            }
        }
        structureCount = 0;
        eventCount = 0;
        trackCount = 0;
        for (int i = 0; i < actors.length; i++) {
            Unit unit;
            clearActorLinks(unit = actors[i]);
            unit.active = false;
            unit.index = 0;
        }
        for (int i = 0; i < events.length; i++) {
            events[i].active = false;
        }
        for (int i = 0; i < badges.length; i++) {
            badges[i].clear();
        }
        gridCols = 0;
        gridRows = 0;
        gridDepth = 0;
        gridCells = null;
        frames2 = null;
    }

    private static void loadStructures(int id) {
        ByteArrayInputStream byteStream = null;
        DataInputStream input = null;
        try {
            byte[] bytes = readResource(id);
            byteStream = new ByteArrayInputStream(bytes);
            (input = new DataInputStream(byteStream)).readInt();
            input.readInt();
            int trackTotal = input.readInt();
            int eventTotal = input.readInt();
            int structureTotal = input.readInt();
            input.readInt();
            input.readInt();
            // Records may come in any order; reading goes on until all three counts reach their
            // totals. The counts carry on from their current values, so resetTracks must run
            // first, and totals must not exceed the pool sizes of 4 cursors, 6 walls and 2 actors.
            while (((structureCount < structureTotal ? 1 : 0) | (eventCount < eventTotal ? 1 : 0)
                    | (trackCount < trackTotal ? 1 : 0)) != 0) {
                int structId = input.readInt();
                input.readInt();
                int arg1 = input.readInt();
                int arg2 = input.readInt();
                switch (structId) {
                    case 10:
                    case 12:
                        tempSize.set(arg1, arg2);
                        badges[structureCount].setTo(tempSize);
                        structureCount++;
                        break;
                    default:
                        // Caught below: loading stops, and structures already read stay in place.
                        throw new IOException(new StringBuffer().append("invalid structure id: ").append(structId)
                                .toString());
                    case 20:
                        // Java evaluates arguments left to right, so the four ints are passed in
                        // file order.
                        events[eventCount].setEndpoints(input.readInt(), input.readInt(), input.readInt(),
                                input.readInt());
                        eventCount++;
                        break;
                    case 30:
                    case 31:
                        loadActor(structId, arg1, input, actors[trackCount]);
                        trackCount++;
                        break;
                }
            }
        } catch (IOException ex) {
            System.out.println(ex);
            return;
        } finally {
            closeQuietly((InputStream) input);
            closeQuietly(byteStream);
        }
    }

    private static void setState(int state) {
        if (contactMode == state) {
            return;
        }
        // Exit actions of the old state run before contactMode changes, and entry actions of the
        // new state run after it.
        switch (contactMode) {
            case 7:
                if (difficulty != 3) {
                    armTimer(valueLimit < getDifficulty() ? 1000 : 500);
                }
                break;
            case 8:
                if (difficulty != 3) {
                    eventCode = 721551741;
                }
                break;
            case 12:
                eventCode = 721551732;
                break;
            default:
                break;
        }
        contactMode = state;
        enterState();
    }

    private static void enterState() {
        switch (contactMode) {
            case 1:
                return;
            case 2:
                return;
            case 3:
                elapsedA = elapsedSaved;
                return;
            case 4:
                resetState(true);
                pauseTimer = 300;
                return;
            case 5:
                eventCode = 721551730;
                return;
            case 7:
                if (difficulty != 3) {
                    for (int i = 0; i < 2; i++) {
                        Unit unit = actors[i];
                        Object unused = null;
                        unit.controller.mode = 3;
                    }
                    eventCode = 721551729;
                }
                pauseTimer = 0;
                pauseCounter = 0;
                pauseLimit = 0;
                return;
            case 8:
                if (difficulty != -1) {
                    int choice = 1;
                    // The current cell gets 2 only when difficulty is not 3 and valueLimit is at
                    // most getDifficulty(); otherwise it gets 1.
                    if (difficulty != 3 && valueLimit <= getDifficulty()) {
                        choice = 2;
                    }
                    // In demo mode the last allowed level shows screen 36 instead of recording
                    // progress.
                    if (demoMode != 0 && demoLevels > 0 && gridSel >= demoLevels - 1) {
                        runScreen(36);
                    } else {
                        int sel = gridSel;
                        // A cell already at 2 is never lowered, and the next cell is raised to at
                        // least 1 to unlock it.
                        if (cellTable[sel].first != 2) {
                            cellTable[sel].first = choice;
                        }
                        if (sel < cellTable.length - 1 && cellTable[sel + 1].first != 2) {
                            cellTable[sel + 1].first = 1;
                        }
                    }
                }
                pauseTimer = 0;
                pauseCounter = 0;
                pauseLimit = 0;
                resetCooldown();
                return;
            case 10:
                // Falls through to case 11 on purpose, so state 10 frees nodes and then gets the
                // same pause setup.
                freeNodes();
            case 11:
                pauseTimer = 500;
                pauseCounter = 0;
                pauseLimit = 0;
                break;
            case 12:
                setStage(2);
                resetCooldown();
                for (int i = 0; i < 2; i++) {
                    Unit unit;
                    (unit = actors[i]).controller.mode = 3;
                    setActorAction(3, unit);
                }
                vibrate(2000);
                return;
            default:
                break;
        }
    }

    private static boolean allTracksDone() {
        boolean allDone = true;
        Unit[] units = actors;
        for (int i = 0; i < 2; i++) {
            // Only the first two actors are checked; the result is true when each is inactive, in
            // state 31 or isolated.
            if (units[i].active && units[i].state != 31 && !isIsolated(units[i].node)) {
                allDone = false;
                break;
            }
        }
        return allDone;
    }

    private static void startTimer(int index, int value) {
        // A reload of zero makes every timer started here one-shot.
        timerReload[index] = 0;
        timerRemaining[index] = value;
        timerActive[index] = true;
    }

    private static boolean tickTimer(int index, int amount) {
        boolean fired = false;
        if (timerActive[index]) {
            // Overshoot carries into a repeating timer: remaining -5 with reload 100 becomes 95.
            // With reload 0 the timer fires once and stops.
            timerRemaining[index] -= amount;
            if (timerRemaining[index] <= 0) {
                if (timerReload[index] > 0) {
                    timerRemaining[index] += timerReload[index];
                } else {
                    timerActive[index] = false;
                }
                fired = true;
            }
        }
        return fired;
    }

    private static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
                return;
            } catch (IOException ex) {
                return;
            }
        }
    }

    // Writes the fixed-point time (10 fractional bits) as "m:ss" and returns its length.
    private static int formatTime(char[] out, int time) {
        // 76800 gives 75 seconds, which is written as "1:15" with length 4; 65 seconds gives
        // "1:05".
        int seconds = time >> 10;
        System.arraycopy(zeroDigits, 0, minutesDigits, 0, minutesDigits.length);
        System.arraycopy(zeroDigits, 0, secondsDigits, 0, secondsDigits.length);
        int minuteLen = minutesDigits.length;
        int secondLen = secondsDigits.length;
        if (seconds > 0) {
            int minutes = seconds / 60;
            int rem = seconds % 60;
            if (minutes > 0) {
                minuteLen = writeDigits(minutesDigits, minutes);
            }
            if (rem > 0) {
                secondLen = writeDigits(secondsDigits, seconds % 60);
                // A one-digit remainder is shifted right and padded with '0' so seconds always
                // show two digits.
                if (rem < 10) {
                    secondsDigits[1] = secondsDigits[0];
                    secondsDigits[0] = '0';
                    secondLen++;
                }
            }
        }
        System.arraycopy(minutesDigits, 0, out, 0, minuteLen);
        System.arraycopy(secondsDigits, 0, out, minuteLen + 1, secondLen);
        out[minuteLen] = ':';
        return minuteLen + secondLen + 1;
    }

    private static int writeDigits(char[] out, int value) {
        // Zero is handled here because the loop below would write no digit; negative values return
        // a count of 0.
        if (value == 0) {
            out[0] = '\0';
            return 1;
        }
        int count = 0;
        int place = 10;
        // Digits come out least significant first and are reversed below; 305 is produced as 5, 0,
        // 3.
        while (value > 0) {
            int digit;
            short idx = (short) ((digit = value - value / place * place) / (place / 10));
            out[count] = digitChars[idx];
            value -= digit;
            place *= 10;
            count++;
        }
        for (int k = 0; k <= count / 2 - 1; k++) {
            char tmp = out[k];
            out[k] = out[count - 1 - k];
            out[count - 1 - k] = tmp;
        }
        return count;
    }

    private static void loadFrames(int set, int extra) {
        frames2 = new Sprite[20];
        for (int i = 0; i < frames2.length; i++) {
            // The heap is collected every fifth frame so the 20 images do not pile up garbage.
            if (i % 5 == 0) {
                System.gc();
                Thread.yield();
            }
            if (extra == 0) {
                frames2[i] = new Sprite(readCompositeResource(frameBase[set] + i));
            } else {
                // With extra set, every frame is patched with the same resource, frameSpan[set] +
                // extra - 1.
                int last = frameSpan[set] + extra - 1;
                frames2[i] = new Sprite(mergeBytes(readResource(frameBase[set] + i), readResource(last)));
            }
        }
        // Cell size comes from frame 0, so all frames need the same size.
        cellWidth = frames2[0].getFrameWidth();
        cellHeight = frames2[0].getFrameHeight();
    }

    private static void loadMap(int id) {
        // An id of zero or less keeps the current grid.
        if (id <= 0) {
            return;
        }
        ByteArrayInputStream byteStream = null;
        DataInputStream input = null;
        try {
            byte[] bytes = readResource(id);
            byteStream = new ByteArrayInputStream(bytes);
            // The three header bytes are signed, so each dimension must be 1 to 127; a 10x8x2 map
            // holds 160 cell bytes in file order.
            gridCols = (input = new DataInputStream(byteStream)).readByte();
            gridRows = input.readByte();
            gridDepth = input.readByte();
            gridCells = new byte[gridCols * gridRows * gridDepth];
            for (int i = 0; i < gridCells.length; i++) {
                gridCells[i] = input.readByte();
            }
        } catch (IOException ex) {
            System.out.println(ex);
            return;
        } finally {
            closeQuietly((InputStream) input);
            closeQuietly(byteStream);
        }
    }

    /**
     * Both differences are shifted right by 5 before squaring to keep the sum in int range; a raw
     * gap of 3200 becomes 100 and squares to 10000.
     */
    private static final int distanceSquared(int[] from, int[] to) {
        int dx = to[0] - from[0] >> 5;
        int dy = to[1] - from[1] >> 5;
        return dx * dx + dy * dy;
    }

    private static int getStageLimit() {
        return stageTable[phase][4];
    }

    private static void setStage(int stage) {
        phase = stage;
        switch (stage) {
            case 1:
                eventCode = 721551731;
                // Stage 1 loads its counter from column 1 of its stageTable row.
                stageCounter = stageTable[phase][1];
                return;
            case 2:
                resetCooldown();
                stageTimer = 0;
                stageCounter = 0;
                break;
            default:
                break;
        }
    }

    // Copies the first array and overlays the second onto the copy from byte 41 on.
    private static byte[] mergeBytes(byte[] first, byte[] second) {
        if (second == null) {
            return first;
        }
        byte[] src = first;
        byte[] dst = new byte[first.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        // The second array must fit: 41 + second.length may not exceed first.length. With a null
        // second the first array itself is returned, not a copy.
        System.arraycopy(second, 0, dst, 41, second.length);
        return dst;
    }

    // Indirect ids resolve to a base resource patched with a second resource.
    private static byte[] readCompositeResource(int id) {
        if ((id & 0x1f000000) == 100663296) {
            int index = id & 0x7fff;
            if ((id & 0xff0000) == 0) {
                // The base id may itself be indirect and is resolved recursively; index + 2 must
                // lie inside indirectIds.
                int baseId = indirectIds[index];
                int extraId = indirectIds[index + 2];
                return mergeBytes(readCompositeResource(baseId), readResource(extraId));
            }
        }
        return readResource(id);
    }
}
