import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field and method shown here is static, so the class holds one shared game state. The many
 * Point fields are allocated once in the static initializer and reused as scratch values
 * afterwards.
 */
final class Game {
    private static Nodes[] tiles;
    private static LinkedNode[] frameSets;
    private static LinkedNode panel;
    private static Animation[] layers;

    private static Link[] actorLists;
    private static Link currentFont;
    private static Link ringHead;
    private static Link ballHead;
    private static int[] hitCounts;
    private static int[] missCounts;
    private static int cellCount;
    private static int altMode;
    private static int blockCount;
    private static int budget;
    private static int frameCounter;
    private static int gateCount;
    private static int cursorRow;
    private static int cooldownTimer;
    private static boolean active;
    private static boolean dirty2;
    private static int adCount;
    private static int currentPage;
    private static int afCount;
    private static int aaCount;
    private static int level;
    private static int phase2;
    private static int bonusCount;
    private static int iCount;
    private static int animFrame2;
    private static int bonusPoints;
    private static int cursorY;
    private static int depth;

    private static Marker[] menuItems;
    private static FrameData[] items;
    private static Offset[] animations;
    private static SaveSlot[] animFrames;
    private static Coord3[] gateEntries;
    private static LevelData[] paletteDefs;
    public static Pattern[] cars;
    private static Box[] obstacles;
    private static GravityDef[] gravityDefs;
    private static Layout[] actorPool;
    private static Palette[] effectPool;
    public static Segment[] bgSprites;

    private static int baseIndex;

    private static int loadedLevelId;

    private static Point listA;
    private static Point list2;
    private static Point list3;
    private static Point aimPoint;
    private static Point cursorPoint;
    private static Point listD;
    private static Point listE;
    private static Point list6;
    private static Point cameraVec;

    private static int keyHeld;
    private static int keyPressed;
    private static int keyState;
    private static int keyUp;
    private static int keyDown;
    private static int backKeyCode;
    private static boolean mirrored;
    private static Command backCommand;
    private static Command rightCommand;
    private static char[] leftLabel;
    private static char[] rightLabel;
    private static char[] labelB;
    private static char[] charBuf;
    private static char[] charBufferB;
    private static char[] labelE;
    private static char[] boldStyleMap;
    private static char[] hintChars;
    private static char[] labelG;
    private static Sprite cursorIcon;
    private static int leftIndex;
    private static int rightIndex;
    private static int softkeyLeftId;
    private static int downPriority;

    private static final char[] digitChars2;
    private static int bottomBarHeight;
    private static int resourceLength;
    private static boolean loaded;
    private static int loadIndex;
    private static boolean loadPaused;
    private static int currentFileId;
    private static int streamPosition;
    private static int[] charWidths;
    private static int[] entryOffsets;
    private static DataInputStream archiveStream;
    private static byte[] cachedBytes;
    private static byte[] animData;
    private static Hashtable cache;
    private static String[] groupNames;
    private static String[] helpText;
    private static int[] idMap;
    private static int[] indirectIds;
    private static int seqIndex;
    private static Sprite currentPanel;
    private static String[] helpLines;
    private static int[] itemValues;
    private static int currentLevel;
    private static int state;
    private static int progress;
    private static char[] titleChars;
    private static char[] bottomLabel;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int alignFlags;
    private static boolean dirtyFlag;
    private static int[] layoutResult;
    private static int lastSelection;
    private static char[][] textRows;
    private static int visibleLines;
    private static int activeSlots;
    private static int scrollPos;
    private static boolean repaintNeeded;
    private static char[] valueChars;
    private static char[] countChars;
    private static boolean bordered;
    private static boolean hasHeader;
    private static Sprite footer;
    private static char[] footerA;
    private static int bonusTimer;
    private static char[] footerB;
    private static int footerBLen;
    private static char[] selectedItemChars;
    private static char[] selectedValueChars;
    private static int rowsPerPage;
    private static int gridCols2;
    private static int activeCount;
    private static int gridSel;
    private static int animTick;
    private static Point segmentA;
    private static Point segmentB;
    private static Point sampleVector;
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
    private static short[] glyphOffsetY;
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphLeft;
    private static byte[] glyphTop;
    private static byte[] glyphAdvance;
    private static byte[] extraWidths;
    private static byte[] extraAdvances;
    public static int defaultRange;
    private static int versionIndex;
    private static int trackLength;
    private static int energy;
    private static int timeScale;

    private static int menuTop;
    private static int footerHeight;
    private static Image backBuffer;
    private static Sprite pauseSprite;
    private static Sprite logoSprite;
    private static Sprite[] icons;
    private static Sprite[] cellIcons;
    private static Sprite titleSprite;
    private static Sprite iconA;
    private static Sprite iconB;
    private static Sprite footerIcon;
    private static Sprite overlay;
    private static Sprite hudIcon;
    private static Sprite sideIcon;
    private static Sprite scoreIcon;
    private static Sprite gaugeIcon;
    private static int minOrbit;
    private static int maxOrbit;
    private static int midOrbit;
    private static int spanOrbit;

    public static Sprite hudSprite;
    public static Sprite backgroundSprite;
    public static Sprite cornerSprite;
    public static Sprite cursorSprite;
    public static Sprite markerSprite;
    public static Sprite bulletSprite;

    public static int frameTick;
    public static int frameTickB;

    public static Sprite menuSprite;
    private static Sprite statusIcon;
    private static Sprite timerIcon;
    private static Sprite pointerIcon;

    private static Sprite[] trackSprites;
    private static Sprite lampSprite;
    private static Sprite leverSprite;
    private static Sprite knobSprite;

    private static Sprite[] skySprites;
    private static Sprite[] wheelSprites;
    private static Sprite[] roadSprites;
    private static Sprite[][] numberSprites;
    private static Sprite[] signSprites;
    private static Sprite[] bannerSprites;
    private static Sprite[] iconSprites;
    private static Sprite[] decalSprites;

    private static String[] debugLines;
    private static int debugLineIndex;
    private static int spanMark;
    private static int elapsedA;
    private static int distanceGoal;
    private static int totalTime;
    private static int elapsedTime;
    private static char[] scratchA;
    private static char[] numberBuffer;
    private static char[] suffixBuffer;
    private static int lastPhase;
    private static Link pathList;
    private static int pathCount;
    private static int spawnCountdown;
    private static Unit activeActor;
    private static boolean flagA;
    private static boolean flagTwo;
    private static boolean soundEnabled;

    private static boolean tutorial4Shown;
    private static boolean demoOver;
    private static boolean tutorial3Shown;
    private static boolean flagB;
    private static boolean tutorial6Shown;
    private static boolean firstHint;
    private static boolean flagC;
    private static boolean flagD;
    private static boolean flagE;
    private static boolean secondHint;
    private static boolean tutorial5Shown;
    private static boolean flagF;
    private static boolean flagG;
    private static boolean flagH;
    private static boolean flagI;
    private static Triple[] triples;

    private static Event pendingEvent;
    private static int levelId;
    private static int difficulty;
    private static boolean inputLocked;
    private static String pendingTitle;
    private static String currentHint;
    private static Sprite resultSprite;
    private static int animTimer;
    private static int animFrame;

    private static boolean hasHelp;
    private static int menuMode;
    private static int defaultTimer;
    private static String resumeTarget;
    private static String footerText;
    private static String hintText;

    private static char[] scratchChars;

    private static String keyMenuPlay;
    private static String keyOptions;
    private static String keyHelp;
    private static String keyBack;
    private static String keyMore;
    private static String labelOptions;
    private static String labelPrompt;
    private static String keyYes;
    private static String keyNo;
    private static String keyExit;
    private static String labelHighScores;
    private static String keyCredits;
    private static String labelHelpText;
    private static String defaultScreenName;
    private static String creditsScreenName;
    private static String labelSoundToggle;
    private static String labelVibrateToggle;
    private static String keyCustom;
    private static String keyLevelA;
    private static String keyLevelB;
    private static String keyLevelC;
    private static String labelOn;
    private static String labelOff;
    private static String labelStartPrompt;
    private static String labelLevelUp;
    private static String labelGameOver;
    private static String labelMainMenu;
    private static char[] headerChars;
    private static char[] footerChars;
    private static char[] hintChars2;
    private static String labelCredits;
    private static char[] bannerChars;
    private static char[] bonusChars;
    private static char[] promptChars;
    private static char[] rankChars;
    private static String labelPause;
    private static String labelResume;

    private static String hint4;
    private static String labelNext;

    private static String hint3;
    private static String hint6;

    private static String labelTime;
    private static String labelScore;

    private static String hint5;
    private static String labelCombo;

    private static String labelWarning;
    private static String labelLoading;
    private static String labelConfirm;
    private static String labelCancel;
    private static String labelYes;
    private static String labelNo;
    private static String labelError;
    private static String labelInfo;

    private static String headerText;
    private static String labelVersion;
    private static String labelAuthor;

    private static String labelUrl;

    private static String bonusText;

    private static String hitsText;

    private static String labelContact;

    private static Point workVec1;
    private static Point workVec2;
    private static Point workVec3;
    private static Point workVec4;
    private static Point workVec5;
    private static Point workVec6;
    private static Point workVec7;
    private static Point workVec8;
    private static Point workVec9;
    private static Point workVec10;
    private static Point workVec11;
    private static Point workVec12;
    private static Point workVec13;
    private static Point workVec14;
    private static Point workVec15;
    private static Point workVec16;
    private static Point workVec17;
    private static Point workVec18;
    private static Point workVec19;
    private static Point workVec20;
    private static Point workVec21;
    private static Point workVec22;

    private static int[] scoreTable;
    private static String[] names;
    private static int recordVersion;

    private static Point tracePoint1;
    private static Point tracePoint2;
    private static Point tracePoint3;
    private static Point[] tracePoints;
    private static Point segPoint1;
    private static Point segPoint2;
    private static Point segPoint3;
    private static Point segPoint4;
    private static Point segPoint5;
    private static Point[] segB;
    private static Point extraPoint1;
    private static Point extraPoint2;
    private static Point extraPoint3;
    private static Point extraPoint4;

    private static int bodyIndex;
    private static int codeB;
    private static boolean initialized;
    private static boolean fromSettings;
    private static int screenState;
    private static boolean demoActive;
    private static int nextStateOk;
    private static int nextStateFail;

    private static String nextScreen;
    private static String downloadUrl;
    private static Vector pendingList;
    private static int[] rowBuffer;
    private static int keyQueueLen;
    private static String[] resultsMenu;
    private static String[] helpMenu;
    private static String[] scoreMenu;
    private static int holdTicks;

    private static int bgX;
    private static int bgY;
    private static int bgOffset;
    private static int centerY;

    private static int barScale;
    private static int barX;
    private static int barY;
    private static Sprite barIconA;

    private static Sprite activePanel;

    private static Sprite[] frames;
    private static int panelCount;
    private static int layoutMode;
    private static int panelIndex;

    private static int pendingSelection;

    private static GameCanvas canvas;

    public static GameMidlet midlet;

    public static Thread[] threads;
    public static int workerIndex;
    private static boolean initialized2;

    private static boolean paused2;
    public static Display display;

    public static int screenHeight;

    private static int screenWidth;

    private static String platformUrl;
    private static long lastTimeMs;
    private static long frameDelay;
    private static long totalRunTime;
    public static int targetFps;

    private static Thread gameThread;
    private static Thread loopOwner;
    private static String demoUrl;

    private static String demoLevelKey;
    private static int demoDuration;
    private static int demoElapsed;
    private static int demoMode;
    private static int demoLevels;
    private static String extraLabel;
    private static String settingsKey;
    private static String upSellMode;
    private static String upSellUrl;
    private static boolean noVibrate;
    private static boolean noSettings;
    public static boolean ignoreNotify;

    private static int varianceOffset;
    private static String versionString;
    private static boolean dirty;

    private static int defaultDifficulty;

    private static Point startPoint;
    private static Point nextPoint;
    private static Point prevPoint;
    private static Point nextPointAlt;
    private static Point scratchVec;

    private static Point tempPoint1;
    private static Point tempPoint2;
    private static Point tempPoint3;
    private static Point tempPoint4;
    private static Point tempPoint5;
    private static Point tempPoint6;

    private static int cachedX;
    private static int cachedY;
    private static Point axisRotated;
    private static Point axisOrigin;
    private static int cachedX2;
    private static int cachedY2;
    private static Point axisRotated2;
    private static Point axisOrigin2;

    private static Point startVec;
    private static Point endVec;
    private static Point spanVec;
    private static Point deltaVec;
    private static Point trackPointA;
    private static Point trackPointB;
    private static Point trackPointC;

    private static Point altStartVec;
    private static Point altEndVec;
    private static Point altSpanVec;
    private static Point altDeltaVec;

    private static Point orbitAnchor;
    private static Point orbitLeft;
    private static Point orbitRight;

    private static int[] pathCounts;

    private static Point anchorVec;
    private static Point offsetVec;
    private static int moveMode;
    private static Point probeA;
    private static Point probeB;

    private static int[][] spawnTable;

    private static Box defaultSpring;
    private static GravityDef defaultGravity;
    private static Layout defaultJump;
    private static Palette defaultTurn;

    private static FrameData currentScene;
    private static SaveSlot savedSlot;
    private static Box activeSpring;
    private static GravityDef activeGravity;
    private static Layout activeJump;
    private static Palette activeTurn;

    private static int frameSeed;
    private static int boostTimer;
    private static int valueLimit;
    private static int bonusTotal;
    private static int accumX;
    private static int accumY;
    private static int bounceX;
    private static int bounceY;

    private static Random rng;

    private static ScreenState[] enemies;

    private static byte[] sinBytes;

    private static int[] cosTable;
    private static Point cameraPoint;
    private static final int[] sideTable;
    private static int scaleX;
    private static int scaleY;
    private static int cursorIndex;
    private static int targetX;
    private static int targetY;
    private static int scaleZ;

    private static int phaseBase;
    private static int phaseStep;
    private static int phaseOffset;
    private static Point scratchPoint;
    private static Point outPoint;
    private static Point tmpPointA;
    private static Point tmpPointB;
    private static Point tmpPointC;
    private static Point tmpPointE;
    private static Point tmpPointD;
    private static int arrivalCount;
    private static Stub[] stubs;
    private static Point hitPoint;
    private static Point tmpRotA;
    private static Point tmpRotB;
    private static int curvature;
    private static int heading;

    private static Point tmpPointF;
    private static Point tmpPointG;
    private static int segmentIndex;
    private static int segmentOffset;
    private static int segmentDistance;
    private static int segmentIndexBack;
    private static int segmentOffsetBack;
    private static int segmentDistanceBack;
    private static Point basePos;
    private static Point baseAngle;
    private static Point tmpPointH;
    private static Point tmpPointI;
    private static Point tmpPointJ;
    private static Point offset;
    private static int sweepA;
    private static int sweepB;
    private static boolean ready;
    private static boolean paused;
    private static Player musicPlayer;
    private static long lastPlayTime;

    private static Unit[] unitsByIndex;
    private static Wall[] events;
    private static Cursor[] badges;
    private static int trackCount;
    private static int eventCount;
    private static int structureCount;
    private static Point tempSize;
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    private static int contactMode;
    private static int eventCode;

    private static Point tmpPointK;
    private static boolean[] timerActive;
    private static int[] timerRemaining;
    private static int[] timerReload;
    private static char[] minutesDigits;
    private static char[] secondsDigits;
    private static char[] zeroChars;
    private static final char[] digitChars;

    private static byte stateA;
    private static byte gridRows;
    private static byte gridDepth;
    private static byte[] tableBytes;
    private static Sprite[] labelSprites;
    private static final int[] rotTableA;
    private static final int[] rotTableB;

    private static int cellWidth;
    private static int cellHeight;
    private static int cellDepth;
    private static int[][] gridA;
    private static int[][] gridB;
    private static int[] slotCounts;

    private static int stageCounter;
    private static int stageTimer;
    private static int phase;
    private static int[][] stageTable;
    static {
        listA = new Point();
        list2 = new Point();
        list3 = new Point();
        aimPoint = new Point();
        cursorPoint = new Point();
        listD = new Point();
        listE = new Point();
        list6 = new Point();
        new Point();
        new Point();
        cameraVec = new Point();
        digitChars2 = "".toCharArray();
        bottomBarHeight = 0;
        // Starts at -1, which is not a valid array index.
        loadedLevelId = -1;
        animData = new byte[128];
        cache = new Hashtable<>();
        layoutResult = new int[2];
        repaintNeeded = true;
        valueChars = new char[6];
        countChars = new char[6];
        // footerA and footerB each have a fixed capacity of 25 characters.
        footerA = new char[25];
        footerB = new char[25];
        selectedItemChars = new char[2];
        selectedValueChars = new char[7];
        animTick = 0;
        segmentA = new Point();
        segmentB = new Point();
        sampleVector = new Point();
        fontReady = false;
        debugLines = null;
        char[] signDigits = {'+', '0', '0', '0'};
        scratchA = new char[6];
        numberBuffer = new char[3];
        suffixBuffer = new char[12];
        pendingEvent = new Event();
        hasHelp = false;
        menuMode = 10;
        workVec1 = new Point();
        new Point();
        new Point();
        new Point();
        workVec2 = new Point();
        workVec3 = new Point();
        workVec4 = new Point();
        workVec5 = new Point();
        workVec6 = new Point();
        workVec7 = new Point();
        workVec8 = new Point();
        workVec9 = new Point();
        workVec10 = new Point();
        workVec11 = new Point();
        workVec12 = new Point();
        workVec13 = new Point();
        workVec14 = new Point();
        workVec15 = new Point();
        workVec16 = new Point();
        workVec17 = new Point();
        workVec18 = new Point();
        workVec19 = new Point();
        workVec20 = new Point();
        workVec21 = new Point();
        workVec22 = new Point();
        // scoreTable and names are parallel arrays of five entries, where entry i of one pairs
        // with entry i of the other.
        scoreTable = new int[5];
        names = new String[5];
        recordVersion = 0;
        tracePoint1 = new Point();
        tracePoint2 = new Point();
        tracePoint3 = new Point();
        tracePoints = new Point[2];
        segPoint1 = new Point();
        segPoint2 = new Point();
        segPoint3 = new Point();
        segPoint4 = new Point();
        segPoint5 = new Point();
        segB = new Point[2];
        extraPoint1 = new Point();
        extraPoint2 = new Point();
        new Point();
        Point[] tracePair = {new Point(), new Point()};
        new Point();
        new Point();
        new Point();
        new Point();
        new Point();
        Point[] segmentPair = {new Point(), new Point()};
        Point[] probePair = {new Point(), new Point()};
        extraPoint3 = new Point();
        extraPoint4 = new Point();
        initialized = false;
        fromSettings = false;
        screenState = 2;
        nextStateFail = 1;
        rowBuffer = new int[10];
        keyQueueLen = 0;
        pendingSelection = 0;
        // The threads array has room for five threads.
        threads = new Thread[5];
        initialized2 = true;
        paused2 = true;
        platformUrl = null;
        targetFps = 0;
        extraLabel = null;
        noVibrate = false;
        noSettings = false;
        ignoreNotify = true;
        dirty = true;
        String[] levelNames = new String[]{"pusher", "popper", "pusherpopper", "orbitsNext", "orbitsPrev", "projectile", "chuteprojectile", "trackNormal", "trackSlow", "trackStop", "trackReverse", "trackBomb"};
        // Shifting left by 10 multiplies by 1024, so this is 120 × 1024 = 122880.
        defaultDifficulty = 120 << 10;
        startPoint = new Point();
        new Point();
        new Point();
        new Point();
        new Point();
        nextPoint = new Point();
        prevPoint = new Point();
        nextPointAlt = new Point();
        new Point();
        new Point();
        new Point();
        new Point();
        scratchVec = new Point();
        new Point();
        new Point();
        tempPoint1 = new Point();
        tempPoint2 = new Point();
        tempPoint3 = new Point();
        tempPoint4 = new Point();
        tempPoint5 = new Point();
        tempPoint6 = new Point();
        axisRotated = new Point();
        axisOrigin = new Point();
        axisRotated2 = new Point();
        axisOrigin2 = new Point();
        startVec = new Point();
        endVec = new Point();
        spanVec = new Point();
        deltaVec = new Point();
        trackPointA = new Point();
        trackPointB = new Point();
        trackPointC = new Point();
        new Point();
        new Point();
        altStartVec = new Point();
        altEndVec = new Point();
        altSpanVec = new Point();
        altDeltaVec = new Point();
        orbitAnchor = new Point();
        orbitLeft = new Point();
        orbitRight = new Point();
        new Point();
        new Point();
        pathCounts = new int[6];
        anchorVec = new Point();
        offsetVec = new Point();
        probeA = new Point();
        probeB = new Point();
        // Seeded from the clock, so each run produces a different random sequence.
        rng = new Random(System.currentTimeMillis());
        cameraPoint = new Point();
        sideTable = new int[]{0, 0, 0, 4, 5, 5, 5, 2, 3, 3, 3, 7, 6, 6, 6, 1};
        // phaseStep is assigned inside the inner call. Its new value is therefore in place before
        // the outer divFixed computes phaseOffset from it.
        phaseOffset = divFixed(phaseStep = divFixed(360 << 10, 16384), 2048);
        scratchPoint = new Point();
        outPoint = new Point(0, 0);
        tmpPointA = new Point();
        tmpPointB = new Point();
        tmpPointC = new Point();
        tmpPointE = new Point();
        tmpPointD = new Point();
        hitPoint = new Point();
        tmpRotA = new Point();
        tmpRotB = new Point();
        tmpPointF = new Point();
        tmpPointG = new Point();
        basePos = new Point();
        baseAngle = new Point();
        tmpPointH = new Point();
        tmpPointI = new Point();
        tmpPointJ = new Point();
        offset = new Point();
        ready = true;
        paused = true;
        musicPlayer = null;
        trackCount = 0;
        eventCount = 0;
        structureCount = 0;
        tempSize = new Point();
        eventCode = -1;
        tmpPointK = new Point();
        // timerActive, timerRemaining and timerReload are parallel arrays that share one index.
        // All three must keep the same length of 5.
        timerActive = new boolean[5];
        timerRemaining = new int[5];
        timerReload = new int[5];
        // Each holds exactly two characters, for a two-digit minutes or seconds field.
        minutesDigits = new char[2];
        secondsDigits = new char[2];
        // zeroChars holds two '0' characters, matching the two-character width of the digit
        // buffers above.
        zeroChars = new char[]{'0', '0'};
        // digitChars[d] is the character for digit value d. It is valid only for d in 0..9.
        digitChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        rotTableA = new int[]{570556685, 570556735, 570556755};
        rotTableB = new int[]{604111274, 604111207, 604111115};
        gridA = new int[2][2];
        gridB = new int[2][2];
        slotCounts = new int[2];
        // Three rows of five values each. Rows 0 and 2 are identical. Row 1 differs only in column
        // 1 (15000 instead of -1) and column 2 (150 << 10 = 153600 instead of 110 << 10 = 112640).
        stageTable = new int[3][5];
        stageTable[0][0] = -1;
        stageTable[0][1] = -1;
        stageTable[0][2] = 110 << 10;
        stageTable[0][3] = 125;
        stageTable[0][4] = 200;
        stageTable[1][0] = -1;
        stageTable[1][1] = 15000;
        stageTable[1][2] = 150 << 10;
        stageTable[1][3] = 125;
        stageTable[1][4] = 200;
        stageTable[2][0] = -1;
        stageTable[2][1] = -1;
        stageTable[2][2] = 110 << 10;
        stageTable[2][3] = 125;
        stageTable[2][4] = 200;
    }

    /**
     * Finds an idle animation slot among the first 16 and marks it busy.
     * Returns -1 when every slot is in use.
     */
    private static int claimFreeSlot() {
        // Only slots 0..15 are scanned, so layers must hold at least 16 entries or this throws.
        // The lowest free index is always chosen.
        for (int slot = 0; slot < 16; slot++) {
            if (!layers[slot].playing) {
                // The slot is marked playing before returning. A second call then cannot hand out
                // the same slot until something clears the flag.
                layers[slot].playing = true;
                return slot;
            }
        }
        return -1;
    }

    public static Actor getEntry(int index) {
        // No bounds check is made, so index must be within 0..actorLists.length-1.
        return actorLists[index].owner;
    }

    /**
     * Resets the round counters and stage, then resets every visible enemy.
     */
    private static void resetState(boolean keepState) {
        resetPending();
        resetCounters();
        spawnFromDefs();
        blockCount = 0;
        // spanMark takes elapsedA before elapsedA is zeroed a few lines below, so it keeps the
        // value from the round that is ending. Moving this after the reset would always store 0.
        spanMark = elapsedA;
        // With difficulty 3 the existing distanceGoal is kept unchanged across the reset.
        if (difficulty != 3) {
            // Without a current scene the goal falls back to 1000.
            distanceGoal = currentScene != null ? currentScene.dx : 1000;
        }
        int a = 0;
        elapsedA = a;
        totalTime = a;
        // The stage is set to 0 before refreshStage runs, so the refresh sees stage 0.
        setStage(0);
        refreshStage();
        freeNodes();
        for (int i = 0; i < enemies.length; i++) {
            // Only enemies whose cell is visible are reset. Hidden enemies keep whatever state
            // they had.
            if (enemies[i].cell.visible) {
                enemies[i].reset();
            }
        }
    }

    /**
     * Unlinks the first entry of the ball ring and returns its owner's value.
     * When the ring is empty, unlinks every idle actor that is still linked
     * and returns -1.
     */
    public static int findPendingIndex() {
        int slot = -1;
        // The ball ring is circular, with ballHead as its head entry. It counts as empty when the
        // head has no next link, or when next points back to the head itself. Either case falls
        // through to the sweep below.
        if (ballHead.next != null && ballHead.next != ballHead) {
            Link link = ballHead.next;
            // The link is unlinked before its owner is read. The local variable still holds the
            // link, so reading owner afterwards works.
            removeNode(link);
            // Returns the owner's bombs value. At most one entry leaves the ring per call.
            return link.owner.bombs;
        }
        for (int i = 0; i < actorLists.length; i++) {
            Actor a = actorLists[i].owner;
            // Only links with both neighbours set are unlinked. An idle actor that is already out
            // of a ring is skipped rather than removed a second time, and moving actors are never
            // touched.
            if (!a.moving && actorLists[i].next != null && actorLists[i].prev != null) {
                removeNode(actorLists[i]);
            }
        }
        // slot is never reassigned, so the empty-ring path always returns -1.
        return slot;
    }

    public static void addEntry(Actor actor) {
        Link link = actor.link;
        // The link goes in just before the head, at the far end from head.next. findPendingIndex
        // always takes head.next, so that entry is removed before this one. The actor's own link
        // object is reused, so an actor can sit in only one ring at a time.
        insertBefore(ballHead, link);
    }

    /**
     * Counts a hit for the given index; an index outside 0..5 is counted in
     * altMode instead.
     */
    private static void recordHit(int index) {
        // An index below 0 or above 5 goes to altMode and leaves cellCount unchanged. hitCounts
        // must therefore have at least 6 entries. Example: recordHit(6) raises altMode by 1 and
        // touches no array.
        if (index < 0 || index >= 6) {
            altMode++;
        } else {
            hitCounts[index]++;
            cellCount++;
        }
    }

    /**
     * Counts a miss for the given index when it is within 0..5; altMode is
     * always incremented.
     */
    private static void recordMiss(int index) {
        // Unlike recordHit, a miss always raises altMode, even when the index is in range and
        // missCounts is also incremented.
        if (index >= 0 && index < 6) {
            missCounts[index]++;
        }
        altMode++;
    }

    /**
     * Empties the three rings, then marks every actor idle and links it into
     * the ball ring.
     */
    private static void flushQueues() {
        // All three rings are emptied before any actor is relinked. Otherwise an actor could end
        // up in the ball ring while still reachable from one of the other rings.
        initRing(currentFont);
        initRing(ringHead);
        initRing(ballHead);
        for (int i = 0; i < actorLists.length; i++) {
            actorLists[i].owner.moving = false;
            // Old neighbour pointers are cleared before the link is reused. This keeps a stale
            // next or prev from joining the ball ring to a previous ring.
            clearLinks(actorLists[i]);
            // Each actor is placed directly after the head. The ball ring therefore ends up in
            // reverse array order, with the last actor first in line for findPendingIndex.
            insertAfter(ballHead, actorLists[i]);
        }
    }

}
