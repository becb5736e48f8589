import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * All game, menu and input state is static and is driven by the single thread running runGameLoop.
 * Fixed-point values use 1024 as 1.0, and angles are degrees times 1024.
 */
final class Game
{

    private static
    Nodes[] tiles;
    private static
    LinkedNode[] frameSets;
    private static
    LinkedNode panel;
    private static
    Animation[] layers;
    private static
    Link[] actorLists;
    private static
    Link effectList;
    private static
    Link shotList;
    private static
    Link reserveList;
    private static
    int[] hitCounts;
    private static
    int[] missCounts;
    private static
    int spawnsLeft;
    private static
    int altMode;
    private static
    int blockCount;
    private static
    int budget;
    private static
    int frameCounter;
    private static
    int timerRemaining;
    private static
    int secondaryTimer;
    private static
    int clearDelay;
    private static
    boolean timerActive;
    private static
    boolean clearPending;
    private static
    int adCount = 0;
    private static
    int currentPage = 0;
    private static
    int afCount = 0;
    private static
    int aaCount = 0;
    private static
    int level = 0;
    private static
    int phase2 = 0;
    private static
    int bonusCount = 0;
    private static
    int animFrame2 = 0;
    private static
    int bonusPoints = 0;
    private static
    int cursorY = 0;
    private static
    int depth = 0;
    private static
    Marker[] menuItems;
    private static
    Offset[] actorSlots;
    private static
    Holder[] gateEntries;
    private static
    LevelData[] paletteDefs;
    public static
    Pattern[] cars;
    private static
    GravityDef[] gravityDefs;
    private static
    Palette[] effectPool;
    /**
     * Shared scratch points for the wall test. hitPoint and hitNormal are reassigned to point at
     * contactPoint and contactNormal when a wall is hit.
     */
    private static
    Point hitPoint = new Point();
    private static
    Point hitNormal = new Point();
    private static
    Point contactPoint = new Point();
    private static
    Point contactNormal = new Point();
    private static
    Point segmentStart = new Point();
    private static
    Point segmentEnd = new Point();
    private static
    Point contactDelta = new Point();
    private static
    Point actorOrigin = new Point();
    /**
     * frameKeys is the snapshot read this frame; queuedKeys collects keys until the loop takes and
     * clears them.
     */
    private static
    int frameKeys;
    private static
    int queuedKeys;
    private static
    int keyState;
    private static
    int leftSoftKey;
    private static
    int rightSoftKey;
    private static
    int backKey;
    private static
    boolean softkeysReversed;
    private static
    Command plusCommand;
    private static
    Command minusCommand;
    private static
    char[] leftLabel;
    private static
    char[] rightLabel;
    private static
    char[] selectLabel;
    private static
    char[] backLabel;
    private static
    char[] continueLabel;
    private static
    char[] okLabel;
    private static
    char[] cancelLabel;
    private static
    char[] exitLabel;
    private static
    Sprite cursorIcon;
    private static
    int plusPriority;
    private static
    int minusPriority;
    private static final
    char[] symbolChars;
    private static
    int blinkCount;
    private static
    boolean testLocalisation;
    private static
    int loadOffset;
    private static
    int[] charWidths;
    private static
    byte[] cachedBytes;
    private static
    String[] languageCodes;
    private static
    String[] languageNames;
    private static
    int[] languageFlags;
    private static
    int[] resourceTable;
    private static
    int languageIndex;
    private static
    String[] optionLabels;
    private static
    int transitionTarget;
    private static
    int menuType;
    private static
    int loadPercent;
    private static
    boolean inputEnabled;
    private static
    int selectedIndex;
    private static
    int lineCount;
    private static
    int scrollLine;
    private static
    int menuOffset;
    private static
    int menuWidth;
    private static
    int levelIndex;
    private static
    int cursorBlink;
    private static
    Font font;
    private static
    int fontColor;
    private static
    int fontHeight;
    private static
    int ballRadius;
    private static
    int scoringRate;
    private static
    Sprite[] icons;
    private static
    Sprite footerIcon;
    public static
    Sprite backgroundImage;
    public static
    Sprite overlayImage;
    private static
    int score;
    private static
    int levelTime;
    private static
    int warmupTime;
    private static
    Link ammoQueue;
    private static
    int ammoCount;
    private static
    int ammoCountdown;
    private static
    boolean introHintShown;
    private static
    boolean wallHintShown;
    private static
    boolean level4HintShown;
    private static
    boolean level8HintShown;
    private static
    Cell[] levelRecords;
    private static
    Event frameEvent;
    private static
    int playMode;
    private static
    boolean gamePaused;
    private static
    String hintTitle;
    private static
    String hintText;
    private static
    Sprite hintImage;
    private static
    int suspendedTime;
    private static
    boolean suspended;
    private static
    int resumeScreen;
    private static
    String yesText;
    private static
    String noText;
    private static
    String playText;
    private static
    String optionsText;
    private static
    String helpText;
    private static
    String aboutText;
    private static
    String moreGamesText;
    private static
    String firstChoiceText;
    private static
    String secondChoiceText;
    private static
    String thirdChoiceText;
    private static
    String quitText;
    private static
    String exitPrompt;
    private static
    String quitPrompt;
    private static
    String soundText;
    private static
    String vibrationText;
    private static
    String moreOptionsText;
    private static
    String firstHelpTopic;
    private static
    String secondHelpTopic;
    private static
    String thirdHelpTopic;
    private static
    char[] popupChars;
    private static
    String introHintBody;
    private static
    String wallHintBody;
    private static
    String level4HintBody;
    private static
    String level8HintBody;
    private static
    String introHintTitle;
    private static
    String wallHintTitle;
    private static
    String level4HintTitle;
    private static
    String level8HintTitle;
    private static
    Point effectDirection;
    private static
    Point wallVector;
    private static
    Point moveVector;
    private static
    Point offsetVector;
    private static
    Point[] moveSegment;
    private static
    Point moveMin;
    private static
    Point moveMax;
    private static
    Point intersection;
    private static
    Point wallMin;
    private static
    Point wallMax;
    private static
    Point[] wallSegment;
    private static
    Point intersectionOffset;
    private static
    Point wallDirection;
    private static
    int helpTitleId;
    private static
    int helpBodyId;
    private static
    boolean resultShown;
    private static
    int screen;
    private static
    boolean confirmed;
    private static
    int confirmYesScreen;
    private static
    int confirmNoScreen;
    private static
    String confirmText;
    private static
    String pendingUrl;
    private static
    int[] keyQueue;
    private static
    int keyQueueLength;
    private static
    String[] yesNoOptions;
    private static
    int blinkTimer;
    private static
    int splashX;
    private static
    int splashY;
    private static
    int splashSlide;
    private static
    int splashBounce;
    private static
    int splashTime;
    private static
    int splashBaseX;
    private static
    int splashBaseY;
    private static
    Sprite loadingImage;
    private static
    Sprite splashFrame;
    private static
    Sprite[] splashFrames;
    private static
    int loadedCount;
    private static
    int totalCount;
    private static
    GameCanvas canvas;
    public static
    GameMidlet midlet;
    public static
    Thread[] threads;
    private static
    boolean repaintPending;
    private static
    boolean hidden;
    public static
    int screenHeight;
    private static
    int screenWidth;
    private static
    String exitUrl;
    /**
     * Time of the previous frame in ms. lastDelta is reused when a gap exceeds one second.
     */
    private static
    long lastTime;
    private static
    long lastDelta;
    private static
    long runTime;
    public static
    int targetFps;
    private static
    Thread gameThread;
    private static
    Thread loopThread;
    private static
    String demoUrl;
    private static
    String buyFullText;
    private static
    int demoDuration;
    private static
    int demoElapsed;
    private static
    int demoMode;
    private static
    int demoLevels;
    private static
    String settingsKey;
    private static
    String upSellMode;
    private static
    String upSellUrl;
    private static
    boolean noVibration;
    private static
    boolean noSettings;
    public static
    boolean ignoreNotify;
    private static
    String version;
    private static
    boolean gameUpdated;

    /**
     * Main loop, one pass per frame. It reads input, advances the current screen or the game
     * simulation, and repaints. Only one thread runs it at a time: the thread stored in
     * gameThread. Setting gameThread to anything else, including null, ends the loop after the
     * current frame.
     */
    public static
    void runGameLoop()
    {
        Thread thread = Thread.currentThread();
        // Entry is serialised on canvas. A thread that is no longer gameThread while an older loop
        // still holds loopThread gives up instead of waiting.
        synchronized (canvas) {
            // wait until a previous loop has finished
            while (loopThread != null) {
                if (gameThread != thread) {
                    return;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ex) {}
            }
            // loopThread is reset to null only when the loop exits, which lets the next starter
            // through.
            loopThread = thread;
        }
        while (gameThread == loopThread) {
            try {
                ////////////////////////////////// DT calculation ///////////////////////////////////
                long now;
                long delta;
                // This spins until at least 10 ms have passed since the last frame, which holds
                // the loop to at most 100 frames per second.
                while ((delta = (now = System.currentTimeMillis()) - lastTime) < 10L) {
                }
                lastTime = now;
                // A gap over one second is replaced by the previous frame's delta, so the
                // simulation does not jump by the whole stall.
                if (delta > 1000L) {
                    delta = lastDelta;
                }
                lastDelta = delta;
                // While hidden, nothing is updated or repainted. The frame only sleeps 50 ms.
                if (hidden) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {}
                } else {
                    // Keys are taken and cleared in one step under the midlet lock, so each press
                    // is seen by exactly one frame. Everything that reads frameKeys during this
                    // frame sees the same snapshot.
                    synchronized (midlet) {
                        frameKeys = queuedKeys;
                        queuedKeys = 0;
                        int elapsed = (int) delta;
                        // suspendedTime only grows while suspended; screens 100 and 60 to 62 wait
                        // for suspended to clear before going back to resumeScreen.
                        if (suspended) {
                            suspendedTime += elapsed;
                        }
                        boolean anyKey = frameKeys != 0;
                        int previousMenuType = menuType;
                        boolean backPressed = isKeyDown(8388608);
                        boolean selectPressed = isKeyDown(16777216);
                        int newScreen = 0;
                        splashX = splashBaseX;
                        splashY = splashBaseY;
                        // Screens numbered 100 and up are in-game screens; all lower numbers are
                        // menus and boot screens.
                        if (screen >= 100) {
                            // in-game screens
                            if (blinkCount > 0 && !suspended && (blinkTimer += elapsed) > 500) {
                                blinkTimer -= 500;
                                blinkCount--;
                            }
                            // The simulation step is capped at 200 ms, so one slow frame moves
                            // shots and actors at most 200 ms worth.
                            int step = Math.min(200, elapsed);
                            boolean pausePressed = isKeyDown(2097152);
                            int requestedScreen = 0;
                            // Screen 101 is the running game. The pause key or gamePaused leads to
                            // screen 32 through leaveMenu. A pending hint (hintTitle set) leads to
                            // screen 57. Only when neither applies is a simulation frame run.
                            switch (screen) {
                                case 100:
                                    if (!suspended) {
                                        requestedScreen = resumeScreen;
                                    }
                                    break;
                                case 101:
                                    if (!pausePressed && !gamePaused) {
                                        if (!pausePressed && hintTitle == null) {
                                            frameEvent.millis = step;
                                            // seconds is the step in fixed point with 1024 as one
                                            // second. For example, a 50 ms step gives
                                            // 50*1024/1000, about 51.
                                            frameEvent.seconds = fixedDiv(step << 10, 1000 << 10);
                                            frameEvent.index = 0;
                                            frameEvent.unit = null;
                                            Event event = frameEvent;
                                            pendingSound = -1;
                                            // States 0, 1, 2 and 4 skip movement and collision,
                                            // and run only the state machine below.
                                            if (gameState != 0 && gameState != 1 && gameState != 2 && gameState != 4) {
                                                /////////////////////////////// level processing ///////////////////////////////
                                                event.seconds = fixedDiv(event.millis << 10, 1000 << 10);
                                                fireTimer += event.millis;
                                                int turnLeft = 0;
                                                int turnRight = 0;
                                                int oldAngle = cannonAngle;
                                                if (isKeyDown(1048576) || isKeyDown(524288) || isKeyDown(131072)) {
                                                    handleShortcutKeys();
                                                }
                                                if (isKeyDown(64) || isKeyRepeated(64)) {
                                                    // The cannon turns at 60 degrees per second. For
                                                    // example, with seconds 51, fixedMul(61440, 51) is
                                                    // 3060, just under 3 degrees for this frame.
                                                    turnLeft = -fixedMul(60 << 10, event.seconds);
                                                }
                                                if (isKeyDown(32) || isKeyRepeated(32)) {
                                                    turnRight = fixedMul(60 << 10, event.seconds);
                                                }
                                                // This key turns the cannon by exactly 180 degrees
                                                // (184320) and replaces any turn from the other
                                                // keys.
                                                if (isKeyDown(128)) {
                                                    turnLeft = 184320;
                                                    turnRight = 0;
                                                }
                                                // move the first two queued shots to the back
                                                Link first;
                                                Link second;
                                                // This needs two distinct queued shots: second must
                                                // differ from first and from the sentinel ammoQueue.
                                                // The tail, ammoQueue.prev, is the shot the fire
                                                // branch launches.
                                                if (isKeyDown(256) && !isListEmpty(ammoQueue)
                                                        && (second = (first = ammoQueue.prev).prev) != first && second != ammoQueue) {
                                                    unlink(first);
                                                    unlink(second);
                                                    append(ammoQueue, first);
                                                    append(ammoQueue, second);
                                                }
                                                // newAngle can go below 0 or past 360 degrees by at
                                                // most one turn's worth, so the single wrap below is
                                                // enough.
                                                int newAngle = oldAngle + (turnLeft + turnRight);
                                                // fireTimer is reset on every fire press past the
                                                // mode's delay, even when no shot is launched.
                                                // Firing is never possible in mode 2, and needs the
                                                // tail shot's hp to be 0 or less.
                                                if (isKeyDown(16) && fireTimer > modeSettings[gameMode][3]) {
                                                    fireTimer = 0;
                                                    Link queue;
                                                    Link shotLink;
                                                    if (gameMode != 2 && !isListEmpty(queue = ammoQueue)
                                                            && (shotLink = queue.prev).owner.hp <= 0) {
                                                        unlink(shotLink);
                                                        Actor shotActor = shotLink.owner;
                                                        int speed = modeSettings[gameMode][2];
                                                        aimDirection.setAngle(aimAngle);
                                                        aimDirection.x = fixedMul(aimDirection.x, aimDistance);
                                                        aimDirection.y = fixedMul(aimDirection.y, aimDistance);
                                                        // The shot starts aimDistance away from the cannon
                                                        // along aimAngle.
                                                        int startX = cannonX + aimDirection.x;
                                                        int startY = cannonY + aimDirection.y;
                                                        int angle = aimAngle;
                                                        // id is saved before the setActor* calls and written
                                                        // back after them, so the shot keeps its id whatever
                                                        // those calls do.
                                                        int id = shotActor.id;
                                                        setActorState(shotActor, 7, shotActor.pathIndex);
                                                        setActorLayer(shotActor, 8);
                                                        setActorMode(shotActor, 2);
                                                        shotActor.moving = true;
                                                        shotActor.id = id;
                                                        shotActor.radius = ballRadius;
                                                        shotActor.frame = 0;
                                                        shotActor.segment = -6;
                                                        shotActor.angle = angle;
                                                        shotActor.travel = 0;
                                                        shotActor.bounces = 0;
                                                        shotActor.hp = 0;
                                                        shotActor.settled = false;
                                                        setActorPosition(shotActor, startX, startY);
                                                        shotActor.speed = speed;
                                                        shotActor.angle = angle;
                                                        // All four neighbour slots are cleared to -1 for a
                                                        // newly launched shot.
                                                        for (int k = 0; k < 4; k++) {
                                                            shotActor.neighbors[k] = -1;
                                                        }
                                                        append(shotList, shotActor.link);
                                                        // After every launch a new delay is drawn before the
                                                        // next refill.
                                                        ammoCountdown = nextAmmoDelay();
                                                    }
                                                }
                                                if (newAngle != cannonAngle) {
                                                    if (newAngle < 0) {
                                                        newAngle += 368640;
                                                    } else if (newAngle >= 368640) {
                                                        newAngle -= 368640;
                                                    }
                                                    cannonAngle = newAngle;
                                                    aimAngle = newAngle;
                                                }
                                                int queued = 0;
                                                // During each updateQueuedActor call, event.index
                                                // holds that actor's 1-based position in the queue.
                                                // It is 0 again once the walk ends, and the count
                                                // becomes ammoCount.
                                                for (Link link = ammoQueue.prev; link != null && link != ammoQueue; link = updateQueuedActor(link.owner, event)) {
                                                    event.index = queued + 1;
                                                    queued++;
                                                }
                                                ammoCount = queued;
                                                event.index = 0;
                                                // The queue is refilled one shot at a time while it
                                                // holds fewer than 3. A new delay is drawn after
                                                // every attempt, even when no shot is spawned.
                                                if (ammoCount < 3) {
                                                    if (ammoCountdown > 0) {
                                                        ammoCountdown -= event.millis;
                                                    } else {
                                                        // Spawning is never done in mode 2. Otherwise it
                                                        // needs spawnsLeft above 0, or remainingCount() at
                                                        // 0.
                                                        if (gameMode != 2 && (spawnsLeft > 0 || remainingCount() == 0)) {
                                                            spawnAmmo(modeSettings[gameMode][0]);
                                                            spawnedCount++;
                                                        }
                                                        ammoCountdown = nextAmmoDelay();
                                                    }
                                                }
                                                updateList(effectList, event);
                                                updateList(shotList, event);
                                                for (int k = 0; k < 2; k++) {
                                                    if (units[k].active) {
                                                        Unit unit = units[k];
                                                        switch (unit.kind) {
                                                            case 31:
                                                                updateUnit(event, unit);
                                                                break;
                                                            default:
                                                                updateUnit(event, unit);
                                                                break;
                                                        }
                                                    }
                                                }
                                                // An effect with a negative timer is waiting to
                                                // start and does not move. Past 1500 ms it is reset.
                                                // Its position is origin plus one frame's movement;
                                                // the origin is moved forward at the end of the
                                                // frame.
                                                for (int k = 0; k < effects.length; k++) {
                                                    if (effects[k].cell.moving) {
                                                        ScreenState effect = effects[k];
                                                        effect.timer += event.millis;
                                                        if (effect.timer >= 0) {
                                                            if (effect.timer > 1500) {
                                                                effect.reset();
                                                            } else {
                                                                Body body = effect.cell;
                                                                int seconds = event.seconds;
                                                                effectDirection.setAngle(body.angle);
                                                                effectDirection.x = fixedMul(effectDirection.x, body.speed);
                                                                effectDirection.y = fixedMul(effectDirection.y, body.speed);
                                                                body.x = body.originX + fixedMul(effectDirection.x, seconds);
                                                                body.y = body.originY + fixedMul(effectDirection.y, seconds);
                                                            }
                                                        }
                                                    }
                                                }
                                                // shots against walls and against the units' actors
                                                Link nextShot;
                                                // nextShot is read before the body runs, so handling
                                                // a shot can unlink it without breaking the walk.
                                                for (Link shot = shotList.next; shot != shotList; shot = nextShot) {
                                                    nextShot = shot.next;
                                                    boolean hitWall = false;
                                                    int nearest = 0;
                                                    // Only the six wall slots are scanned, and inactive
                                                    // ones are skipped. The shot's movement is the
                                                    // segment from its previous to its current position.
                                                    for (int wallIndex = 0; wallIndex < 6; wallIndex++) {
                                                        if (walls[wallIndex].active) {
                                                            getPreviousPosition(shot.owner, segmentStart);
                                                            getPosition(shot.owner, segmentEnd);
                                                            Point[] wallPoints = {walls[wallIndex].start, walls[wallIndex].end};
                                                            boolean found = false;
                                                            moveSegment[0] = segmentStart;
                                                            moveSegment[1] = segmentEnd;
                                                            computeBounds(moveSegment, 2, moveMin, moveMax);
                                                            int attempt = 0;
                                                            // This loop runs the wall test at most once. Every
                                                            // continue sets attempt to 1 or more, so the next
                                                            // pass skips straight to the found check. A box
                                                            // miss, a parallel wall or a crossing outside both
                                                            // segments leaves found false.
                                                            while (true) {
                                                                if (attempt < 1) {
                                                                    wallSegment[0] = wallPoints[0];
                                                                    wallSegment[1] = wallPoints[1];
                                                                    computeBounds(wallSegment, 2, wallMin, wallMax);
                                                                    // This is a cheap reject first: if the axis-aligned
                                                                    // bounds of the shot's movement and the wall do not
                                                                    // overlap, they cannot cross.
                                                                    if (wallMin.x > moveMax.x || wallMin.y > moveMax.y
                                                                            || moveMin.x > wallMax.x || moveMin.y > wallMax.y) {
                                                                        attempt++;
                                                                        continue;
                                                                    }
                                                                    Point wallStart = wallPoints[0];
                                                                    Point wallEnd = wallPoints[1];
                                                                    boolean crosses = false;
                                                                    subtractPoints(wallVector, wallEnd, wallStart);
                                                                    subtractPoints(moveVector, segmentEnd, segmentStart);
                                                                    int denominator;
                                                                    // This is the 2D cross product of the two direction
                                                                    // vectors. A zero value means the segments are
                                                                    // parallel, and that is treated as no crossing.
                                                                    if ((denominator = fixedMul(wallVector.x, moveVector.y) - fixedMul(wallVector.y, moveVector.x))
                                                                            != 0) {
                                                                        subtractPoints(offsetVector, segmentStart, wallStart);
                                                                        int wallT = fixedDiv(fixedMul(offsetVector.x, moveVector.y)
                                                                                - fixedMul(offsetVector.y, moveVector.x), denominator);
                                                                        int moveT = fixedDiv(fixedMul(offsetVector.x, wallVector.y)
                                                                                - fixedMul(offsetVector.y, wallVector.x), denominator);
                                                                        // wallT and moveT are the fractions along the wall
                                                                        // and along the movement, with 1024 as 1.0. A
                                                                        // crossing needs both to lie in 0..1024, endpoints
                                                                        // included.
                                                                        if (wallT >= 0 && wallT <= 1024 && moveT >= 0 && moveT <= 1024) {
                                                                            crosses = true;
                                                                            if (intersection != null) {
                                                                                intersection.x = wallStart.x + fixedMul(wallT, wallEnd.x - wallStart.x);
                                                                                intersection.y = wallStart.y + fixedMul(wallT, wallEnd.y - wallStart.y);
                                                                            }
                                                                        }
                                                                    }
                                                                    if (!crosses) {
                                                                        attempt++;
                                                                        continue;
                                                                    }
                                                                    subtractPoints(intersectionOffset, intersection, segmentStart);
                                                                    contactPoint.x = intersection.x;
                                                                    contactPoint.y = intersection.y;
                                                                    subtractPoints(wallDirection, wallPoints[1], wallPoints[0]);
                                                                    int wallLength;
                                                                    // A zero-length wall yields no normal, so found
                                                                    // stays false and the wall is ignored.
                                                                    if ((wallLength = sqrt(lengthSquared(wallDirection)) << 5) != 0) {
                                                                        contactNormal.x = fixedDiv(wallDirection.y, wallLength);
                                                                        contactNormal.y = fixedDiv(wallDirection.x, wallLength);
                                                                        found = true;
                                                                        attempt++;
                                                                        continue;
                                                                    }
                                                                }
                                                                // The first wall hit sets nearest. A later hit
                                                                // replaces hitPoint, hitNormal and nearest only when
                                                                // its squared distance from the shot's previous
                                                                // position is smaller.
                                                                if (found) {
                                                                    if (hitWall) {
                                                                        getPreviousPosition(shot.owner, actorOrigin);
                                                                        subtractPoints(contactDelta, contactPoint, actorOrigin);
                                                                        int distance;
                                                                        if ((distance = lengthSquared(contactDelta)) < nearest) {
                                                                            hitPoint = contactPoint;
                                                                            hitNormal = contactNormal;
                                                                            nearest = distance;
                                                                        }
                                                                        break;
                                                                    }
                                                                    hitWall = true;
                                                                    hitPoint = contactPoint;
                                                                    hitNormal = contactNormal;
                                                                    getPreviousPosition(shot.owner, actorOrigin);
                                                                    subtractPoints(contactDelta, contactPoint, actorOrigin);
                                                                    nearest = lengthSquared(contactDelta);
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (hitWall) {
                                                        normalize(hitNormal);
                                                        Actor bouncing = shot.owner;
                                                        Point point = hitPoint;
                                                        Point normal = hitNormal;
                                                        // A shot with a pathIndex is handed to
                                                        // onAttachedActorHit instead of bouncing.
                                                        if (bouncing.pathIndex != -1) {
                                                            onAttachedActorHit(bouncing);
                                                        } else {
                                                            // angle of the wall normal
                                                            int wallAngle = 0;
                                                            // Angles are degrees in fixed point with 1024 per
                                                            // degree. 92160 is 90, 184320 is 180, 276480 is 270
                                                            // and 368640 is 360. The diagonals are 45, 135, 225
                                                            // and 315 (46080, 138240, 230400, 322560). Each
                                                            // octant uses atanDegrees on the smaller component
                                                            // and then offsets from the nearest axis.
                                                            if (normal.x == normal.y) {
                                                                if (normal.x < 0) {
                                                                    wallAngle = 230400;
                                                                } else {
                                                                    wallAngle = 45 << 10;
                                                                }
                                                            } else if (normal.x == -normal.y) {
                                                                if (normal.x < 0) {
                                                                    wallAngle = 138240;
                                                                } else {
                                                                    wallAngle = 322560;
                                                                }
                                                            } else if (normal.x > 0) {
                                                                if (normal.y > 0) {
                                                                    if (normal.x < normal.y) {
                                                                        wallAngle = 92160 - (atanDegrees(normal.x) << 10);
                                                                    } else {
                                                                        wallAngle = atanDegrees(normal.y) << 10;
                                                                    }
                                                                } else if (normal.y < 0) {
                                                                    if (normal.x < -normal.y) {
                                                                        wallAngle = (atanDegrees(normal.x) << 10) + 276480;
                                                                    } else {
                                                                        wallAngle = 368640 - (atanDegrees(-normal.y) << 10);
                                                                    }
                                                                } else if (normal.y == 0) {
                                                                    wallAngle = 0;
                                                                }
                                                            } else if (normal.x < 0) {
                                                                if (normal.y > 0) {
                                                                    if (-normal.x < normal.y) {
                                                                        wallAngle = (atanDegrees(-normal.x) << 10) + 92160;
                                                                    } else {
                                                                        wallAngle = 184320 - (atanDegrees(normal.y) << 10);
                                                                    }
                                                                } else if (normal.y < 0) {
                                                                    if (normal.x > normal.y) {
                                                                        wallAngle = 276480 - (atanDegrees(-normal.x) << 10);
                                                                    } else {
                                                                        wallAngle = (atanDegrees(-normal.y) << 10) + 184320;
                                                                    }
                                                                } else if (normal.y == 0) {
                                                                    wallAngle = 184320;
                                                                }
                                                            } else if (normal.x == 0) {
                                                                if (normal.y > 0) {
                                                                    wallAngle = 92160;
                                                                } else if (normal.y < 0) {
                                                                    wallAngle = 276480;
                                                                }
                                                            }
                                                            // reflect the shot's direction on the wall normal
                                                            int incoming = wallAngle;
                                                            // reverse is the shot's heading turned by 180
                                                            // degrees. If the normal's angle is more than 90
                                                            // degrees from it, the normal is flipped, so the
                                                            // reflection is taken about the side the shot came
                                                            // from.
                                                            int reverse = wrapAngle(bouncing.angle - 184320);
                                                            int difference;
                                                            if (incoming > reverse) {
                                                                difference = incoming - reverse;
                                                            } else {
                                                                difference = reverse - incoming;
                                                            }
                                                            if (difference > 0) {
                                                                if (difference > 92160) {
                                                                    incoming = wrapAngle(incoming - 184320);
                                                                }
                                                            } else if (difference < 0 && difference < -92160) {
                                                                incoming = wrapAngle(incoming + 184320);
                                                            }
                                                            // The result is a mirror of reverse about the
                                                            // normal's angle: reflected = 2*normal - reverse,
                                                            // wrapped into 0..360 degrees.
                                                            int reflected;
                                                            if (incoming > reverse) {
                                                                reflected = incoming + (incoming - reverse);
                                                            } else {
                                                                reflected = incoming - (reverse - incoming);
                                                            }
                                                            // The shot restarts from the contact point with both
                                                            // its previous and current position there, then
                                                            // moves a full frame step along the new angle. Each
                                                            // bounce increments bounces.
                                                            bouncing.angle = wrapAngle(reflected);
                                                            bouncing.prevX = point.x;
                                                            bouncing.prevY = point.y;
                                                            bouncing.x = point.x;
                                                            bouncing.y = point.y;
                                                            advanceActor(bouncing, event.seconds);
                                                            bouncing.bounces++;
                                                        }
                                                    }
                                                    // Only shots still flagged as moving after the wall
                                                    // pass are tested against unit actors.
                                                    if (shot.owner.moving) {
                                                        Link bestLink = null;
                                                        Unit bestUnit = null;
                                                        int hits = 0;
                                                        int bestTime = event.millis;
                                                        // The scan stops at the first inactive unit, so unit
                                                        // 1 is only tested while unit 0 is active.
                                                        for (int unitIndex = 0; unitIndex < 2 && units[unitIndex].active; unitIndex++) {
                                                            event.unit = units[unitIndex];
                                                            if (event.unit.kind != 31) {
                                                                int lastSegment = event.unit.nodeCount - 1;
                                                                Link actors = event.unit.actors;
                                                                Link nextNode;
                                                                for (Link node = actors.next; node != actors; node = nextNode) {
                                                                    nextNode = node.next;
                                                                    // Actors of kind 14, and actors already on or past
                                                                    // the unit's last segment, are never tested for
                                                                    // contact.
                                                                    if (14 != node.owner.kind && node.owner.segment < lastSegment) {
                                                                        Actor mover = shot.owner;
                                                                        Actor other = node.owner;
                                                                        int time = event.millis;
                                                                        int[] moverFrom = {mover.prevX, mover.prevY};
                                                                        int[] moverTo = {mover.x, mover.y};
                                                                        int[] otherFrom = {other.prevX, other.prevY};
                                                                        int[] otherTo = {other.x, other.y};
                                                                        int moverRadius = mover.radius;
                                                                        int otherRadius = other.radius;
                                                                        // bounding boxes of both movements
                                                                        if (moverFrom[0] < moverTo[0]) {
                                                                            boxMin[0][0] = moverFrom[0] - moverRadius;
                                                                            boxMax[0][0] = moverTo[0] + moverRadius;
                                                                        } else {
                                                                            boxMax[0][0] = moverFrom[0] + moverRadius;
                                                                            boxMin[0][0] = moverTo[0] - moverRadius;
                                                                        }
                                                                        if (moverFrom[1] < moverTo[1]) {
                                                                            boxMin[0][1] = moverFrom[1] - moverRadius;
                                                                            boxMax[0][1] = moverTo[1] + moverRadius;
                                                                        } else {
                                                                            boxMax[0][1] = moverFrom[1] + moverRadius;
                                                                            boxMin[0][1] = moverTo[1] - moverRadius;
                                                                        }
                                                                        if (otherFrom[0] < otherTo[0]) {
                                                                            boxMin[1][0] = otherFrom[0] - otherRadius;
                                                                            boxMax[1][0] = otherTo[0] + otherRadius;
                                                                        } else {
                                                                            boxMax[1][0] = otherFrom[0] + otherRadius;
                                                                            boxMin[1][0] = otherTo[0] - otherRadius;
                                                                        }
                                                                        if (otherFrom[1] < otherTo[1]) {
                                                                            boxMin[1][1] = otherFrom[1] - otherRadius;
                                                                            boxMax[1][1] = otherTo[1] + otherRadius;
                                                                        } else {
                                                                            boxMax[1][1] = otherFrom[1] + otherRadius;
                                                                            boxMin[1][1] = otherTo[1] - otherRadius;
                                                                        }
                                                                        boolean collides;
                                                                        if (boxMin[0][0] < boxMax[1][0] && boxMin[0][1] < boxMax[1][1]
                                                                                && boxMax[0][0] > boxMin[1][0] && boxMax[0][1] > boxMin[1][1]) {
                                                                            int reach = moverRadius + otherRadius;
                                                                            // Both radii are fixed point with 1024 as 1.0, so
                                                                            // the square is shifted back by 10. For example,
                                                                            // radii 8192 and 8192 give reach 16384 and
                                                                            // reachSquared 262144, which is 256.0, or 16
                                                                            // squared.
                                                                            int reachSquared = reach * reach >> 10;
                                                                            int timeFixed = time << 10;
                                                                            int endDistance;
                                                                            // Swept-circle test of the shot against one unit
                                                                            // actor. Each box spans an actor's previous and
                                                                            // current centre, widened by its radius on every
                                                                            // side. If the two boxes do not overlap, the pair
                                                                            // cannot touch this frame.
                                                                            if ((endDistance = distanceSquared(moverTo, otherTo)) > 0 && endDistance <= reachSquared) {
                                                                                hitTime = time;
                                                                                collides = true;
                                                                            } else if (time >= 1) {
                                                                                // closest approach of both movements
                                                                                int[][] velocity = boxMin;
                                                                                // Each actor's per-frame velocity is its
                                                                                // displacement divided by the frame time, in the
                                                                                // same 10-bit scale.
                                                                                subtractVectors(tempVector, moverTo, moverFrom);
                                                                                velocity[0][0] = (tempVector[0] << 10) / timeFixed;
                                                                                velocity[0][1] = (tempVector[1] << 10) / timeFixed;
                                                                                subtractVectors(tempVector, otherTo, otherFrom);
                                                                                velocity[1][0] = (tempVector[0] << 10) / timeFixed;
                                                                                velocity[1][1] = (tempVector[1] << 10) / timeFixed;
                                                                                int[] relativeVelocity = boxMax[0];
                                                                                int[] relativePosition = boxMax[1];
                                                                                subtractVectors(relativeVelocity, velocity[0], velocity[1]);
                                                                                subtractVectors(relativePosition, moverFrom, otherFrom);
                                                                                // This is the squared relative speed. It is the same
                                                                                // quantity as the relative velocity vector's length
                                                                                // squared, only with the order reversed.
                                                                                int speedSquared = distanceSquared(velocity[1], velocity[0]);
                                                                                // Each factor is shifted right by 5 before
                                                                                // multiplying, so the product lands back in the
                                                                                // 10-bit scale without overflowing int. The final <<
                                                                                // 1 doubles the dot product, and the speedSquared <<
                                                                                // 1 below cancels it.
                                                                                int dot = (relativeVelocity[0] >> 5) * (relativePosition[0] >> 5)
                                                                                        + (relativeVelocity[1] >> 5) * (relativePosition[1] >> 5) << 1;
                                                                                int startDistance = distanceSquared(otherFrom, moverFrom);
                                                                                int closestTime;
                                                                                int closestDistance;
                                                                                // Time of closest approach is -(relV . relP) /
                                                                                // |relV|^2. It is 0 when the actors have no relative
                                                                                // speed, and it is clamped to the frame. At or
                                                                                // before 0, the start distance is used with hitTime
                                                                                // 0. At or past the frame end, the end distance is
                                                                                // used with hitTime equal to the full frame.
                                                                                if ((closestTime = speedSquared < 1 ? 0
                                                                                        : -((dot << 10) / (speedSquared << 1))) <= 0) {
                                                                                    hitTime = 0;
                                                                                    closestDistance = startDistance;
                                                                                } else if (closestTime >= timeFixed) {
                                                                                    closestDistance = endDistance;
                                                                                    hitTime = time;
                                                                                } else {
                                                                                    // Both actors are advanced to the closest-approach
                                                                                    // time, and their separation is measured there.
                                                                                    // hitTime is converted back from fixed point to
                                                                                    // milliseconds.
                                                                                    scaleVector(velocity[0], velocity[0], closestTime);
                                                                                    addVectors(velocity[0], velocity[0], moverFrom);
                                                                                    scaleVector(velocity[1], velocity[1], closestTime);
                                                                                    addVectors(velocity[1], velocity[1], otherFrom);
                                                                                    closestDistance = distanceSquared(velocity[0], velocity[1]);
                                                                                    hitTime = closestTime >> 10;
                                                                                }
                                                                                if (closestDistance <= reachSquared) {
                                                                                    collides = true;
                                                                                } else {
                                                                                    collides = false;
                                                                                }
                                                                            } else {
                                                                                collides = false;
                                                                            }
                                                                        } else {
                                                                            collides = false;
                                                                        }
                                                                        int contactTime;
                                                                        // Integer.MIN_VALUE marks "no contact". Otherwise
                                                                        // the earliest contact time across all actors of all
                                                                        // scanned units wins, and on a tie the first one
                                                                        // found stays.
                                                                        if ((contactTime = collides ? hitTime : Integer.MIN_VALUE)
                                                                                != Integer.MIN_VALUE) {
                                                                            if (++hits == 1) {
                                                                                bestLink = node;
                                                                                bestUnit = units[unitIndex];
                                                                                bestTime = contactTime;
                                                                            } else if (contactTime < bestTime) {
                                                                                bestLink = node;
                                                                                bestUnit = units[unitIndex];
                                                                                bestTime = contactTime;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        event.unit = null;
                                                        if (bestLink != null) {
                                                            Actor struck = bestLink.owner;
                                                            Actor shooter = shot.owner;
                                                            // Struck actors of kinds 0, 1, 2, 7 and 11 absorb
                                                            // the contact with no effect. Every other kind goes
                                                            // to handleCollision with the earliest contact time.
                                                            switch (struck.kind) {
                                                                case 0:
                                                                case 1:
                                                                case 2:
                                                                case 7:
                                                                case 11:
                                                                    break;
                                                                default:
                                                                    if (shooter.pathIndex == -1) {
                                                                        handleCollision(shooter, struck, bestUnit, event, bestTime);
                                                                        break;
                                                                    }
                                                                    System.out.println("ERROR probably shouldn't get here");
                                                                    handleCollision(shooter, struck, bestUnit, event, bestTime);
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                }
                                                // In mode 1, once modeTimer reaches 0 or less,
                                                // onModeTimeout(0) is called on every frame until
                                                // something changes the mode or the timer.
                                                if (gameMode == 1) {
                                                    if (modeTimer <= 0) {
                                                        onModeTimeout(0);
                                                    } else {
                                                        modeTimer -= event.millis;
                                                    }
                                                }
                                                // The finish pass runs for the ammo queue, then each
                                                // unit's actors, then effects and shots, with
                                                // event.unit set to the unit being finished.
                                                finishListUpdate(ammoQueue, event);
                                                for (int k = 0; k < 2; k++) {
                                                    Unit unit = units[k];
                                                    switch (unit.kind) {
                                                        case 31:
                                                            event.unit = unit;
                                                            finishListUpdate(unit.actors, event);
                                                            break;
                                                        default:
                                                            // For non-31 units the break below leaves the switch
                                                            // and reaches the event.unit reset. Inactive units,
                                                            // or units without nodes, take the continue and skip
                                                            // it.
                                                            if (unit.active && unit.nodes != null) {
                                                                // While holdTimer is positive, progress is pinned to
                                                                // 1024 both before and after the finish pass, so
                                                                // that pass cannot leave it lower.
                                                                if (unit.holdTimer > 0) {
                                                                    unit.progress = 1024;
                                                                }
                                                                // effectTimer -1 means no effect. Otherwise it
                                                                // counts down and is clamped at 0. effectLevel is
                                                                // cleared on the first frame that finds it at 0, one
                                                                // frame after it ran out.
                                                                if (unit.effectTimer != -1) {
                                                                    if (unit.effectTimer == 0) {
                                                                        unit.effectLevel = 0;
                                                                    } else {
                                                                        unit.effectTimer -= event.millis;
                                                                        if (unit.effectTimer < 0) {
                                                                            unit.effectTimer = 0;
                                                                        }
                                                                    }
                                                                }
                                                                unitsActive = 1;
                                                                event.unit = unit;
                                                                finishListUpdate(unit.actors, event);
                                                                if (unit.holdTimer > 0) {
                                                                    unit.progress = 1024;
                                                                }
                                                                // The schedule only advances while spawnInfo has
                                                                // spawns left. Mode 1 is due once its value falls
                                                                // below score, and mode 2 once it falls below its
                                                                // target. Any other mode is never due.
                                                                if (unit.spawnInfo != null && unit.spawnInfo.remaining > 0) {
                                                                    unit.schedule.advance(event.millis);
                                                                    boolean due;
                                                                    switch (unit.schedule.mode()) {
                                                                        case 1:
                                                                            due = unit.schedule.value() < score;
                                                                            break;
                                                                        case 2:
                                                                            due = unit.schedule.value() < unit.schedule.target;
                                                                            break;
                                                                        default:
                                                                            due = false;
                                                                            break;
                                                                    }
                                                                    if (due) {
                                                                        LevelData data = paletteDefs[unit.schedule.nextIndex()];
                                                                        unit.controller.load(data);
                                                                    }
                                                                }
                                                                Controller controller = unit.controller;
                                                                // Mode 3 controllers are neither ticked nor updated.
                                                                // Modes 1 and the default tick the timer and act
                                                                // with argument 1 or 0 when ready. Mode 2 does not
                                                                // tick its timer here.
                                                                switch (controller.mode) {
                                                                    case 1:
                                                                        controller.timer -= event.millis;
                                                                        if (controller.isReady(event.unit)) {
                                                                            controller.act(event.unit, 1);
                                                                        }
                                                                        controller.update(event);
                                                                        break;
                                                                    // Until progress first exceeds settings.threshold,
                                                                    // the controller acts with 1. After that it acts
                                                                    // with 0. Once progress reaches 0, it switches to
                                                                    // acting with 2 until progress climbs back over 60%
                                                                    // of range.
                                                                    case 2: {
                                                                        Unit current = event.unit;
                                                                        if (controller.isReady(current)) {
                                                                            if (current.passedLimit) {
                                                                                if (current.slowing) {
                                                                                    // 614 is 0.6 in the 1024 scale, so this is 60% of
                                                                                    // range. For example, range 1024 gives 614.
                                                                                    if (current.progress > fixedMul(current.controller.range(), 614)) {
                                                                                        current.slowing = false;
                                                                                        controller.act(current, 0);
                                                                                    } else {
                                                                                        controller.act(current, 2);
                                                                                    }
                                                                                } else {
                                                                                    controller.act(current, 0);
                                                                                    // fixedMul(progress, 100 << 10) equals progress*100,
                                                                                    // so this is below 10 only when progress is 0 or
                                                                                    // less.
                                                                                    if (fixedMul(current.progress, 100 << 10) < 10) {
                                                                                        current.slowing = true;
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                controller.act(current, 1);
                                                                            }
                                                                        }
                                                                        if (current.progress > controller.settings.threshold) {
                                                                            current.passedLimit = true;
                                                                        }
                                                                        controller.update(event);
                                                                        break;
                                                                    }
                                                                    case 3:
                                                                        break;
                                                                    default:
                                                                        controller.timer -= event.millis;
                                                                        if (controller.isReady(event.unit)) {
                                                                            controller.act(event.unit, 0);
                                                                        }
                                                                        controller.update(event);
                                                                        break;
                                                                }
                                                                // stage reached by the unit's progress
                                                                int progress = unit.progress;
                                                                int stage = 0;
                                                                if (stageTable != null) {
                                                                    // values holds pairs of threshold and chance, read
                                                                    // at even and odd indices, with at least 15 entries
                                                                    // since index 14 is read. A pair whose next
                                                                    // threshold is lower marks the last bracket. The
                                                                    // last bracket covers progress from its threshold up
                                                                    // to just below 1024.
                                                                    if (progress >= stageTable.values[0]) {
                                                                        for (int k2 = 0; k2 < 14; k2 += 2) {
                                                                            if (stageTable.values[k2] > stageTable.values[k2 + 2]) {
                                                                                if (stageTable.values[k2] <= progress && progress < 1024) {
                                                                                    stage = k2;
                                                                                }
                                                                                break;
                                                                            }
                                                                            if (stageTable.values[k2] <= progress && progress < stageTable.values[k2 + 2]) {
                                                                                stage = k2 + 1;
                                                                                break;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        stage = 0;
                                                                    }
                                                                }
                                                                // Falling back to stage 0 only resets unit.stage and
                                                                // leaves the switch. No warning is played.
                                                                if (stage == 0 && unit.stage != 0) {
                                                                    unit.stage = 0;
                                                                    break;
                                                                }
                                                                // unit.stage only rises here. A warning is
                                                                // considered only when the stage increases.
                                                                if (stage > 0 && stage > unit.stage) {
                                                                    unit.stage = stage;
                                                                    int currentProgress = unit.progress;
                                                                    boolean warn = false;
                                                                    if (stageTable != null) {
                                                                        int chance = 0;
                                                                        for (int k2 = 0; k2 < 14; k2 += 2) {
                                                                            if (stageTable.values[k2] > stageTable.values[k2 + 2]) {
                                                                                if (stageTable.values[k2] <= currentProgress && currentProgress < 1024) {
                                                                                    chance = stageTable.values[k2 + 1];
                                                                                }
                                                                                break;
                                                                            }
                                                                            if (stageTable.values[k2] <= currentProgress
                                                                                    && currentProgress < stageTable.values[k2 + 2]) {
                                                                                chance = stageTable.values[k2 + 1];
                                                                                break;
                                                                            }
                                                                        }
                                                                        // chance is compared with randomInt(0, 1024), so it
                                                                        // is on a 1024 scale. For example, chance 512 means
                                                                        // a warning about half the times the stage rises.
                                                                        if (randomInt(0, 1024) < chance) {
                                                                            warn = true;
                                                                        }
                                                                    }
                                                                    if (warn) {
                                                                        playWarning();
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            continue;
                                                    }
                                                    event.unit = null;
                                                }
                                                finishListUpdate(effectList, event);
                                                finishListUpdate(shotList, event);
                                                // Time does not accumulate in states 8 and 12.
                                                if (12 != gameState && 8 != gameState) {
                                                    playTime += event.seconds;
                                                }
                                                // Every nextBonusDelay interval, at most one award
                                                // is added. No award is possible while bonusConfig
                                                // is null.
                                                if (bonusCountdown <= 0) {
                                                    int awarded = bonusAwards;
                                                    boolean award = false;
                                                    if (bonusConfig != null) {
                                                        award = randomInt(0, 1024) < bonusConfig.chance;
                                                    }
                                                    bonusAwards = awarded + (award ? 1 : 0);
                                                    bonusCountdown = nextBonusDelay();
                                                } else {
                                                    bonusCountdown -= event.millis;
                                                }
                                                // Once timerRemaining reaches 0 or less,
                                                // onTimerExpired is called on every frame for as
                                                // long as timerActive stays set.
                                                if (timerActive) {
                                                    if (timerRemaining > 0) {
                                                        timerRemaining -= event.millis;
                                                    } else {
                                                        onTimerExpired();
                                                    }
                                                    if (secondaryTimer > 0) {
                                                        secondaryTimer -= event.millis;
                                                    }
                                                }
                                                // The clear completes as soon as every active unit
                                                // has progress 0, and only that path calls
                                                // setClearState(0). Otherwise it completes when
                                                // clearDelay runs out. Both paths repeat on each
                                                // frame while clearPending stays set.
                                                if (clearPending) {
                                                    boolean allStopped = true;
                                                    for (int k = 0; k < units.length; k++) {
                                                        if (units[k].active && units[k].progress > 0) {
                                                            allStopped = false;
                                                            break;
                                                        }
                                                    }
                                                    if (allStopped) {
                                                        setClearState(0);
                                                        onClearDone();
                                                    } else if (clearDelay > 0) {
                                                        clearDelay -= event.millis;
                                                    } else {
                                                        onClearDone();
                                                    }
                                                }
                                                // warmupTime stops counting once it reaches 2000 ms;
                                                // it may end a little above that.
                                                if (warmupTime < 2000) {
                                                    warmupTime += event.millis;
                                                }
                                                if (12 != gameState && 8 != gameState) {
                                                    levelTime += event.seconds;
                                                }
                                                // drop effects that left the screen
                                                for (int k = 0; k < effects.length; k++) {
                                                    ScreenState effect;
                                                    if (effects[k].cell.moving && (effect = effects[k]).timer >= 0) {
                                                        Body body = effect.cell;
                                                        // Positions are fixed point, so they are shifted
                                                        // right by 10 to compare with screen pixels. Effects
                                                        // off screen are reset, and the rest take their
                                                        // current position as the origin for the next
                                                        // frame's step.
                                                        int cellX = body.x >> 10;
                                                        int cellY = body.y >> 10;
                                                        if (!(cellX >= 0 && cellX <= screenWidth && cellY >= 0 && cellY <= screenHeight)) {
                                                            effect.reset();
                                                        } else {
                                                            Body moved = effect.cell;
                                                            moved.originX = moved.x;
                                                            moved.originY = moved.y;
                                                        }
                                                    }
                                                }
                                            }
                                            // gameState machine. 1 goes to 2, 2 to 4, and 3 starts
                                            // the level and then goes to 4. State 4 runs until
                                            // stateTimer expires, then goes to 6 when
                                            // remainingCount() is 0, otherwise to 5. States
                                            // without a case, 0, 6 and 9 among them, go to 1.
                                            switch (gameState) {
                                                case 1:
                                                    setGameState(2);
                                                    break;
                                                case 2:
                                                    setGameState(4);
                                                    break;
                                                case 3:
                                                    startLevel(true);
                                                    setGameState(4);
                                                    break;
                                                case 4: {
                                                    hints: {
                                                        // No hints appear in playMode 3. The intro hint
                                                        // comes first and alone. The wall hint shows once
                                                        // when any wall is active, and that frame shows no
                                                        // other hint. The level 4 and level 8 hints show for
                                                        // levelIndex 3 and 7.
                                                        if (3 != playMode) {
                                                            if (!introHintShown) {
                                                                introHintShown = true;
                                                                hintTitle = introHintTitle;
                                                                hintText = introHintBody;
                                                                hintImage = null;
                                                            } else {
                                                                if (!wallHintShown) {
                                                                    boolean anyWall = false;
                                                                    for (int k = 0; k < walls.length; k++) {
                                                                        if (walls[k].active) {
                                                                            anyWall = true;
                                                                            break;
                                                                        }
                                                                    }
                                                                    if (anyWall) {
                                                                        wallHintShown = true;
                                                                        hintTitle = wallHintTitle;
                                                                        hintText = wallHintBody;
                                                                        hintImage = null;
                                                                        break hints;
                                                                    }
                                                                }
                                                                if (!level4HintShown && levelIndex == 3) {
                                                                    level4HintShown = true;
                                                                    hintTitle = level4HintTitle;
                                                                    hintText = level4HintBody;
                                                                    hintImage = null;
                                                                } else if (!level8HintShown && levelIndex == 7) {
                                                                    level8HintShown = true;
                                                                    hintTitle = level8HintTitle;
                                                                    hintText = level8HintBody;
                                                                    hintImage = null;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (stateTimer <= 0) {
                                                        if (0 == remainingCount()) {
                                                            setGameState(6);
                                                            break;
                                                        }
                                                        setGameState(5);
                                                        break;
                                                    }
                                                    stateTimer -= event.millis;
                                                    break;
                                                }
                                                case 5:
                                                    break;
                                                case 7:
                                                    // stateTimer only wraps every 200 ms while
                                                    // scoringUnit is below 5. The move on to state 8, or
                                                    // to 12 in playMode 3, waits for the transition to
                                                    // finish.
                                                    if (scoringUnit < 5 && (stateTimer += event.millis) >= 200) {
                                                        stateTimer = 0;
                                                    }
                                                    if (isTransitionDone()) {
                                                        if (playMode != 3) {
                                                            setGameState(8);
                                                            break;
                                                        }
                                                        setGameState(12);
                                                    }
                                                    break;
                                                case 8: {
                                                    // count the units' remaining path into the score
                                                    updateResults();
                                                    // State 8 pays out the units' unused path. Every 100
                                                    // ms one popup of 25 points is placed further along
                                                    // the current unit's path, until the step passes the
                                                    // path's end. Then the next unit is scored. Units of
                                                    // kind 31 and inactive units are skipped.
                                                    int rate = scoringRate << 10;
                                                    if (stateTimer <= 0) {
                                                        // fixedDiv(200 << 10, 100 << 10) is 2.0 (2048), so
                                                        // each step advances twice the scoring rate. For
                                                        // example, scoringRate 5 gives 10240, and step 3
                                                        // adds fixedMul(10240, 3072) = 30720.
                                                        int scaledRate = fixedMul(rate, fixedDiv(200 << 10, 100 << 10));
                                                        while (scoringUnit < 2 && (!units[scoringUnit].active || units[scoringUnit].kind == 31)) {
                                                            scoringUnit++;
                                                        }
                                                        if (scoringUnit < 2 && units[scoringUnit].active && units[scoringUnit].kind != 31) {
                                                            int progress = units[scoringUnit].progress;
                                                            int position;
                                                            if ((position = interpolate(0, pathLength(units[scoringUnit]), progress)
                                                                    + fixedMul(scaledRate, scoringStep << 10)) < pathLength(units[scoringUnit])) {
                                                                Point popup = popupPoint;
                                                                Unit unit = units[scoringUnit];
                                                                // coarse is the position in node distance units,
                                                                // 1/64 of a position unit, cast to short for
                                                                // comparison with PathNode.distance.
                                                                short coarse = (short) (position >> 6);
                                                                PathNode[] nodes = unit.nodes;
                                                                int nodeCount = unit.nodeCount;
                                                                int low = -1;
                                                                int high = nodeCount;
                                                                int middle = (nodeCount - 1) / 2;
                                                                // Binary search with nodes[low].distance < coarse
                                                                // and coarse <= nodes[high].distance. It starts with
                                                                // low at -1 and high at nodeCount, and ends with
                                                                // high at the first node not below coarse.
                                                                while (low + 1 < high) {
                                                                    middle = (low + high) / 2;
                                                                    if (nodes[middle].distance < coarse) {
                                                                        low = middle;
                                                                        continue;
                                                                    }
                                                                    high = middle;
                                                                }
                                                                int index;
                                                                // The segment containing the position is found, with
                                                                // the offset measured from its start node. Positions
                                                                // at or past the last node are placed at the end of
                                                                // the final segment.
                                                                if ((index = nodes[high].distance > coarse ? middle : high) != -1) {
                                                                    if (index >= 0) {
                                                                        if (index < unit.nodeCount - 1) {
                                                                            if (unit.nodes[index].distance > coarse) {
                                                                                index--;
                                                                            } else if (unit.nodes[index].distance < coarse) {
                                                                                index++;
                                                                            }
                                                                            int base = unit.nodes[index].distance << 6;
                                                                            pathSegment = index;
                                                                            pathOffset = position - base;
                                                                        } else if (position < unit.nodes[unit.nodeCount - 1].distance << 6) {
                                                                            if (position >= unit.nodes[unit.nodeCount - 2].distance << 6) {
                                                                                int segment = unit.nodeCount - 2;
                                                                                int base = unit.nodes[segment].distance << 6;
                                                                                pathSegment = segment;
                                                                                pathOffset = position - base;
                                                                            } else if (position >= unit.nodes[unit.nodeCount - 3].distance << 6) {
                                                                                int segment = unit.nodeCount - 3;
                                                                                int base = unit.nodes[segment].distance << 6;
                                                                                pathSegment = segment;
                                                                                pathOffset = position - base;
                                                                            } else {
                                                                                pathSegment = unit.nodeCount - 2;
                                                                                pathOffset = (short) (unit.nodes[unit.nodeCount - 1].distance
                                                                                        - unit.nodes[unit.nodeCount - 2].distance) << 6;
                                                                            }
                                                                        } else {
                                                                            pathSegment = unit.nodeCount - 2;
                                                                            pathOffset = (short) (unit.nodes[unit.nodeCount - 1].distance
                                                                                    - unit.nodes[unit.nodeCount - 2].distance) << 6;
                                                                        }
                                                                    } else {
                                                                        pathSegment = 0;
                                                                        pathOffset = 0;
                                                                    }
                                                                } else {
                                                                    pathSegment = unit.nodeCount - 2;
                                                                    pathOffset = (short) (unit.nodes[unit.nodeCount - 1].distance
                                                                            - unit.nodes[unit.nodeCount - 2].distance) << 6;
                                                                }
                                                                pointOnPath(popup, pathOffset, pathSegment, unit);
                                                                spawnPopup(popupPoint.x, popupPoint.y, 30720, 6, popupChars, 0, 25, 0);
                                                                addScore(25);
                                                                scoringStep++;
                                                            } else {
                                                                scoringUnit++;
                                                                scoringStep = 0;
                                                            }
                                                        } else {
                                                            // Results are stored only after every moving effect
                                                            // has stopped. The best score is kept as a maximum.
                                                            // The best time is set on the first clear; in
                                                            // playMode 3, later clears never change it.
                                                            int moving = 0;
                                                            for (int k = 0; k < effects.length; k++) {
                                                                if (effects[k].cell.moving) {
                                                                    moving++;
                                                                }
                                                            }
                                                            if (moving == 0) {
                                                                levelRecords[levelIndex].bestScore = Math.max(levelRecords[levelIndex].bestScore, score);
                                                                if (levelRecords[levelIndex].bestTime == 0) {
                                                                    levelRecords[levelIndex].bestTime = playTime;
                                                                } else if (playMode != 3) {
                                                                    levelRecords[levelIndex].bestTime = Math.min(levelRecords[levelIndex].bestTime, playTime);
                                                                }
                                                                saveProgress();
                                                                setGameState(9);
                                                                setScreen(51);
                                                            }
                                                        }
                                                        // The next step comes 100 ms later.
                                                        stateTimer = 100;
                                                        break;
                                                    }
                                                    stateTimer -= event.millis;
                                                    break;
                                                }
                                                case 10:
                                                    updateResults();
                                                    if (stateTimer <= 0) {
                                                        setGameState(11);
                                                        break;
                                                    }
                                                    stateTimer -= event.millis;
                                                    break;
                                                case 11:
                                                    updateResults();
                                                    if (stateTimer <= 0) {
                                                        setGameState(2);
                                                        break;
                                                    }
                                                    stateTimer -= event.millis;
                                                    break;
                                                // The level finishes only after the transition ends.
                                                // Outside playMode 3 it then goes to screen 36 in
                                                // demo mode, or to screen 56 otherwise.
                                                case 12:
                                                    if (isTransitionDone()) {
                                                        finishLevel();
                                                        resetLevelState();
                                                        if (playMode != 3) {
                                                            setGameState(3);
                                                            if (demoMode != 0) {
                                                                setScreen(36);
                                                                break;
                                                            }
                                                            setScreen(56);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    setGameState(1);
                                                    break;
                                            }
                                            // pendingSound was set to -1 before the frame.
                                            // Whatever the update set is played once here.
                                            heldKeys = 0;
                                            if (pendingSound != -1) {
                                                playSound(pendingSound);
                                            }
                                            // gameUpdated is set only on frames that ran the
                                            // simulation.
                                            gameUpdated = true;
                                            break;
                                        }
                                        requestedScreen = 57;
                                        break;
                                    }
                                    leaveMenu();
                                    requestedScreen = 32;
                                    break;
                                default:
                                    break;
                            }
                            newScreen = requestedScreen;
                            // demoElapsed counts only while on in-game screens. Once it passes a
                            // positive demoDuration, screen 36 is forced; a demoDuration of 0 sets
                            // no limit.
                            if (demoMode != 0) {
                                demoElapsed += elapsed;
                                if (demoDuration > 0 && demoElapsed > demoDuration) {
                                    newScreen = 36;
                                }
                            }
                        } else {
                            // menu screens
                            if (backPressed) {
                                // While keyQueue has entries, back always goes to screen 1, before
                                // any per-screen handling.
                                if (keyQueueLength > 0) {
                                    newScreen = 1;
                                } else if (screen == 22) {
                                    confirmText = exitPrompt;
                                    confirmYesScreen = 39;
                                    newScreen = 33;
                                    leaveMenu();
                                } else if (screen == 36) {
                                    newScreen = 60;
                                } else if (screen == 63) {
                                    newScreen = 60;
                                } else if (screen == 35) {
                                    newScreen = 39;
                                } else if (screen == 34) {
                                    newScreen = 39;
                                }
                            }
                            if (selectPressed) {
                                String selected = selectedItem();
                                // Menu items are matched by their displayed text, so two items
                                // with the same text would both take the first matching branch.
                                switch (screen) {
                                    case 22:
                                        if (selected.equals(playText)) {
                                            if (demoMode != 0) {
                                                newScreen = 34;
                                                demoElapsed = 0;
                                                break;
                                            }
                                            newScreen = 62;
                                            break;
                                        }
                                        if (selected.equals(getText(570360388))) {
                                            newScreen = 24;
                                            break;
                                        }
                                        if (selected.equals(optionsText)) {
                                            newScreen = 27;
                                            break;
                                        }
                                        if (selected.equals(helpText)) {
                                            newScreen = 28;
                                            break;
                                        }
                                        if (selected.equals(aboutText)) {
                                            newScreen = 29;
                                            break;
                                        }
                                        if (selected.equals(moreGamesText)) {
                                            if (upSellMode.equals("2")) {
                                                pendingUrl = upSellUrl;
                                                newScreen = 38;
                                                break;
                                            }
                                            newScreen = 37;
                                            break;
                                        }
                                        if (demoMode == 2 && selected.equals(buyFullText)) {
                                            pendingUrl = demoUrl;
                                            newScreen = 38;
                                            break;
                                        }
                                        if (demoMode == 1 && selected.equals(buyFullText)) {
                                            newScreen = 63;
                                            break;
                                        }
                                        // On the main menu any unmatched item, such as the exit
                                        // item, opens the exit confirmation, which leads to screen
                                        // 39 on yes.
                                        confirmText = exitPrompt;
                                        confirmYesScreen = 39;
                                        newScreen = 33;
                                        break;
                                    case 32:
                                        if (selected.equals(helpText)) {
                                            newScreen = 28;
                                        } else if (selected.equals(optionsText)) {
                                            newScreen = 27;
                                        } else if (selected.equals(quitText)) {
                                            confirmText = quitPrompt;
                                            if (demoMode != 0) {
                                                confirmYesScreen = 36;
                                            } else {
                                                confirmYesScreen = 60;
                                            }
                                            newScreen = 33;
                                        } else {
                                            // On the pause menu any unmatched item resumes play.
                                            // keyState is cleared so keys held in the menu do not
                                            // carry into the game.
                                            newScreen = 101;
                                        }
                                        keyState = 0;
                                        break;
                                    case 42:
                                        if (selected.equals(firstChoiceText)) {
                                            newScreen = 43;
                                            break;
                                        }
                                        if (selected.equals(secondChoiceText)) {
                                            newScreen = 44;
                                            break;
                                        }
                                        if (selected.equals(thirdChoiceText)) {
                                            newScreen = 45;
                                        }
                                        break;
                                    // In playMode 3 a level whose record is not unlocked cannot be
                                    // started.
                                    case 48:
                                        if (playMode == 3 && levelRecords[levelIndex].unlocked == 0) {
                                            break;
                                        }
                                        newScreen = 100;
                                        break;
                                    default:
                                        break;
                                }
                                // leaveMenu runs once, when the first switch chose a screen. The
                                // second switch can still override newScreen.
                                if (newScreen != 0) {
                                    leaveMenu();
                                }
                                // This second switch runs on every select press, after the first,
                                // and its assignments replace any newScreen set above.
                                switch (screen) {
                                    case 4:
                                        setLanguage(languageCodes[selectedIndex]);
                                        loadStrings();
                                        newScreen = 5;
                                        break;
                                    case 24:
                                        newScreen = 60;
                                        break;
                                    case 27:
                                        if (selected.startsWith(soundText)) {
                                            toggleOption(0);
                                        } else if (selected.startsWith(vibrationText)) {
                                            toggleOption(1);
                                        } else if (selected.equals(moreOptionsText)) {
                                            newScreen = 49;
                                        }
                                        optionLabels = buildOptionLabels();
                                        refreshMenu();
                                        break;
                                    case 28:
                                        newScreen = 58;
                                        if (selected.equals(firstHelpTopic)) {
                                            helpTitleId = 570360342;
                                            helpBodyId = 570360416;
                                            break;
                                        }
                                        if (selected.equals(secondHelpTopic)) {
                                            helpTitleId = 570360385;
                                            helpBodyId = 570360381;
                                            break;
                                        }
                                        if (selected.equals(thirdHelpTopic)) {
                                            helpTitleId = 570360344;
                                            helpBodyId = 570360455;
                                        }
                                        break;
                                    case 33:
                                        // confirmed records whether the yes text was chosen. It is
                                        // tested again on screens 7 and 8.
                                        newScreen = (confirmed = yesText.equals(selectedItem())) ? confirmYesScreen : confirmNoScreen;
                                        break;
                                    case 34:
                                        newScreen = 62;
                                        keyQueue[keyQueueLength++] = 65596;
                                        break;
                                    case 35:
                                    case 36:
                                        if (demoMode == 2) {
                                            pendingUrl = demoUrl;
                                            newScreen = 38;
                                        }
                                        break;
                                    case 37:
                                        if (upSellMode.equals("2")) {
                                            pendingUrl = upSellUrl;
                                            newScreen = 38;
                                        }
                                        break;
                                    case 51:
                                        inputEnabled = false;
                                        resultShown = true;
                                        newScreen = 61;
                                        break;
                                    case 52:
                                    case 53:
                                    case 54:
                                    case 55:
                                        if (selectPressed) {
                                            inputEnabled = false;
                                            resultShown = true;
                                            newScreen = 61;
                                        }
                                        break;
                                    case 57:
                                        newScreen = 101;
                                        keyState = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // This switch handles screens that move on without a select press; it
                            // runs every frame.
                            switch (screen) {
                                case 2:
                                    screen = 3;
                                    break;
                                case 3: {
                                    try {
                                        DataInputStream stream = openResource(537395698);
                                        // The table resource holds an int count, then that many
                                        // ints, then an unsigned byte language count (at most
                                        // 255), then for each language a UTF code, a UTF name and
                                        // an int. An IOException leaves the arrays partly filled
                                        // or unset.
                                        resourceTable = new int[stream.readInt()];
                                        for (int k = 0; k < resourceTable.length; k++) {
                                            resourceTable[k] = stream.readInt();
                                        }
                                        int languages = stream.readUnsignedByte();
                                        languageCodes = new String[languages];
                                        languageNames = new String[languages];
                                        languageFlags = new int[languages];
                                        for (int k = 0; k < languages; k++) {
                                            languageCodes[k] = stream.readUTF();
                                            languageNames[k] = stream.readUTF();
                                            languageFlags[k] = stream.readInt();
                                        }
                                    } catch (IOException ex) {}
                                    version = midlet.getProperty("MIDlet-Version", "0.0.0");
                                    // Key codes come from application properties with defaults -6,
                                    // -7 and 255. A value that is not a number throws
                                    // NumberFormatException, which the outer catch reports before
                                    // ending the loop.
                                    leftSoftKey = Integer.parseInt(midlet.getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
                                    rightSoftKey = Integer.parseInt(midlet.getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
                                    backKey = Integer.parseInt(midlet.getProperty("Glu-Back-Key-Code", String.valueOf(255)));
                                    // A reversed soft key setting swaps the priorities of the +
                                    // and - commands.
                                    if (softkeysReversed = parseFlag(midlet.getProperty("Glu-Softkey-Reverse", null))) {
                                        plusPriority = 2;
                                        minusPriority = 1;
                                    } else {
                                        plusPriority = 1;
                                        minusPriority = 2;
                                    }
                                    cursorIcon = new Sprite(loadImage(570556949));
                                    footerIcon = new Sprite(loadPackedImage(570557060));
                                    okLabel = "OK".toCharArray();
                                    plusCommand = new Command("+", 1, plusPriority);
                                    minusCommand = new Command("-", 1, minusPriority);
                                    String demoSetting;
                                    if ((demoSetting = midlet.getProperty("ms-demoMode", null)) == null) {
                                        demoMode = 0;
                                    } else {
                                        // Demo mode 2 needs a demo URL. Without one it falls back
                                        // to mode 1. demoLevels defaults to 5, and demoDuration to
                                        // 0, which means no time limit.
                                        if ((demoMode = Integer.parseInt(demoSetting)) == 2
                                                && (demoUrl = midlet.getProperty("ms-demoUrl", null)) == null) {
                                            demoMode = 1;
                                        }
                                        String levels;
                                        if ((levels = midlet.getProperty("ms-demoLevels", null)) == null) {
                                            levels = "5";
                                        }
                                        demoLevels = Integer.parseInt(levels);
                                        String duration;
                                        if ((duration = midlet.getProperty("ms-demoDuration", null)) == null) {
                                            duration = "0";
                                        }
                                        demoDuration = Integer.parseInt(duration);
                                    }
                                    ignoreNotify = parseFlag(midlet.getProperty("Glu-Ignore-Notify", null));
                                    upSellMode = midlet.getProperty("ms-upSell", "0");
                                    upSellUrl = midlet.getProperty("ms-upSellUrl", null);
                                    // Up-sell mode 2 without a URL falls back to mode 0.
                                    if (upSellMode.equals("2") && upSellUrl == null) {
                                        upSellMode = "0";
                                    }
                                    noVibration = parseFlag(midlet.getProperty("Glu-No-Vibration", null));
                                    noSettings = parseFlag(midlet.getProperty("Glu-No-Settings", null));
                                    parseFlag(midlet.getProperty("Glu-Cheats-Enable", null));
                                    testLocalisation = parseFlag(midlet.getProperty("Glu-Test-Localisation", null));
                                    String language;
                                    // With no language property, English is used. The value "1"
                                    // selects "multi"; if setLanguage then leaves languageIndex at
                                    // -1, the language choice screen 4 follows.
                                    if ((language = midlet.getProperty("ms-multiLang", null)) == null) {
                                        language = "en";
                                    } else if (language.equals("1")) {
                                        language = "multi";
                                    }
                                    setLanguage(language);
                                    if (languageIndex >= 0) {
                                        loadStrings();
                                    }
                                    setScreenSize(((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
                                    boolean settingsLoaded = false;
                                    // Settings record 0 starts with a boolean, followed by
                                    // loadSettings data. A read failure deletes the record and
                                    // throws. The outer catch then reports the error and ends the
                                    // loop, and the next start uses default settings.
                                    if (hasRecord(0)) {
                                        try {
                                            byte[] data = readRecord(0, 1);
                                            DataInputStream input;
                                            settingsFlag = (input = new DataInputStream(new ByteArrayInputStream(data)))
                                                    .readBoolean();
                                            loadSettings(input);
                                            settingsLoaded = true;
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                            deleteRecord(0);
                                            throw new RuntimeException("Control:  Could not load settings");
                                        }
                                    }
                                    if (!settingsLoaded) {
                                        settingsFlag = false;
                                        initSettings(settingsKey);
                                    }
                                    applySettings(0);
                                    // Font.getFont(0, 1, 8) is the MIDP system face, bold, small
                                    // size.
                                    Font menuFont = Font.getFont(0, 1, 8);
                                    font = menuFont;
                                    fontColor = 15906560;
                                    fontHeight = menuFont.getHeight();
                                    menuFont.getBaselinePosition();
                                    if (languageIndex == -1) {
                                        newScreen = 4;
                                        break;
                                    }
                                    newScreen = 5;
                                    break;
                                }
                                // Localised labels are loaded after the language is set, and the
                                // menus are built only when a language is known. The loading
                                // screen 6 follows.
                                case 5: {
                                    applyResource(loadResource(621281775));
                                    yesNoOptions = new String[]{noText, yesText};
                                    loadingImage = new Sprite(loadPackedImage(570557015));
                                    okLabel = getText(570360318).toCharArray();
                                    selectLabel = getText(570360450).toCharArray();
                                    rightLabel = getText(570360345).toCharArray();
                                    cancelLabel = getText(570360446).toCharArray();
                                    continueLabel = getText(570360386).toCharArray();
                                    backLabel = getText(570360421).toCharArray();
                                    exitLabel = getText(570360387).toCharArray();
                                    if (languageIndex >= 0) {
                                        loadLocalisedText();
                                        initMenus();
                                    }
                                    startLoading(570556964, 587334253);
                                    newScreen = 6;
                                    break;
                                }
                                // A yes on the confirmation leading here clears settingsFlag.
                                // confirmedAtStart keeps the answer.
                                case 7:
                                case 8:
                                    confirmedAtStart = confirmed;
                                    if (confirmed) {
                                        settingsFlag = false;
                                    }
                                    newScreen = 9;
                                    break;
                                case 9: {
                                    // splash slides in and bounces
                                    splashTime += Math.min(elapsed, 200);
                                    // Any key skips the splash and goes straight to the loading
                                    // screen 12.
                                    if (anyKey) {
                                        newScreen = 12;
                                        break;
                                    }
                                    if (splashTime > 1500) {
                                        newScreen = 10;
                                        break;
                                    }
                                    // bounce runs from -250 to 249 in each 500 ms cycle, and 62500
                                    // is 250 squared. splashY is splashBounce at each cycle edge
                                    // and 0 in the middle. For example, at splashTime 125, bounce
                                    // is -125 and splashY is splashBounce/4.
                                    int bounce = splashTime % 500 - 250;
                                    splashY = splashBounce * (bounce * bounce) / 62500;
                                    // splashX slides from screenWidth at time 0 to screenWidth -
                                    // splashSlide at 1500 ms, after which screen 10 follows.
                                    splashX = screenWidth - splashSlide + splashSlide * (1500 - splashTime) / 1500;
                                    splashFrame = splashFrames[0];
                                    break;
                                }
                                case 10:
                                    if (anyKey) {
                                        newScreen = 12;
                                        break;
                                    }
                                    if (timerElapsed(1, elapsed)) {
                                        splashTime++;
                                    }
                                    if (splashTime < splashFrames.length) {
                                        splashFrame = splashFrames[splashTime];
                                        break;
                                    }
                                    newScreen = 11;
                                    break;
                                case 11:
                                    if (!anyKey && !timerElapsed(1, elapsed)) {
                                        break;
                                    }
                                    newScreen = 12;
                                    break;
                                case 12:
                                    // The loader thread clears threads[0] when it is done. Until
                                    // then the percentage uses totalCount + 1, which avoids
                                    // dividing by zero and keeps the value below 100 while
                                    // loadOffset is 0. For example, 9 loaded of 9 gives 90.
                                    if (threads[0] == null) {
                                        newScreen = 13;
                                        break;
                                    }
                                    loadPercent = (loadedCount + loadOffset) * 100 / (totalCount + 1);
                                    break;
                                case 13:
                                    if (!anyKey && !timerElapsed(1, elapsed)) {
                                        splashTime += elapsed;
                                        break;
                                    }
                                    loadingImage = null;
                                    newScreen = 14;
                                    break;
                                case 14:
                                    // previousMenuType was read at the start of the frame, after
                                    // the previous frame's menu input set menuType to 8. Screen 14
                                    // is then set again.
                                    if (previousMenuType == 8) {
                                        newScreen = 14;
                                    }
                                    break;
                                case 21:
                                    newScreen = 60;
                                    break;
                                case 30:
                                    newScreen = 100;
                                    break;
                                case 31:
                                    setMessage(0, (String) null);
                                    resetProgress();
                                    newScreen = 24;
                                    break;
                                // Screen 39 ends the loop. The URL stored here is opened just
                                // before the MIDlet is destroyed.
                                case 38:
                                    exitUrl = pendingUrl;
                                    newScreen = 39;
                                    break;
                                case 43:
                                    newScreen = 61;
                                    break;
                                case 44:
                                    newScreen = 61;
                                    break;
                                case 45:
                                    newScreen = 61;
                                    break;
                                case 50: {
                                    startGame();
                                    saveProgress();
                                    newScreen = 60;
                                    break;
                                }
                                // These screens wait until not suspended, then return to
                                // resumeScreen.
                                case 60:
                                case 61:
                                case 62:
                                    if (!suspended) {
                                        newScreen = resumeScreen;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // newScreen 0 means stay on the current screen.
                        if (newScreen != 0) {
                            setScreen(newScreen);
                        }
                        ///////////////////////////////////// menu input ////////////////////////////
                        int frameTime = elapsed;
                        // Menu input runs on every screen while inputEnabled is set, including
                        // in-game screens, after any screen change this frame.
                        menuInput: {
                            if (inputEnabled) {
                                boolean anyKeyNow = frameKeys != 0;
                                boolean upPressed = isKeyDown(256);
                                boolean downPressed = isKeyDown(128);
                                boolean leftPressed = isKeyDown(64);
                                boolean rightPressed = isKeyDown(32);
                                switch (menuType) {
                                    // cursorBlink cycles 0 to 15. On screen 42, findSelectable is
                                    // asked to search from the old index in the direction pressed.
                                    case 1: {
                                        if (++cursorBlink > 15) {
                                            cursorBlink = 0;
                                        }
                                        int selection = selectedIndex;
                                        if (upPressed) {
                                            selection--;
                                            if (screen == 42) {
                                                selection = findSelectable(selection + 1, -1);
                                            }
                                            setSelection(selection);
                                            break menuInput;
                                        }
                                        if (downPressed) {
                                            selection++;
                                            if (screen == 42) {
                                                selection = findSelectable(selection - 1, 1);
                                            }
                                            setSelection(selection);
                                        }
                                        break menuInput;
                                    }
                                    // Horizontal menus move the selection with left and right.
                                    // Range checks are left to setSelection.
                                    case 2:
                                        if (leftPressed) {
                                            setSelection(selectedIndex - 1);
                                            break;
                                        }
                                        if (rightPressed) {
                                            setSelection(selectedIndex + 1);
                                        }
                                        break;
                                    case 3:
                                    case 6:
                                    case 7:
                                        break;
                                    case 5:
                                        // The loading menu keeps starting the transition until
                                        // loadedFlags[0] is set. After that it waits for timer 0
                                        // or any key, then switches to menu type 8.
                                        if (!loadedFlags[0]) {
                                            startTransition(0, transitionTarget);
                                            break menuInput;
                                        }
                                        if (!timerElapsed(0, frameTime) && !anyKeyNow) {
                                            break menuInput;
                                        }
                                        menuType = 8;
                                        break menuInput;
                                    default:
                                        break menuInput;
                                }
                                // scrolling text
                                int scrollStep = menuType == 7 ? 3 : 1;
                                // Scrolling text moves 3 lines per press for menu type 7 and 1
                                // otherwise. It is clamped to 0 at the top and lineCount - 1 at
                                // the bottom.
                                if (upPressed) {
                                    scrollLine = Math.max(0, scrollLine - scrollStep);
                                } else if (downPressed) {
                                    scrollLine = Math.min(scrollLine + scrollStep, lineCount - 1);
                                }
                            }
                        }
                    }
                    // Clearing gameThread ends the loop after this frame. If platformRequest
                    // throws, the exception is swallowed and notifyDestroyed is not called on that
                    // path.
                    if (screen == 39) {
                        gameThread = null;
                        if (exitUrl != null) {
                            MIDlet app = midlet;
                            String url = exitUrl;
                            try {
                                app.platformRequest(url);
                                app.notifyDestroyed();
                            } catch (Exception ex) {}
                        } else {
                            ((MIDlet) midlet).notifyDestroyed();
                        }
                    }
                }
                ///////////////////////////////// rendering ///////////////////////////////
                if (!hidden) {
                    // serviceRepaints blocks until the paint requested by repaint has run, so
                    // drawing always sees the state this frame left.
                    repaintPending = true;
                    ((Canvas) canvas).repaint();
                    ((Canvas) canvas).serviceRepaints();
                }
                // With a non-zero targetFps the loop sleeps a fixed 100 ms. With targetFps 0 this
                // is always 0, because delta is at least 10 here, so no sleep happens.
                long sleepTime = 100L;
                if (targetFps == 0) {
                    sleepTime = Math.max(0L - delta, 0L);
                }
                runTime += delta;
                if (sleepTime > 0L) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ex) {}
                }
            } catch (Exception ex) {
                // Any Exception or Error is reported and clears gameThread, so the loop ends. An
                // Error also waits 5 seconds first.
                ex.printStackTrace();
                reportError(new StringBuffer().append("Ex in Control.run() (trace=\"").append((String) null).append("\"): ")
                        .append(ex.toString()).toString(), true);
                gameThread = null;
            } catch (Error error) {
                error.printStackTrace();
                reportError(new StringBuffer().append("ERROR in Control.run() (trace=\"").append((String) null).append("\"): ")
                        .append(error.toString()).toString(), true);
                gameThread = null;
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException ex) {}
            }
        }
        // Lets the next thread through the entry wait.
        loopThread = null;
    }

}
