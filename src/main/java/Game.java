import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.media.Manager;

/**
 * Every field and method shown here is static, so the class holds one shared game state. The many
 * Point fields are allocated once in the static initializer and reused as scratch values
 * afterwards.
 */
final class Game {
    private static Nodes[] particleLists;
    private static LinkedNode[] particleNodes;
    private static LinkedNode freeParticles;
    private static Animation[] animationPool;

    private static Link[] actorLinks;
    private static Link spareRing;
    private static Link shotRing;
    private static Link freeRing;
    private static int[] chainColorCounts;
    private static int[] otherColorCounts;
    private static int chainBallCount;
    private static int otherBallCount;
    private static int streakCount;
    private static int randomPopBallCount;
    private static int randomPopCount = 0;
    private static int randomPopTimer;
    private static int randomPopCooldown;
    private static int reverseTimer;
    private static boolean randomPopActive;
    private static boolean reverseActive;

	private static int markerCount = 0;
	private static int levelConfigCount = 0;
	private static int stageRefCount = 0;
	private static int waveGroupCount = 0;
	private static int waveEntryCount = 0;
	private static int spawnConfigCount = 0;
	private static int patternCount = 0;
	private static int thresholdCount = 0;
	private static int gravityDefCount = 0;
	private static int comboChanceSetCount = 0;
	private static int cursorY = 0;
	private static int segmentCount = 0;

    private static Marker[] markers;
    private static FrameData[] levelConfigs;
    private static Offset[] stageRefs;
    private static SaveSlot[] waveGroups;
    private static Coord3[] waveEntries;
    private static LevelData[] spawnConfigs;
    public static Pattern[] patterns;
    private static Box[] thresholdSets;
    private static GravityDef[] gravityDefs;
    private static Layout[] comboChanceSets;
    private static Palette[] curveSets;
    public static Segment[] segments;

    private static int baseIndex;
  private static int loadedLevelId = -1;

	private static Point listA = new Point();
    private static Point list2;
    private static Point list3;
	private static Point aimPoint = new Point();
	private static Point cursorPoint = new Point();
	private static Point listD = new Point();
    private static Point listE;
    private static Point list6;
    private static Point cameraVec;

    private static int frameKeys;
    private static int keyPressed;
    private static int keyState;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int backKeyCode;
    private static boolean mirrored;
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] rightLabel;
    private static char[] labelB;
    private static char[] charBuf;
    private static char[] charBufferB;
    private static char[] labelE;
    private static char[] boldStyleMap;
    private static char[] hintChars;
    private static char[] labelG;
    private static Sprite softkeyIcons;
    private static int leftIndex;
    private static int rightIndex;
    private static int leftPriority;
    private static int rightPriority;

    private static final char[] emptyLabel;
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
    private static int[] idMap;
    private static int[] indirectIds;
    private static int seqIndex;
    private static int currentLevel = 0;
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
    private static char[][] textRows;
    private static int visibleLines;
    private static int activeSlots;
    private static int scrollPos;
    private static boolean repaintNeeded;
    private static boolean bordered;
    private static boolean hasHeader;
    private static Sprite footer;
    private static int rowsPerPage;
    private static int gridCols2;
    private static int activeCount;
    private static int animTick;
    private static Point segmentA;
    private static Point segmentB;
    private static Point sampleVector;
    private static Font font;
    private static int fontColor;
    private static boolean fontReady;
    private static Sprite fontSprite;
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
    public static int ballRadius;
    private static int versionIndex;
    private static int menuLogoHeight;
    private static int ballWidth;
    private static int queuedBallSpacing;

    private static int menuTop;
    private static int logoHeight;
    private static Image backBuffer;
    private static Sprite pauseSprite;
    private static Sprite logoSprite;
    private static Sprite[] fontSheets;
    private static Sprite[] levelStatusIcons;
    public static Sprite wallLeftSprite;
    private static Sprite prevArrow;
    private static Sprite nextArrow;
    private static Sprite footerIcon;
    private static Sprite hudIcon;
    private static Sprite sideIcon;
    private static Sprite scoreIcon;
    private static Sprite gaugeIcon;
    private static int minOrbit;
    private static int maxOrbit;
    private static int midOrbit;
    private static int spanOrbit;

    public static Sprite hudSprite;
    public static Sprite wallHorizontalSprite;
    public static Sprite cornerSprite;
    public static Sprite cursorSprite;
    public static Sprite wallRightSprite;
    public static Sprite bulletSprite;

    public static int frameTickB;

    public static Sprite spawnPointSprite;
    private static Sprite cannonAxisSprite;
    private static Sprite cannonSlantSprite;
    private static Sprite cannonDiagonalSprite;

    private static Sprite[] aimDotSprites;
    private static Sprite lampSprite;
    private static Sprite leverSprite;
    private static Sprite pathSprite;

    private static Sprite[] skySprites;
    private static Sprite[] wheelSprites;
    private static Sprite[] roadSprites;
    private static Sprite[][] numberSprites;
    private static Sprite[] signSprites;
    private static Sprite[] bonusMarkSprites;
    private static Sprite[] iconSprites;
    private static Sprite[] decalSprites;

    private static String[] debugLines;
    private static int debugLineIndex;
    private static int spanMark;
    private static int scoreGoal;
    private static int totalTime;
    private static int barBlinkTime;
    private static char[] scratchA;
    private static char[] numberBuffer;
    private static char[] suffixBuffer;
    private static int steppedBallState;
    private static Link ammoQueue;
    private static int ammoCount;
    private static int ammoCountdown;
    private static Unit renderUnit;
    private static boolean flagA;
    private static boolean soundEnabled;
    private static boolean flagThree;

    private static boolean tutorial4Shown;
    private static boolean tutorial3Shown;
    private static boolean tutorial2Shown;
    private static boolean tutorial6Shown;
    private static boolean tutorial1Shown;
    private static boolean tutorial7Shown;
    private static boolean tutorial8Shown;
    private static boolean tutorial5Shown;
    private static boolean flagF;
    private static boolean flagG;
    private static boolean flagH;
    private static boolean flagI;
    private static Triple[] levelRecords;

    private static Event pendingEvent;
    private static int levelId;
    private static int difficulty;
    private static String pendingTitle;
    private static String currentHint;
    private static int animTimer;
    private static int animFrame;

    private static boolean assetsLoading;
    private static int assetMode;
    private static int screenAfterLoad;
    private static String soundConfirmText;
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
    private static String labelResume;
    private static String keyQuit;
    private static String labelHelpText;
    private static String exitConfirmText;
    private static String quitConfirmText;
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
    private static char[] footerChars;
    private static char[] streakChars;
    private static char[] promptChars;
    private static char[] comboChars;
    private static String labelYes;

    private static String hint4;

    private static String hint3;
    private static String hint6;

    private static String hint5;

    private static String labelWarning;
    private static String hint4Title;
    private static String hint3Title;
    private static String hint6Title;
    private static String labelNo;
    private static String hint5Title;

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
    private static String[] scoreNames;
    private static int recordVersion;

    private static Point extraPoint4;

    private static int bodyIndex;
    private static int codeB;
    private static boolean titleSoundPlayed;
    private static boolean fromSettings;
    private static int screenState;
    private static boolean demoActive;
    private static int confirmYesScreen;
    private static int confirmNoScreen;

    private static String confirmText;
    private static String downloadUrl;
    private static Vector menuItemList;
    private static int[] navStack;
    private static int navStackSize;
    private static String[] mainMenuItems;
    private static String[] confirmItems;
    private static String[] pauseMenuItems;
    private static int holdTicks;

    private static int splashX;
    private static int splashY;
    private static int splashSlide;
    private static int splashBounce;

    private static int barScale;
    private static int splashRestX;
    private static int splashRestY;
    private static Sprite barIconA;

    private static Sprite splashSprite;

    private static Sprite[] splashFrames;
    private static int loadedCount;
    private static int loadTotal;
  private static int panelIndex = 0;

    private static int pendingSelection;

    private static GameCanvas canvas;

    public static GameMidlet midlet;

    public static Thread[] threads;
    public static int worker;
    private static boolean paintRequested;

    private static boolean loopStopped;
    public static Display display;

    public static int screenHeight;

    private static int screenWidth;

    private static String exitUrl;
    private static long lastTime;
    private static long lastDelta;
    private static long runTime;
    public static int busyWorkers;

    private static Thread gameThread;
    private static Thread loopThread;
    private static String demoUrl;

    private static String demoLevelKey;
    private static int demoDuration;
    private static int demoElapsed;
    private static int demoMode;
    private static int demoLevels;
    private static String extraLabel;
    private static String defaultPlayerName;
    private static String upSellMode;
    private static String upSellUrl;
    private static boolean noVibrate;
    private static boolean noSettings;
    public static boolean ignoreNotify;

    private static int varianceOffset;
    private static String versionString;
    private static boolean dirty;

    private static int defaultParTime;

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

    private static int orbitSegment;
    private static int orbitOffset;
    private static Point axisRotated;
    private static Point axisOrigin;
    private static int orbitSegmentBack;
    private static int orbitOffsetBack;
    private static Point axisRotatedBack;
    private static Point axisOriginBack;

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


    private static Point anchorVec;
    private static Point offsetVec;
    private static Point probeA;
    private static Point probeB;

    private static int[][] spawnTable;

    private static Box defaultThresholds;
    private static GravityDef defaultInterval;
    private static Layout defaultComboChances;
    private static Palette defaultCurve;

    private static FrameData levelConfig;
    private static SaveSlot currentWaveGroup;
    private static Box activeThresholds;
    private static GravityDef activeInterval;
    private static Layout activeComboChances;
    private static Palette activeCurve;

    private static int bonusCountdown;
    private static int pendingPowerUps;
    private static int levelElapsed;
    private static int bonusTotal;
    private static int accumX;
    private static int accumY;
    private static int bestCombo;
    private static int bestStreak;

    private static Random rng;

    private static ScreenState[] popups;

    private static byte[] sinBytes;

    private static int[] cosTable;
    private static Point drawPoint;
    private static final int[] cannonTransforms;
    private static int scaleX;
    private static int scaleY;
    private static int spawnPointIndex;
    private static int cannonX;
    private static int cannonY;
    private static int scaleZ;

    private static int aimAngle;
    private static int aimStep;
    private static int aimHalfStep;
    private static Point scratchPoint = new Point();
    private static Point outPoint;
    private static Point tmpPointA;
    private static Point tmpPointB;
    private static Point tmpPointC;
    private static Point tmpPointE;
    private static Point tmpPointD;
    private static int arrivalCount;
    private static Stub[] stubs;
    /**
     * Shared scratch points for the wall test. hitPoint and hitNormal are reassigned to point at
     * contactPoint and contactNormal when a wall is hit.
     */
    private static
    Point hitPoint = new Point();
    private static Point backDirection;
    private static Point backOffset;
    private static int segmentSpan;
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
    private static Point baseDirection;
    private static Point tangent;
    private static Point startOffset;
    private static Point startPos;
    private static Point offset;
    private static int hitTime;
    private static int sweepB;
    private static boolean ready;
    private static boolean paused;
    private static Player musicPlayer;
    private static long lastPlayTime;

    private static Unit[] tracks;
    private static Wall[] walls;
    private static Cursor[] spawnPoints;
    private static int trackCount;
    private static int wallCount;
    private static int spawnPointCount;
    private static Point spawnPointPos;
    private static int stateTimer;
    private static int scoringUnit;
    private static int payoutStep;
    private static int gameState;
    private static int pendingSound;

    private static Point tmpPointK;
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
    private static Sprite[] tileSprites;
    private static final int[] tileSetIds;
    private static final int[] tilePaletteIds;

    private static int cellWidth;
    private static int cellHeight;
    private static int cellDepth;
    private static int[][] boxMin;
    private static int[][] boxMax;
    private static int[] tempVector;

    private static int cannonModeTimer;
    private static int fireTimer;
    private static int cannonMode;
    private static int[][] cannonModeTable;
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
        emptyLabel = "".toCharArray();
        bottomBarHeight = 0;
        // Starts at -1, which is not a valid array index.
        loadedLevelId = -1;
        animData = new byte[128];
        cache = new Hashtable<>();
        layoutBuffer = new int[2];
        repaintNeeded = true;
        timeChars = new char[6];
        bestTimeChars = new char[6];
        // levelText and scoreText each have a fixed capacity of 25 characters.
        levelText = new char[25];
        scoreText = new char[25];
        levelDigits = new char[2];
        scoreDigits = new char[7];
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
        assetsLoading = false;
        assetMode = 10;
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
        // scoreTable and scoreNames are parallel arrays of five entries, where entry i of one pairs
        // with entry i of the other.
        scoreTable = new int[5];
        scoreNames = new String[5];
        recordVersion = 0;
        wallVector = new Point();
        moveVector = new Point();
        offsetVector = new Point();
        moveSegment = new Point[2];
        moveMin = new Point();
        moveMax = new Point();
        intersection = new Point();
        wallMin = new Point();
        wallMax = new Point();
        wallSegment = new Point[2];
        intersectionOffset = new Point();
        wallDirection = new Point();
        new Point();
        Point[] tracePair = {new Point(), new Point()};
        new Point();
        new Point();
        new Point();
        new Point();
        new Point();
        Point[] segmentPair = {new Point(), new Point()};
        Point[] probePair = {new Point(), new Point()};
        effectDirection = new Point();
        extraPoint4 = new Point();
        titleSoundPlayed = false;
        fromSettings = false;
        screenState = 2;
        confirmNoScreen = 1;
        navStack = new int[10];
        navStackSize = 0;
        pendingSelection = 0;
        // The threads array has room for five threads.
        threads = new Thread[5];
        paintRequested = true;
        loopStopped = true;
        exitUrl = null;
        busyWorkers = 0;
        extraLabel = null;
        noVibrate = false;
        noSettings = false;
        ignoreNotify = true;
        dirty = true;
        String[] levelNames = new String[]{"pusher", "popper", "pusherpopper", "orbitsNext", "orbitsPrev", "projectile", "chuteprojectile", "trackNormal", "trackSlow", "trackStop", "trackReverse", "trackBomb"};
        // Shifting left by 10 multiplies by 1024, so this is 120 × 1024 = 122880.
        defaultParTime = 120 << 10;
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
        axisRotatedBack = new Point();
        axisOriginBack = new Point();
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
        pickBuffer = new int[6];
        anchorVec = new Point();
        offsetVec = new Point();
        probeA = new Point();
        probeB = new Point();
        // Seeded from the clock, so each run produces a different random sequence.
        rng = new Random(System.currentTimeMillis());
        drawPoint = new Point();
        cannonTransforms = new int[]{0, 0, 0, 4, 5, 5, 5, 2, 3, 3, 3, 7, 6, 6, 6, 1};
        // aimStep is assigned inside the inner call. Its new value is therefore in place before
        // the outer divFixed computes aimHalfStep from it.
        aimHalfStep = divFixed(aimStep = divFixed(360 << 10, 16384), 2048);
        scratchPoint = new Point();
        outPoint = new Point(0, 0);
        tmpPointA = new Point();
        tmpPointB = new Point();
        tmpPointC = new Point();
        tmpPointE = new Point();
        tmpPointD = new Point();
        hitPoint = new Point();
        backDirection = new Point();
        backOffset = new Point();
        tmpPointF = new Point();
        tmpPointG = new Point();
        basePos = new Point();
        baseDirection = new Point();
        tangent = new Point();
        startOffset = new Point();
        startPos = new Point();
        offset = new Point();
        ready = true;
        paused = true;
        musicPlayer = null;
        trackCount = 0;
        wallCount = 0;
        spawnPointCount = 0;
        spawnPointPos = new Point();
        pendingSound = -1;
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
        zeroDigits = new char[]{'0', '0'};
        // digitChars[d] is the character for digit value d. It is valid only for d in 0..9.
        digitChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        tileSetIds = new int[]{570556685, 570556735, 570556755};
        tilePaletteIds = new int[]{604111274, 604111207, 604111115};
        boxMin = new int[2][2];
        boxMax = new int[2][2];
        tempVector = new int[2];
        // Three rows of five values each. Rows 0 and 2 are identical. Row 1 differs only in column
        // 1 (15000 instead of -1) and column 2 (150 << 10 = 153600 instead of 110 << 10 = 112640).
        cannonModeTable = new int[3][5];
        cannonModeTable[0][0] = -1;
        cannonModeTable[0][1] = -1;
        cannonModeTable[0][2] = 110 << 10;
        cannonModeTable[0][3] = 125;
        cannonModeTable[0][4] = 200;
        cannonModeTable[1][0] = -1;
        cannonModeTable[1][1] = 15000;
        cannonModeTable[1][2] = 150 << 10;
        cannonModeTable[1][3] = 125;
        cannonModeTable[1][4] = 200;
        cannonModeTable[2][0] = -1;
        cannonModeTable[2][1] = -1;
        cannonModeTable[2][2] = 110 << 10;
        cannonModeTable[2][3] = 125;
        cannonModeTable[2][4] = 200;
    }

    /**
     * Finds an idle animation slot among the first 16 and marks it busy.
     * Returns -1 when every slot is in use.
     */
    private static int allocateAnimation() {
        // Only slots 0..15 are scanned, so animationPool must hold at least 16 entries or this
        // throws. The lowest free index is always chosen.
        for (int slot = 0; slot < 16; slot++) {
            if (!animationPool[slot].playing) {
                // The slot is marked playing before returning. A second call then cannot hand out
                // the same slot until something clears the flag.
                animationPool[slot].playing = true;
                return slot;
            }
        }
        return -1;
    }

    public static Actor poolActor(int index) {
        // No bounds check is made, so index must be within 0..actorLinks.length-1.
        return actorLinks[index].owner;
    }

    /**
     * Resets the round counters and cannonMode, then resets every visible popup.
     */
    private static void resetState(boolean keepState) {
        stopReverse();
        stopRandomPop();
        startWaves();
        streakCount = 0;
        // spanMark takes score before score is zeroed a few lines below, so it keeps the
        // value from the round that is ending. Moving this after the reset would always store 0.
        spanMark = score;
        // With difficulty 3 the existing scoreGoal is kept unchanged across the reset.
        if (difficulty != 3) {
            // Without a levelConfig the goal falls back to 1000.
            scoreGoal = levelConfig != null ? levelConfig.scoreGoal : 1000;
        }
        int a = 0;
        score = a;
        totalTime = a;
        // cannonMode is set to 0 before resetCannonTimers runs, so the refresh sees cannonMode 0.
        setCannonMode(0);
        resetCannonTimers();
        releaseAllBalls();
        for (int i = 0; i < popups.length; i++) {
            // Only popups whose cell is visible are reset. Hidden popups keep whatever state
            // they had.
            if (popups[i].cell.visible) {
                popups[i].reset();
            }
        }
    }

    /**
     * Unlinks the first entry of the ball ring and returns its owner's value.
     * When the ring is empty, unlinks every idle actor that is still linked
     * and returns -1.
     */
    public static int allocateActor() {
        int slot = -1;
        // The ball ring is circular, with freeRing as its head entry. It counts as empty when the
        // head has no next link, or when next points back to the head itself. Either case falls
        // through to the sweep below.
        if (freeRing.next != null && freeRing.next != freeRing) {
            Link link = freeRing.next;
            // The link is unlinked before its owner is read. The local variable still holds the
            // link, so reading owner afterwards works.
            removeLink(link);
            // Returns the owner's poolIndex. At most one entry leaves the ring per call.
            return link.owner.poolIndex;
        }
        for (int i = 0; i < actorLinks.length; i++) {
            Actor a = actorLinks[i].owner;
            // Only links with both neighbours set are unlinked. An idle actor that is already out
            // of a ring is skipped rather than removed a second time, and moving actors are never
            // touched.
            if (!a.moving && actorLinks[i].next != null && actorLinks[i].prev != null) {
                removeLink(actorLinks[i]);
            }
        }
        // slot is never reassigned, so the empty-ring path always returns -1.
        return slot;
    }

    public static void returnToPool(Actor actor) {
        Link link = actor.link;
        // The link goes in just before the head, at the far end from head.next. allocateActor
        // always takes head.next, so that entry is removed before this one. The actor's own link
        // object is reused, so an actor can sit in only one ring at a time.
        insertBefore(freeRing, link);
    }

    /**
     * Counts a chain ball for the given index; an index outside 0..5 is counted in
     * otherBallCount instead.
     */
    private static void countChainBall(int index) {
        // An index below 0 or above 5 goes to otherBallCount and leaves chainBallCount unchanged.
        // chainColorCounts must therefore have at least 6 entries. Example: countChainBall(6)
        // raises otherBallCount by 1 and touches no array.
        if (index < 0 || index >= 6) {
            otherBallCount++;
        } else {
            chainColorCounts[index]++;
            chainBallCount++;
        }
    }

    /**
     * Counts an other ball for the given index when it is within 0..5; otherBallCount is
     * always incremented.
     */
    private static void countOtherBall(int index) {
        // Unlike countChainBall, an other ball always raises otherBallCount, even when the index is
        // in range and otherColorCounts is also incremented.
        if (index >= 0 && index < 6) {
            otherColorCounts[index]++;
        }
        otherBallCount++;
    }

    /**
     * Empties the three rings, then marks every actor idle and links it into
     * the ball ring.
     */
    private static void flushQueues() {
        // All three rings are emptied before any actor is relinked. Otherwise an actor could end
        // up in the ball ring while still reachable from one of the other rings.
        initList(spareRing);
        initList(shotRing);
        initList(freeRing);
        for (int i = 0; i < actorLinks.length; i++) {
            actorLinks[i].owner.moving = false;
            // Old neighbour pointers are cleared before the link is reused. This keeps a stale
            // next or prev from joining the ball ring to a previous ring.
            clearLink(actorLinks[i]);
            // Each actor is placed directly after the head. The ball ring therefore ends up in
            // reverse array order, with the last actor first in line for allocateActor.
            insertAfter(freeRing, actorLinks[i]);
        }
    }
	private static Point cameraPos = new Point();
	private static char[] timeChars;
	private static Point basePoint = new Point();
	private static Point aimUnit = new Point();
	private static Point aimOffset = new Point();
	private static Point midPoint = new Point();

	// Returns every particle node to the free list and prints the list's size.
	private static void resetParticles()
	{
		initListNode(freeParticles);
		for (int i = 0; i < particleLists.length; i++)
		{
			initListNode(particleLists[i].root);
		}
		for (int i = 0; i < particleNodes.length; i++)
		{
			LinkedNode node = particleNodes[i];
			node.data.body.visible = false;
			node.prev = null;
			node.next = null;
			LinkedNode head = freeParticles;
			node.next = head;
			node.prev = head.prev;
			if (node.next != null)
			{
				node.next.prev = node;
			}
			if (node.prev != null)
			{
				node.prev.next = node;
			}
		}
		LinkedNode head = freeParticles;
		System.out.println("free particles");
		// A ring is empty when the head links to itself in both directions.
		if ((head.prev == head && head.next == head ? 1 : 0) != 0)
		{
			System.out.println("list is empty");
			return;
		}
		int count = 0;
		for (LinkedNode cur = head.prev; cur != head; cur = cur.prev)
		{
			count++;
		}
		System.out.println(new StringBuffer().append("list contains ").append(count).append(" items").toString());
	}

	// Reads one record, tagged by its structure id, from the level stream.
	private static void readStructure(DataInputStream stream) throws IOException
	{
		int id;
		switch (id = stream.readInt())
		{
			case 110:
				// Each case stores into its own array at its own running counter and then advances
				// it. Nothing here resets the counters or checks bounds, so every array must
				// already hold a slot for each record of that id in the stream.
				levelConfigs[levelConfigCount] = new FrameData();
				levelConfigs[levelConfigCount].stageRefIndex = stream.readInt();
				levelConfigs[levelConfigCount].waveGroupIndex = stream.readInt();
				levelConfigs[levelConfigCount].thresholdSetIndex = stream.readInt();
				levelConfigs[levelConfigCount].gravityDefIndex = stream.readInt();
				levelConfigs[levelConfigCount].comboChanceSetIndex = stream.readInt();
				levelConfigs[levelConfigCount].curveSetIndex = stream.readInt();
				levelConfigs[levelConfigCount].scoreGoal = stream.readInt();
				levelConfigs[levelConfigCount].speedFactor = stream.readInt();
				levelConfigs[levelConfigCount].parTime = stream.readInt();
				levelConfigCount++;
				return;
			case 120:
			{
				stageRefs[stageRefCount] = new Offset();
				stageRefs[stageRefCount].baseId = stream.readInt();
				stageRefs[stageRefCount].tileSet = stream.readInt();
				stream.readInt();
				stream.readInt();
				stageRefCount++;
				return;
			}
			case 130:
				waveGroups[waveGroupCount] = new SaveSlot();
				waveGroups[waveGroupCount].firstEntry = stream.readInt();
				waveGroups[waveGroupCount].lastEntry = stream.readInt();
				// Inclusive span. For example, firstEntry 3 and lastEntry 7 give 5.
				waveGroups[waveGroupCount].entryCount = waveGroups[waveGroupCount].lastEntry - waveGroups[waveGroupCount].firstEntry + 1;
				waveGroupCount++;
				return;
			case 140:
				waveEntries[waveEntryCount] = new Coord3();
				waveEntries[waveEntryCount].spawnConfigIndex = stream.readInt();
				waveEntries[waveEntryCount].useTimeline = stream.readInt();
				if (waveEntries[waveEntryCount].useTimeline > 0)
				{
					// segmentCount is the number of 160 records read so far, so the entry points at
					// the next segment to be read. Only useTimeline > 0 moves baseIndex; otherwise
					// firstSegment is -1.
					waveEntries[waveEntryCount].firstSegment = segmentCount;
					baseIndex = waveEntries[waveEntryCount].firstSegment;
				}
				else
				{
					waveEntries[waveEntryCount].firstSegment = -1;
				}
				waveEntryCount++;
				return;
			case 150:
			{
				spawnConfigs[spawnConfigCount] = new LevelData();
				spawnConfigs[spawnConfigCount].spawnMode = stream.readInt();
				byte[] bytes = new byte[6];
				int count = 0;
				// All six bytes are always consumed, but only positive ones are kept, each minus
				// one. For example, 0,3,0,1,0,0 gives colors {2,0}.
				for (int j = 0; j < bytes.length; j++)
				{
					byte value;
					if ((value = stream.readByte()) > 0)
					{
						bytes[count] = (byte) (value - 1);
						count++;
					}
				}
				spawnConfigs[spawnConfigCount].colors = new byte[count];
				System.arraycopy(bytes, 0, spawnConfigs[spawnConfigCount].colors, 0, count);
				stream.readByte();
				stream.readByte();
				spawnConfigs[spawnConfigCount].groupSize = stream.readInt();
				spawnConfigs[spawnConfigCount].spawnDelay = stream.readInt();
				spawnConfigs[spawnConfigCount].bound = stream.readInt();
				spawnConfigs[spawnConfigCount].patternIndex = stream.readInt();
				spawnConfigs[spawnConfigCount].useTimeline = stream.readInt();
				if (spawnConfigs[spawnConfigCount].useTimeline > 0)
				{
					spawnConfigs[spawnConfigCount].firstSegment = segmentCount;
					baseIndex = spawnConfigs[spawnConfigCount].firstSegment;
				}
				else
				{
					spawnConfigs[spawnConfigCount].firstSegment = -1;
				}
				spawnConfigCount++;
				return;
			}
			case 160:
			{
				segments[segmentCount] = new Segment();
				stream.readInt();
				segments[segmentCount].advanceRule = stream.readInt();
				segments[segmentCount].threshold = stream.readInt();
				int next = stream.readInt();
				if (next != -1)
				{
					// A next of -1 means no successor. Any other value is relative to the last
					// base set by a 140 or 150 record. For example, next 2 with baseIndex 10
					// becomes 12. That record must therefore come before the 160 records that
					// refer to it.
					next += baseIndex;
				}
				segments[segmentCount].next = next;
				segments[segmentCount].dataIndex = stream.readInt();
				segmentCount++;
				return;
			}
			case 170:
			case 171:
			case 172:
				patterns[patternCount] = new Pattern();
				patterns[patternCount].mode = id;
				patterns[patternCount].repeatLimit = stream.readInt();
				patterns[patternCount].cycleLimit = stream.readInt();
				patterns[patternCount].length = stream.readInt();
				if (id == 170)
				{
					patterns[patternCount].values = new byte[patterns[patternCount].length];
					for (int i = 0; i < patterns[patternCount].length; i++)
					{
						patterns[patternCount].values[i] = stream.readByte();
					}
					// records are padded to a multiple of four bytes
					for (int i = 0; i < (4 - patterns[patternCount].length % 4) % 4; i++)
					{
						stream.readByte();
					}
				}
				else
				{
					int count = 0;
					byte[] bytes = new byte[patterns[patternCount].length];
					for (int j = 0; j < bytes.length; j++)
					{
						bytes[j] = stream.readByte();
						// A byte of -125 is not counted. A negative byte sets kind 172 and is
						// stored as -b-1, so -3 becomes 2. The kind left at the end comes from the
						// last counted byte.
						if (bytes[j] != -125)
						{
							count++;
							if (bytes[j] >= 0)
							{
								patterns[patternCount].mode = 171;
							}
							else
							{
								patterns[patternCount].mode = 172;
								bytes[j] = (byte) (-bytes[j] - 1);
							}
						}
						patterns[patternCount].values = new byte[count];
						System.arraycopy(bytes, 0, patterns[patternCount].values, 0, count);
					}
				}
				patternCount++;
				return;
			case 180:
			{
				markers[markerCount] = new Marker();
				stream.readInt();
				stream.readInt();
				markerCount++;
				return;
			}
			case 300:
			{
				// Ten ints are consumed and four kept, so the stream stays aligned with the next
				// record's id.
				thresholdSets[thresholdCount] = new Box();
				stream.readInt();
				thresholdSets[thresholdCount].powerUp4Threshold = stream.readInt();
				thresholdSets[thresholdCount].powerUp6Threshold = stream.readInt();
				thresholdSets[thresholdCount].powerUp3Threshold = stream.readInt();
				stream.readInt();
				thresholdSets[thresholdCount].powerUp5Threshold = stream.readInt();
				stream.readInt();
				stream.readInt();
				stream.readInt();
				stream.readInt();
				thresholdCount++;
				return;
			}
			case 310:
				gravityDefs[gravityDefCount] = new GravityDef();
				gravityDefs[gravityDefCount].minDelay = stream.readInt();
				gravityDefs[gravityDefCount].maxDelay = stream.readInt();
				gravityDefs[gravityDefCount].bonusChance = stream.readInt();
				gravityDefCount++;
				return;
			case 320:
				comboChanceSets[comboChanceSetCount] = new Layout();
				comboChanceSets[comboChanceSetCount].comboLevel0Chance = stream.readInt();
				comboChanceSets[comboChanceSetCount].comboLevel1Chance = stream.readInt();
				comboChanceSets[comboChanceSetCount].comboLevel2Chance = stream.readInt();
				comboChanceSets[comboChanceSetCount].comboLevel3Chance = stream.readInt();
				comboChanceSets[comboChanceSetCount].comboLevel4Chance = stream.readInt();
				comboChanceSets[comboChanceSetCount].comboLevel5Chance = stream.readInt();
				comboChanceSetCount++;
				return;
			case 330:
				curveSets[cursorY] = new Palette();
				curveSets[cursorY].colors = new int[16];
				for (int i = 0; i < curveSets[cursorY].colors.length; i++)
				{
					curveSets[cursorY].colors[i] = stream.readInt();
				}
				cursorY++;
				return;
			default:
				throw new IOException(new StringBuffer().append("invalid structure id: ").append(id).toString());
		}
	}

	private static void releaseAllBalls()
	{
		for (int i = 0; i < 2; i++)
		{
			clearTrack(tracks[i]);
		}
		Link next;
		// The successor is captured before releaseBall, so the walk does not rely on link.next
		// after the owner is released.
		for (Link link = shotRing.next; link != shotRing; link = next)
		{
			next = link.next;
			releaseBall(link.owner);
		}
		Link following;
		for (Link link = spareRing.next; link != spareRing; link = following)
		{
			following = link.next;
			releaseBall(link.owner);
		}
	}

	private static int countActiveTracks()
	{
		int count = 0;
		for (int i = 0; i < 2; i++)
		{
			// Actors of type 31 are left out. render draws such an actor's whole ring instead.
			if (tracks[i].active && tracks[i].type != 31)
			{
				count++;
			}
		}
		return count;
	}

	private static void setActiveTracksMode(int action)
	{
		for (int i = 0; i < 2; i++)
		{
			if (tracks[i].active && tracks[i].type != 31)
			{
				setTrackMode(action, tracks[i]);
			}
		}
	}

	private static void stopReverse()
	{
		reverseActive = false;
		reverseTimer = 0;
	}

	private static void stopRandomPop()
	{
		randomPopActive = false;
		randomPopCount = 0;
		randomPopBallCount = 0;
		randomPopTimer = 0;
		randomPopCooldown = 0;
	}

	// Positions are fixed point with 10 fractional bits, hence the shifts by 10.
	private static void render(Graphics graphics)
	{
		// The static scene (tiles, walls, unit sprites, spawn points, camera markers) is drawn into
		// backBuffer only once. Later changes to those items show only if backBuffer is set back
		// to null.
		if (backBuffer == null)
		{
			Graphics bufferGraphics;
			(bufferGraphics = (backBuffer = Image.createImage(screenWidth, screenHeight)).getGraphics()).setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			int index = 0;
			for (int depthIndex = 0; depthIndex < gridDepth; depthIndex++)
			{
				int px = 0;
				int py = 0;
				for (int row = 0; row < gridRows; row++)
				{
					for (int col = 0; col < gridCols; col++)
					{
						int spriteIndex;
						// A cell value of 0 is empty, and value n draws tileSprites[n-1]. index
						// runs on across layers, so gridCells needs gridCols*gridRows*gridDepth
						// entries. Each layer restarts at the origin and overdraws the one before
						// it.
						if ((spriteIndex = gridCells[index++] - 1) >= 0)
						{
							tileSprites[spriteIndex].draw(bufferGraphics, px, py);
						}
						px += cellWidth;
					}
					py += cellHeight;
					px = 0;
				}
			}
			for (int i = 0; i < 6; i++)
			{
				if (walls[i].active)
				{
					walls[i].draw(bufferGraphics);
				}
			}
			for (int i = 0; i < 2; i++)
			{
				if (tracks[i].active)
				{
					Unit unit = tracks[i];
					drawTrackPath(unit, pathSprite, bufferGraphics);
					drawTrackPath(unit, pathOverlaySprite, bufferGraphics);
				}
			}
			for (int i = 0; i < 4; i++)
			{
				spawnPoints[i].draw(bufferGraphics);
			}
			for (int i = 0; i < 2; i++)
			{
				if (tracks[i].active)
				{
					getTrackEnd(cameraVec, tracks[i]);
					trackEndSprite.drawFrame(bufferGraphics, cameraVec.x >> 10, cameraVec.y >> 10, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
		// Chain and other ball tallies are per frame, so they must be cleared before the actor loop
		// below records into them.
		for (int i = 0; i < 6; i++)
		{
			chainColorCounts[i] = 0;
			otherColorCounts[i] = 0;
		}
		chainBallCount = 0;
		otherBallCount = 0;
		graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 2; i++)
		{
			if (tracks[i].active)
			{
				Unit unit = tracks[i];
				if (unit.type != 31)
				{
					renderUnit = unit;
					Link link;
					// Walks back while owners have segment >= nodeCount-1, then draws only the
					// first link after where the walk stopped.
					if ((link = unit.node.prev) != null && link != unit.node && link.owner.segment >= unit.nodeCount - 1)
					{
						for (; link != null && link != unit.node && link.owner.segment >= unit.nodeCount - 1; link = link.prev)
						{
							;
						}
						Link ballLink;
						if ((ballLink = link.next) != null && ballLink != unit.node)
						{
							renderActor(ballLink.owner, graphics);
						}
					}
					// The forward walk stops at the first owner with segment >= nodeCount-1 and
					// counts it as a chain ball. Before that, kinds 0 and 14 count as other balls,
					// 11 counts as neither, and anything else counts as a chain ball.
					for (Link ballLink = unit.node.next; ballLink != null && ballLink != unit.node; ballLink = ballLink.next)
					{
						int kind = ballLink.owner.state;
						if (ballLink.owner.segment >= unit.nodeCount - 1)
						{
							countChainBall(ballLink.owner.color);
							break;
						}
						if (kind == 0)
						{
							countOtherBall(ballLink.owner.color);
						}
						else if (kind == 14)
						{
							countOtherBall(ballLink.owner.color);
						}
						else if (kind != 11)
						{
							countChainBall(ballLink.owner.color);
						}
						renderActor(ballLink.owner, graphics);
					}
				}
				else
				{
					renderUnit = unit;
					drawRing(unit.node, graphics);
				}
				renderUnit = null;
			}
		}
		drawRing(shotRing, graphics);
		drawRing(spareRing, graphics);
		getCannonPosition(basePoint);
		int angle = aimAngle;
		int aimColor = 6;
		int repeat = 1;
		if (cannonMode == 1)
		{
			repeat = 3;
			Link pathHead;
			Link pathNode;
			if ((pathNode = (pathHead = ammoQueue).prev) != pathHead && pathNode.owner.bonusType == -1)
			{
				aimColor = pathNode.owner.color;
			}
		}
		aimUnit.setAngle(angle);
		// The addition binds before the shift, so ballWidth 3 gives 10<<10, which is 10.0 in fixed
		// point. Each extra repeat adds ballWidth*2.
		int scale = ballWidth + 7 << 10;
		aimOffset.setAngle(angle);
		aimOffset.x = mulFixed(aimOffset.x, scale);
		aimOffset.y = mulFixed(aimOffset.y, scale);
		midPoint.set(basePoint.x + aimOffset.x, basePoint.y + aimOffset.y);
		drawPoint.set(midPoint.x + mulFixed(aimUnit.x, scale), midPoint.y + mulFixed(aimUnit.y, scale));
		for (int k = 0; k < repeat; k++)
		{
			aimDotSprites[aimColor].drawFrame(graphics, drawPoint.x >> 10, drawPoint.y >> 10, Graphics.HCENTER | Graphics.VCENTER);
			scale += ballWidth << 1 << 10;
			drawPoint.set(midPoint.x + mulFixed(aimUnit.x, scale), midPoint.y + mulFixed(aimUnit.y, scale));
		}
		Link pathLink;
		if ((pathLink = ammoQueue.prev) != null && pathLink != ammoQueue)
		{
			drawBallAnimation(graphics, pathLink.owner);
		}
		// Frame is 0..15 and indexes cannonTransforms, which needs 16 entries. Odd frames use
		// spriteOdd, multiples of 4 use spriteQuad, and 2, 6, 10 and 14 use spriteDefault.
		int frame = (divFixed(aimAngle + aimHalfStep, aimStep) >> 10) % 16;
		Sprite spriteSel = cannonDiagonalSprite;
		if (frame % 2 == 1)
		{
			spriteSel = cannonSlantSprite;
		}
		else if (frame % 4 == 0)
		{
			spriteSel = cannonAxisSprite;
		}
		spriteSel.drawTransformed(graphics, cannonX >> 10, cannonY >> 10, Graphics.HCENTER | Graphics.VCENTER, cannonTransforms[frame]);
		int step = 0;
		Link queued;
		// Steps back at most two links from the tail. Up to two entries are then drawn as
		// backdrops, never the tail itself, which drawActor has already drawn.
		for (queued = ammoQueue.prev; step < 2 && queued != ammoQueue; queued = queued.prev, step++)
		{
			;
		}
		if (queued == ammoQueue)
		{
			queued = queued.next;
		}
		if (queued != null && queued != ammoQueue && queued != ammoQueue.prev)
		{
			drawBallOverlay(graphics, queued.owner);
			queued = queued.next;
		}
		if (queued != null && queued != ammoQueue && queued != ammoQueue.prev)
		{
			drawBallOverlay(graphics, queued.owner);
		}
		// Tiles start one step left of barLeft and end one step past the right inset, so both
		// edges stay covered.
		for (int tx = barLeftWidth - barTileWidth; tx < screenWidth - barRightWidth + barTileWidth; tx += barTileWidth)
		{
			barTileSprite.drawFrame(graphics, tx, 0, Graphics.TOP | Graphics.LEFT);
		}
		int textY = (barLeftSprite.getFrameHeight() - lineHeight) / 2 - 2;
		setSpriteAndColor(fontSheets[6], 15906560);
		int barStart = barLeftWidth;
		int barEnd = screenWidth - barRightWidth;
		// scoreGoal must be nonzero. For example, a score of 30 of 120 is 25%, so a bar from 20
		// to 220 fills to 70.
		int percent = score * 100 / scoreGoal;
		int fillEnd = barStart + (barEnd - barStart) * percent / 100;
		int tickX = barStart;
		int centerX = screenWidth / 2;
		// Once any progress shows, ticks start one step early. At 100% they run one step past the
		// end, so the bar reaches under both caps.
		if (percent > 0)
		{
			tickX -= barTickWidth;
		}
		if (percent >= 100)
		{
			fillEnd += barTickWidth;
		}
		// the bar blinks during the first two seconds
		if (barBlinkTime < 2000 && barBlinkTime / 250 % 2 == 0 || barBlinkTime >= 2000)
		{
			// Under 2000 ms, ticks show only while barBlinkTime/250 is even: visible for 0–249 ms,
			// hidden for 250–499 ms, and so on.
			for (; tickX < fillEnd; tickX += barTickWidth)
			{
				barTickSprite.drawFrame(graphics, tickX, barLeftSprite.getFrameHeight() / 2 - 1, Graphics.VCENTER | Graphics.LEFT);
			}
		}
		// The caps are drawn after the ticks so they cover the tick ends.
		barLeftSprite.drawFrame(graphics, 0, 0, Graphics.TOP | Graphics.LEFT);
		barRightSprite.drawFrame(graphics, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
		if (score > 0)
		{
			int digitCount = writeDigits(timeChars, score);
			drawCharsClipped(graphics, timeChars, 0, digitCount, centerX, textY, graphics.getClipX(),
					graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), Graphics.TOP | Graphics.HCENTER);
		}
		for (int e = 0; e < popups.length; e++)
		{
			if (popups[e].cell.visible)
			{
				ScreenState popup = popups[e];
				// A negative age hides the entry. kind 0 draws text and any other value
				// draws the icon.
				if (popup.age >= 0)
				{
					int cx = popup.cell.x >> 10;
					int cy = popup.cell.y >> 10;
					if (popup.kind == 0)
					{
						int halfLine = lineHeight >> 1;
						setSpriteAndColor(fontSheets[popup.color], 15906560);
						// With a first line, the two lines sit half a line above and below the
						// centre. Otherwise the single line is centred.
						if (popup.lineLength > 0)
						{
							drawCharsClipped(graphics, popup.lineChars, 0, popup.lineLength, cx, cy - halfLine,
									graphics.getClipX(), graphics.getClipY(),
									graphics.getClipWidth(), graphics.getClipHeight(), Graphics.TOP | Graphics.HCENTER);
							drawCharsClipped(graphics, popup.otherChars, 0, popup.otherLength, cx, cy + halfLine,
									graphics.getClipX(), graphics.getClipY(),
									graphics.getClipWidth(), graphics.getClipHeight(), Graphics.TOP | Graphics.HCENTER);
						}
						else
						{
							drawCharsClipped(graphics, popup.otherChars, 0, popup.otherLength, cx, cy,
									graphics.getClipX(), graphics.getClipY(),
									graphics.getClipWidth(), graphics.getClipHeight(), Graphics.TOP | Graphics.HCENTER);
						}
					}
					else
					{
						popup.icon.drawFrame(graphics, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
		}
	}
	public static void handleKey(int keyCode, boolean pressed)
	{
		int mappedKey = mapKeyCode(keyCode);
		if (pressed)
		{
			int dir = 1;
			int reverseDir = -1;
			if (mirrored)
			{
				dir = -1;
				reverseDir = 1;
			}
			int handled;
			keyCheck:
			{
				// The soft keys match key codes of either sign. The left one picks leftCommand and
				// the right one rightCommand, and mirrored swaps the two.
				if (keyCode != leftSoftKey && keyCode != -leftSoftKey)
				{
					if (keyCode != rightSoftKey && keyCode != -rightSoftKey)
					{
						handled = 0;
						break keyCheck;
					}
					dir = reverseDir;
				}
				Command command = leftCommand;
				char[] labelChars = leftSoftLabel;
				if (dir == -1)
				{
					command = rightCommand;
					labelChars = rightSoftLabel;
				}
				// This is an identity check on the array. If the label is emptyLabel, no command
				// is dispatched, but the key is still consumed.
				if (labelChars != emptyLabel)
				{
					handleCommand(command);
				}
				handled = 1;
			}
			if (handled != 0)
			{
				return;
			}
			if (keyCode == backKeyCode)
			{
				setKeyPressed(10485760);
				return;
			}
			// These two masks are reported as presses but never kept in keyState.
			if (mappedKey != 4194304 && mappedKey != 2097152)
			{
				keyState |= mappedKey;
			}
			setKeyPressed(mappedKey);
			return;
		}
		// A release clears every held bit, not only the bits of the released key.
		keyState = 0;
	}

	// Maps a key code to the game's key bit mask.
	private static int mapKeyCode(int keyCode)
	{
		switch (keyCode)
		{
			// The masks for keys 2, 4, 5, 6 and 8 also carry the bit of the matching direction or
			// fire action below. For example, 262400 is 262144|256.
			case Canvas.KEY_POUND:
				return 1024;
			case Canvas.KEY_STAR:
				return 512;
			case Canvas.KEY_NUM0:
				return 1048576;
			case Canvas.KEY_NUM1:
				return 524288;
			case Canvas.KEY_NUM2:
				return 262400;
			case Canvas.KEY_NUM3:
				return 131072;
			case Canvas.KEY_NUM4:
				return 65600;
			case Canvas.KEY_NUM5:
				return 32784;
			case Canvas.KEY_NUM6:
				return 16416;
			case Canvas.KEY_NUM7:
				return 8192;
			case Canvas.KEY_NUM8:
				return 4224;
			case Canvas.KEY_NUM9:
				return 2048;
		}
		int action = 0;
		// getGameAction throws on a key code with no game action, and that case maps to 0.
		try
		{
			action = canvas.getGameAction(keyCode);
		}
		catch (Exception ex)
		{
			;
		}
		switch (action)
		{
			case Canvas.UP:
				return 256;
			case Canvas.LEFT:
				return 64;
			case Canvas.RIGHT:
				return 32;
			case Canvas.DOWN:
				return 128;
			case Canvas.FIRE:
				return 16777232;
			case Canvas.GAME_A:
				return 8;
			case Canvas.GAME_B:
				return 4;
			case Canvas.GAME_C:
				return 2;
			case Canvas.GAME_D:
				return 1;
		}
		return 0;
	}

	private static boolean isKeyHeld(int mask)
	{
		// Every bit of the mask must be set, so a multi-bit mask tests for all of its keys at
		// once.
		if ((keyState & mask) == mask)
		{
			return true;
		}
		return false;
	}

	private static boolean isKeyLatched(int mask)
	{
		if ((frameKeys & mask) == mask)
		{
			return true;
		}
		return false;
	}

	private static void setKeyPressed(int bits)
	{
		keyPressed |= bits;
	}

	public static void handleCommand(Command command)
	{
		if (command != null)
		{
			// The back key and a command with rightPriority both report 10485760. leftPriority
			// reports 20971520.
			int priority = command.getPriority();
			if (priority == leftPriority)
			{
				setKeyPressed(20971520);
				return;
			}
			if (priority == rightPriority)
			{
				setKeyPressed(10485760);
			}
		}
	}
    private static int[] settings;
    private static int frameCount;
    private static int tickCount;
    private static boolean running;
    private static boolean visible;
    private static int pendingState = 0;
    private static int pendingTimer = 0;
    private static char[] leftSoftLabel;
    private static char[] rightSoftLabel;
    private static int leftSoftIcon;
    private static int rightSoftIcon;
    private static int fontHeight;
    private static int knownLength;
    private static boolean debugStrings;
    private static int loadingIndex;
    private static boolean loadingPaused;
    private static int archiveId;
    private static int fileOffset;
    private static int[] entries;
    private static int[] fileTable;
    private static DataInputStream archive;
    private static byte[] sliceBytes;
    private static byte[] streamBuffer;
    private static String[] languageCodes;
    private static int[] languageArchives;
    private static int[] resourceAliases;
    private static int selectedLanguage;
    private static Sprite dialogImage;
    private static String[] dialogItems;
    private static int[] highScores;
    private static int dialogType;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogLayoutFlags;
    private static boolean layoutReady;
    private static int[] layoutBuffer;
    private static int selectedIndex;
    private static char[][] stringLines;
    private static int textAreaRows;
    private static int scrollableRows;
    private static int topRow;
    private static char[] bestTimeChars;
    private static boolean framed;
    private static boolean modal;
    private static Sprite dialogIcon;
    private static char[] levelText;
    private static int levelTextLength;
    private static char[] scoreText;
    private static int scoreTextLength;
    private static char[] levelDigits;
    private static char[] scoreDigits;
    private static int levelCount;
    private static int levelsPerPage;
    private static int pageNumber;
    private static int levelIndex;
    private static Sprite helpImage;
    private static int levelNumber;
    private static String firstOptionalItem;
    private static String secondOptionalItem;
    private static char[] levelPrefix;
    private static char[] scorePrefix;
    private static char[] noScoreChars;
    private static String levelLabel;
    private static String bonusLabel;
    private static String timeLabel;
    private static String bestTimeLabel;
    private static String countLabel;
    private static String scoreLabel;
    private static String totalLabel;
    private static boolean dialogActive;
    private static int levelTime;
    private static int countValue;
    private static int scoreValue;
    private static int totalValue;

    private static void setSoftKeys(int flags) {
        switch (flags & 0x4d) {

        case 1:
            leftSoftLabel = okLabel;
            leftSoftIcon = 0;
            break;
        case 4:
            leftSoftLabel = rightLabel;
            leftSoftIcon = 0;
            break;
        case 8:
            leftSoftLabel = exitLabel;
            break;
        case 64:
            leftSoftLabel = cancelLabel;
            break;
        default:
            leftSoftLabel = emptyLabel;
            leftSoftIcon = -1;
            break;

        }

        switch (flags & 0x32) {

        case 2:
            rightSoftLabel = selectLabel;
            rightSoftIcon = 1;
            break;
        case 16:
            rightSoftLabel = continueLabel;
            break;
        case 32:
            rightSoftLabel = backLabel;
            break;
        default:
            rightSoftLabel = emptyLabel;
            rightSoftIcon = -1;
            break;

        }

        commandsHeight = softkeyIcons.getFrameHeight();
    }

    private static void selectLanguage(String lang) {
        selectedLanguage = 0;
        if ("multi".equals(lang)) {
            selectedLanguage = -1;
        } else {
            for (int i = 0; i < languageCodes.length; i++) {
                if (languageCodes[i].equals(lang)) {
                    selectedLanguage = i;
                    break;
                }
            }
        }
        cache.clear();
    }

    private static byte[] readResource(int rid) {
        DataInputStream in;
        byte[] found = null;
        // alias ids are mapped through the alias table first
        if ((rid & 0x1f000000) == 0x06000000) {
            rid = resourceAliases[rid & 0x7fff];
        }
        if ((in = openResource(rid)) != null) {
            try {
                if (sliceBytes != null) {
                    found = sliceBytes;
                } else if (knownLength >= 0) {
                    found = readBytes(in, knownLength);
                } else {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int count;
                    while ((count = in.read(streamBuffer)) != -1) {
                        buffer.write(streamBuffer, 0, count);
                    }
                    in.close();
                    found = buffer.toByteArray();
                }
            } catch (IOException ofe) {
            }
        }
        return found;
    }

    private static DataInputStream openResource(int rid) {
        if ((rid & 0x1f000000) == 0x06000000) {
            rid = resourceAliases[rid & 0x7fff];
        }
        knownLength = -1;
        sliceBytes = null;
        try {
            // packed resource: archive id in bits 16..23, entry id in the low 15 bits
            if ((rid & 0x20000000) != 0) {
                int file = rid >>> 16 & 0xff;
                int id = rid & 0x7fff;
                if (file == 255) {
                    file = languageArchives[selectedLanguage] & 0x7fff;
                }
                if (file != archiveId) {
                    loadIndex(file);
                }
                int index;
                for (index = 0; index < entries.length; index++) {
                    if ((entries[index] & 0x7fff) == id) {
                        break;
                    }
                }
                int start = fileTable[index];
                int size = (fileTable[index + 1] - start);
                if (start < fileOffset) {
                    loadIndex(file);
                }
                int skip = start - fileOffset;
                if (skip > 0) {
                    archive.skip(skip);
                }
                sliceBytes = readBytes(archive, size);
                DataInputStream slice = new DataInputStream(new ByteArrayInputStream(sliceBytes));
                fileOffset += (skip + size);
                return slice;
            }
            String path = "/" + Integer.toHexString(rid & 0x7fff);
            InputStream in = path.getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            return new DataInputStream(in);
        } catch (IOException ifoe) {
            return null;
        }
    }

    private static void loadIndex(int index) {
        try {
            if (archive != null) {
                archive.close();
            }
            archive = openResource(archiveId = (index & 0x7fff));
            boolean shareOffsets = ((index = archive.readUnsignedShort()) & 0x8000) != 0;
            boolean longOffsets = (index & 0x4000) != 0;
            int entryCount;
            entries = new int[(entryCount = archive.readUnsignedShort())];
            fileTable = new int[entryCount + 1];
            fileOffset = 4 + (entryCount << 1) + 4;
            if (longOffsets) {
                fileOffset += (entryCount << 1);
            }
            int firstId = 0;
            if (shareOffsets) {
                firstId = archive.readUnsignedShort();
                fileOffset += 2;
            }
            for (int i = 0; i < entryCount; i++) {
                if (shareOffsets) {
                    entries[i] = firstId + i;
                } else {
                    entries[i] = archive.readUnsignedShort();
                    fileOffset += 2;
                }
                entries[i] |= (archiveId << 16 | 0x20000000);
                fileTable[i] = longOffsets ? archive.readInt() : archive.readUnsignedShort();
            }
            fileTable[entryCount] = archive.readInt();
        } catch (IOException ifoe) {
        }
    }

    private static String readString(int rid) {
        String text = null;
        if ((!debugStrings) || ((rid & 0x20000000) == 0) || (((rid >> 16) & 0xff) != 255)) {
            if (rid != 0 && rid != 32767) {
                try {
                    text = new String(readResource(rid), "UTF-8");
                } catch (Exception ei) {
                }
            }
            return text;
        }
        return String.valueOf(rid);
    }

    private static int[] readIntArray(int rid) {
        if ((rid & 0x1f000000) == 0x05000000) {
            try {
                DataInputStream dis = openResource(rid);
                int[] values = new int[dis.readUnsignedShort()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = dis.readInt();
                }
                closeQuietly(dis);
                return values;
            } catch (IOException ieo) {
            }
        }
        if ((rid & 0x1f000000) == 0x08000000) {
            loadIndex(rid);
            return entries;
        }
        return new int[]{rid};
    }

    private static byte[][] readResources(int[] rids) {
        byte[][] resources = new byte[rids.length][];
        for (loadingIndex = 0; loadingIndex < rids.length; loadingIndex++) {
            while (loadingPaused) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException iee) {
                }
            }
            resources[loadingIndex] = readResource(rids[loadingIndex]);
        }
        return resources;
    }

    private static void resetDialog(int pattern) {
        dialogType = pattern;
        layoutReady = false;
        dialogX = 0;
        dialogY = 0;
        dialogWidth = screenWidth;
        dialogHeight = screenHeight;
        dialogLayoutFlags = 0;
        dialogImage = null;
        dialogItems = null;
        stringLines = null;
        setTitles(null, null);
    }

    private static void showMenu(String[] items, String firstText, String secondText) {
        framed = false;
        modal = false;
        resetDialog(1);
        dialogItems = items;
        selectedIndex = 0;
        setTitles(firstText, secondText);
        refreshView();
    }

    private static void setTitles(String first, String second) {
        titleChars = null;
        footerChars = null;
        if (first != null) {
            titleChars = first.toCharArray();
        }
        if (second != null) {
            footerChars = second.toCharArray();
        }
    }

    private static void showMessage(String message, String menuTitle, boolean border, boolean modalDialog, Sprite icon) {
        framed = border;
        modal = modalDialog;
        dialogIcon = icon;
        resetDialog(3);
        dialogItems = new String[]{message};
        setTitles(menuTitle, null);
        refreshView();
    }

    private static String buildResultsText() {
        int timeLength = formatTime(timeChars, levelTime);
        int bestTimeLength = formatTime(bestTimeChars, levelRecords[levelIndex].bestTime);
        int bonus = (levelTime < parTime()) ? 1000 : 500;
        String text = "" + (levelLabel) + " " + (levelNumber) + "\n";
        if (difficulty != 3) {
            text += (bonusLabel) + " " + bonus + "\n\n";
        }
        return text + (timeLabel) + " " + (String.valueOf(timeChars, 0, timeLength)) + "\n" + (bestTimeLabel) + " " + (String.valueOf(bestTimeChars, 0, bestTimeLength)) + "\n\n" + (countLabel) + " " + (countValue) + "\n" + (scoreLabel) + " " + (scoreValue) + "\n" + (totalLabel) + " " + (totalValue);
    }

    private static void showDialog(String questionMessage, String affirmativeMessage) {
        layoutReady = true;
        showMessage(affirmativeMessage, questionMessage, true, false, null);
        layoutAtPos((screenWidth >> 1), (screenHeight >> 1),
                0, (screenHeight - lineHeight - softkeyIcons.getFrameHeight()) * 9 / 10,
                304);
        setSoftKeys(0);
        dialogActive = true;
    }

    private static void refreshView() {
        String contents = null;
        switch (dialogType) {
        case 1: {
            StringBuffer contentsBuffer = new StringBuffer(500);
            for (int i = 0; i < dialogItems.length; i++) {
                contentsBuffer.append('\u000b').append(dialogItems[i]).append('\n');
            }
            contents = contentsBuffer.toString();
            break;
        }
        case 2: {
            StringBuffer levelBuffer = new StringBuffer(500);
            levelBuffer.append('\u000b').append("level ").append(currentLevel).append('\n')
                    .append('\u000b').append("score ").append(0);
            contents = levelBuffer.toString();
            break;
        }
        case 3:
            contents = dialogItems[0];
            break;
        case 4:
            layoutAtSize(dialogWidth, dialogHeight);
            break;
        case 5:
            layoutAtSize(dialogImage.getFrameWidth(), dialogImage.getFrameHeight());
            break;
        case 6:
            contents = buildScoreTable();
            break;
        default:
            break;
        }
        if (contents != null) {
            wrapText(contents);
        }
        layoutReady = true;
    }

    private static String buildScoreTable() {
        int spaceLen = charWidth(' ');
        StringBuffer buf = new StringBuffer(500);
        String[] ranks = new String[highScores.length];
        int maxRankWidth = 0;
        for (int i = 0; i < highScores.length; i++) {
            ranks[i] = (String.valueOf(i + 1));
            maxRankWidth = Math.max(maxRankWidth, stringWidth(ranks[i]));
        }
        int prefixWidth = maxRankWidth + stringWidth(". ");
        for (int i = 0; i < highScores.length; i++) {
            String score = String.valueOf(highScores[i]);
            int rightAlignSpace = (dialogWidth - 4 - 4 - 1 - prefixWidth
                    - stringWidth(dialogItems[i]) - stringWidth(score));
            int blanks = (maxRankWidth - stringWidth(ranks[i]));
            // '\u0002' pads by single pixels where a full space is too wide
            while (--blanks >= 0) {
                buf.append('\u0002');
            }
            buf.append(ranks[i]).append(". ").append(dialogItems[i]);
            int spaces = (rightAlignSpace / spaceLen);
            int widthRemain = rightAlignSpace - spaces * spaceLen;
            while (--spaces >= 0) {
                buf.append(' ');
            }
            while (--widthRemain >= 0) {
                buf.append('\u0002');
            }
            buf.append(score).append('\n');
        }
        return buf.toString();
    }

    // Splits the text into lines; stores the chars and per-line offsets, lengths and widths.
    private static void wrapText(String str) {
        if (str == null) {
            return;
        }
        int totalRoom = dialogWidth - 4 - 4;
        int cursor = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int wordStart = 0;
        int strLength = str.length();
        StringBuffer offsets = new StringBuffer(200);
        StringBuffer lengths = new StringBuffer(200);
        StringBuffer widths = new StringBuffer(200);
        char[] strArray = str.toCharArray();
        while (cursor < strLength) {
            char c = strArray[cursor];
            switch (c) {
            case '\n':
                offsets.append((char) lineStart);
                lengths.append((char) (cursor - lineStart));
                widths.append((char) lineWidth);
                lineWidth = 0;
                cursor++;
                wordStart = cursor;
                lineStart = cursor;
                continue;
            case '\u000b':
            case '\f':
                // skipped at the start of a line
                if (lineWidth == 0) {
                    cursor++;
                    continue;
                }
            case ' ':
                wordStart = cursor;
                break;
            default:
                break;
            }
            int previousWidth = lineWidth;
            if ((lineWidth += charWidth(c)) >= totalRoom) {
                offsets.append((char) lineStart);
                if (lineStart == wordStart) {
                    widths.append((char) previousWidth);
                    lengths.append((char) (cursor - lineStart));
                    wordStart = cursor;
                    lineWidth = charWidth(c);
                } else {
                    lengths.append((char) (wordStart - lineStart));
                    widths.append((char) measureChars(strArray, lineStart, wordStart - lineStart));
                    if (strArray[wordStart] == ' ') {
                        wordStart++;
                    }
                    lineWidth = measureChars(strArray, wordStart, cursor + 1 - wordStart);
                }
                lineStart = wordStart;
            }
            cursor++;
        }
        if (strLength - lineStart > 0) {
            offsets.append((char) lineStart);
            lengths.append((char) (strLength - lineStart));
            widths.append((char) measureChars(strArray, lineStart, strLength - lineStart));
        }
        stringLines = new char[][]{strArray, offsets.toString().toCharArray(), lengths.toString().toCharArray(),
            widths.toString().toCharArray()};
        int lineCount = stringLines[1].length;
        textAreaRows = Math.min(lineCount, availableHeight() / lineHeight);
        scrollableRows = lineCount - textAreaRows + 1;
        topRow = 0;
        int width = 0;
        if ((dialogLayoutFlags & 0x40) != 0) {
            for (int i = 0; i < stringLines[3].length; i++) {
                width = Math.max(stringLines[3][i], width);
            }
        } else {
            width = dialogWidth;
        }
        int height = textAreaRows * lineHeight;
        if (dialogIcon != null) {
            height += dialogIcon.getFrameHeight();
        }
        layoutAtSize(width + 4 + 4, height + 4);
    }

    private static String getSelectedItem() {
        String selected = null;
        switch (dialogType) {
        case 1:
            selected = dialogItems[selectedIndex];
            break;
        }
        return selected;
    }

    private static void selectItem(int itemNumber) {
        switch (dialogType) {
        case 1: {
                selectedIndex = (itemNumber + dialogItems.length) % dialogItems.length;
                if (selectedIndex < topRow) {
                    topRow = selectedIndex;
                } else if (selectedIndex >= ((topRow) + textAreaRows)) {
                    topRow = selectedIndex - textAreaRows + 1;
                }
                break;
            }
        case 2: {
            levelsPerPage = levelCount = difficulty == 3 ? 0 : 10;
            int level = Math.min(Math.max(itemNumber, 0), levelCount - 1);
            if (difficulty == 3 || levelRecords[recordIndex(level)].status != 0) {
                selectedIndex = level;
                pageNumber = level / levelsPerPage + 1;
                levelIndex = recordIndex(selectedIndex);
            }
            System.arraycopy(levelPrefix, 0, levelText, 0, levelPrefix.length);
            levelText[levelPrefix.length] = ' ';
            int levelLen = writeDigits(levelDigits, selectedIndex + 1);
            System.arraycopy(levelDigits, 0, levelText, levelPrefix.length + 1, levelLen);
            levelTextLength = levelPrefix.length + 1 + levelLen;
            System.arraycopy(scorePrefix, 0, scoreText, 0, scorePrefix.length);
            scoreText[scorePrefix.length] = ' ';
            int points = levelRecords[levelIndex].bestScore;
            if (points > 0) {
                int pointsLen = writeDigits(scoreDigits, points);
                System.arraycopy(scoreDigits, 0, scoreText, scorePrefix.length + 1, pointsLen);
                scoreTextLength = scorePrefix.length + 1 + pointsLen;
            } else {
                System.arraycopy(
                        noScoreChars, 0, scoreText, scorePrefix.length + 1, noScoreChars.length);
                scoreTextLength = scorePrefix.length + 1 + noScoreChars.length;
            }
            break;
        }
        }
    }

    // Each difficulty holds 10 level records.
    private static int recordIndex(int level) {
        int offset = 0;
        for (int i = 0; i < difficulty; i++) {
            offset += 10;
        }
        return offset + level;
    }

    private static int findNextItem(int start, int direction) {
        boolean skip = true;
        int item = start;
        while (skip) {
            item = (item + direction + dialogItems.length) % dialogItems.length;
            if ((dialogItems[item] == secondOptionalItem)
                    && !isDifficultyUnlocked(2)) {
                skip = true;
            } else if ((dialogItems[item] == firstOptionalItem) && !isDifficultyUnlocked(1)) {
                skip = true;
            } else {
                skip = false;
            }
            if (item == start) {
                break;
            }
        }
        return item;
    }

    private static void paintTitles(Graphics g, int startY, int footerY) {
        setSpriteAndColor(fontSheets[6], 15906560);
        if (titleChars != null) {
            drawChars(g, titleChars, screenWidth / 2, startY, Graphics.TOP | Graphics.HCENTER);
        }
        if (footerChars != null) {
            drawChars(g, footerChars, screenWidth / 2, footerY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void paintHelp(Graphics g) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        g.setClip(0, 0, screenWidth, screenHeight);
        if (helpImage != null) {
            helpImage.drawFrame(g, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static int availableHeight() {
        int height = (dialogHeight - 4);
        if (titleChars != null) {
            height -= (lineHeight + 2);
        }
        if (footerChars != null) {
            height -= (lineHeight + 2);
        }
        return height;
    }

    private static void layoutAtPos(int cx, int cy, int cw, int ch, int flags) {
        dialogX = cx;
        dialogY = cy;
        dialogWidth = cw;
        dialogHeight = ch;
        dialogLayoutFlags = flags;
        layoutAxis(dialogX, dialogWidth, screenWidth, (dialogLayoutFlags & 0x10) != 0,
                (dialogLayoutFlags & 2) != 0,
                (dialogLayoutFlags & 0x100) != 0,
                (dialogLayoutFlags & 0x40) != 0);
        dialogX = layoutBuffer[0];
        dialogWidth = layoutBuffer[1];
        layoutAxis(dialogY, dialogHeight, screenHeight, (dialogLayoutFlags & 0x20) != 0,
                (dialogLayoutFlags & 8) != 0,
                (dialogLayoutFlags & 0x200) != 0,
                (dialogLayoutFlags & 0x80) != 0);
        dialogY = layoutBuffer[0];
        dialogHeight = layoutBuffer[1];
        refreshView();
    }

    private static void layoutAtSize(int cw, int ch) {
        if (titleChars != null) {
            ch += lineHeight + 2;
        }
        if (footerChars != null) {
            ch += lineHeight + 2;
        }
        layoutAxisSimple(dialogX, dialogWidth, cw, (dialogLayoutFlags & 0x10) != 0,
                (dialogLayoutFlags & 2) != 0, (dialogLayoutFlags & 0x40) != 0);
        dialogX = layoutBuffer[0];
        dialogWidth = layoutBuffer[1];
        layoutAxisSimple(dialogY, dialogHeight, ch, (dialogLayoutFlags & 0x20) != 0,
                (dialogLayoutFlags & 8) != 0, (dialogLayoutFlags & 0x80) != 0);
        dialogY = layoutBuffer[0];
        dialogHeight = layoutBuffer[1];
        dialogLayoutFlags = 0;
    }

    private static void layoutAxis(int pos, int size, int screen, boolean center, boolean bottom,
            boolean fromCenter, boolean fromEdge) {
        if (fromCenter || fromEdge) {

            if (center) {
                size = screen;
            } else if (bottom) {
                size = pos;
            } else {
                size = screen - pos;
            }
        }
        if (center) {
            pos -= size / 2;
        } else if (bottom) {
            pos -= size;
        }
        layoutBuffer[0] = pos;
        layoutBuffer[1] = size;
    }

    private static void layoutAxisSimple(int pos, int size, int screen, boolean center, boolean bottom,
            boolean fromEdge) {
        if (fromEdge) {
            if (center) {
                pos += (size - screen) / 2;
            } else if (bottom) {
                pos = size - screen;
            }
            size = screen;
        }
        layoutBuffer[0] = pos;
        layoutBuffer[1] = size;
    }
    private static Link sbRect;
    private static int languageId = 0;
    private static int bonusTime = 0;
    
    private static Point pathEnd = new Point();
    private static Point cameraVel = new Point();

    // =====================================================================
    // Global Game State
    // =====================================================================
    private static Sprite arrowIcon;
    private static Sprite selectorBall;
    private static Sprite cursor;
    public static Sprite backgroundPanel;
    private static Sprite[] leaderFrames;
    
    private static Sprite[] ballSprites;
    
    private static Sprite[] ballOverlaySprites;
    private static Sprite[][] ballPopFrames;
    private static Sprite[] powerUpIcons;

    // Scoring
    private static int score;
    private static boolean finishReached;
    private static boolean debugVisible;
    
    

    private static void drawTrackPath(Unit unit, Sprite dotSprite, Graphics g) {
        int halfW = dotSprite.getFrameWidth() / 2;
        for (int seg = 0; seg < unit.nodeCount - 1; seg++) {
            int startPos = 0;
            int totalLength = segmentLength(seg, unit);

            // Compute start and end points for this segment
            Point end = segmentB;
            Point start = segmentA;
            Unit u = unit;
            int s = seg;
            if (s >= u.nodeCount) {
                start.x = u.pathNodes[u.nodeCount - 2].x << 6;
                start.y = u.pathNodes[u.nodeCount - 2].y << 6;
                end.x = u.pathNodes[u.nodeCount - 1].x << 6;
                end.y = u.pathNodes[u.nodeCount - 1].y << 6;
            } else if (s < 0) {
                int angle = wrapAngle((u.pathNodes[0].heading << 6) - 184320);
                int l = 1000 << 10;
                backDirection.setAngle(angle);
                backOffset.set(mulFixed(backDirection.x, l), mulFixed(backDirection.y, l));
                end.x = u.pathNodes[0].x << 6;
                end.y = u.pathNodes[0].y << 6;
                start.x = end.x + backOffset.x;
                start.y = end.y + backOffset.y;
            } else {
                start.x = u.pathNodes[s].x << 6;
                start.y = u.pathNodes[s].y << 6;
                end.x = u.pathNodes[s + 1].x << 6;
                end.y = u.pathNodes[s + 1].y << 6;
            }

            // Draw dotted path along the segment
            int dist = startPos;
            while (dist < totalLength) {
                computePosition(sampleVector, dist, seg, unit);
                dotSprite.drawFrame(g, sampleVector.x >> 10, sampleVector.y >> 10, Graphics.HCENTER | Graphics.VCENTER);
                dist += halfW << 10;
            }
        }
    }

    private static void setSpriteAndColor(Sprite sprite, int color) {
        fontSprite = sprite;
        fontColor = color;
    }

    private static void loadFont(int sheetId, int metricsId) {
        try {
            font = null;
            fontSprite = new Sprite(readCompositeResource(sheetId));
            DataInputStream in = new DataInputStream(openResource(metricsId));
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            lineHeight = in.readUnsignedByte();
            glyphSpacing = in.readByte();
            in.readByte();
            int glyphCount = in.readUnsignedShort();
            int extraCount = in.readUnsignedShort();

            // Allocate arrays
            glyphTotal = glyphCount + extraCount;
            glyphCodes = new int[glyphTotal];
            glyphIndices = new int[glyphTotal];

            glyphOffsetX = new short[glyphCount];
            glyphOffsetY = new short[glyphCount];
            glyphWidths = new byte[glyphCount];
            glyphHeights = new byte[glyphCount];
            glyphLeft = new byte[glyphCount];
            glyphTop = new byte[glyphCount];
            glyphAdvance = new byte[glyphCount];

            extraWidths = new byte[extraCount];
            extraAdvances = new byte[extraCount];

            // Read normal glyph data
            char[] glyphChars = in.readUTF().toCharArray();
            for (int i = 0; i < glyphCount; i++) {
                glyphOffsetX[i] = in.readShort();
                glyphOffsetY[i] = in.readShort();
                glyphWidths[i] = in.readByte();
                glyphHeights[i] = in.readByte();
                glyphLeft[i] = in.readByte();
                glyphTop[i] = in.readByte();
                glyphAdvance[i] = in.readByte();
                in.readByte(); // skip
            }

            // Read extra glyph data
            char[] extraChars = in.readUTF().toCharArray();
            for (int j = 0; j < extraCount; j++) {
                extraWidths[j] = in.readByte();
                extraAdvances[j] = in.readByte();
            }
            closeQuietly(in);

            // Build sorted glyph index table
            int filled = 0, nextGlyph = 0, nextExtra = 0;
            while (filled < glyphTotal) {
                if (nextExtra != extraCount && (nextGlyph >= glyphCount || glyphChars[nextGlyph] >= extraChars[nextExtra])) {
                    glyphIndices[filled] = -nextExtra - 1;
                    glyphCodes[filled++] = extraChars[nextExtra++];
                } else {
                    glyphIndices[filled] = nextGlyph + 1;
                    glyphCodes[filled++] = glyphChars[nextGlyph++];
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
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= measureChars(cbuf, start, n) / 2;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= measureChars(cbuf, start, n);
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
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
                        int glyph = index - 1;
                        byte w = glyphWidths[glyph];
                        byte h = glyphHeights[glyph];
                        byte left = glyphLeft[glyph];
                        byte top = glyphTop[glyph];
                        byte advance = glyphAdvance[glyph];
                        int px = x + left;
                        int py = y + top;

                        // Clip the glyph
                        int cx1 = Math.max(px, clipX);
                        int cy1 = Math.max(py, clipY);
                        int cx2 = clipW < 0 ? px + w : Math.min(px + w, clipX + clipW);
                        int cy2 = clipH < 0 ? py + h : Math.min(py + h, clipY + clipH);
                        int drawW = cx2 - cx1;
                        int drawH = cy2 - cy1;
                        if (drawW > 0 && drawH > 0) {
                            g.setClip(cx1, cy1, drawW, drawH);
                            fontSprite.draw(g,
                                    x + left - glyphOffsetX[glyph],
                                    y + top - glyphOffsetY[glyph]);
                        }
                        x += advance + glyphSpacing;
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

    private static void initSpriteArrays() {
        fontSheets = new Sprite[8];
        levelStatusIcons = new Sprite[3];
        aimDotSprites = new Sprite[7];
        ballOverlaySprites = new Sprite[7];
        ballSprites = new Sprite[6];
        decalSprites = new Sprite[7];
        leaderFrames = new Sprite[3];
        ballPopFrames = new Sprite[6][4];
        powerUpIcons = new Sprite[7];
        bonusMarkSprites = new Sprite[3];
        iconSprites = new Sprite[3];
    }

    private static void loadMenuSprites() {
        fontSheets[6] = new Sprite(readCompositeResource(570556964));
        selectorBall = new Sprite(mergeBytes(readResource(570557062), readResource(604111278)));
        arrowIcon = new Sprite(readCompositeResource(570557032));
        
        levelStatusIcons[0] = new Sprite(readCompositeResource(570556965));
        levelStatusIcons[1] = new Sprite(readCompositeResource(570557044));
        levelStatusIcons[2] = new Sprite(readCompositeResource(570556999));
        cursor = new Sprite(readCompositeResource(570556935));
        
    }



    private static void setPowerUpTimer(Actor a, int mode) {
        a.mode = mode;
        switch (a.mode) {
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
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (debugLines == null) {
            debugLines = new String[screenHeight / (f.getHeight() + 2)];
        }
        while (msg.length() > 0) {
            int len = 1;
            while (len < msg.length() && f.stringWidth(msg.substring(0, len + 1)) < screenWidth - 4) {
                len++;
            }
            debugLines[debugLineIndex] = msg.substring(0, len);
            debugLineIndex = (debugLineIndex + 1) % debugLines.length;
            msg = msg.substring(len);
        }
        debugVisible = true;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // =====================================================================
    // Scoring
    // =====================================================================

    public static int getScore() {
        return score;
    }

    // Adds to the score and checks the finish and goal conditions
    private static void addScore(int dist) {
        score += dist;
        if (!finishReached) {
            Cursor[] gaugeList = spawnPoints;
            int count = 0;
            boolean shouldFinish = false;
            for (int i = 0; i < gaugeList.length; i++) {
                if (gaugeList[i].hasValue()) {
                    count++;
                    if (count >= 2) {
                        shouldFinish = true;
                        break;
                    }
                }
            }
            if (shouldFinish && score >= 500) {
                finishReached = true;
                pendingTitle = labelWarning;
                currentHint = hintText;
                pendingImage = spawnPointSprite;
            }
        }
        if (score >= scoreGoal) {
            if (gameState == 5) {
                barBlinkTime = 0;
                setGameState(7);
            }
        }
    }

    private static void addLabel(int x, int y, int type, int color, char[] caption, int multiplier, int scoreGain, int delay) {
        int idx = allocatePopup();
        if (idx != -1) {
            ScreenState label = popups[idx];
            if (caption != null) {
                System.arraycopy(caption, 0, label.lineChars, 0, caption.length);
                label.lineLength = (short) caption.length;
                if (multiplier > 1) {
                    int numLen = writeDigits(numberBuffer, multiplier);
                    label.lineChars[caption.length] = ' ';
                    label.lineChars[caption.length + 1] = 'x';
                    label.lineLength += 2;
                    System.arraycopy(numberBuffer, 0, label.lineChars, caption.length + 2, numLen);
                    label.lineLength += numLen;
                }
            }
            int suffixLen = writeDigits(suffixBuffer, scoreGain);
            label.otherChars[0] = '+';
            System.arraycopy(suffixBuffer, 0, label.otherChars, 1, suffixLen);
            label.otherLength = (short) (suffixLen + 1);
            label.kind = 0;
            int half = Math.max(measureChars(label.lineChars, 0, label.lineLength) / 2 << 10, measureChars(label.otherChars, 0, label.otherLength) / 2 << 10) + 1024;

            int clampedX = Math.min(Math.max(x, half), (screenWidth << 10) - half);
            label.color = color;
            label.age = -delay;
            setBodyPosition(label.cell, clampedX, y);
            setVelocityFields(label.cell, 276480, 30720);
        }
    }

    private static void addSpriteLabel(int x, int y, int type, Sprite sprite, int delay) {
        int idx = allocatePopup();
        if (idx != -1) {
            ScreenState label = popups[idx];
            label.kind = 1;
            label.icon = sprite;
            int halfWidth = label.icon.getFrameWidth() / 2 << 10;
            

            int clampedX = Math.min(Math.max(x, halfWidth), (screenWidth << 10) - halfWidth);
            label.age = -delay;
            setBodyPosition(label.cell, clampedX, y);
            setVelocityFields(label.cell, 276480, 30720);
        }
    }

    private static int approachTrackSpeed(Actor actor, Event event) {
        Unit unit = event.target;
        int speed = actor.speed;
        int result;
        if (speed > trackSpeed(unit)) {
            result = speed - mulFixed(500 << 10, event.seconds);
            if (result < trackSpeed(unit)) {
                result = trackSpeed(unit);
            }
        } else if (speed < trackSpeed(unit)) {
            result = speed + mulFixed(catchUpSpeed(unit), event.seconds);
            if (result > trackSpeed(unit)) {
                result = trackSpeed(unit);
            }
        } else {
            result = speed;
        }
        return result;
    }

    private static void updateSpeed(Actor actor, Event event) {
        switch (steppedBallState) {
        case 0: {
            int phase;
            Unit unit;
            int speed, result;
            unit = event.target;
            speed = actor.speed;
            if (speed < 0) {
                result = speed + mulFixed(reverseAcceleration(unit), event.seconds);
                if (result > trackSpeed(unit)) {
                    result = trackSpeed(unit);
                }
                if (result < -maxReverseSpeed(unit)) {
                    result = -maxReverseSpeed(unit);
                }
            } else {
                if (unit.leader == actor) {
                    int base = 0;
                    int scale = 100 << 10;
                    int threshold = divFixed(85 << 10, scale);
                    if ((phase = unit.progress) >= threshold) {
                        int weight = 1024 - inverseLerp(threshold, 1024, phase);
                        int span = trackSpeed(unit);
                        int upper = mulFixed(span, divFixed(70 << 10, scale));
                        result = mulFixed(span, divFixed(40 << 10, scale));
                        result = lerpFixed(result, upper, weight);
                        if (result > trackSpeed(unit)) {
                            result = trackSpeed(unit);
                        }
                        if (result < -maxReverseSpeed(unit)) {
                            result = -maxReverseSpeed(unit);
                        }
                    } else if (speed == trackSpeed(unit)) {
                        result = speed;
                    } else {
                        result = approachTrackSpeed(actor, event);
                    }
                } else if (speed == trackSpeed(unit)) {
                    result = speed;
                } else {
                    result = approachTrackSpeed(actor, event);
                }
            }
            if (unit.progress <= 0 && result < 0) {
                actor.speed = 0;
            } else {
                actor.speed = result;
            }
            return;
        }
        case 1: {
            Unit unit;
            int speed, result;
            unit = event.target;
            speed = actor.speed;
            if (speed < 0) {
                result = speed + mulFixed(reverseAcceleration(unit), event.seconds);
            } else {
                result = speed + mulFixed(5500 << 10, event.seconds);
            }
            if (result > 150 << 10) {
                result = 150 << 10;
            }
            if (result < -maxReverseSpeed(unit)) {
                result = -maxReverseSpeed(unit);
            }
            if (unit.progress <= 0 && result < 0) {
                actor.speed = 0;
            } else {
                actor.speed = result;
            }
            return;
        }
        case 2: {
            Unit unit;
            int speed, result, cap;
            unit = event.target;
            speed = actor.speed;
            if (speed < 0) {
                result = speed + mulFixed(reverseAcceleration(unit), event.seconds);
            } else {
                result = speed + mulFixed(catchUpSpeed(unit), event.seconds);
            }
            cap = mulFixed(trackSpeed(unit), 4096);
            if (result > cap) {
                result = cap;
            }
            if (result < -maxReverseSpeed(unit)) {
                result = -maxReverseSpeed(unit);
            }
            if (unit.progress <= 0 && result < 0) {
                actor.speed = 0;
            } else {
                actor.speed = result;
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
    private static void clearAmmoQueue() {
        if (ammoQueue == null) {
            initList(ammoQueue = new Link());
            ammoCount = 0;
            ammoCountdown = 0;
        }
        Link link = ammoQueue.next;
        while (link != null && link != ammoQueue) {
            Animation anim = link.owner.anim;
            if (anim != null) {
                anim.playing = false;
                link.owner.anim = null;
            }
            Link next = link.next;
            removeLink(link);
            insertBefore(freeRing, link);
            link = next;
        }
        initList(ammoQueue);
    }

    private static void spawnAmmo(int bonusType) {
        int idx = allocateActor();
        if (idx != -1) {
            int color = randomRange(0, 6);
            Actor ball = poolActor(idx);
            setPowerUp(ball, 7, bonusType);
            setState(ball, 7);
            setPowerUpTimer(ball, 2);
            ball.moving = true;
            ball.color = color;
            ball.radius = ballRadius;
            ball.stopFlag = 0;
            ball.segment = -7;
            ball.comboLevel = 0;
            ball.flag = 0;
            ball.countdown = ammoDelay();
            ball.heading = 0;
            ball.speed = 0;
            ball.rollingBack = false;
            
            setPosition(ball, 0, 0);
            for (int i = 0; i < 4; i++) {
                ball.tiles[i] = -1;
            }
            insertAfter(ammoQueue, ball.link);
        }
    }
  private static int auxIndex;
  private static Point tempPoint = new Point();
  private static Point spanPoint = new Point();
  private static boolean commandFlag;
    private static int menuIndex = 0;
  private static int menuOffset;
  private static int scrollOffset;
  private static int pageIndex;
  private static int rowIndex;
  private static int columnIndex;
  private static int reducedScale;
  private static int minScale;
  private static Sprite barLeftSprite;
  private static Sprite barRightSprite;
  private static Sprite barTileSprite;
  private static Sprite barTickSprite;
  private static int barLeftWidth;
  private static int barRightWidth;
  private static int barTileWidth;
  private static int barTickWidth;
  public static Sprite wallTopSprite;
  public static Sprite wallVerticalSprite;
  public static Sprite wallBottomSprite;
  public static int wallTileWidth;
  public static int wallTileHeight;
  private static Sprite pathOverlaySprite;
  private static Sprite trackEndSprite;
  private static int getDistance;
  private static int timerEnd;
  private static boolean flagOne;
  private static boolean tutorial9Shown;
  private static boolean tutorial10Shown;
  private static boolean tutorial11Shown;
  private static boolean tutorial12Shown;
  private static char[] loadingText;
  private static Point scratchVec2 = new Point();
  private static int[][] trackModeSpeeds;
  private static int progressCount;
  private static Stub[] planets;

  private static void loadSaveState()
  {
    if(levelRecords == null)
    {
      levelRecords = new Triple[3 * 10];
      for(int i = 0; i < levelRecords.length; i++)
        levelRecords[i] = new Triple();

      if(saveSlotExists(1))
      {
        if (saveSlotExists(1))
        {
          try
          {
            byte[] bytes = readSaveSlot(1, 1);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);

            // The field order here must match saveGameData exactly: 18 booleans, then status,
            // bestScore and bestTime for each of the 30 entries. Trailing padding in the record is
            // never read.
            flagOne = dis.readBoolean();
            introHintShown = dis.readBoolean();
            flagThree = dis.readBoolean();
            tutorial4Shown = dis.readBoolean();
            wallHintShown = dis.readBoolean();
            tutorial3Shown = dis.readBoolean();
            tutorial2Shown = dis.readBoolean();
            tutorial6Shown = dis.readBoolean();
            level4HintShown = dis.readBoolean();
            tutorial1Shown = dis.readBoolean();
            tutorial7Shown = dis.readBoolean();
            tutorial8Shown = dis.readBoolean();
            level8HintShown = dis.readBoolean();
            tutorial5Shown = dis.readBoolean();
            tutorial9Shown = dis.readBoolean();
            tutorial10Shown = dis.readBoolean();
            tutorial11Shown = dis.readBoolean();
            tutorial12Shown = dis.readBoolean();

            for(int i = 0; i < levelRecords.length; i++)
            {
              levelRecords[i].status = dis.readInt();
              levelRecords[i].bestScore = dis.readInt();
              levelRecords[i].bestTime = dis.readInt();
            }
          }
          catch(IOException ioex)
          {
            System.out.println(ioex);
            // A save that cannot be parsed is deleted before throwing, so the next start finds no
            // slot and resets to defaults.
            deleteSaveSlot(1);
            throw new RuntimeException("SaveGameMgr:  Could not load game");
          }
        }
      }
      else
        resetSaveState();
    }
  }

  private static void resetSaveState()
  {
    for(int i = 0; i < levelRecords.length; i++)
    {
      levelRecords[i].status = 0;
      levelRecords[i].bestScore = 0;
      levelRecords[i].bestTime = 0;
    }

    // After the reset only entry 0 is set, so isDifficultyUnlocked(0) is true and
    // lastUnlockedLevel(0) returns 0.
    levelRecords[0].status = 1;
    flagOne = false;
    introHintShown = false;
    flagThree = false;
    tutorial4Shown = false;
    wallHintShown = false;
    tutorial3Shown = false;
    tutorial2Shown = false;
    tutorial6Shown = false;
    level4HintShown = false;
    tutorial1Shown = false;
    tutorial7Shown = false;
    tutorial8Shown = false;
    level8HintShown = false;
    tutorial5Shown = false;
    tutorial9Shown = false;
    tutorial10Shown = false;
    tutorial11Shown = false;
    tutorial12Shown = false;
  }

  private static int lastUnlockedLevel(int difficultyLevel)
  {
    int first = difficultyLevel * 10;
    int end = (difficultyLevel == 3) ? first : first + 10;
    int last = first;

    // This returns the offset of the last set entry before the first zero in group difficultyLevel,
    // which is one less than the number of set entries. For example, entries 1,1,1,0 give 2, a zero
    // first entry gives -1, and ten set entries give 9. For difficultyLevel 3 the range is empty,
    // so the result is 0 and nothing past the 30-entry table is read.
    for(int i = first; i <= end - 1; i++)
    {
      last = i;
      if(levelRecords[i].status == 0)
      {
        last--;
        break;
      }
    }

    return last - (difficultyLevel * 10);
  }

  private static boolean isDifficultyUnlocked(int difficultyLevel)
  {
    // levelRecords holds 30 entries in groups of 10, so difficultyLevel must select one of groups 0 to
    // 2 here.
    if(levelRecords[difficultyLevel * 10].status == 0)
      return false;
    return true;
  }

  private static boolean saveGameData()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try
    {
      dos.writeBoolean(flagOne);
      dos.writeBoolean(introHintShown);
      dos.writeBoolean(flagThree);
      dos.writeBoolean(tutorial4Shown);
      dos.writeBoolean(wallHintShown);
      dos.writeBoolean(tutorial3Shown);
      dos.writeBoolean(tutorial2Shown);
      dos.writeBoolean(tutorial6Shown);
      dos.writeBoolean(level4HintShown);
      dos.writeBoolean(tutorial1Shown);
      dos.writeBoolean(tutorial7Shown);
      dos.writeBoolean(tutorial8Shown);
      dos.writeBoolean(level8HintShown);
      dos.writeBoolean(tutorial5Shown);
      dos.writeBoolean(tutorial9Shown);
      dos.writeBoolean(tutorial10Shown);
      dos.writeBoolean(tutorial11Shown);
      dos.writeBoolean(tutorial12Shown);

      for(int i = 0; i < levelRecords.length; i++)
      {
        dos.writeInt(levelRecords[i].status);
        dos.writeInt(levelRecords[i].bestScore);
        dos.writeInt(levelRecords[i].bestTime);
      }

      // pad with zeros up to the next 512-byte boundary
      int padding = 512 - baos.size() % 512;

      while(padding-- > 0)
        baos.write(0);

      baos.close();
    }
    catch(IOException ioex)
    {
      System.out.println(ioex);
      throw new RuntimeException("SaveGameMgr:  Could not save game");
    }

    return writeRecord(1, 1, baos.toByteArray());
  }

  private static void drawLoadingScreen(Graphics g)
  {
    // The frame steps once each time animTimer passes 500 and cycles 0, 1, 2, 3, 0.
    if(animTimer > 500)
    {
      animTimer = 0;
      animFrame = ++animFrame % 4;
    }

    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    
    setSpriteAndColor(fontSheets[6], 0xf2b700);
    // The end argument grows from loadingText.length - 3 to loadingText.length as animFrame steps,
    // while the x position is computed from the full loadingText width, so the text stays in place
    // as the last three characters appear.
    drawCharsClipped(g, loadingText, 0, (loadingText.length - 3) + animFrame, (screenWidth - measureChars(loadingText, 0, loadingText.length)) / 2, screenHeight / 2, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.BASELINE | Graphics.LEFT);
  }
  
  private static void startAssetLoad(int mode, int nextScreen)
  {
      screenAfterLoad = nextScreen;
      
      // screenAfterLoad is always updated. Worker 4 is restarted only when the mode changes, except
      // mode 13, which reloads every time.
      if ((mode != assetMode) || (mode == 13))
      { 
          assetMode = mode;
          assetsLoading = true;
          startWorker(4);
      }
  }
  
  public static void loadStateAssets()
  {
      // All references are dropped and System.gc() is called before anything new is read, so old
      // and new images are never held at the same time.
      logoSprite = null;
      fontSheets[7] = null;
      menuTop = screenHeight >> 1;
      prevArrow = null;
      nextArrow = null;
      barTileSprite = null;
      barTickSprite = null;
      barLeftSprite = null;
      barRightSprite = null;
      wallLeftSprite = null;
      wallHorizontalSprite = null;
      wallRightSprite = null;
      wallTopSprite = null;
      wallVerticalSprite = null;
      wallBottomSprite = null;
      spawnPointSprite = null;
      cannonAxisSprite = null;
      cannonSlantSprite = null;
      cannonDiagonalSprite = null;
      pathSprite = null;
      pathOverlaySprite = null;
      trackEndSprite = null;
      aimDotSprites[6] = null;
      for(int i = 0; i < 6; i++)
      {
          aimDotSprites[i] = null;
          ballSprites[i] = null;
          ballOverlaySprites[i] = null;
          fontSheets[i] = null;
          for(int j = 0; j < 4; j++)
          {
              ballPopFrames[i][j] = null;
          }
      }
      for(int i = 0; i < 7; i++)
      {
        powerUpIcons[i] = null;
      }
      for(int i = 0; i < 3; i++)
      {
        leaderFrames[i] = null;
        iconSprites[i] = null;
        decalSprites[i] = null;
      }
      bonusMarkSprites[0] = null;
      System.gc();
      switch(assetMode)
      {
          case 11:
              logoSprite = new Sprite(readCompositeResource(570557065));
              menuLogoHeight = logoSprite.getFrameHeight();
              Thread.yield();
              fontSheets[7] = new Sprite(mergeBytes(readResource(570556964), readResource(604111399)));
              Thread.yield();
              // Shift binds looser than minus, so this is menuLogoHeight plus half the space left
              // below the logo. For example, a height of 320 and a logo of 100 give 100 + 110 =
              // 210.
              menuTop = menuLogoHeight + (screenHeight - menuLogoHeight >> 1);
              break;

          case 12:
              prevArrow = new Sprite(readCompositeResource(570557055));
              nextArrow = new Sprite(readCompositeResource(570557059));
              new Sprite(readCompositeResource(570556856));
              new Sprite(readCompositeResource(570556857));
              Thread.yield();
              break;

          case 13:
              wallLeftSprite = new Sprite(readCompositeResource(570557040));
              wallHorizontalSprite = new Sprite(readCompositeResource(570557039));
              wallRightSprite = new Sprite(readCompositeResource(570557041));
              wallTopSprite = new Sprite(readCompositeResource(570556982));
              wallVerticalSprite = new Sprite(readCompositeResource(570556984));
              wallBottomSprite = new Sprite(readCompositeResource(570556981));
              wallTileWidth = wallHorizontalSprite.getFrameWidth();
              wallTileHeight = wallVerticalSprite.getFrameHeight();
              Thread.yield();
              barLeftSprite = new Sprite(readCompositeResource(570556983));
              barRightSprite = new Sprite(readCompositeResource(570556940));
              barTileSprite = new Sprite(readCompositeResource(570557025));
              barTickSprite = new Sprite(readCompositeResource(570556992));
              barLeftWidth = barLeftSprite.getFrameWidth();
              barRightWidth = barRightSprite.getFrameWidth();
              barTileWidth = barTileSprite.getFrameWidth();
              barTickWidth = barTickSprite.getFrameWidth();
              spawnPointSprite = new Sprite(readCompositeResource(570557020));
              cannonAxisSprite = new Sprite(readResource(570556978), 105);
              cannonDiagonalSprite = new Sprite(readResource(570557035), 105);
              cannonSlantSprite = new Sprite(readResource(570556941), 255);
              Thread.yield();
              
              pathSprite = new Sprite(readCompositeResource(570556916));
              pathOverlaySprite = new Sprite(readCompositeResource(570557042));
              trackEndSprite = new Sprite(readCompositeResource(570556948));
              Thread.yield();
              
              aimDotSprites[6] = new Sprite(readCompositeResource(570557047));
              for(int i = 0; i < 6; i++)
                  aimDotSprites[i] = new Sprite(mergeBytes(readResource(570557047), readResource(i + 604111276)));
              Thread.yield();
              for(int i = 0; i < 6; i++)
              {
                // All six entries share the fontSheets[6] object rather than copies. fontSheets[6]
                // is not cleared above and must already be loaded, and drawLoadingScreen tints that
                // same sprite.
                fontSheets[i] = fontSheets[6];
              }
              Thread.yield();
              for(int i = 0; i < 6; i++)
                  for(int j = 0; j < 4; j++)
                      ballPopFrames[i][j] = new Sprite(mergeBytes(readResource(j + 570556867), readResource(i + 604111276)));
              Thread.yield();
              for(int i = 0; i < 6; i++)
              {
                ballOverlaySprites[i] = new Sprite(mergeBytes(readResource(570557003), readResource(i + 604111276)));
                if(i == 2)
                {
                  // Entry 2 reuses the existing selectorBall sprite (the same colour-2 ball image)
                  // instead of decoding a new one.
                  ballSprites[i] = selectorBall;
                } else
                {
                  ballSprites[i] = new Sprite(mergeBytes(readResource(570557062), readResource(i + 604111276)));
                }
              }
              Thread.yield();
              for(int i = 0; i < 7; i++)
              {
                powerUpIcons[i] = new Sprite(readCompositeResource(i + 570556889));
              }
              for(int i = 0; i < 3; i++)
              {
                  leaderFrames[i] = new Sprite(readCompositeResource(i + 570556861));
              }
              Thread.yield();
              Thread.yield();
              for(int i = 0; i < 3; i++)
              {
                iconSprites[i] = new Sprite(readCompositeResource(i + 570556897));
                decalSprites[i] = new Sprite(readCompositeResource(i + 570556900));
              }
              Thread.yield();
              bonusMarkSprites[0] = new Sprite(readCompositeResource(570556896));
              // The frame width is shifted into a form with 10 fractional bits, where 1024 stands
              // for 1.0. For example, a width of 40 becomes 40960 before divFixed.
              ballRadius = divFixed(ballSprites[0].getFrameWidth() << 10, 2048);
              // reducedScale is three fifths of the same quotient as ballRadius, and minScale
              // starts equal to it.
              minScale = reducedScale = (reducedScale = divFixed(ballSprites[0].getFrameWidth() << 10, 2048)) * 3 / 5;
              ballWidth = ballSprites[0].getFrameWidth();
              queuedBallSpacing = ballOverlaySprites[0].getFrameWidth();
              // spareRing is assigned inside this block, so the tables, pools and linked lists
              // below are built only on the first load of mode 13 and are kept across later loads.
              if (spareRing == null)
              {
                trackModeSpeeds = new int[4][6];
                
                trackModeSpeeds[0][0] = -1;
                trackModeSpeeds[0][1] = 7168;
                trackModeSpeeds[0][2] = 2750 << 10;
                trackModeSpeeds[0][3] = 90 << 10;
                trackModeSpeeds[0][4] = 2000 << 10;
                trackModeSpeeds[0][5] = 250 << 10;
            
                trackModeSpeeds[1][0] = 3500;
                trackModeSpeeds[1][1] = 0;
                trackModeSpeeds[1][2] = 0;
                trackModeSpeeds[1][3] = 90 << 10;
                trackModeSpeeds[1][4] = 2000 << 10;
                trackModeSpeeds[1][5] = 250 << 10;
              
                trackModeSpeeds[2][0] = 3750;
                trackModeSpeeds[2][1] = -14336;
                trackModeSpeeds[2][2] = -2750 << 10;
                trackModeSpeeds[2][3] = 90 << 10;
                trackModeSpeeds[2][4] = 2000 << 10;
                trackModeSpeeds[2][5] = 250 << 10;
              
                trackModeSpeeds[3][0] = -1;
                trackModeSpeeds[3][1] = 800 << 10;
                trackModeSpeeds[3][2] = 5500 << 10;
                trackModeSpeeds[3][3] = 90 << 10;
                trackModeSpeeds[3][4] = 2000 << 10;
                trackModeSpeeds[3][5] = 250 << 10;
                
                planets = new Stub[16];
                for(int i = 0; i < planets.length; i++)
                  planets[i] = new Stub();

                streakCount = 0;
                reverseActive = false;
                randomPopActive = false;
                randomPopCount = 0;
                randomPopBallCount = 0;
                randomPopTimer = 0;
                randomPopCooldown = 0;
                shotRing = new Link();
                spareRing = new Link();
                freeRing = new Link();
                freeParticles = new LinkedNode();
                particleLists = new Nodes[0];
                particleNodes = new LinkedNode[0];
                animationPool = new Animation[16];
                actorLinks = new Link[70];
                chainColorCounts = new int[6];
                otherColorCounts = new int[6];
                popups = new ScreenState[8];

                for(int i = 0; i < popups.length; i++)
                  popups[i] = new ScreenState();

                for(int i = 0; i < particleLists.length; i++)
                  particleLists[i] = new Nodes();

                for(int i = 0; i < animationPool.length; i++)
                  animationPool[i] = new Animation();

                // Each Actor and its Link point at each other, and poolIndex holds the pool index,
                // so either object can reach the other and its position in actorLinks.
                for(int i = 0; i < actorLinks.length; i++)
                {
                  Actor actor = new Actor();
                  Link link = new Link();
                  link.owner = actor;
                  actor.link = link;
                  actor.poolIndex = i;
                  actorLinks[i] = link;
                }

                for(int i = 0; i < particleNodes.length; i++)
                {
                  Holder bi = new Holder();
                  LinkedNode pn = new LinkedNode();
                  LinkedNode bn = pn;
                  bn.data = bi;
                  particleNodes[i] = pn;
                }
              }
              Thread.yield();
              if(loadedLevelId != levelId)
              {
                // loadedLevelId is updated before parsing, so a parse that fails part way leaves
                // the arrays partly filled and is not retried while levelId stays the same.
                loadedLevelId = levelId;
                ByteArrayInputStream bi = null;
                DataInputStream dis = null;
                baseIndex = 0;
                
                try
                {
                  byte[] bytes = readResource(loadedLevelId);
                  bi = new ByteArrayInputStream(bytes);
                  dis = new DataInputStream(bi);

                  dis.readInt();
                  dis.readInt();

                  markers = new Marker[dis.readInt()];
                  levelConfigs = new FrameData[dis.readInt()];
                  stageRefs = new Offset[dis.readInt()];
                  waveGroups = new SaveSlot[dis.readInt()];
                  waveEntries = new Coord3[dis.readInt()];
                  spawnConfigs = new LevelData[dis.readInt()];
                  patterns = new Pattern[dis.readInt()];
                  thresholdSets = new Box[dis.readInt()];
                  gravityDefs = new GravityDef[dis.readInt()];
                  comboChanceSets = new Layout[dis.readInt()];
                  curveSets = new Palette[dis.readInt()];
                  segments = new Segment[40];
                  markerCount = levelConfigCount = stageRefCount = waveGroupCount = waveEntryCount = spawnConfigCount = patternCount = thresholdCount = gravityDefCount = comboChanceSetCount = cursorY = 0;

                  // Non-short-circuit | evaluates every comparison on each pass. The loop stops
                  // only when every counter has reached its array length, so each readStructure
                  // call must advance at least one counter. Running out of data ends the loop
                  // through the IOException handler instead.
                  while((markerCount < markers.length) | (levelConfigCount < levelConfigs.length) | (stageRefCount < stageRefs.length) | (waveGroupCount < waveGroups.length) | (waveEntryCount < waveEntries.length) | (spawnConfigCount < spawnConfigs.length) | (patternCount < patterns.length) | (thresholdCount < thresholdSets.length) | (gravityDefCount < gravityDefs.length) | (comboChanceSetCount < comboChanceSets.length) | (cursorY < curveSets.length))
                    readStructure(dis);
                }
                catch(IOException ioex)
                {
                  System.out.println(ioex);
                }
                finally
                {
                  // Both streams are closed whether parsing succeeded or not.
                  closeQuietly(dis);
                  closeQuietly(bi);
                }
              }
              Thread.yield();
              resetStructures();
              barBlinkTime = 0;
              bonusTime = 0;
              getDistance = 1000;
              totalTime = 0;
              timerEnd = 2001;
              clearAmmoQueue();
              flushQueues();
              Thread.yield();
              resetParticles();
              setCannonMode(-1);
              selectLevel(0);
              stopReverse();
              stopRandomPop();
              Thread.yield();
              backBuffer = null;

              int baseId = stageRefs[levelConfigs[levelIndex].stageRefIndex].baseId;
              // Only level 587333888 offsets baseId into a separate id range. For example, baseId
              // 3 becomes 587333891 for the structure and 587333923 for the stage. Other levels
              // use baseId for both.
              int structureId = levelId == 587333888 ? baseId + 587333889 - 1 : baseId;
              int stageId = levelId == 587333888 ? baseId + 587333921 - 1 : baseId;

              // tileSet is stored 1-based. otherBallCount % 3 selects 0 to 2 when otherBallCount is not
              // negative.
              loadTileSprites(stageRefs[levelConfigs[levelIndex].stageRefIndex].tileSet - 1, otherBallCount % 3);
              loadMap(stageId);
              Thread.yield();
              loadStructures(structureId);
              aimDistance = 5120;
              // Division runs before the shift, so this is the screen centre in fixed point. For
              // example, a width of 240 gives 120 << 10 = 122880.
              cannonX = screenWidth / 2 << 10;
              cannonY = screenHeight / 2 << 10;
              spawnPointIndex = -1;
              progressCount = 0;
              cursorY = aimAngle = 270 << 10;
              nextSpawnPoint();
              spawnPointIndex = 0;
              resetBoard();
              streakCount = 0;
              Thread.yield();
              resetState(true);
              gameState = 0;
              resetScoreAndTimers();
              selectLevel(levelIndex);
              refreshView();
              Thread.yield();
              break;
          default:
            break;
        }
      // This is cleared on every call, including modes that load nothing, so assetsLoading is true
      // only from startAssetLoad until a load finishes.
      assetsLoading = false;
    }

  private static void initStrings()
  {
    hintText = readString(570360392);
    cellHint = readString(570360368);
    soundConfirmText = readString(570360346);
    loadingText = readString(570360338).toCharArray();
  }

  private static void copyPrevPosition(Actor actor, Point point)
  {
    point.x = actor.prevX;
    point.y = actor.prevY;
  }

  public static void copyCurrentPosition(Actor actor, Point point)
  {
    point.x = actor.posX;
    point.y = actor.posY;
  }

  /**
   * The same pair is written to both the position fields and the origin fields.
   */
  private static void setBodyPosition(Body body, int x, int y)
  {
    body.x = x;
    body.y = y;
    body.originX = x;
    body.originY = y;
  }

  /**
   * Setting the previous position as well means the next applyMovement starts from here instead of
   * from an old position.
   */
  private static void setPosition(Actor actor, int x, int y)
  {
      actor.posX = x;
      actor.posY = y;
      actor.prevX = x;
      actor.prevY = y;    
  }
    
  private static void setVelocityFields(Body body, int heading, int speed)
  {
      body.speed = 30720;
      body.heading = heading;    
  }
  
  /**
   * The new position is always computed from prevX and prevY, not added to posX and posY. Calling
   * this again with another dt replaces the earlier result until savePrevPosition commits it.
   * scratchVec2 is shared static state, so calls must not overlap.
   */
  private static void applyMovement(Actor actor, int dt)
  {
      scratchVec2.setAngle(actor.heading);
      scratchVec2.x = mulFixed(scratchVec2.x, actor.speed);
      scratchVec2.y = mulFixed(scratchVec2.y, actor.speed);
      
      actor.posX = actor.prevX + mulFixed(scratchVec2.x, dt);
      actor.posY = actor.prevY + mulFixed(scratchVec2.y, dt);
  }

  private static void savePrevPosition(Actor actor)
  {
      actor.prevX = actor.posX;
      actor.prevY = actor.posY;
  }
  
  private static String saveSlotName(int slot)
  {
    // This builds names such as "template.1p_1", which are used as the record store name for the
    // slot.
    return new StringBuffer().append(String.valueOf("template.1p")).append("_").append(String.valueOf(slot)).toString();
  }

  private static void deleteSaveSlot(int slot)
  {
    try
    {
      // Any failure, including a store that does not exist, is ignored.
      RecordStore.deleteRecordStore(saveSlotName(slot));
    }
    catch(Exception ex)
    {
    }
  }

  private static boolean saveSlotExists(int slot)
  {
    RecordStore store = null;
    int cnt = 0;
    
    try
    {
      // With createIfNecessary false, a missing store throws, and cnt stays 0, so this method
      // reports false for a missing store and for an empty one. closeStore may receive null.
      store = RecordStore.openRecordStore(saveSlotName(slot), false);
      cnt = store.getNumRecords();
    }
    catch(Exception ex)
    {
    }

    closeStore(store);

    if(cnt != 0)
      return true;
    return false;
  }

  private static byte[] readSaveSlot(int slot, int id)
  {
    RecordStore store = null;
    byte[] bytes = null;

    try
    {
      // Record 1 is always read. The result is null if the store cannot be opened or the record
      // cannot be read.
      store = RecordStore.openRecordStore(saveSlotName(slot), false);
      bytes = store.getRecord(1);
    }
    catch(Exception ex)
    {
    }

    closeStore(store);
    return bytes;
  }
    private static int selRow0 = 0;
    private static int menuScroll = 0;
    public static Pattern[] carTemplates;

    private static Command command;
    private static char[] charBuffer;
    private static char[] nameChars;

    private static Point pointA = new Point();
    private static Point pointB = new Point();
    private static Point dirVec = new Point();
    private static Point headingVec = new Point();
    private static Point frontPos = new Point();
    private static Point rearPos = new Point();
    private static Point frontDelta = new Point();
    private static Point frontForce = new Point();
    private static Point frontCorr = new Point();
    private static Point frontTmp = new Point();
    private static Point backPos = new Point();
    private static Point backCurrentPos = new Point();
    private static Point backDelta = new Point();
    private static Point backForce = new Point();
    private static Point backCorr = new Point();
    private static Point backTmp = new Point();
    private static Point gapVec = new Point();
    private static Point halfGap = new Point();
    private static Point gapMidpoint = new Point();
    private static Point sideDir = new Point();
    private static Point impactDir = new Point();

    private static Point segmentVec = new Point();
    private static Point forwardStart = new Point();
    private static Point forwardEnd = new Point();
    private static Point forwardHit = new Point();
    private static Point backwardStart = new Point();
    private static Point backwardEnd = new Point();
    private static Point backwardHit = new Point();

    private static Point headingDir = new Point();
    private static Point headingOffset = new Point();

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

    private static void setPowerUp(Actor actor, int px, int bonusType) {
        actor.powerUpState = px;
        actor.bonusType = bonusType;
    }

    /**
     * Moves shot relative to struck along path. Segments past the end reuse the last one and
     * negative segments use a backward extension, so path needs at least two path nodes.
     */
    private static void attachShot(Actor shot, Actor struck, Unit path, Event event, int drag) {
        int segment = struck.segment;
        if (segment >= path.nodeCount) {
            pointA.x = path.pathNodes[path.nodeCount - 2].x << 6;
            pointA.y = path.pathNodes[path.nodeCount - 2].y << 6;
            pointB.x = path.pathNodes[path.nodeCount - 1].x << 6;
            pointB.y = path.pathNodes[path.nodeCount - 1].y << 6;
            // The short cast keeps only the low 16 bits of the distance difference before it is
            // scaled.
            segmentSpan = (short) (path.pathNodes[path.nodeCount - 1].distance - path.pathNodes[path.nodeCount - 2].distance) << 6;
            heading = path.pathNodes[path.nodeCount - 1].heading << 6;
        } else if (segment < 0) {
            // Before the first segment: extend the path backwards from its start.
            heading = path.pathNodes[0].heading << 6;
            // Before the start there is no previous node, so pointA is placed 1000 units back
            // along the reversed start heading.
            segmentSpan = 1000 << 10;
            // Turning by 180 degrees can go negative; wrapAngle brings it back into 0..360.
            headingDir.setAngle(wrapAngle(heading - (180 << 10)));
            headingOffset.set(mulFixed(headingDir.x, segmentSpan), mulFixed(headingDir.y, segmentSpan));
            pointB.x = path.pathNodes[0].x << 6;
            pointB.y = path.pathNodes[0].y << 6;
            pointA.x = pointB.x + headingOffset.x;
            pointA.y = pointB.y + headingOffset.y;
        } else {
            pointA.x = path.pathNodes[segment].x << 6;
            pointA.y = path.pathNodes[segment].y << 6;
            pointB.x = path.pathNodes[segment + 1].x << 6;
            pointB.y = path.pathNodes[segment + 1].y << 6;
            segmentSpan = (short) (path.pathNodes[segment + 1].distance - path.pathNodes[segment].distance) << 6;
            heading = path.pathNodes[segment].heading << 6;
        }
        dirVec.x = pointB.x - pointA.x;
        dirVec.y = pointB.y - pointA.y;
        headingVec.setAngle(heading);
        int startHeading = heading;

        copyPrevPosition(struck, frontPos);
        copyCurrentPosition(struck, rearPos);
        subVec(frontDelta, frontPos, rearPos);
        int dist = sqrt(lengthSquared(frontDelta)) << 5;
        if (dist != 0) {
            frontCorr.set(divFixed(frontDelta.x, dist), divFixed(frontDelta.y, dist));
            int frontScale = mulFixed(divFixed(dist, event.elapsed << 10), drag << 10);
            frontTmp.copyFrom(frontCorr);
            scaleVec(frontTmp, frontTmp, frontScale);
            addVec(frontForce, frontPos, frontTmp);
        } else {
            frontForce.copyFrom(rearPos);
        }

        copyPrevPosition(shot, backPos);
        copyCurrentPosition(shot, backCurrentPos);
        subVec(backDelta, backPos, backCurrentPos);
        dist = sqrt(lengthSquared(backDelta)) << 5;
        if (dist != 0) {
            backCorr.set(divFixed(backDelta.x, dist), divFixed(backDelta.y, dist));
            int backScale = mulFixed(divFixed(dist, event.elapsed << 10), drag << 10);
            backTmp.copyFrom(backCorr);
            backTmp.x = mulFixed(backTmp.x, backScale);
            backTmp.y = mulFixed(backTmp.y, backScale);
            addVec(backForce, backPos, backTmp);
        } else {
            backForce.copyFrom(backCurrentPos);
        }

        subVec(gapVec, backForce, frontForce);
        halfGap.copyFrom(gapVec);
        // Dividing by 2048 (2.0) halves the gap, so gapMidpoint lands midway between frontForce and
        // backForce.
        halfGap.x = divFixed(halfGap.x, 2048);
        halfGap.y = divFixed(halfGap.y, 2048);
        addVec(gapMidpoint, frontForce, halfGap);

        // Direction from the heading turned 90 degrees; its sign against impactDir sets
        // shot.orbitReversed.
        sideDir.setAngle(wrapAngle(startHeading + (90 << 10)));
        subVec(impactDir, frontForce, gapMidpoint);
        dist = sqrt(lengthSquared(impactDir)) << 5;
        if (dist != 0) {
            impactDir.x = divFixed(impactDir.x, dist);
            impactDir.y = divFixed(impactDir.y, dist);
        }
        clampVector(impactDir);
        boolean reversed = dotProduct(sideDir, impactDir) >= 0;
        // A negative dot with the heading direction means the motion runs against the segment's
        // heading, so the shot takes the forward-orbit branch.
        boolean behind = dotProduct(headingVec, impactDir) < 0;

        removeLink(shot.link);
        shot.radius = ballRadius;
        if (behind) {
            insertAfter(struck.link, shot.link);
            setState(shot, 6);
            if (struck.stopFlag == 1) {
                struck.stopFlag = 0;
                shot.stopFlag = 1;
            }
            shot.countdown = 300;
            shot.orbitReversed = reversed;
            computeOrbitPoint(struck, forwardStart, forwardEnd, path, shot.orbitReversed);
            // orbitSegment and orbitOffset are the outputs of computeOrbitPoint; read them before
            // another call overwrites them.
            int newSegment = orbitSegment;
            int newOffset = orbitOffset;
            int t = projectOntoSegment(forwardHit, forwardStart, forwardEnd, gapMidpoint);
            // The countdown counts down with progress t: t = 512 (half way) gives 300 * 0.5 = 150.
            shot.countdown = lerpFixed(0, 300 << 10, 1024 - t) >> 10;
            shot.segment = newSegment;
            shot.segmentOffset = newOffset;
            setPosition(shot, forwardHit.x, forwardHit.y);
            return;
        }
        insertBefore(struck.link, shot.link);
        setState(shot, 5);
        shot.countdown = 300;
        shot.orbitReversed = reversed;
        computeOrbitPointBack(struck, backwardStart, backwardEnd, path, shot.orbitReversed);
        // The backward branch reads its results from orbitSegmentBack and orbitOffsetBack.
        int newSegment = orbitSegmentBack;
        int newOffset = orbitOffsetBack;
        shot.countdown = lerpFixed(0, 300 << 10, 1024 - projectOntoSegment(backwardHit, backwardStart, backwardEnd, gapMidpoint)) >> 10;
        shot.segment = newSegment;
        shot.segmentOffset = newOffset;
        setPosition(shot, backwardHit.x, backwardHit.y);
    }

    /**
     * Layout must match saveScores: a version int, then five pairs of UTF name and int score.
     */
    private static void loadScores(DataInputStream in) throws IOException {
        recordVersion = in.readInt();
        for (int i = 0; i < 5; i++) {
            scoreNames[i] = in.readUTF();
            scoreTable[i] = in.readInt();
        }
    }

    private static void saveScores(DataOutputStream out) throws IOException {
        out.writeInt(recordVersion);
        for (int i = 0; i < 5; i++) {
            // writeUTF throws on a null name.
            out.writeUTF(scoreNames[i]);
            out.writeInt(scoreTable[i]);
        }
    }

    private static void resetScores(String baseName) {
        for (int i = 0; i < 5; i++) {
            // Default table runs 50, 40, 30, 20, 10, named baseName 1 to baseName 5.
            scoreTable[i] = (5 - i) * 10;
            scoreNames[i] = "" + baseName + " " + (i + 1);
        }
    }

    private static void insertScore(int val, String name) {
        // Find the slot for val, shift the entries below it down and put val and name there.
        int target = 0;
        // Picks the first slot, from the bottom, whose score is below val while the one above is
        // not. It falls back to slot 0 when none matches.
        for (int i = 5 - 1; i > 0; i--) {
            if (val > scoreTable[i] && val <= scoreTable[i - 1]) {
                target = i;
                break;
            }
        }
        // Shifting down drops the last entry, keeping the table at five.
        for (int i = 5 - 1; i > target; i--) {
            scoreTable[i] = scoreTable[i - 1];
            scoreNames[i] = scoreNames[i - 1];
        }
        scoreTable[target] = val;
        scoreNames[target] = name;
    }

    private static void expandBounds(Point[] segment, int anchor, Point min, Point max) {
        for (int k = 0; k < 2; k++) {
            if (k == 0) {
                if (segment[0].x < min.x) {
                    min.x = segment[0].x;
                }
                if (segment[0].x > max.x) {
                    max.x = segment[0].x;
                }
                if (segment[0].y < min.y) {
                    min.y = segment[0].y;
                }
                if (segment[0].y > max.y) {
                    max.y = segment[0].y;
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
    private static int projectOntoSegment(Point out, Point origin, Point p, Point q) {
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
  private static int[] cellCounts;
  private static Point workPoint = new Point();
  private static Sprite pendingImage;
  private static int frameIndex;
  private static boolean vibrateOn;

  /**
   * Switches to a screen. Leaving screen 27 saves the settings and leaving 33 clears the dialog's
   * targets before the new screen is set up. Screen 1 pops the navigation stack; ids of 100 and
   * above clear the stack and skip all menu layout.
   */
  private static void runScreen(int screen) {
    boolean markDirty = true;
    switch (screenState) {
      case 27:
        saveSettings();
        break;
      case 33:
        confirmText = null;
        confirmYesScreen = 0;
        confirmNoScreen = 1;
        break;
      default:
        break;
    }
    int softKeyFlags = 0;
    int selection = -1;
    switch (screen) {
      case 1:
        // screen id in the low 16 bits, saved selection in the high 16 bits
        screen = navStack[(--navStackSize)];
        navStack[navStackSize] = 0;
        selection = screen >>> 16;
        screen &= 0xFFFF;
        break;
      case 6:
        if (noSettings) {
          soundEnabled = false;
          screen = 9;
        } else {
          confirmYesScreen = 7;
          confirmNoScreen = 8;
          confirmText = soundConfirmText;
          screen = 33;
        }
        break;
      case 54:
        showDialog(labelLevelUp, buildResultsText());
        softKeyFlags = 1;
        break;
      case 51:
        showDialog(labelStartPrompt, buildResultsText());
        softKeyFlags = 1;
        // Every call shows the next frame and then moves to screen 21 once all splashFrames are
        // used. The sound starts only on the first call, because titleSoundPlayed is never cleared
        // in this class.
        break;
      case 14:
        if (!titleSoundPlayed) {
          titleSoundPlayed = true;
          stopPlayer();
          playSound(721551739);
        }
        if (frameIndex < splashFrames.length) {
          splashSprite = splashFrames[frameIndex];
          // The extra label shows only under the last frame in demo mode.
          if ((demoMode != 0) && (frameIndex == splashFrames.length - 1)) {
            extraLabel = readString(570360312);
          } else {
            extraLabel = null;
          }
          frameIndex += 1;
          break;
        }
        splashFrames = null;
        frameIndex = 0;
        extraLabel = null;
        splashSprite = null;
        screen = 21;
        break;
      case 56:
        confirmYesScreen = 30;
        confirmNoScreen = 60;
        confirmText = labelMainMenu;
        softKeyFlags = 1;
        screen = 33;
        break;
      case 55:
        showDialog(labelGameOver, buildResultsText());
        softKeyFlags = 1;
        break;
      case 49:
        // The current screen goes onto the stack first, so a fail result (1) pops back to it.
        pushNavState();
        StringBuffer buffer = new StringBuffer(50);
        // The '|' makes the dialog in screen 33 show the second string as a subtitle.
        buffer.append(readString(570360453)).append("|").append(readString(570360316));
        confirmYesScreen = 50;
        confirmNoScreen = 1;
        confirmText = buffer.toString();
        screen = 33;
        break;
      default:
        break;
    }
    // This path never touches repaintNeeded or dirty.
    if (screen >= 100) {
      clearNavStack();
      screenState = screen;
      layoutReady = false;
      switch (screen) {
        case 100:
          gamePaused = false;
          setSoftKeys(0);
          startAssetLoad(13, 101);
          break;
        case 101:
          gamePaused = false;
          setSoftKeys(2);
          break;
        default:
          break;
      }
    } else {
      switch (screen) {
        case 4:
          initSpriteArrays();
          loadMenuSprites();
          loadFont(570556964, 587334253);
          showMenu(languageNames, null, null);
          layoutAtPos(screenWidth / 2, screenHeight / 2, screenWidth - 2, 0, 432);
          softKeyFlags = 1;
          break;
        case 9: {
          gamePaused = false;
          int height = loadingImage.getFrameHeight();
          // Three steps of the bar icon: crops 29 and 39 pixels wide, then the full icon.
          splashFrames = new Sprite[3];
          splashFrames[0] = new Sprite(loadingImage, 0, 29, height);
          splashFrames[1] = new Sprite(loadingImage, 0, 39, height);
          splashFrames[2] = loadingImage;
          barScale = 0;
          // The + binds tighter than >>, so this is (screenWidth + iconWidth) / 2; 240 and 100
          // give 170.
          splashSlide = (screenWidth + loadingImage.getFrameWidth() >> 1);
          // Centres the icon vertically; height 320 and icon 40 give 140.
          splashBounce = ((screenHeight - height) / 2);
          splashRestX = ((screenWidth - loadingImage.getFrameWidth()) / 2);
          splashRestY = splashBounce;
          playSound(721551728);
          break;
        }
        case 10:
          barScale = 0;
          splashX = splashRestX;
          splashY = splashRestY;
          startTimer(1, 250);
          // The reload value makes timer 1 repeat every 250 ms instead of firing once.
          timerReload[1] = 250;
          break;
        case 11:
          splashSprite = loadingImage;
          startTimer(1, 800);
          break;
        case 12: {
          String title = String.valueOf(loadingText);
          resetDialog(4);
          currentLevel = 0;
          setTitles(title, null);
          refreshView();
          layoutAtPos(screenWidth / 2, splashRestY + loadingImage.getFrameHeight() + lineHeight + 20, loadingImage.getFrameWidth(), 20, 16);
          startWorker(0);
          break;
        }
        case 13:
          barScale = 0;
          gamePaused = false;
          startTimer(1, 1000);
          break;
        case 14:
          if (splashSprite != null) {
            Sprite panel = splashSprite;
            resetDialog(5);
            dialogImage = panel;
            currentLevel = 3000;
            refreshView();
            layoutAtPos(screenWidth / 2, screenHeight / 2, 0, 0, 240);
          }
          break;
        case 21: {
          loadSaveState();
          menuItemList = new Vector(20);
          if (demoMode != 0) {
            demoLevelKey = readString(570360336);
            menuItemList.addElement(demoLevelKey);
          }
          // Menu order depends on flags: the demo entry comes first, options are left out under
          // noSettings, and a later item's index moves with them.
          menuItemList.addElement(keyMenuPlay);
          if (!noSettings) {
            menuItemList.addElement(keyOptions);
          }
          menuItemList.addElement(keyHelp);
          menuItemList.addElement(keyBack);
          // A null upSellMode is not "0", so keyMore is added then as well.
          if (!"0".equals(upSellMode)) {
            menuItemList.addElement(keyMore);
          }
          menuItemList.addElement(labelOptions);
          mainMenuItems = toStringArray(menuItemList);
          String[] labels = { readString(0), readString(0) };
          (new String[1])[0] = "Scores";
          menuItemList = new Vector(5);
          menuItemList.addElement(labelResume);
          menuItemList.addElement(keyHelp);
          if (!noSettings) {
            menuItemList.addElement(keyOptions);
          }
          menuItemList.addElement(keyQuit);
          pauseMenuItems = toStringArray(menuItemList);
          break;
        }
        case 22:
          showMenu(mainMenuItems, null, null);
          layoutAtPos(screenWidth >> 1, menuTop, 0, screenHeight - logoHeight, 432);
          downloadUrl = null;
          // Nothing is pushed for the main menu, so the stack is emptied here.
          softKeyFlags = 3;
          clearNavStack();
          break;
        case 24: {
          String[] lines = scoreNames;
          int[] values = scoreTable;
          resetDialog(6);
          dialogItems = lines;
          highScores = values;
          setTitles(null, null);
          refreshView();
          layoutAtPos(screenWidth / 2, screenHeight / 2, screenWidth * 3 / 4, 0, 176);
          // Arriving from screen 31 starts a fresh stack, so the list cannot return to 31.
          if (screenState == 31) {
            clearNavStack();
            softKeyFlags = 1;
          }
          break;
        }
        case 27:
          showMenu(buildSettingsItems(), keyOptions, null);
          layoutAtPos(screenWidth >> 1, Math.max(menuTop, screenHeight >> 1), 0, screenHeight - logoHeight, 432);
          softKeyFlags = 4;
          break;
        case 28:
          menuItemList.removeAllElements();
          menuItemList.addElement(keyLevelA);
          menuItemList.addElement(keyLevelB);
          menuItemList.addElement(keyLevelC);
          showMenu(toStringArray(menuItemList), keyHelp, null);
          layoutAtPos(screenWidth >> 1, menuTop, 0, screenHeight - logoHeight, 432);
          softKeyFlags = 1;
          break;
        case 35: {
          String text = new StringBuffer().append(readString(570360312)).append("\n\n").append(readString(570360423)).append("\n\n").toString();
          // Demo mode 2 uses a different closing string and adds 64 to the state flags: 80 is
          // 16|64 here and 96 is 32|64 in screen 36.
          if (demoMode == 2) {
            text = new StringBuffer().append(text).append(readString(570360441)).toString();
          } else {
            text = new StringBuffer().append(text).append(readString(570360348)).toString();
          }
          if (demoMode == 2) {
            showMessage(text, null, true, false, null);
            layoutAtPos(screenWidth / 2, screenHeight / 2, 0, 0, 240);
            clearNavStack();
            softKeyFlags = 80;
          } else {
            showMessage(text, null, true, false, null);
            layoutAtPos(screenWidth / 2, screenHeight / 2, 0, 0, 240);
            clearNavStack();
            softKeyFlags = 16;
          }
          break;
        }
        case 36: {
          String text = new StringBuffer().append(readString(570360312)).append("\n\n").append(readString(570360423)).append("\n\n").toString();
          if (demoMode == 2) {
            text = new StringBuffer().append(text).append(readString(570360441)).toString();
          } else {
            text = new StringBuffer().append(text).append(readString(570360348)).toString();
          }
          if (demoMode == 2) {
            showMessage(text, null, true, false, null);
            layoutAtPos(screenWidth / 2, screenHeight / 2, 0, 0, 240);
            clearNavStack();
            softKeyFlags = 96;
          } else {
            showMessage(text, null, true, false, null);
            layoutAtPos(screenWidth / 2, screenHeight / 2, 0, 0, 240);
            clearNavStack();
            softKeyFlags = 32;
          }
          break;
        }
        case 63: {
          String text = new StringBuffer().append(readString(570360312)).append("\n\n").append(readString(570360348)).toString();
          showMessage(text, null, true, false, null);
          layoutAtPos(screenWidth / 2, screenHeight / 2, 0, 0, 240);
          clearNavStack();
          softKeyFlags = 32;
          break;
        }
        case 34: {
          String text = new StringBuffer().append(readString(570360312)).append("\n").toString();
          String[] args;
          if (demoLevels > 0) {
            args = new String[] { String.valueOf(demoLevels) };
            text = new StringBuffer().append(text).append("\n").append(formatArgs(readString(570360311), args)).toString();
          }
          if (demoDuration > 0) {
            args = new String[] { String.valueOf(demoDuration / 1000) };
            text = new StringBuffer().append(text).append("\n").append(formatArgs(readString(570360361), args)).toString();
          }
          showMessage(text, null, true, false, null);
          layoutAtPos(screenWidth / 2, screenHeight / 2, 0, 0, 240);
          clearNavStack();
          softKeyFlags = 24;
          break;
        }
        case 42:
          menuItemList.removeAllElements();
          menuItemList.addElement(keyYes);
          menuItemList.addElement(keyNo);
          menuItemList.addElement(keyExit);
          showMenu(toStringArray(menuItemList), labelPrompt, null);
          layoutAtPos(screenWidth >> 1, menuTop, 0, screenHeight - logoHeight, 432);
          softKeyFlags = 1;
          break;
        case 37: {
          String text = replaceAll(readString(570360393), "|", "\n");
          showMessage(text, null, true, false, null);
          layoutAtPos(screenWidth / 2, screenHeight / 2, 0, 0, 240);
          break;
        }
        case 60:
          setSoftKeys(0);
          pendingSelection = selection;
          startAssetLoad(11, 22);
          break;
        case 62:
          setSoftKeys(0);
          pendingSelection = selection;
          startAssetLoad(11, 42);
          break;
        case 61: {
          // Coming from settings drops any saved selection and restarts the list at item 0.
          if (fromSettings) {
            fromSettings = false;
            pendingSelection = (selection = -1);
            selectedIndex = 0;
          } else {
            pendingSelection = selection;
          }
          if (screenState != 46) {
            selectedIndex = 0;
          }
          // push the options screen while keeping the current screen
          int previousScreen = screenState;
          // pushNavState records 60 together with selectedIndex, so a later pop re-enters the main
          // menu through screen 60.
          screenState = 60;
          pushNavState();
          screenState = previousScreen;
          setSoftKeys(0);
          startAssetLoad(12, 48);
          break;
        }
        case 29: {
          String text = new StringBuffer().append("Poppin' Panda\nVersion ").append(versionString).append("\nExample Games\n\n").append(readString(570360435)).append("\n\n").append(readString(570360442)).append("\n\n").append(readString(570360389)).toString();
          showMessage(text, keyBack, false, true, null);
          layoutAtPos(screenWidth >> 1, menuTop + lineHeight, 0, screenHeight - logoHeight - lineHeight, 304);
          break;
        }
        case 30:
          clearNavStack();
          keyState = 0;
          break;
        case 32:
          showMenu(pauseMenuItems, labelHelpText, null);
          layoutAtPos(screenWidth >> 1, Math.max(menuTop, screenHeight >> 1), 0, screenHeight - logoHeight, 432);
          softKeyFlags = 1;
          break;
        case 33: {
          // the dialog text may carry a subtitle after '|'
          String title = confirmText;
          String subtitle = null;
          int separator;
          if (confirmText != null && (separator = confirmText.indexOf(124)) != -1) {
            title = confirmText.substring(0, separator);
            subtitle = confirmText.substring(separator + 1);
          }
          showMenu(confirmItems, title, subtitle);
          layoutAtPos(screenWidth >> 1, Math.max(menuTop + lineHeight, screenHeight >> 1), 0, screenHeight - logoHeight, 432);
          // The main-menu confirmation starts with item 1 selected.
          if (title.equals(labelMainMenu)) {
            selection = 1;
          }
          softKeyFlags = 1;
          break;
        }
        case 38:
        case 39:
          gamePaused = false;
          clearNavStack();
          break;
        case 44:
          // Screens 43, 44 and 45 set difficulty to 0, 1 or 2, the range that screen 48 offsets
          // its string id by.
          difficulty = 1;
          softKeyFlags = 1;
          break;
        case 43:
          difficulty = 0;
          softKeyFlags = 1;
          break;
        case 45:
          difficulty = 2;
          softKeyFlags = 1;
          break;
        case 48: {
          // Needs difficulty 0 to 2; each step picks the next string id.
          String text = readString(570360191 + difficulty);
          levelId = 587333888;
          resetDialog(2);
          setTitles(null, text);
          refreshView();
          layoutAtPos(0, screenHeight / 4, 0, 0, 416);
          softKeyFlags = 1;
          // The initial selection comes from lastUnlockedLevel for this difficulty.
          selection = lastUnlockedLevel(difficulty);
          break;
        }
        case 57:
          showMessage(currentHint, pendingTitle, true, false, pendingImage);
          layoutAtPos(screenWidth / 2, screenHeight + 4, 0, 0, 408);
          softKeyFlags = 1;
          // Keeps dirty false for this message only.
          markDirty = false;
          // Clearing the title makes this message one-shot; the body and image are kept.
          pendingTitle = null;
          break;
        case 58:
          pushNavState();
          showMessage(readString(helpBodyId), readString(helpTitleId), false, true, null);
          layoutAtPos(screenWidth >> 1, menuTop + lineHeight, 0, screenHeight - logoHeight - lineHeight, 304);
          break;
        default:
          break;
      }
      // selection is -1 unless a case or a popped entry gave an item to select.
      if (selection != -1) {
        selectItem(selection);
      }
      // Screens 60 to 62 already called setSoftKeys(0) with their own menu selection, so the shared
      // state update is skipped for them.
      if (screen != 60 && screen != 61 && screen != 62 && screen != 100) {
        if (pendingSelection != -1) {
          selectItem(pendingSelection);
          pendingSelection = -1;
        }
        // Flag 2 is added whenever there is a screen to go back to.
        if (navStackSize > 0) {
          softKeyFlags |= 2;
        }
        setSoftKeys(softKeyFlags);
      }
      repaintNeeded = true;
      dirty = markDirty;
    }
    // Set last, so the checks above still see the previous screen.
    screenState = screen;
  }

  /**
   * Pushes the current screen with selectedIndex. Screens 22, 42 and 48 are stored as their
   * re-entry screens 60, 62 and 61, so a pop rebuilds the menu instead of showing it bare.
   */
  private static void pushNavState() {
    int screenId;
    switch (screenState) {
      case 22:
        screenId = 60;
        break;
      case 42:
        screenId = 62;
        break;
      case 48:
        screenId = 61;
        break;
      default:
        screenId = screenState;
        break;
    }
    // screen id in the low 16 bits, selection in the high 16 bits
    navStack[(navStackSize++)] = (screenId | selectedIndex << 16);
  }

  /**
   * Choice 0 is sound; any other value is vibration.
   */
  private static void toggleOption(int choice) {
    if (choice == 0) {
      // The assignment flips the flag and the test sees the new value, so turning sound on plays a
      // sample and turning it off stops the player.
      if (soundEnabled = !soundEnabled) {
        playSound(721551728);
      } else {
        stopPlayer();
      }
    } else {
      // Vibrates once as feedback, only when switching on.
      if (vibrateOn = !vibrateOn) {
        vibrate(500);
      }
    }
  }

  /**
   * Item order is sound, then vibrate (left out under noVibrate), then an optional extra entry.
   * Callers that act on the index must allow for vibrate being absent.
   */
  private static String[] buildSettingsItems() {
    menuItemList.removeAllElements();
    menuItemList.addElement(new StringBuffer().append(labelSoundToggle).append(" ").append(soundEnabled ? labelOn : labelOff).toString());
    if (!noVibrate) {
      menuItemList.addElement(new StringBuffer().append(labelVibrateToggle).append(" ").append(vibrateOn ? labelOn : labelOff).toString());
    }
    if (navStackSize > 0) {
      // The extra entry appears only when the screen beneath on the stack is the main menu, 22 or
      // its re-entry 60.
      int screenBelow = navStack[(navStackSize - 1)] & 0xFFFF;
      if ((screenBelow == 22) || (screenBelow == 60)) {
        menuItemList.addElement(keyCustom);
      }
    }
    return toStringArray(menuItemList);
  }

  private static void clearNavStack() {
    navStackSize = 0;
    // The slots are zeroed as well, so nothing is left to pop after a reset.
    for (int i = 0; i < navStack.length; i++) {
      navStack[i] = 0;
    }
  }

  /**
   * Must run after the screen size is set and demoMode is known: menuTop uses screenHeight and the
   * play label depends on demoMode.
   */
  public static void loadStrings() {
    int[] resourceIds = readIntArray(621281777);
    readIntArray(621281774);
    loadTotal = 23;
    loadedCount = 0;
    readResources(resourceIds);
    logoSprite = new Sprite(readCompositeResource(570557065));
    logoHeight = logoSprite.getFrameHeight();
    splashFrames = new Sprite[1];
    splashFrames[0] = logoSprite;
    // >> binds looser than -, so this is logo + (height - logo) / 2; height 320 and logo 40
    // give 40 + 140 = 180.
    menuTop = (logoHeight + (screenHeight - logoHeight >> 1));
    loadedCount += splashFrames.length;
    defaultPlayerName = readString(570360406);
    if (demoMode != 0) {
      keyMenuPlay = readString(570360428);
    } else {
      keyMenuPlay = readString(570360449);
    }
    keyOptions = readString(570360317);
    keyHelp = readString(570360440);
    keyBack = readString(570360309);
    keyMore = readString(570360313);
    labelOptions = readString(570360367);
    labelPrompt = readString(570360355);
    keyYes = readString(570360191);
    keyNo = firstOptionalItem = readString(570360192);
    keyExit = secondOptionalItem = readString(570360193);
    labelResume = readString(570360403);
    keyQuit = readString(570360320);
    labelHelpText = readString(570360415);
    exitConfirmText = readString(570360349);
    quitConfirmText = readString(570360352);
    labelSoundToggle = readString(570360329);
    labelVibrateToggle = readString(570360438);
    keyCustom = readString(570360453);
    keyLevelA = readString(570360342);
    keyLevelB = readString(570360385);
    keyLevelC = readString(570360344);
    labelOn = readString(570360330);
    labelOff = readString(570360319);
    labelStartPrompt = readString(570360398);
    readString(570360365);
    labelLevelUp = readString(570360331);
    labelGameOver = readString(570360379);
    labelMainMenu = readString(570360363);
    levelPrefix = readString(570360343).toCharArray();
    scorePrefix = readString(570360462).toCharArray();
    noScoreChars = readString(570360422).toCharArray();
    readString(570360326).toCharArray();
    readString(570360350).toCharArray();
    readString(570360335).toCharArray();
    level8HintTitle = readString(570360358);
    streakChars = readString(570360366).toCharArray();
    promptChars = readString(570360409).toCharArray();
    comboChars = readString(570360354).toCharArray();
    readString(570360328).toCharArray();
    footerChars = readString(570360377).toCharArray();
    readString(570360372).toCharArray();
    level4HintTitle = readString(570360411);
    labelYes = readString(570360322);
    hint4 = readString(570360394);
    introHintBody = readString(570360444);
    hint3 = readString(570360334);
    hint6 = readString(570360402);
    wallHintBody = readString(570360371);
    level4HintBody = readString(570360390);
    hint5 = readString(570360314);
    level8HintBody = readString(570360360);
    labelWarning = readString(570360419);
    readString(570360418);
    hint4Title = readString(570360307);
    introHintTitle = readString(570360353);
    hint3Title = readString(570360380);
    hint6Title = readString(570360404);
    labelNo = readString(570360337);
    wallHintTitle = readString(570360400);
    hint5Title = readString(570360405);
    levelLabel = readString(570360430);
    bonusLabel = readString(570360413);
    timeLabel = readString(570360460);
    bestTimeLabel = readString(570360378);
    countLabel = readString(570360397);
    scoreLabel = readString(570360461);
    totalLabel = readString(570360459);
    readString(570360382);
  }

  /**
   * midlet must be set first. The variance is read before setScreenSize so it is applied to the
   * first size.
   */
  public static GameCanvas createCanvas() {
    canvas = new GameCanvas();

    display = Display.getDisplay(midlet);

    // A non-numeric value throws NumberFormatException; a missing value counts as 0.
    varianceOffset = Integer.parseInt(midlet.getConfig("Glu-Canvas-Variance", "0"));


    setScreenSize(canvas.getWidth(), canvas.getHeight());

    return canvas;
  }

  /**
   * The record holds the vibrate flag, then the scores only outside demo mode, so demo runs save
   * no scores.
   */
  private static void saveSettings() {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeBoolean(vibrateOn);
      if (demoMode == 0) {
        saveScores(out);
      }
      // pad the record to a fixed 512 bytes
      for (int i = 512 - buffer.size(); i-- > 0; ) {
        buffer.write(0);
      }
      buffer.close();
      writeRecord(0, 1, buffer.toByteArray());
    } catch (IOException e) {
      e.printStackTrace();
      // A write failure becomes an unchecked exception, so callers such as leaving screen 27 do
      // not have to catch it.
      throw new RuntimeException("Control:  Could not save settings");
    }
  }

  public static void setScreenSize(int width, int height) {
    // The variance changes only the height; a negative value shrinks the usable area.
    height += varianceOffset;
    screenWidth = width;
    screenHeight = height;
  }
    private static
    Offset[] actorSlots;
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
    int blinkCount;
    private static
    String[] languageNames;
    private static
    int loadPercent;
    private static
    int menuWidth;
    private static
    int cursorBlink;
    public static
    Sprite backgroundImage;
    public static
    Sprite overlayImage;
    private static
    boolean introHintShown;
    private static
    boolean wallHintShown;
    private static
    boolean level4HintShown;
    private static
    boolean level8HintShown;
    private static
    boolean gamePaused;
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
    boolean confirmed;
    private static
    int blinkTimer;
    private static
    Sprite loadingImage;
    private static
    boolean hidden;
    private static
    boolean gameUpdated;
    private static
    Point aimDirection = new Point();
    private static
    int aimDistance;
    private static
    Point popupPoint = new Point();
    private static
    int spawnedCount;
    private static
    int unitsActive;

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
                        frameKeys = keyPressed;
                        keyPressed = 0;
                        int elapsed = (int) delta;
                        // suspendedTime only grows while suspended; screens 100 and 60 to 62 wait
                        // for suspended to clear before going back to resumeScreen.
                        if (assetsLoading) {
                            animTimer += elapsed;
                        }
                        boolean anyKey = frameKeys != 0;
                        int previousMenuType = dialogType;
                        boolean backPressed = isKeyLatched(8388608);
                        boolean selectPressed = isKeyLatched(16777216);
                        int newScreen = 0;
                        splashX = splashRestX;
                        splashY = splashRestY;
                        // Screens numbered 100 and up are in-game screens; all lower numbers are
                        // menus and boot screens.
                        if (screenState >= 100) {
                            // in-game screens
                            if (blinkCount > 0 && !assetsLoading && (blinkTimer += elapsed) > 500) {
                                blinkTimer -= 500;
                                blinkCount--;
                            }
                            // The simulation step is capped at 200 ms, so one slow frame moves
                            // shots and actors at most 200 ms worth.
                            int step = Math.min(200, elapsed);
                            boolean pausePressed = isKeyLatched(2097152);
                            int requestedScreen = 0;
                            // Screen 101 is the running game. The pause key or gamePaused leads to
                            // screen 32 through leaveMenu. A pending hint (hintTitle set) leads to
                            // screen 57. Only when neither applies is a simulation frame run.
                            switch (screenState) {
                                case 100:
                                    if (!assetsLoading) {
                                        requestedScreen = screenAfterLoad;
                                    }
                                    break;
                                case 101:
                                    if (!pausePressed && !gamePaused) {
                                        if (!pausePressed && pendingTitle == null) {
                                            pendingEvent.elapsed = step;
                                            // seconds is the step in fixed point with 1024 as one
                                            // second. For example, a 50 ms step gives
                                            // 50*1024/1000, about 51.
                                            pendingEvent.seconds = divFixed(step << 10, 1000 << 10);
                                            pendingEvent.queueIndex = 0;
                                            pendingEvent.target = null;
                                            Event event = pendingEvent;
                                            pendingSound = -1;
                                            // States 0, 1, 2 and 4 skip movement and collision,
                                            // and run only the state machine below.
                                            if (gameState != 0 && gameState != 1 && gameState != 2 && gameState != 4) {
                                                /////////////////////////////// level processing ///////////////////////////////
                                                event.seconds = divFixed(event.elapsed << 10, 1000 << 10);
                                                fireTimer += event.elapsed;
                                                int turnLeft = 0;
                                                int turnRight = 0;
                                                int oldAngle = aimAngle;
                                                if (isKeyLatched(1048576) || isKeyLatched(524288) || isKeyLatched(131072)) {
                                                    handleShortcutKeys();
                                                }
                                                if (isKeyLatched(64) || isKeyHeld(64)) {
                                                    // The cannon turns at 60 degrees per second. For
                                                    // example, with seconds 51, mulFixed(61440, 51) is
                                                    // 3060, just under 3 degrees for this frame.
                                                    turnLeft = -mulFixed(60 << 10, event.seconds);
                                                }
                                                if (isKeyLatched(32) || isKeyHeld(32)) {
                                                    turnRight = mulFixed(60 << 10, event.seconds);
                                                }
                                                // This key turns the cannon by exactly 180 degrees
                                                // (184320) and replaces any turn from the other
                                                // keys.
                                                if (isKeyLatched(128)) {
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
                                                if (isKeyLatched(256) && !isListEmpty(ammoQueue)
                                                        && (second = (first = ammoQueue.prev).prev) != first && second != ammoQueue) {
                                                    removeLink(first);
                                                    removeLink(second);
                                                    insertBefore(ammoQueue, first);
                                                    insertBefore(ammoQueue, second);
                                                }
                                                // newAngle can go below 0 or past 360 degrees by at
                                                // most one turn's worth, so the single wrap below is
                                                // enough.
                                                int newAngle = oldAngle + (turnLeft + turnRight);
                                                // fireTimer is reset on every fire press past the
                                                // mode's delay, even when no shot is launched.
                                                // Firing is never possible in mode 2, and needs the
                                                // tail shot's hp to be 0 or less.
                                                if (isKeyLatched(16) && fireTimer > cannonModeTable[cannonMode][3]) {
                                                    fireTimer = 0;
                                                    Link queue;
                                                    Link shotLink;
                                                    if (cannonMode != 2 && !isListEmpty(queue = ammoQueue)
                                                            && (shotLink = queue.prev).owner.countdown <= 0) {
                                                        removeLink(shotLink);
                                                        Actor shotActor = shotLink.owner;
                                                        int speed = cannonModeTable[cannonMode][2];
                                                        aimDirection.setAngle(cursorY);
                                                        aimDirection.x = mulFixed(aimDirection.x, aimDistance);
                                                        aimDirection.y = mulFixed(aimDirection.y, aimDistance);
                                                        // The shot starts aimDistance away from the cannon
                                                        // along aimAngle.
                                                        int startX = cannonX + aimDirection.x;
                                                        int startY = cannonY + aimDirection.y;
                                                        int angle = cursorY;
                                                        // id is saved before the set* calls and
                                                        // written back after them, so the shot
                                                        // keeps its color whatever those calls do.
                                                        int id = shotActor.color;
                                                        setPowerUp(shotActor, 7, shotActor.bonusType);
                                                        setState(shotActor, 8);
                                                        setPowerUpTimer(shotActor, 2);
                                                        shotActor.moving = true;
                                                        shotActor.color = id;
                                                        shotActor.radius = ballRadius;
                                                        shotActor.countdown = 0;
                                                        shotActor.segment = -6;
                                                        shotActor.heading = angle;
                                                        shotActor.travel = 0;
                                                        shotActor.bounces = 0;
                                                        shotActor.countdown = 0;
                                                        shotActor.settled = false;
                                                        setPosition(shotActor, startX, startY);
                                                        shotActor.speed = speed;
                                                        shotActor.heading = angle;
                                                        // All four neighbour slots are cleared to -1 for a
                                                        // newly launched shot.
                                                        for (int k = 0; k < 4; k++) {
                                                            shotActor.tiles[k] = -1;
                                                        }
                                                        insertBefore(shotRing, shotActor.link);
                                                        // After every launch a new delay is drawn before the
                                                        // next refill.
                                                        ammoCountdown = ammoDelay();
                                                    }
                                                }
                                                if (newAngle != aimAngle) {
                                                    if (newAngle < 0) {
                                                        newAngle += 368640;
                                                    } else if (newAngle >= 368640) {
                                                        newAngle -= 368640;
                                                    }
                                                    aimAngle = newAngle;
                                                    cursorY = newAngle;
                                                }
                                                int queued = 0;
                                                // During each stepEntity call,
                                                // event.queueIndex holds that actor's 1-based
                                                // position in the queue. It is 0 again once the
                                                // walk ends, and the count becomes ammoCount.
                                                for (Link link = ammoQueue.prev; link != null && link != ammoQueue; link = stepEntity(link.owner, event)) {
                                                    event.queueIndex = queued + 1;
                                                    queued++;
                                                }
                                                ammoCount = queued;
                                                event.queueIndex = 0;
                                                // The queue is refilled one shot at a time while it
                                                // holds fewer than 3. A new delay is drawn after
                                                // every attempt, even when no shot is spawned.
                                                if (ammoCount < 3) {
                                                    if (ammoCountdown > 0) {
                                                        ammoCountdown -= event.elapsed;
                                                    } else {
                                                        // Spawning is never done in mode 2. Otherwise it
                                                        // needs spawnsLeft above 0, or remainingCount() at
                                                        // 0.
                                                        if (cannonMode != 2 && (chainBallCount > 0 || countActiveTracks() == 0)) {
                                                            spawnAmmo(cannonModeTable[cannonMode][0]);
                                                            spawnedCount++;
                                                        }
                                                        ammoCountdown = ammoDelay();
                                                    }
                                                }
                                                stepRing(spareRing, event);
                                                stepRing(shotRing, event);
                                                for (int k = 0; k < 2; k++) {
                                                    if (tracks[k].active) {
                                                        Unit unit = tracks[k];
                                                        switch (unit.type) {
                                                            case 31:
                                                                updateTrack(event, unit);
                                                                break;
                                                            default:
                                                                updateTrack(event, unit);
                                                                break;
                                                        }
                                                    }
                                                }
                                                // An effect with a negative age is waiting to
                                                // start and does not move. Past 1500 ms it is reset.
                                                // Its position is origin plus one frame's movement;
                                                // the origin is moved forward at the end of the
                                                // frame.
                                                for (int k = 0; k < popups.length; k++) {
                                                    if (popups[k].cell.visible) {
                                                        ScreenState effect = popups[k];
                                                        effect.age += event.elapsed;
                                                        if (effect.age >= 0) {
                                                            if (effect.age > 1500) {
                                                                effect.reset();
                                                            } else {
                                                                Body body = effect.cell;
                                                                int seconds = event.seconds;
                                                                effectDirection.setAngle(body.heading);
                                                                effectDirection.x = mulFixed(effectDirection.x, body.speed);
                                                                effectDirection.y = mulFixed(effectDirection.y, body.speed);
                                                                body.x = body.originX + mulFixed(effectDirection.x, seconds);
                                                                body.y = body.originY + mulFixed(effectDirection.y, seconds);
                                                            }
                                                        }
                                                    }
                                                }
                                                // shots against walls and against the units' actors
                                                Link nextShot;
                                                // nextShot is read before the body runs, so handling
                                                // a shot can unlink it without breaking the walk.
                                                for (Link shot = shotRing.next; shot != shotRing; shot = nextShot) {
                                                    nextShot = shot.next;
                                                    boolean hitWall = false;
                                                    int nearest = 0;
                                                    // Only the six wall slots are scanned, and inactive
                                                    // ones are skipped. The shot's movement is the
                                                    // segment from its previous to its current position.
                                                    for (int wallIndex = 0; wallIndex < 6; wallIndex++) {
                                                        if (walls[wallIndex].active) {
                                                            copyPrevPosition(shot.owner, segmentStart);
                                                            copyCurrentPosition(shot.owner, segmentEnd);
                                                            Point[] wallPoints = {walls[wallIndex].start, walls[wallIndex].end};
                                                            boolean found = false;
                                                            moveSegment[0] = segmentStart;
                                                            moveSegment[1] = segmentEnd;
                                                            expandBounds(moveSegment, 2, moveMin, moveMax);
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
                                                                    expandBounds(wallSegment, 2, wallMin, wallMax);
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
                                                                    subVec(wallVector, wallEnd, wallStart);
                                                                    subVec(moveVector, segmentEnd, segmentStart);
                                                                    int denominator;
                                                                    // This is the 2D cross product of the two direction
                                                                    // vectors. A zero value means the segments are
                                                                    // parallel, and that is treated as no crossing.
                                                                    if ((denominator = mulFixed(wallVector.x, moveVector.y) - mulFixed(wallVector.y, moveVector.x))
                                                                            != 0) {
                                                                        subVec(offsetVector, segmentStart, wallStart);
                                                                        int wallT = divFixed(mulFixed(offsetVector.x, moveVector.y)
                                                                                - mulFixed(offsetVector.y, moveVector.x), denominator);
                                                                        int moveT = divFixed(mulFixed(offsetVector.x, wallVector.y)
                                                                                - mulFixed(offsetVector.y, wallVector.x), denominator);
                                                                        // wallT and moveT are the fractions along the wall
                                                                        // and along the movement, with 1024 as 1.0. A
                                                                        // crossing needs both to lie in 0..1024, endpoints
                                                                        // included.
                                                                        if (wallT >= 0 && wallT <= 1024 && moveT >= 0 && moveT <= 1024) {
                                                                            crosses = true;
                                                                            if (intersection != null) {
                                                                                intersection.x = wallStart.x + mulFixed(wallT, wallEnd.x - wallStart.x);
                                                                                intersection.y = wallStart.y + mulFixed(wallT, wallEnd.y - wallStart.y);
                                                                            }
                                                                        }
                                                                    }
                                                                    if (!crosses) {
                                                                        attempt++;
                                                                        continue;
                                                                    }
                                                                    subVec(intersectionOffset, intersection, segmentStart);
                                                                    contactPoint.x = intersection.x;
                                                                    contactPoint.y = intersection.y;
                                                                    subVec(wallDirection, wallPoints[1], wallPoints[0]);
                                                                    int wallLength;
                                                                    // A zero-length wall yields no normal, so found
                                                                    // stays false and the wall is ignored.
                                                                    if ((wallLength = sqrt(lengthSquared(wallDirection)) << 5) != 0) {
                                                                        contactNormal.x = divFixed(wallDirection.y, wallLength);
                                                                        contactNormal.y = divFixed(wallDirection.x, wallLength);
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
                                                                        copyPrevPosition(shot.owner, actorOrigin);
                                                                        subVec(contactDelta, contactPoint, actorOrigin);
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
                                                                    copyPrevPosition(shot.owner, actorOrigin);
                                                                    subVec(contactDelta, contactPoint, actorOrigin);
                                                                    nearest = lengthSquared(contactDelta);
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (hitWall) {
                                                        clampVector(hitNormal);
                                                        Actor bouncing = shot.owner;
                                                        Point point = hitPoint;
                                                        Point normal = hitNormal;
                                                        // A shot with a bonusType is handed to
                                                        // discardShot instead of bouncing.
                                                        if (bouncing.bonusType != -1) {
                                                            discardShot(bouncing);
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
                                                                        wallAngle = 92160 - (asin(normal.x) << 10);
                                                                    } else {
                                                                        wallAngle = asin(normal.y) << 10;
                                                                    }
                                                                } else if (normal.y < 0) {
                                                                    if (normal.x < -normal.y) {
                                                                        wallAngle = (asin(normal.x) << 10) + 276480;
                                                                    } else {
                                                                        wallAngle = 368640 - (asin(-normal.y) << 10);
                                                                    }
                                                                } else if (normal.y == 0) {
                                                                    wallAngle = 0;
                                                                }
                                                            } else if (normal.x < 0) {
                                                                if (normal.y > 0) {
                                                                    if (-normal.x < normal.y) {
                                                                        wallAngle = (asin(-normal.x) << 10) + 92160;
                                                                    } else {
                                                                        wallAngle = 184320 - (asin(normal.y) << 10);
                                                                    }
                                                                } else if (normal.y < 0) {
                                                                    if (normal.x > normal.y) {
                                                                        wallAngle = 276480 - (asin(-normal.x) << 10);
                                                                    } else {
                                                                        wallAngle = (asin(-normal.y) << 10) + 184320;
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
                                                            int reverse = wrapAngle(bouncing.heading - 184320);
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
                                                            bouncing.heading = wrapAngle(reflected);
                                                            bouncing.prevX = point.x;
                                                            bouncing.prevY = point.y;
                                                            bouncing.posX = point.x;
                                                            bouncing.posY = point.y;
                                                            applyMovement(bouncing, event.seconds);
                                                            bouncing.bounces++;
                                                        }
                                                    }
                                                    // Only shots still flagged as moving after the wall
                                                    // pass are tested against unit actors.
                                                    if (shot.owner.moving) {
                                                        Link bestLink = null;
                                                        Unit bestUnit = null;
                                                        int hits = 0;
                                                        int bestTime = event.elapsed;
                                                        // The scan stops at the first inactive unit, so unit
                                                        // 1 is only tested while unit 0 is active.
                                                        for (int unitIndex = 0; unitIndex < 2 && tracks[unitIndex].active; unitIndex++) {
                                                            event.target = tracks[unitIndex];
                                                            if (event.target.type != 31) {
                                                                int lastSegment = event.target.nodeCount - 1;
                                                                Link actors = event.target.node;
                                                                Link nextNode;
                                                                for (Link node = actors.next; node != actors; node = nextNode) {
                                                                    nextNode = node.next;
                                                                    // Actors of kind 14, and actors already on or past
                                                                    // the unit's last segment, are never tested for
                                                                    // contact.
                                                                    if (14 != node.owner.state && node.owner.segment < lastSegment) {
                                                                        Actor mover = shot.owner;
                                                                        Actor other = node.owner;
                                                                        int time = event.elapsed;
                                                                        int[] moverFrom = {mover.prevX, mover.prevY};
                                                                        int[] moverTo = {mover.posX, mover.posY};
                                                                        int[] otherFrom = {other.prevX, other.prevY};
                                                                        int[] otherTo = {other.posX, other.posY};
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
                                                                                bestUnit = tracks[unitIndex];
                                                                                bestTime = contactTime;
                                                                            } else if (contactTime < bestTime) {
                                                                                bestLink = node;
                                                                                bestUnit = tracks[unitIndex];
                                                                                bestTime = contactTime;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        event.target = null;
                                                        if (bestLink != null) {
                                                            Actor struck = bestLink.owner;
                                                            Actor shooter = shot.owner;
                                                            // Struck actors of kinds 0, 1, 2, 7 and 11 absorb
                                                            // the contact with no effect. Every other kind goes
                                                            // to attachShot with the earliest contact time.
                                                            switch (struck.state) {
                                                                case 0:
                                                                case 1:
                                                                case 2:
                                                                case 7:
                                                                case 11:
                                                                    break;
                                                                default:
                                                                    if (shooter.bonusType == -1) {
                                                                        attachShot(shooter, struck, bestUnit, event, bestTime);
                                                                        break;
                                                                    }
                                                                    System.out.println("ERROR probably shouldn't get here");
                                                                    attachShot(shooter, struck, bestUnit, event, bestTime);
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                }
                                                // In mode 1, once cannonModeTimer reaches 0 or less,
                                                // setCannonMode(0) is called on every frame until
                                                // something changes the mode or the counter.
                                                if (cannonMode == 1) {
                                                    if (cannonModeTimer <= 0) {
                                                        setCannonMode(0);
                                                    } else {
                                                        cannonModeTimer -= event.elapsed;
                                                    }
                                                }
                                                // The finish pass runs for the ammo queue, then each
                                                // unit's actors, then effects and shots, with
                                                // event.target set to the unit being finished.
                                                updateRing(ammoQueue, event);
                                                for (int k = 0; k < 2; k++) {
                                                    Unit unit = tracks[k];
                                                    switch (unit.type) {
                                                        case 31:
                                                            event.target = unit;
                                                            updateRing(unit.node, event);
                                                            break;
                                                        default:
                                                            // For non-31 units the break below leaves the switch
                                                            // and reaches the event.target reset. Inactive units,
                                                            // or units without nodes, take the continue and skip
                                                            // it.
                                                            if (unit.active && unit.pathNodes != null) {
                                                                // While holdTimer is positive, progress is pinned to
                                                                // 1024 both before and after the finish pass, so
                                                                // that pass cannot leave it lower.
                                                                if (unit.holdTimer > 0) {
                                                                    unit.progress = 1024;
                                                                }
                                                                // modeTimer -1 means no effect.
                                                                // Otherwise it counts down and is
                                                                // clamped at 0. mode is cleared on
                                                                // the first frame that finds it at
                                                                // 0, one frame after it ran out.
                                                                if (unit.modeTimer != -1) {
                                                                    if (unit.modeTimer == 0) {
                                                                        unit.mode = 0;
                                                                    } else {
                                                                        unit.modeTimer -= event.elapsed;
                                                                        if (unit.modeTimer < 0) {
                                                                            unit.modeTimer = 0;
                                                                        }
                                                                    }
                                                                }
                                                                unitsActive = 1;
                                                                event.target = unit;
                                                                updateRing(unit.node, event);
                                                                if (unit.holdTimer > 0) {
                                                                    unit.progress = 1024;
                                                                }
                                                                // The schedule only advances while spawnInfo has
                                                                // spawns left. Mode 1 is due once its value falls
                                                                // below score, and mode 2 once it falls below its
                                                                // target. Any other mode is never due.
                                                                if (unit.info != null && unit.info.useTimeline > 0) {
                                                                    unit.timeline.addElapsed(event.elapsed);
                                                                    boolean due;
                                                                    switch (unit.timeline.getAdvanceRule()) {
                                                                        case 1:
                                                                            due = unit.timeline.getThreshold() < score;
                                                                            break;
                                                                        case 2:
                                                                            due = unit.timeline.getThreshold() < unit.timeline.elapsed;
                                                                            break;
                                                                        default:
                                                                            due = false;
                                                                            break;
                                                                    }
                                                                    if (due) {
                                                                        LevelData data = spawnConfigs[unit.timeline.advance()];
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
                                                                        controller.budget -= event.elapsed;
                                                                        if (controller.shouldSpawn(event.target)) {
                                                                            controller.spawnNext(event.target, 1);
                                                                        }
                                                                        controller.handleEvent(event);
                                                                        break;
                                                                    // Until progress first exceeds controller.getLimit(),
                                                                    // the controller acts with 1. After that it acts
                                                                    // with 0. Once progress reaches 0, it switches to
                                                                    // acting with 2 until progress climbs back over 60%
                                                                    // of range.
                                                                    case 2: {
                                                                        Unit current = event.target;
                                                                        if (controller.shouldSpawn(current)) {
                                                                            if (current.passedBound) {
                                                                                if (current.lowProgress) {
                                                                                    // 614 is 0.6 in the 1024 scale, so this is 60% of
                                                                                    // range. For example, range 1024 gives 614.
                                                                                    if (current.progress > mulFixed(current.controller.getLimit(), 614)) {
                                                                                        current.lowProgress = false;
                                                                                        controller.spawnNext(current, 0);
                                                                                    } else {
                                                                                        controller.spawnNext(current, 2);
                                                                                    }
                                                                                } else {
                                                                                    controller.spawnNext(current, 0);
                                                                                    // mulFixed(progress, 100 << 10) equals progress*100,
                                                                                    // so this is below 10 only when progress is 0 or
                                                                                    // less.
                                                                                    if (mulFixed(current.progress, 100 << 10) < 10) {
                                                                                        current.lowProgress = true;
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                controller.spawnNext(current, 1);
                                                                            }
                                                                        }
                                                                        if (current.progress > controller.config.bound) {
                                                                            current.passedBound = true;
                                                                        }
                                                                        controller.handleEvent(event);
                                                                        break;
                                                                    }
                                                                    case 3:
                                                                        break;
                                                                    default:
                                                                        controller.budget -= event.elapsed;
                                                                        if (controller.shouldSpawn(event.target)) {
                                                                            controller.spawnNext(event.target, 0);
                                                                        }
                                                                        controller.handleEvent(event);
                                                                        break;
                                                                }
                                                                // stage reached by the unit's progress
                                                                int progress = unit.progress;
                                                                int stage = 0;
                                                                if (activeCurve != null) {
                                                                    // values holds pairs of threshold and chance, read
                                                                    // at even and odd indices, with at least 15 entries
                                                                    // since index 14 is read. A pair whose next
                                                                    // threshold is lower marks the last bracket. The
                                                                    // last bracket covers progress from its threshold up
                                                                    // to just below 1024.
                                                                    if (progress >= activeCurve.colors[0]) {
                                                                        for (int bracket = 0; bracket < 14; bracket += 2) {
                                                                            if (activeCurve.colors[bracket] > activeCurve.colors[bracket + 2]) {
                                                                                if (activeCurve.colors[bracket] <= progress && progress < 1024) {
                                                                                    stage = bracket;
                                                                                }
                                                                                break;
                                                                            }
                                                                            if (activeCurve.colors[bracket] <= progress && progress < activeCurve.colors[bracket + 2]) {
                                                                                stage = bracket + 1;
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
                                                                    if (activeCurve != null) {
                                                                        int chance = 0;
                                                                        for (int bracket = 0; bracket < 14; bracket += 2) {
                                                                            if (activeCurve.colors[bracket] > activeCurve.colors[bracket + 2]) {
                                                                                if (activeCurve.colors[bracket] <= currentProgress && currentProgress < 1024) {
                                                                                    chance = activeCurve.colors[bracket + 1];
                                                                                }
                                                                                break;
                                                                            }
                                                                            if (activeCurve.colors[bracket] <= currentProgress
                                                                                    && currentProgress < activeCurve.colors[bracket + 2]) {
                                                                                chance = activeCurve.colors[bracket + 1];
                                                                                break;
                                                                            }
                                                                        }
                                                                        // chance is compared with randomInt(0, 1024), so it
                                                                        // is on a 1024 scale. For example, chance 512 means
                                                                        // a warning about half the times the stage rises.
                                                                        if (randomRange(0, 1024) < chance) {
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
                                                    event.target = null;
                                                }
                                                updateRing(spareRing, event);
                                                updateRing(shotRing, event);
                                                // Time does not accumulate in states 8 and 12.
                                                if (12 != gameState && 8 != gameState) {
                                                    levelElapsed += event.seconds;
                                                }
                                                // Every nextBonusDelay interval, at most one award
                                                // is added. No award is possible while bonusConfig
                                                // is null.
                                                if (bonusCountdown <= 0) {
                                                    int awarded = pendingPowerUps;
                                                    boolean award = false;
                                                    if (activeInterval != null) {
                                                        award = randomRange(0, 1024) < activeInterval.bonusChance;
                                                    }
                                                    pendingPowerUps = awarded + (award ? 1 : 0);
                                                    bonusCountdown = randomBonusDelay();
                                                } else {
                                                    bonusCountdown -= event.elapsed;
                                                }
                                                // Once timerRemaining reaches 0 or less,
                                                // onTimerExpired is called on every frame for as
                                                // long as timerActive stays set.
                                                if (randomPopActive) {
                                                    if (randomPopTimer > 0) {
                                                        randomPopTimer -= event.elapsed;
                                                    } else {
                                                        stopRandomPop();
                                                    }
                                                    if (randomPopCooldown > 0) {
                                                        randomPopCooldown -= event.elapsed;
                                                    }
                                                }
                                                // The clear completes as soon as every active unit
                                                // has progress 0, and only that path calls
                                                // setClearState(0). Otherwise it completes when
                                                // clearDelay runs out. Both paths repeat on each
                                                // frame while clearPending stays set.
                                                if (reverseActive) {
                                                    boolean allStopped = true;
                                                    for (int k = 0; k < tracks.length; k++) {
                                                        if (tracks[k].active && tracks[k].progress > 0) {
                                                            allStopped = false;
                                                            break;
                                                        }
                                                    }
                                                    if (allStopped) {
                                                        setActiveTracksMode(0);
                                                        stopReverse();
                                                    } else if (reverseTimer > 0) {
                                                        reverseTimer -= event.elapsed;
                                                    } else {
                                                        stopReverse();
                                                    }
                                                }
                                                // barBlinkTime stops counting once it reaches 2000 ms;
                                                // it may end a little above that.
                                                if (barBlinkTime < 2000) {
                                                    barBlinkTime += event.elapsed;
                                                }
                                                if (12 != gameState && 8 != gameState) {
                                                    levelTime += event.seconds;
                                                }
                                                // drop effects that left the screen
                                                for (int k = 0; k < popups.length; k++) {
                                                    ScreenState effect;
                                                    if (popups[k].cell.visible && (effect = popups[k]).age >= 0) {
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
                                                    resetState(true);
                                                    setGameState(4);
                                                    break;
                                                case 4: {
                                                    hints: {
                                                        // No hints appear in difficulty 3. The intro hint
                                                        // comes first and alone. The wall hint shows once
                                                        // when any wall is active, and that frame shows no
                                                        // other hint. The level 4 and level 8 hints show for
                                                        // levelIndex 3 and 7.
                                                        if (3 != difficulty) {
                                                            if (!introHintShown) {
                                                                introHintShown = true;
                                                                pendingTitle = introHintTitle;
                                                                currentHint = introHintBody;
                                                                pendingImage = null;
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
                                                                        pendingTitle = wallHintTitle;
                                                                        currentHint = wallHintBody;
                                                                        pendingImage = null;
                                                                        break hints;
                                                                    }
                                                                }
                                                                if (!level4HintShown && levelIndex == 3) {
                                                                    level4HintShown = true;
                                                                    pendingTitle = level4HintTitle;
                                                                    currentHint = level4HintBody;
                                                                    pendingImage = null;
                                                                } else if (!level8HintShown && levelIndex == 7) {
                                                                    level8HintShown = true;
                                                                    pendingTitle = level8HintTitle;
                                                                    currentHint = level8HintBody;
                                                                    pendingImage = null;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (stateTimer <= 0) {
                                                        if (0 == countActiveTracks()) {
                                                            setGameState(6);
                                                            break;
                                                        }
                                                        setGameState(5);
                                                        break;
                                                    }
                                                    stateTimer -= event.elapsed;
                                                    break;
                                                }
                                                case 5:
                                                    break;
                                                case 7:
                                                    // stateTimer only wraps every 200 ms while
                                                    // scoringUnit is below 5. The move on to state 8, or
                                                    // to 12 in difficulty 3, waits for the transition to
                                                    // finish.
                                                    if (scoringUnit < 5 && (stateTimer += event.elapsed) >= 200) {
                                                        stateTimer = 0;
                                                    }
                                                    if (allTracksDone()) {
                                                        if (difficulty != 3) {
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
                                                    int rate = ballWidth << 10;
                                                    if (stateTimer <= 0) {
                                                        // divFixed(200 << 10, 100 << 10) is 2.0
                                                        // (2048), so each step advances twice the
                                                        // scoring rate. For example, ballWidth 5
                                                        // gives 10240, and step 3 adds
                                                        // mulFixed(10240, 3072) = 30720.
                                                        int scaledRate = mulFixed(rate, divFixed(200 << 10, 100 << 10));
                                                        while (scoringUnit < 2 && (!tracks[scoringUnit].active || tracks[scoringUnit].type == 31)) {
                                                            scoringUnit++;
                                                        }
                                                        if (scoringUnit < 2 && tracks[scoringUnit].active && tracks[scoringUnit].type != 31) {
                                                            int progress = tracks[scoringUnit].progress;
                                                            int position;
                                                            if ((position = lerpFixed(0, trackLength(tracks[scoringUnit]), progress)
                                                                    + mulFixed(scaledRate, payoutStep << 10)) < trackLength(tracks[scoringUnit])) {
                                                                Point popup = popupPoint;
                                                                Unit unit = tracks[scoringUnit];
                                                                // coarse is the position in node distance units,
                                                                // 1/64 of a position unit, cast to short for
                                                                // comparison with Quad.distance.
                                                                short coarse = (short) (position >> 6);
                                                                Quad[] nodes = unit.pathNodes;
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
                                                                            if (unit.pathNodes[index].distance > coarse) {
                                                                                index--;
                                                                            } else if (unit.pathNodes[index].distance < coarse) {
                                                                                index++;
                                                                            }
                                                                            int base = unit.pathNodes[index].distance << 6;
                                                                            segmentIndex = index;
                                                                            segmentOffset = position - base;
                                                                        } else if (position < unit.pathNodes[unit.nodeCount - 1].distance << 6) {
                                                                            if (position >= unit.pathNodes[unit.nodeCount - 2].distance << 6) {
                                                                                int segment = unit.nodeCount - 2;
                                                                                int base = unit.pathNodes[segment].distance << 6;
                                                                                segmentIndex = segment;
                                                                                segmentOffset = position - base;
                                                                            } else if (position >= unit.pathNodes[unit.nodeCount - 3].distance << 6) {
                                                                                int segment = unit.nodeCount - 3;
                                                                                int base = unit.pathNodes[segment].distance << 6;
                                                                                segmentIndex = segment;
                                                                                segmentOffset = position - base;
                                                                            } else {
                                                                                segmentIndex = unit.nodeCount - 2;
                                                                                segmentOffset = (short) (unit.pathNodes[unit.nodeCount - 1].distance
                                                                                        - unit.pathNodes[unit.nodeCount - 2].distance) << 6;
                                                                            }
                                                                        } else {
                                                                            segmentIndex = unit.nodeCount - 2;
                                                                            segmentOffset = (short) (unit.pathNodes[unit.nodeCount - 1].distance
                                                                                    - unit.pathNodes[unit.nodeCount - 2].distance) << 6;
                                                                        }
                                                                    } else {
                                                                        segmentIndex = 0;
                                                                        segmentOffset = 0;
                                                                    }
                                                                } else {
                                                                    segmentIndex = unit.nodeCount - 2;
                                                                    segmentOffset = (short) (unit.pathNodes[unit.nodeCount - 1].distance
                                                                            - unit.pathNodes[unit.nodeCount - 2].distance) << 6;
                                                                }
                                                                computePosition(popup, segmentOffset, segmentIndex, unit);
                                                                addLabel(popupPoint.x, popupPoint.y, 30720, 6, popupChars, 0, 25, 0);
                                                                addScore(25);
                                                                payoutStep++;
                                                            } else {
                                                                scoringUnit++;
                                                                payoutStep = 0;
                                                            }
                                                        } else {
                                                            // Results are stored only after every moving effect
                                                            // has stopped. The best score is kept as a maximum.
                                                            // The best time is set on the first clear; in
                                                            // difficulty 3, later clears never change it.
                                                            int moving = 0;
                                                            for (int k = 0; k < popups.length; k++) {
                                                                if (popups[k].cell.visible) {
                                                                    moving++;
                                                                }
                                                            }
                                                            if (moving == 0) {
                                                                levelRecords[levelIndex].bestScore = Math.max(levelRecords[levelIndex].bestScore, score);
                                                                if (levelRecords[levelIndex].bestTime == 0) {
                                                                    levelRecords[levelIndex].bestTime = levelElapsed;
                                                                } else if (difficulty != 3) {
                                                                    levelRecords[levelIndex].bestTime = Math.min(levelRecords[levelIndex].bestTime, levelElapsed);
                                                                }
                                                                saveGameData();
                                                                setGameState(9);
                                                                runScreen(51);
                                                            }
                                                        }
                                                        // The next step comes 100 ms later.
                                                        stateTimer = 100;
                                                        break;
                                                    }
                                                    stateTimer -= event.elapsed;
                                                    break;
                                                }
                                                case 10:
                                                    updateResults();
                                                    if (stateTimer <= 0) {
                                                        setGameState(11);
                                                        break;
                                                    }
                                                    stateTimer -= event.elapsed;
                                                    break;
                                                case 11:
                                                    updateResults();
                                                    if (stateTimer <= 0) {
                                                        setGameState(2);
                                                        break;
                                                    }
                                                    stateTimer -= event.elapsed;
                                                    break;
                                                // The level finishes only after the transition ends.
                                                // Outside difficulty 3 it then goes to screen 36 in
                                                // demo mode, or to screen 56 otherwise.
                                                case 12:
                                                    if (allTracksDone()) {
                                                        finishLevel();
                                                        resetLevelState();
                                                        if (difficulty != 3) {
                                                            setGameState(3);
                                                            if (demoMode != 0) {
                                                                runScreen(36);
                                                                break;
                                                            }
                                                            runScreen(56);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    setGameState(1);
                                                    break;
                                            }
                                            // pendingSound was set to -1 before the frame.
                                            // Whatever the update set is played once here.
                                            frameKeys = 0;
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
                                    pushNavState();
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
                                // While navStack has entries, back always goes to screen 1, before
                                // any per-screen handling.
                                if (navStackSize > 0) {
                                    newScreen = 1;
                                } else if (screenState == 22) {
                                    confirmText = exitConfirmText;
                                    confirmYesScreen = 39;
                                    newScreen = 33;
                                    pushNavState();
                                } else if (screenState == 36) {
                                    newScreen = 60;
                                } else if (screenState == 63) {
                                    newScreen = 60;
                                } else if (screenState == 35) {
                                    newScreen = 39;
                                } else if (screenState == 34) {
                                    newScreen = 39;
                                }
                            }
                            if (selectPressed) {
                                String selected = getSelectedItem();
                                // Menu items are matched by their displayed text, so two items
                                // with the same text would both take the first matching branch.
                                switch (screenState) {
                                    case 22:
                                        if (selected.equals(keyMenuPlay)) {
                                            if (demoMode != 0) {
                                                newScreen = 34;
                                                demoElapsed = 0;
                                                break;
                                            }
                                            newScreen = 62;
                                            break;
                                        }
                                        if (selected.equals(readString(570360388))) {
                                            newScreen = 24;
                                            break;
                                        }
                                        if (selected.equals(keyOptions)) {
                                            newScreen = 27;
                                            break;
                                        }
                                        if (selected.equals(keyHelp)) {
                                            newScreen = 28;
                                            break;
                                        }
                                        if (selected.equals(keyBack)) {
                                            newScreen = 29;
                                            break;
                                        }
                                        if (selected.equals(keyMore)) {
                                            if (upSellMode.equals("2")) {
                                                downloadUrl = upSellUrl;
                                                newScreen = 38;
                                                break;
                                            }
                                            newScreen = 37;
                                            break;
                                        }
                                        if (demoMode == 2 && selected.equals(demoLevelKey)) {
                                            downloadUrl = demoUrl;
                                            newScreen = 38;
                                            break;
                                        }
                                        if (demoMode == 1 && selected.equals(demoLevelKey)) {
                                            newScreen = 63;
                                            break;
                                        }
                                        // On the main menu any unmatched item, such as the exit
                                        // item, opens the exit confirmation, which leads to screen
                                        // 39 on yes.
                                        confirmText = exitConfirmText;
                                        confirmYesScreen = 39;
                                        newScreen = 33;
                                        break;
                                    case 32:
                                        if (selected.equals(keyHelp)) {
                                            newScreen = 28;
                                        } else if (selected.equals(keyOptions)) {
                                            newScreen = 27;
                                        } else if (selected.equals(keyQuit)) {
                                            confirmText = quitConfirmText;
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
                                        if (selected.equals(keyYes)) {
                                            newScreen = 43;
                                            break;
                                        }
                                        if (selected.equals(keyNo)) {
                                            newScreen = 44;
                                            break;
                                        }
                                        if (selected.equals(keyExit)) {
                                            newScreen = 45;
                                        }
                                        break;
                                    // In difficulty 3 a level whose record is not unlocked cannot be
                                    // started.
                                    case 48:
                                        if (difficulty == 3 && levelRecords[levelIndex].status == 0) {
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
                                    pushNavState();
                                }
                                // This second switch runs on every select press, after the first,
                                // and its assignments replace any newScreen set above.
                                switch (screenState) {
                                    case 4:
                                        selectLanguage(languageCodes[selectedIndex]);
                                        loadStrings();
                                        newScreen = 5;
                                        break;
                                    case 24:
                                        newScreen = 60;
                                        break;
                                    case 27:
                                        if (selected.startsWith(labelSoundToggle)) {
                                            toggleOption(0);
                                        } else if (selected.startsWith(labelVibrateToggle)) {
                                            toggleOption(1);
                                        } else if (selected.equals(keyCustom)) {
                                            newScreen = 49;
                                        }
                                        dialogItems = buildSettingsItems();
                                        refreshView();
                                        break;
                                    case 28:
                                        newScreen = 58;
                                        if (selected.equals(keyLevelA)) {
                                            helpTitleId = 570360342;
                                            helpBodyId = 570360416;
                                            break;
                                        }
                                        if (selected.equals(keyLevelB)) {
                                            helpTitleId = 570360385;
                                            helpBodyId = 570360381;
                                            break;
                                        }
                                        if (selected.equals(keyLevelC)) {
                                            helpTitleId = 570360344;
                                            helpBodyId = 570360455;
                                        }
                                        break;
                                    case 33:
                                        // confirmed records whether the yes text was chosen. It is
                                        // tested again on screens 7 and 8.
                                        newScreen = (confirmed = labelYes.equals(getSelectedItem())) ? confirmYesScreen : confirmNoScreen;
                                        break;
                                    case 34:
                                        newScreen = 62;
                                        navStack[navStackSize++] = 65596;
                                        break;
                                    case 35:
                                    case 36:
                                        if (demoMode == 2) {
                                            downloadUrl = demoUrl;
                                            newScreen = 38;
                                        }
                                        break;
                                    case 37:
                                        if (upSellMode.equals("2")) {
                                            downloadUrl = upSellUrl;
                                            newScreen = 38;
                                        }
                                        break;
                                    case 51:
                                        layoutReady = false;
                                        resultShown = true;
                                        newScreen = 61;
                                        break;
                                    case 52:
                                    case 53:
                                    case 54:
                                    case 55:
                                        if (selectPressed) {
                                            layoutReady = false;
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
                            switch (screenState) {
                                case 2:
                                    screenState = 3;
                                    break;
                                case 3: {
                                    try {
                                        DataInputStream stream = openResource(537395698);
                                        // The table resource holds an int count, then that many
                                        // ints, then an unsigned byte language count (at most
                                        // 255), then for each language a UTF code, a UTF name and
                                        // an int. An IOException leaves the arrays partly filled
                                        // or unset.
                                        resourceAliases = new int[stream.readInt()];
                                        for (int k = 0; k < resourceAliases.length; k++) {
                                            resourceAliases[k] = stream.readInt();
                                        }
                                        int languages = stream.readUnsignedByte();
                                        languageCodes = new String[languages];
                                        languageNames = new String[languages];
                                        languageArchives = new int[languages];
                                        for (int k = 0; k < languages; k++) {
                                            languageCodes[k] = stream.readUTF();
                                            languageNames[k] = stream.readUTF();
                                            languageArchives[k] = stream.readInt();
                                        }
                                    } catch (IOException ex) {}
                                    versionString = midlet.getConfig("MIDlet-Version", "0.0.0");
                                    // Key codes come from application properties with defaults -6,
                                    // -7 and 255. A value that is not a number throws
                                    // NumberFormatException, which the outer catch reports before
                                    // ending the loop.
                                    leftSoftKey = Integer.parseInt(midlet.getConfig("Glu-Left-Key-Code", String.valueOf(-6)));
                                    rightSoftKey = Integer.parseInt(midlet.getConfig("Glu-Right-Key-Code", String.valueOf(-7)));
                                    backKeyCode = Integer.parseInt(midlet.getConfig("Glu-Back-Key-Code", String.valueOf(255)));
                                    // A reversed soft key setting swaps the priorities of the +
                                    // and - commands.
                                    if (mirrored = isTrue(midlet.getConfig("Glu-Softkey-Reverse", null))) {
                                        leftPriority = 2;
                                        rightPriority = 1;
                                    } else {
                                        leftPriority = 1;
                                        rightPriority = 2;
                                    }
                                    softkeyIcons = new Sprite(readResource(570556949));
                                    footerIcon = new Sprite(readCompositeResource(570557060));
                                    okLabel = "OK".toCharArray();
                                    leftCommand = new Command("+", 1, leftPriority);
                                    rightCommand = new Command("-", 1, rightPriority);
                                    String demoSetting;
                                    if ((demoSetting = midlet.getConfig("ms-demoMode", null)) == null) {
                                        demoMode = 0;
                                    } else {
                                        // Demo mode 2 needs a demo URL. Without one it falls back
                                        // to mode 1. demoLevels defaults to 5, and demoDuration to
                                        // 0, which means no time limit.
                                        if ((demoMode = Integer.parseInt(demoSetting)) == 2
                                                && (demoUrl = midlet.getConfig("ms-demoUrl", null)) == null) {
                                            demoMode = 1;
                                        }
                                        String levels;
                                        if ((levels = midlet.getConfig("ms-demoLevels", null)) == null) {
                                            levels = "5";
                                        }
                                        demoLevels = Integer.parseInt(levels);
                                        String duration;
                                        if ((duration = midlet.getConfig("ms-demoDuration", null)) == null) {
                                            duration = "0";
                                        }
                                        demoDuration = Integer.parseInt(duration);
                                    }
                                    ignoreNotify = isTrue(midlet.getConfig("Glu-Ignore-Notify", null));
                                    upSellMode = midlet.getConfig("ms-upSell", "0");
                                    upSellUrl = midlet.getConfig("ms-upSellUrl", null);
                                    // Up-sell mode 2 without a URL falls back to mode 0.
                                    if (upSellMode.equals("2") && upSellUrl == null) {
                                        upSellMode = "0";
                                    }
                                    noVibrate = isTrue(midlet.getConfig("Glu-No-Vibration", null));
                                    noSettings = isTrue(midlet.getConfig("Glu-No-Settings", null));
                                    isTrue(midlet.getConfig("Glu-Cheats-Enable", null));
                                    debugStrings = isTrue(midlet.getConfig("Glu-Test-Localisation", null));
                                    String language;
                                    // With no language property, English is used. The value "1"
                                    // selects "multi"; if setLanguage then leaves languageIndex at
                                    // -1, the language choice screen 4 follows.
                                    if ((language = midlet.getConfig("ms-multiLang", null)) == null) {
                                        language = "en";
                                    } else if (language.equals("1")) {
                                        language = "multi";
                                    }
                                    selectLanguage(language);
                                    if (selectedLanguage >= 0) {
                                        loadStrings();
                                    }
                                    setScreenSize(canvas.getWidth(), canvas.getHeight());
                                    boolean settingsLoaded = false;
                                    // Settings record 0 starts with a boolean, followed by
                                    // loadSettings data. A read failure deletes the record and
                                    // throws. The outer catch then reports the error and ends the
                                    // loop, and the next start uses default settings.
                                    if (saveSlotExists(0)) {
                                        try {
                                            byte[] data = readSaveSlot(0, 1);
                                            DataInputStream input;
                                            vibrateOn = (input = new DataInputStream(new ByteArrayInputStream(data)))
                                                    .readBoolean();
                                            loadScores(input);
                                            settingsLoaded = true;
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                            deleteSaveSlot(0);
                                            throw new RuntimeException("Control:  Could not load settings");
                                        }
                                    }
                                    if (!settingsLoaded) {
                                        vibrateOn = false;
                                        resetScores(defaultPlayerName);
                                    }
                                    applySettings(0);
                                    Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                                    font = menuFont;
                                    fontColor = 15906560;
                                    fontHeight = menuFont.getHeight();
                                    menuFont.getBaselinePosition();
                                    if (selectedLanguage == -1) {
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
                                    readResources(readIntArray(621281775));
                                    confirmItems = new String[]{labelNo, labelYes};
                                    loadingImage = new Sprite(readCompositeResource(570557015));
                                    okLabel = readString(570360318).toCharArray();
                                    selectLabel = readString(570360450).toCharArray();
                                    rightLabel = readString(570360345).toCharArray();
                                    cancelLabel = readString(570360446).toCharArray();
                                    continueLabel = readString(570360386).toCharArray();
                                    backLabel = readString(570360421).toCharArray();
                                    exitLabel = readString(570360387).toCharArray();
                                    if (selectedLanguage >= 0) {
                                        initStrings();
                                        initMenus();
                                    }
                                    loadFont(570556964, 587334253);
                                    newScreen = 6;
                                    break;
                                }
                                // A yes on the confirmation leading here clears settingsFlag.
                                // confirmedAtStart keeps the answer.
                                case 7:
                                case 8:
                                    soundEnabled = confirmed;
                                    if (confirmed) {
                                        vibrateOn = false;
                                    }
                                    newScreen = 9;
                                    break;
                                case 9: {
                                    // splash slides in and bounces
                                    barScale += Math.min(elapsed, 200);
                                    // Any key skips the splash and goes straight to the loading
                                    // screen 12.
                                    if (anyKey) {
                                        newScreen = 12;
                                        break;
                                    }
                                    if (barScale > 1500) {
                                        newScreen = 10;
                                        break;
                                    }
                                    // bounce runs from -250 to 249 in each 500 ms cycle, and 62500
                                    // is 250 squared. splashY is splashBounce at each cycle edge
                                    // and 0 in the middle. For example, at splashTime 125, bounce
                                    // is -125 and splashY is splashBounce/4.
                                    int bounce = barScale % 500 - 250;
                                    splashY = splashBounce * (bounce * bounce) / 62500;
                                    // splashX slides from screenWidth at time 0 to screenWidth -
                                    // splashSlide at 1500 ms, after which screen 10 follows.
                                    splashX = screenWidth - splashSlide + splashSlide * (1500 - barScale) / 1500;
                                    splashSprite = splashFrames[0];
                                    break;
                                }
                                case 10:
                                    if (anyKey) {
                                        newScreen = 12;
                                        break;
                                    }
                                    if (tickTimer(1, elapsed)) {
                                        barScale++;
                                    }
                                    if (barScale < splashFrames.length) {
                                        splashSprite = splashFrames[barScale];
                                        break;
                                    }
                                    newScreen = 11;
                                    break;
                                case 11:
                                    if (!anyKey && !tickTimer(1, elapsed)) {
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
                                    loadPercent = (loadedCount + loadingIndex) * 100 / (loadTotal + 1);
                                    break;
                                case 13:
                                    if (!anyKey && !tickTimer(1, elapsed)) {
                                        barScale += elapsed;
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
                                    setHintText(0, null);
                                    resetProgress();
                                    newScreen = 24;
                                    break;
                                // Screen 39 ends the loop. The URL stored here is opened just
                                // before the MIDlet is destroyed.
                                case 38:
                                    exitUrl = downloadUrl;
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
                                    resetSaveState();
                                    saveGameData();
                                    newScreen = 60;
                                    break;
                                }
                                // These screens wait until not suspended, then return to
                                // resumeScreen.
                                case 60:
                                case 61:
                                case 62:
                                    if (!assetsLoading) {
                                        newScreen = screenAfterLoad;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // newScreen 0 means stay on the current screen.
                        if (newScreen != 0) {
                            runScreen(newScreen);
                        }
                        ///////////////////////////////////// menu input ////////////////////////////
                        int frameTime = elapsed;
                        // Menu input runs on every screen while inputEnabled is set, including
                        // in-game screens, after any screen change this frame.
                        menuInput: {
                            if (layoutReady) {
                                boolean anyKeyNow = frameKeys != 0;
                                boolean upPressed = isKeyLatched(256);
                                boolean downPressed = isKeyLatched(128);
                                boolean leftPressed = isKeyLatched(64);
                                boolean rightPressed = isKeyLatched(32);
                                switch (dialogType) {
                                    // cursorBlink cycles 0 to 15. On screen 42, findSelectable is
                                    // asked to search from the old index in the direction pressed.
                                    case 1: {
                                        if (++cursorBlink > 15) {
                                            cursorBlink = 0;
                                        }
                                        int selection = selectedIndex;
                                        if (upPressed) {
                                            selection--;
                                            if (screenState == 42) {
                                                selection = findNextItem(selection + 1, -1);
                                            }
                                            selectItem(selection);
                                            break menuInput;
                                        }
                                        if (downPressed) {
                                            selection++;
                                            if (screenState == 42) {
                                                selection = findNextItem(selection - 1, 1);
                                            }
                                            selectItem(selection);
                                        }
                                        break menuInput;
                                    }
                                    // Horizontal menus move the selection with left and right.
                                    // Range checks are left to setSelection.
                                    case 2:
                                        if (leftPressed) {
                                            selectItem(selectedIndex - 1);
                                            break;
                                        }
                                        if (rightPressed) {
                                            selectItem(selectedIndex + 1);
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
                                        if (!timerActive[0]) {
                                            startTimer(0, currentLevel);
                                            break menuInput;
                                        }
                                        if (!tickTimer(0, frameTime) && !anyKeyNow) {
                                            break menuInput;
                                        }
                                        dialogType = 8;
                                        break menuInput;
                                    default:
                                        break menuInput;
                                }
                                // scrolling text
                                int scrollStep = dialogType == 7 ? 3 : 1;
                                // Scrolling text moves 3 lines per press for menu type 7 and 1
                                // otherwise. It is clamped to 0 at the top and lineCount - 1 at
                                // the bottom.
                                if (upPressed) {
                                    topRow = Math.max(0, topRow - scrollStep);
                                } else if (downPressed) {
                                    topRow = Math.min(topRow + scrollStep, scrollableRows - 1);
                                }
                            }
                        }
                    }
                    // Clearing gameThread ends the loop after this frame. If platformRequest
                    // throws, the exception is swallowed and notifyDestroyed is not called on that
                    // path.
                    if (screenState == 39) {
                        gameThread = null;
                        if (exitUrl != null) {
                            MIDlet app = midlet;
                            String url = exitUrl;
                            try {
                                app.platformRequest(url);
                                app.notifyDestroyed();
                            } catch (Exception ex) {}
                        } else {
                            midlet.notifyDestroyed();
                        }
                    }
                }
                ///////////////////////////////// rendering ///////////////////////////////
                if (!hidden) {
                    // serviceRepaints blocks until the paint requested by repaint has run, so
                    // drawing always sees the state this frame left.
                    paintRequested = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                // With a non-zero busyWorkers the loop sleeps a fixed 100 ms. With busyWorkers 0
                // this is always 0, because delta is at least 10 here, so no sleep happens.
                long sleepTime = 100L;
                if (busyWorkers == 0) {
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
                debugLog(new StringBuffer().append("Ex in Control.run() (trace=\"").append((String) null).append("\"): ")
                        .append(ex.toString()).toString(), true);
                gameThread = null;
            } catch (Error error) {
                error.printStackTrace();
                debugLog(new StringBuffer().append("ERROR in Control.run() (trace=\"").append((String) null).append("\"): ")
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
	private static Nodes[] cloudLeft;
	private static Link castOrder;
	private static Link cloudOrder;
	private static int castCount;
	private static int pedOrDwarf;
	private static boolean createEntities;
	
	private static int nMinions = 0;
	private static int lastEntity = 0;
	private static int points = 0;
	private static FrameData[] frameDatas;
	
	private static Point collisionBox = new Point();
	private static Point p = new Point();
	private static Point vd = new Point();
	private static Point tmp = new Point();
	private static Point tmp2 = new Point();
	
	private static int commandsHeight;
	
	private static boolean loadingFinished;
	private static int[] nSlotsPerSection;
	private static byte[] keyTranslation;
	// [0] text, [1] line starts, [2] line lengths
	private static boolean skipPaintDelay;
	private static int progressLevel;
	private static boolean showLoadingText;
	private static Unit diverseItem;
	private static String lockedPrefix;
	private static String cellHint;
	

	public static void paint(Graphics g)
	{
		if(!paintRequested)
		{
			return;
		}
		try
		{
			if(repaintNeeded)
			{
				setClipToScreen(g);
				clearScreen(g);
				repaintNeeded = false;
			}
			synchronized(midlet)
			{
				content:
				{
					if(screenState >= 100)
					{
						if(screenState == 100 && assetsLoading)
						{
							drawLoadingScreen(g);
						}
						else if(screenState == 101)
						{
							diverseItem = null;
							render(g);
						}
					}
					else
					{
						switch(screenState)
						{
							case 2:
							case 3:
							case 5:
								setClipToScreen(g);
								clearScreen(g);
								if(loadingText != null && showLoadingText)
								{
									setSpriteAndColor(fontSheets[6], 15906560);
									drawCharsClipped(g, loadingText, 0, loadingText.length, (screenWidth - measureChars(loadingText, 0, loadingText.length)) / 2, screenHeight / 2,
											g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.BASELINE | Graphics.LEFT);
									break;
								}
								g.setColor(15906560);
								g.drawString("...", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
								break;
							case 9:
							case 10:
							case 11:
								repaintNeeded = true;
								if(splashSprite != null)
								{
									splashSprite.draw(g, splashX, splashY);
								}
								break;
							case 12:
								repaintNeeded = true;
								loadingImage.draw(g, splashRestX, splashRestY);
								break;
							case 13:
							{
								repaintNeeded = true;
								g.setColor(0);
								loadingImage.draw(g, splashRestX, splashRestY);
								// horizontal black bars growing with the fade level
								int thickness = (loadingImage.getFrameHeight() * barScale << 2) / 1000 / 10 / 3 + 1;
								for(int bar = 0; bar < 10; bar++)
								{
									int barWidth = loadingImage.getFrameWidth();
									int barY = splashY + loadingImage.getFrameHeight() * bar / 10;
									for(int k = 0; k < thickness; k++)
									{
										g.drawLine(splashX, barY + k, splashX + barWidth, barY + k);
									}
								}
								break;
							}
							case 60:
							case 61:
							case 62:
								if(assetsLoading)
								{
									drawLoadingScreen(g);
								}
								break content;
							default:
								break;
						}
					}
					if(screenState != 5)
					{
						if(layoutReady)
						{
							if(!skipPaintDelay)
							{
								try
								{
									Thread.sleep(85L);
								}
								catch(InterruptedException ie) {}
							}
							else
							{
								int x = dialogX;
								int y = dialogY;
								int w = dialogWidth;
								int h = dialogHeight;
								if(screenState == 57)
								{
									render(g);
								}
								int titleY = y;
								int subtitleY = y;
								int step = lineHeight + 2;
								int clipWidth = w;
								if(footerChars != null)
								{
									subtitleY -= step;
									clipWidth = Math.max(clipWidth, measureChars(footerChars, 0, footerChars.length));
									h -= step;
								}
								if(titleChars != null)
								{
									titleY = subtitleY - step;
									clipWidth = Math.max(clipWidth, measureChars(titleChars, 0, titleChars.length));
									h -= step;
								}
								int extra = clipWidth - w;
								g.setClip(x - extra / 2, titleY, w + extra, h + (y - titleY));
								if(dialogType != 4)
								{
									clearScreen(g);
								}
								paintTitles(g, titleY, subtitleY);
								switch(dialogType)
								{
									case 1:
									{
										paintHelp(g);
										int row = selectedIndex - topRow;
										int offset = stringWidth(dialogItems[selectedIndex]) / 2 + arrowIcon.getFrameWidth();
										int leftX = screenWidth / 2 - offset;
										int rowY = y + 2 + (lineHeight >> 1) + row * lineHeight;
										selectorBall.drawFrame(g, leftX, rowY, Graphics.HCENTER | Graphics.VCENTER);
										arrowIcon.drawFrame(g, leftX, rowY, Graphics.HCENTER | Graphics.VCENTER);
										int rightX = screenWidth / 2 + offset + 3;
										selectorBall.drawFrame(g, rightX, rowY, Graphics.HCENTER | Graphics.VCENTER);
										arrowIcon.drawFrame(g, rightX, rowY, Graphics.HCENTER | Graphics.VCENTER);
										break;
									}
									case 2:
									{
										g.setClip(0, 0, screenWidth, screenHeight);
										if(prevArrow != null)
										{
											int top = screenHeight / 50;
											paintTitles(g, top, top + lineHeight + 2);
											int panelHeight = 3 * lineHeight + cursor.getFrameHeight();
											int panelY = screenHeight - footerIcon.getFrameHeight() - panelHeight;
											g.setColor(47, 1, 1);
											g.fillRect(0, panelY, screenWidth, panelHeight);
											g.setColor(234, 152, 12);
											g.drawRect(0, panelY, screenWidth - 1, panelHeight);
											g.drawLine(0, panelY + panelHeight - 1, screenWidth - 1, panelY + panelHeight - 1);
											int gap = (screenWidth - 1 - levelsPerPage * levelStatusIcons[2].getFrameWidth()) / levelsPerPage;
											int cellX = Math.max(gap / 2, 2) + cursor.getFrameWidth() / 2;
											int cellY = panelY + 2 + cursor.getFrameHeight() / 2;
											for(int column = 0; column < levelsPerPage; column++)
											{
												// chapter 3 has no cells of its own
												int firstCell = 0;
												for(int chapter = 0; chapter < difficulty; chapter++)
												{
													if(chapter != 3)
													{
														firstCell += 10;
													}
												}
												int icon = levelRecords[firstCell + (pageNumber - 1) * levelsPerPage + column].status;
												levelStatusIcons[icon].drawFrame(g, cellX, cellY, Graphics.HCENTER | Graphics.VCENTER);
												if(column == selectedIndex % levelsPerPage)
												{
													cursor.drawFrame(g, cellX, cellY, Graphics.HCENTER | Graphics.VCENTER);
												}
												cellX += levelStatusIcons[icon].getFrameWidth() + gap;
											}
											int arrowY = screenHeight - footerIcon.getFrameHeight() - (prevArrow.getFrameHeight() >> 1);
											if(selectedIndex > 0)
											{
												prevArrow.drawFrame(g, prevArrow.getFrameWidth(), arrowY, Graphics.BOTTOM | Graphics.HCENTER);
											}
											if(difficulty == 3 && selectedIndex < levelsPerPage - 1)
											{
												nextArrow.drawFrame(g, screenWidth - nextArrow.getFrameWidth(), arrowY, Graphics.BOTTOM | Graphics.HCENTER);
											}
											else if(difficulty != 3 && selectedIndex < lastUnlockedLevel(difficulty))
											{
												nextArrow.drawFrame(g, screenWidth - nextArrow.getFrameWidth(), arrowY, Graphics.BOTTOM | Graphics.HCENTER);
											}
											int textY = screenHeight - footerIcon.getFrameHeight() - lineHeight;
											if(levelRecords[levelIndex].status == 2)
											{
												drawCharsClipped(g, cellHint.toCharArray(), 0, cellHint.length(), screenWidth / 2, textY,
														g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.BASELINE | Graphics.HCENTER);
											}
											textY -= lineHeight;
											drawCharsClipped(g, scoreText, 0, scoreTextLength, screenWidth / 2, textY,
													g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.BASELINE | Graphics.HCENTER);
											textY -= lineHeight;
											drawCharsClipped(g, levelText, 0, levelTextLength, screenWidth / 2, textY,
													g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.BASELINE | Graphics.HCENTER);
										}
										break content;
									}
									case 3:
									case 6:
									case 7:
										break;
									case 4:
										g.setColor(15906560);
										g.drawRect(x, y, w - 1, h - 1);
										g.fillRect(x + 2, y + 2, (w - 4) * loadPercent / 100, h - 4);
										skipPaintDelay = true;
										break content;
									case 5:
										dialogImage.draw(g, x, y);
										logoSprite.drawFrame(g, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
										if(extraLabel != null)
										{
											int labelWidth = stringWidth(extraLabel);
											drawCharsClipped(g, extraLabel.toCharArray(), 0, extraLabel.length(), screenWidth - labelWidth >> 1, screenHeight - (lineHeight << 1),
													g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP | Graphics.LEFT);
										}
										break content;
									default:
										break content;
								}
								if(stringLines != null)
								{
									if(modal)
									{
										paintHelp(g);
									}
									if(framed)
									{
										g.setColor(15906560);
										g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth() - 1, g.getClipHeight() - 1);
										g.setColor(16777215);
									}
									if(screenState == 57 && dialogIcon != null)
									{
										dialogIcon.drawFrame(g, screenWidth >> 1, g.getClipY() + lineHeight + 2, Graphics.TOP | Graphics.HCENTER);
										y += dialogIcon.getFrameHeight();
									}
									paintTitles(g, g.getClipY(), g.getClipY() + lineHeight + 2);
									if(scrollableRows > 1)
									{
										int barHeight = availableHeight();
										int thumbHeight = Math.max(10, barHeight / scrollableRows);
										int barX = x + w - 2 - 4 + 1;
										int thumbY = y + 2 + (barHeight - thumbHeight) * 100 * topRow / (scrollableRows - 1) / 100;
										g.setColor(128, 128, 128);
										g.fillRect(barX, g.getClipY() + lineHeight + 4, 3, barHeight);
										g.setColor(15906560);
										g.fillRect(barX, thumbY, 3, thumbHeight);
									}
									else
									{
										x += 2;
									}
									int lineY = y + 2;
									for(int line = topRow; line < topRow + textAreaRows; line++)
									{
										int anchor = Graphics.TOP | Graphics.LEFT;
										int skip = 0;
										int lineX = x + 2;
										char[] text = stringLines[0];
										char[] starts = stringLines[1];
										char[] lengths = stringLines[2];
										// a leading control char selects centred or right-aligned text
										switch(text[starts[line]])
										{
											case '\u000b':
												anchor = Graphics.TOP | Graphics.HCENTER;
												lineX = x + w / 2 - 2 * (w % 2);
												skip = 1;
												break;
											case '\f':
												anchor = Graphics.TOP | Graphics.RIGHT;
												lineX += dialogWidth - 4 - 4;
												skip = 1;
												break;
											default:
												break;
										}
										setSpriteAndColor(fontSheets[6], 15906560);
										String lineText = String.valueOf(text, starts[line] + skip, lengths[line] - skip);
										if(firstOptionalItem != null && secondOptionalItem != null)
										{
											if(lineText.startsWith(firstOptionalItem) && !isDifficultyUnlocked(1))
											{
												setSpriteAndColor(fontSheets[7], 8421504);
											}
											else if(lineText.startsWith(secondOptionalItem) && !isDifficultyUnlocked(2))
											{
												setSpriteAndColor(fontSheets[7], 8421504);
											}
										}
										boolean hidden = false;
										if(lockedPrefix != null && lineText.startsWith(lockedPrefix) && progressLevel < 2)
										{
											hidden = true;
										}
										if(!hidden)
										{
											drawCharsClipped(g, text, starts[line] + skip, lengths[line] - skip, lineX, lineY, x, y, w, h, anchor);
										}
										lineY += lineHeight;
									}
								}
							}
						}
					}
				}
				if(commandsHeight > 0)
				{
					setClipToScreen(g);
					if(screenState != 34 && screenState != 36 && screenState != 35 && screenState != 63)
					{
						if((dialogType == 2 || screenState == 57) && screenState != 101 && screenState != 100 && screenState != 60 && screenState != 61 && screenState != 62)
						{
							footerIcon.drawFrame(g, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
						}
						int iconSize = softkeyIcons.getFrameWidth() / 2;
						int leftIcon = mirrored ? rightSoftIcon : leftSoftIcon;
						if(leftIcon != -1)
						{
							softkeyIcons.drawPart(g, iconSize * leftIcon, iconSize, commandsHeight, softkeyIcons.getFrameWidth(), screenHeight - commandsHeight - 1);
						}
						int rightIcon = mirrored ? leftSoftIcon : rightSoftIcon;
						if(rightIcon != -1)
						{
							softkeyIcons.drawPart(g, iconSize * rightIcon, iconSize, commandsHeight, screenWidth - (3 * softkeyIcons.getFrameWidth() >> 1), screenHeight - commandsHeight - 1);
						}
					}
					else
					{
						char[] left = mirrored ? rightSoftLabel : leftSoftLabel;
						int leftWidth = measureChars(left, 0, left.length) + 2;
						if(left != emptyLabel)
						{
							g.setColor(0);
							g.fillRect(0, screenHeight - commandsHeight, leftWidth, commandsHeight);
							g.setColor(16777215);
							drawChars(g, left, 0, screenHeight - commandsHeight, Graphics.TOP | Graphics.LEFT);
						}
						char[] right = mirrored ? leftSoftLabel : rightSoftLabel;
						int rightWidth = measureChars(right, 0, right.length) + 2;
						if(right != emptyLabel)
						{
							g.setColor(0);
							g.fillRect(screenWidth - rightWidth, screenHeight - commandsHeight, screenWidth, commandsHeight);
							g.setColor(16777215);
							drawChars(g, right, screenWidth, screenHeight - commandsHeight, Graphics.TOP | Graphics.RIGHT);
						}
					}
				}
			} // synchronized
			paintRequested = false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			debugLog("Ex in Control.paint() (trace=\"" + (String)null + "\"): " + e.toString(), true);
			gameThread = null;
		}
		catch(Error e)
		{
			e.printStackTrace();
			debugLog("ERROR in Control.paint() (trace=\"" + (String)null + "\"): " + e.toString(), true);
			gameThread = null;

			try
			{
				Thread.sleep(5000L);
			}
			catch(InterruptedException ie) {}
		}
	}

	protected static void pauseGame()
	{
		if(!loopStopped)
		{
			gameThread = null;
			loopStopped = true;
			hidden = true;
			gamePaused = true;
			keyPressed = 0;
			repaintNeeded = true;
			skipPaintDelay = true;
		}
	}
	
	protected static void resumeGame()
	{
		skipPaintDelay = true;
		
		if(loopStopped)
		{
			loopStopped = false;
			hidden = false;
			lastTime = System.currentTimeMillis();
			lastDelta = 1000L;
			gameThread = new Thread(canvas);
			gameThread.start();
		}
	}
	
	private static void startWorker(int job)
	{
		worker = job;
		threads[job] = new Thread(midlet);
		threads[job].start();
	}
	
	private static byte[] readBytes(DataInputStream dis, int length) throws IOException
	{	
		byte[] bytes = new byte[length];
		dis.readFully(bytes);
		return bytes;
	}
	
	private static void setState(Actor actor, int state)
	{
		final int oldState = actor.state;
		switch(actor.state)
		{
			case 0:
				if(1 != state && 0 != state && 2 != state && actor.anim != null)
				{
					actor.anim.playing = false;
					actor.anim = null;
				}
				break;
			case 1:
			case 2:
				if(1 != state && 0 != state && actor.anim != null)
				{
					actor.anim.playing = false;
					actor.anim = null;
				}
				break;
			case 7:
			case 8:
				if(-1 != actor.bonusType && 8 != state && 9 != state && 7 != state && actor.anim != null)
				{
					actor.anim.playing = false;
					actor.anim = null;
				}
				break;
			case 11:
				releaseAnimation(actor);
				break;
			case 12:
				releaseAnimation(actor);
				break;
			default:
				break;
		}
		actor.state = state;
		setPowerUp(actor, 7, actor.bonusType);
		
		switch(actor.state)
		{
			case 0:
				if(actor.anim == null)
				{
					int idx = allocateAnimation();
					if(idx != -1)
					{
						actor.anim = animationPool[idx];
						actor.anim.start(leaderFrames, 200, true);
					}
					return;
				}
				if(1 != oldState && 0 != oldState && 2 != oldState)
				{
					actor.anim.start(leaderFrames, 200, true);
				}
				return;
			case 1:
			case 2:
				if(actor.anim == null)
				{
					int idx = allocateAnimation();
					if(idx != -1)
					{
						actor.anim = animationPool[idx];
						actor.anim.start(leaderFrames, 200, true);
					}
					return;
				}
				if(1 != oldState && 0 != oldState)
				{
					actor.anim.start(leaderFrames, 200, true);
				}
				return;
			case 11:
			{
				int idx;
				if(actor.anim == null && (idx = allocateAnimation()) != -1)
				{
					actor.anim = animationPool[idx];
				}
				if(actor.anim != null)
				{
					actor.anim.start(ballPopFrames[actor.color], 250, false);
				}
				actor.countdown = 250 * ballPopFrames[actor.color].length - 125;
				break;
			}
			default:
				break;
		}
	}
	
	private static boolean isOnTrack(Actor actor)
	{
		return actor.segment >= -1;
	}
	
	private static boolean isPopping(Actor actor)
	{
		return 11 == actor.state || 12 == actor.state;
	}
	
	// walks the ring of links; each step returns the next link to visit
	private static void stepRing(Link ring, Event event) 
	{
		Link link = ring.next;

		while(link != null && link != ring)
		{
			link = stepEntity(link.owner, event);
		}
	}

	private static int[] pickBuffer;

	private static void updateRing(Link ring, Event event) {
		Link next;
		// The list is circular with ring as its sentinel, so the walk stops on returning to ring
		// or on a null link. Each handler picks the next link, because some handlers remove the
		// actor or walk off in another direction.
		for (Link cur = ring.next; cur != null && cur != ring; cur = next) {
			Actor actor = cur.owner;
			switch (actor.state) {
			case 0: {
				Unit unit;
				(unit = event.target).leader = actor;
				if (actor.anim != null)
					actor.anim.update(event.elapsed);
				if (mulFixed(unit.progress, 100 << 10) < 10240) {
					setState(actor, 2);
					unit.lowProgress = true;
				}
				next = updateApproach(actor, event);
				break;
			}
			case 1: {
				Unit unit;
				(unit = event.target).leader = actor;
				if (actor.anim != null)
					actor.anim.update(event.elapsed);
				int bound = unit.controller.getLimit();
				int offset = actor.segmentOffset;
				int segment = actor.segment;
				int distance = nodeDistance(segment, unit) + offset;
				int ratio = inverseLerp(0, trackLength(unit), distance);
				if (ratio >= bound)
					setState(actor, 0);
				next = updateApproach(actor, event);
				break;
			}
			case 2: {
				Unit unit;
				(unit = event.target).leader = actor;
				if (actor.anim != null)
					actor.anim.update(event.elapsed);
				// 614 is about 0.6 of 1024, so the state resets once progress passes 60% of the
				// frame width.
				int limit = mulFixed(unit.controller.getLimit(), 614);
				if (unit.progress > limit)
					setState(actor, 0);
				next = updateApproach(actor, event);
				break;
			}
			case 3:
			case 4: {
				Unit unit = event.target;
				Link unitNode = unit.node;
				Link prevLink = actor.link.prev;
				Link nextLink = actor.link.next;
				if (!isPopping(prevLink.owner)) {
					int prevSameColor = prevLink.owner.color == actor.color ? 1 : 0;
					int prevStoppedMatch = 1 == prevLink.owner.stopFlag && prevSameColor != 0 ? 1 : 0;
					int nextSameColor = nextLink != unitNode && nextLink.owner.color == actor.color ? 1 : 0;
					int stoppedNextMatch = 1 == actor.stopFlag && nextSameColor != 0 && nextLink.owner.state != 0 ? 1 : 0;
					if (prevStoppedMatch == 0 && stoppedNextMatch == 0 && actor.countdown > 0)
						actor.countdown -= event.elapsed;
				}
				next = updateApproach(actor, event);
				break;
			}
			case 5:
				next = updateApproach(actor, event);
				break;
			case 6:
				next = updateApproach(actor, event);
				break;
			case 7:
			case 8: {
				// The successor is read before releaseBall so the walk can go on whatever
				// releaseBall does to this actor's links.
				Link nextLink = actor.link.next;
				int px = actor.posX >> 10;
				int py = actor.posY >> 10;
				// Position is stored shifted by 10. Leaving the screen in either axis breaks the
				// clear streak.
				if (!(px >= 0 && px <= screenWidth && py >= 0 && py <= screenHeight)) {
					streakCount = 0;
					releaseBall(actor);
				} else {
					savePrevPosition(actor);
				}
				if (actor.anim != null)
					actor.anim.update(event.elapsed);
				next = nextLink;
				break;
			}
			case 11:
				next = updatePopping(actor, event);
				break;
			case 12:
				next = updatePopping(actor, event);
				break;
			default:
				next = updateApproach(actor, event);
				break;
			}
			switch (actor.mode) {
			case 0: {
				int cells;
				// This fires only for kind 16 while pendingPowerUps is positive, and only when the
				// roll lands on chainBallCount - 1. With chainBallCount 0 the roll is 0 against -1,
				// so it never fires.
				if (actor.state == 16 && (0 < pendingPowerUps ? 1 : 0) != 0 && ((cells = chainBallCount) > 0 ? randomRange(0, cells) : 0) == cells - 1) {
					int jumpType = -1;
					if (activeThresholds != null) {
						int roll;
						// The thresholds are tested from left down to bottom and the first one
						// exceeded wins. With no thresholds, or a roll under every threshold,
						// jumpType stays -1.
						if ((roll = randomRange(0, 1024)) > activeThresholds.powerUp4Threshold)
							jumpType = 4;
						else if (roll > activeThresholds.powerUp6Threshold)
							jumpType = 6;
						else if (roll > activeThresholds.powerUp3Threshold)
							jumpType = 3;
						else if (roll > activeThresholds.powerUp5Threshold)
							jumpType = 5;
					}
					setPowerUp(actor, 7, jumpType);
					setPowerUpTimer(actor, 1);
					// pendingPowerUps is spent one per jump and clamped so it never goes below
					// zero.
					if (pendingPowerUps > 0)
						pendingPowerUps--;
					if (pendingPowerUps < 0)
						pendingPowerUps = 0;
				}
				break;
			}
			case 1:
				// The countdown drops by event.elapsed each step. At zero or below, the actor
				// returns to powerUpState 0 with mode 0.
				if (actor.ticks <= 0) {
					setPowerUp(actor, 0, -1);
					setPowerUpTimer(actor, 0);
				} else
					actor.ticks -= event.elapsed;
				break;
			default:
				break;
			}
		}
	}

	private static void drawRing(Link ring, Graphics graphics) {
		for (Link cur = ring.next; cur != null && cur != ring; cur = cur.next) {
			renderActor(cur.owner, graphics);
		}
	}

	private static Link stepEntity(Actor actor, Event event) {
		Link next;
		switch (actor.state) {
		case 0: {
			Actor ball = actor;
			next = actor.link.next;
			steppedBallState = 0;
			updateQueue(ball, event);
			if (ball.moving && isOnTrack(ball) && ball.stopFlag == 1) {
				noteArrival(ball, event);
			}
			break;
		}
		case 1: {
			Actor ball = actor;
			next = actor.link.next;
			steppedBallState = 1;
			updateQueue(ball, event);
			if (ball.moving && isOnTrack(ball) && ball.stopFlag == 1) {
				noteArrival(ball, event);
			}
			break;
		}
		case 2: {
			Actor ball = actor;
			next = actor.link.next;
			steppedBallState = 2;
			updateQueue(ball, event);
			Unit unit;
			if ((unit = event.target).progress > mulFixed(unit.controller.getLimit(), 614)) {
				setState(ball, 0);
			}
			if (ball.moving && isOnTrack(ball) && ball.stopFlag == 1) {
				noteArrival(ball, event);
			}
			break;
		}
		case 3:
		case 4: {
			Actor ball = actor;
			next = actor.link.next;
			Unit unit;
			Link unitLink = (unit = event.target).node;
			Link linkRef;
			Link prevLink = (linkRef = ball.link).prev;
			int owned = 0;
			// The unit's own node bounds the piece list, so the first piece has no owner before it
			// to test.
			if (prevLink != unitLink) {
				owned = prevLink.owner.stopFlag == 1 ? 1 : 0;
			}
			if (ball.countdown > 0) {
				next = updateChainBall(ball, event);
				break;
			}
			if (ball.comboLevel > 0 && owned != 0 && 4 != ball.state) {
				next = updateChainBall(ball, event);
				Link probe;
				if (!isPopping(prevLink.owner) && prevLink.owner.color != ball.color && ((probe = linkRef.next) == unitLink || probe.owner.color != ball.color)) {
					setState(ball, 16);
					ball.speed = 0;
				}
				break;
			}
			// In contact mode 12, no match is resolved and the walk continues from the successor.
			if (gameState == 12) {
				break;
			}
			Unit board = unit;
			Actor head = ball;
			Link nextLink = ball.link.next;
			Link sentinel = board.node;
			// A kind-4 head with a successor hands state 16 to that successor and returns itself
			// to state 0.
			if (4 == head.state && nextLink != sentinel) {
				setState(nextLink.owner, 16);
				nextLink.owner.speed = 0;
				setState(head, 0);
				head.speed = 0;
			} else {
				setState(head, 16);
				head.speed = 0;
			}
			// Count the run of pieces with the same color on both sides.
			int color = head.color;
			int run = 1;
			Link chainLink;
			Link fwd = (chainLink = head.link).next;
			Link back = chainLink.prev;
			Link cursor = fwd;
			while (cursor != sentinel) {
				int hit = 0;
				if (cursor.prev != sentinel) {
					hit = cursor.prev.owner.stopFlag == 1 ? 1 : 0;
				}
				if (hit != 0 || cursor.owner.color != color) {
					break;
				}
				++run;
				fwd = cursor = cursor.next;
			}
			Link backCursor = back;
			while (backCursor != sentinel) {
				int hit = backCursor.owner.stopFlag == 1 ? 1 : 0;
				int kindOk = backCursor.owner.state == 0 || backCursor.owner.state == 1 || backCursor.owner.state == 2 ? 1 : 0;
				int sameColor = backCursor.owner.color == color ? 1 : 0;
				if (hit != 0 || kindOk != 0 || sameColor == 0) {
					break;
				}
				++run;
				back = backCursor = backCursor.prev;
			}
			if (run >= 3) {
				int offset = 0;
				nextLink = fwd;
				Link walk = back.next;
				while (walk != fwd) {
					Link nextWalk = walk.next;
					if (walk.owner.bonusType != -1) {
						Sprite sprite = powerUpIcons[walk.owner.bonusType];
						copyCurrentPosition(walk.owner, scratchVec);
						int px = scratchVec.x;
						int py = scratchVec.y;
						// Each popup and sprite is delayed 650 more than the previous one so they
						// appear in sequence.
						addSpriteLabel(px, py, 30720, sprite, offset);
						offset += 650;
					}
					walk = nextWalk;
				}
				streakCount++;
				int extra = run - 3;
				byte comboLevel = head.comboLevel;
				int blocks = streakCount;
				byte flag = head.flag;
				// The base is 50 points plus 10 for each piece past three, so a run of 5 gives 70.
				int points = 50 + extra * 10;
				int scaleBase = 100 << 10;
				if (comboLevel > 0) {
					int factor;
					int scaled;
					factor = scaled = points << 10;
					// Combo levels 1 to 4 scale points by 1.5, 2, 2.5 and 3 through the 10-bit
					// fixed-point factors, and anything above 4 scales by 3.5. A run of 3 at level
					// 2 gives 50 × 200 / 100 = 100.
					if (comboLevel <= 4) {
						switch (comboLevel) {
						case 1:
							pendingSound = 721551734;
							factor = mulFixed(scaled, 150 << 10);
							break;
						case 2:
							pendingSound = 721551735;
							factor = mulFixed(scaled, 200 << 10);
							break;
						case 3:
							pendingSound = 721551736;
							factor = mulFixed(scaled, 250 << 10);
							break;
						case 4:
							pendingSound = 721551737;
							factor = mulFixed(scaled, 300 << 10);
							break;
						default:
							break;
						}
					} else {
						pendingSound = 721551737;
						factor = mulFixed(scaled, 350 << 10);
					}
					points = divFixed(factor, scaleBase) >> 10;
					addLabel(head.posX, head.posY, 30720, head.color, comboChars, comboLevel, points, offset);
					offset += 650;
					accumY++;
					byte bestLevel = comboLevel;
					if (comboLevel > bestCombo) {
						bestCombo = bestLevel;
					}
				} else {
					addLabel(head.posX, head.posY, 30720, head.color, null, 0, points, offset);
					offset += 650;
					pendingSound = 721551733;
				}
				// A streak of more than five consecutive clears adds a flat 100. Any run shorter
				// than three resets the streak to zero.
				if (blocks > 5) {
					addLabel(head.posX, head.posY, 30720, head.color, streakChars, blocks, 100, offset);
					offset += 650;
					accumX++;
					points += 100;
				}
				int streak = blocks;
				if (blocks > bestStreak) {
					bestStreak = streak;
				}
				// Each flag point is worth 100. The flag is cleared so it is paid out once.
				if (flag > 0) {
					int flagPoints = flag * 100;
					addLabel(head.posX, head.posY, 30720, head.color, promptChars, flag, flagPoints, offset);
					points += flagPoints;
					bonusTotal += flag;
					head.flag = 0;
				}
				addScore(points);
				byte chanceLevel = comboLevel;
				int triggered = 0;
				if (activeComboChances != null) {
					int roll = randomRange(0, 1024);
					// The chance is out of 1024 and is looked up by combo level, with levels 5 and
					// up sharing comboLevel5Chance.
					if (chanceLevel >= 5) {
						triggered = roll < activeComboChances.comboLevel5Chance ? 1 : 0;
					} else {
						switch (chanceLevel) {
						case 0:
							triggered = roll < activeComboChances.comboLevel0Chance ? 1 : 0;
							break;
						case 1:
							triggered = roll < activeComboChances.comboLevel1Chance ? 1 : 0;
							break;
						case 2:
							triggered = roll < activeComboChances.comboLevel2Chance ? 1 : 0;
							break;
						case 3:
							triggered = roll < activeComboChances.comboLevel3Chance ? 1 : 0;
							break;
						case 4:
							triggered = roll < activeComboChances.comboLevel4Chance ? 1 : 0;
							break;
						default:
							break;
						}
					}
				}
				if (triggered != 0) {
					queuePowerUp();
				}
				// If the pieces on each side of a cleared run share a color, the forward one starts
				// a chain. It gets state 3, a combo level one higher and countdown 300, so its next
				// clear scores at the higher rate.
				if (fwd != sentinel && back != sentinel && fwd.owner.state != 0 && back.owner.state != 0 && fwd.owner.color == back.owner.color) {
					setState(fwd.owner, 3);
					fwd.owner.speed = 0;
					fwd.owner.comboLevel = (byte) (comboLevel + 1);
					fwd.owner.flag = 0;
					fwd.owner.countdown = 300;
				}
				Link popWalk = back.next;
				while (popWalk != fwd) {
					Link nextWalk = popWalk.next;
					if (popWalk.owner.state != 0 && popWalk.owner.state != 1 && popWalk.owner.state != 2) {
						popBall(popWalk.owner);
					}
					popWalk = nextWalk;
				}
			} else {
				streakCount = 0;
			}
			next = nextLink;
			break;
		}
		case 5: {
			Actor ball = actor;
			next = actor.link.next;
			Unit unit;
			Link unitLink = (unit = event.target).node;
			Link linkRef = ball.link;
			Link nextLink = linkRef.next;
			if (ball.countdown > 0 && nextLink != unitLink) {
				ball.countdown -= event.elapsed;
				computeOrbitPointBack(nextLink.owner, startVec, endVec, unit, ball.orbitReversed);
				int savedSegment = orbitSegmentBack;
				int savedOffset = orbitOffsetBack;
				subVec(spanVec, startVec, endVec);
				int spanLen;
				// A zero-length span would divide by zero, so the actor snaps to the end point
				// instead.
				if ((spanLen = (sqrt(lengthSquared(spanVec)) << 5)) > 0) {
					deltaVec.x = divFixed(spanVec.x, spanLen);
					deltaVec.y = divFixed(spanVec.y, spanLen);
					int ratio;
					// The countdown counts down from 300, and the ratio is clamped to 0..1024. At
					// countdown 150 the actor sits halfway from the end point back toward the
					// start.
					if ((ratio = inverseLerp(0, 300 << 10, ball.countdown << 10)) > 1024) {
						ratio = 1024;
					}
					if (ratio < 0) {
						ratio = 0;
					}
					int t;
					if ((t = lerpFixed(0, spanLen, ratio)) < 0) {
						t = 0;
					}
					if (t > spanLen) {
						t = spanLen;
					}
					setPosition(ball, endVec.x + mulFixed(deltaVec.x, t), endVec.y + mulFixed(deltaVec.y, t));
				} else {
					setPosition(ball, endVec.x, endVec.y);
				}
				// segment and segmentOffset come from the values cached right after the orbit call,
				// not from setPosition.
				ball.segment = savedSegment;
				ball.segmentOffset = savedOffset;
			} else if (nextLink != unitLink && 0 == nextLink.owner.state) {
				Actor head = ball;
				Link nextAfter = ball.link.next;
				if (gameState != 12) {
					setState(head, 4);
					head.countdown = 300;
				} else {
					setState(head, 16);
				}
				head.speed = 0;
				head.comboLevel = 0;
				next = nextAfter;
			} else {
				next = restartActor(ball);
			}
			if (ball.moving && isOnTrack(ball) && ball.stopFlag == 1) {
				noteArrival(ball, event);
			}
			break;
		}
		case 6: {
			Actor ball = actor;
			next = actor.link.next;
			Unit unit;
			Link unitLink = (unit = event.target).node;
			Link linkRef = ball.link;
			Link prevLink = linkRef.prev;
			if (ball.countdown > 0 && prevLink != unitLink) {
				ball.countdown -= event.elapsed;
				computeOrbitPoint(prevLink.owner, altStartVec, altEndVec, unit, ball.orbitReversed);
				int savedSegment = orbitSegment;
				int savedOffset = orbitOffset;
				subVec(altSpanVec, altStartVec, altEndVec);
				int spanLen;
				if ((spanLen = (sqrt(lengthSquared(altSpanVec)) << 5)) > 0) {
					altDeltaVec.x = divFixed(altSpanVec.x, spanLen);
					altDeltaVec.y = divFixed(altSpanVec.y, spanLen);
					int ratio;
					if ((ratio = inverseLerp(0, 300 << 10, ball.countdown << 10)) > 1024) {
						ratio = 1024;
					}
					if (ratio < 0) {
						ratio = 0;
					}
					int t;
					if ((t = lerpFixed(0, spanLen, ratio)) < 0) {
						t = 0;
					}
					if (t > spanLen) {
						t = spanLen;
					}
					setPosition(ball, altEndVec.x + mulFixed(altDeltaVec.x, t), altEndVec.y + mulFixed(altDeltaVec.y, t));
				} else {
					setPosition(ball, altEndVec.x, altEndVec.y);
				}
				ball.segment = savedSegment;
				ball.segmentOffset = savedOffset;
			} else {
				next = restartActor(ball);
			}
			if (ball.moving && isOnTrack(ball) && ball.stopFlag == 1) {
				noteArrival(ball, event);
			}
			break;
		}
		case 7: {
			Actor ball = actor;
			int chosen;
			int oldColor;
			chosen = oldColor = actor.color;
			int count = 0;
			int candidate;
			if (chainBallCount != 0) {
				// If no chain balls remain for the current color, a random color from 0 to 5 that
				// still has chain balls is picked. pickBuffer needs room for six entries. With no
				// candidates the color is left unchanged.
				if (0 == chainColorCounts[chosen]) {
					candidate = 5;
					while (candidate >= 0) {
						if (chainColorCounts[candidate] > 0) {
							pickBuffer[count] = candidate;
							++count;
						}
						--candidate;
					}
					if (count == 1) {
						chosen = pickBuffer[0];
					} else if (count > 1) {
						int roll = randomRange(0, count);
						chosen = pickBuffer[roll];
					}
				}
			} else if (otherBallCount != 0 && 0 == otherColorCounts[chosen]) {
				candidate = 5;
				while (candidate >= 0) {
					if (otherColorCounts[candidate] > 0) {
						pickBuffer[count] = candidate;
						++count;
					}
					--candidate;
				}
				if (count == 1) {
					chosen = pickBuffer[0];
				} else if (count > 1) {
					int roll = randomRange(0, count);
					chosen = pickBuffer[roll];
				}
			}
			if (chosen != oldColor) {
				ball.color = chosen;
			}
			if (ball.countdown > 0) {
				ball.countdown -= event.elapsed;
			}
			getCannonPosition(anchorVec);
			// The index wraps to 0..15. aimStep must be nonzero.
			int step = (divFixed(aimAngle + aimHalfStep, aimStep) >> 10) % 16;
			int stepOffset = step * aimStep;
			ball.heading = stepOffset;
			offsetVec.setAngle(ball.heading);
			int stageLimit = ammoDelay();
			int progress = progressCount;
			int offsetX = -(queuedBallSpacing * event.queueIndex - 8);
			// The offset mixes two thirds of ballWidth weighted by progress with one third weighted
			// by the countdown left. With ballWidth 30, full progress and countdown 0, it gives 20
			// + 10 - (30 - 13) = 13.
			if (event.queueIndex == 1) {
				int frameFactor = 1024;
				if (ball.countdown > 0) {
					frameFactor = 1024 - inverseLerp(0, stageLimit << 10, ball.countdown << 10);
				}
				int progressFactor = 1024;
				if (progress < stageLimit) {
					progressFactor = inverseLerp(0, stageLimit << 10, progress << 10);
				}
				offsetX = (mulFixed(progressFactor, (ballWidth << 1) / 3 << 10) >> 10) + (mulFixed(frameFactor, ballWidth / 3 << 10) >> 10) - (ballWidth * event.queueIndex - 13);
			}
			setPosition(ball, anchorVec.x + mulFixed(offsetVec.x, offsetX << 10), anchorVec.y + mulFixed(offsetVec.y, offsetX << 10));
			// This kind returns its predecessor, so the caller's walk steps backward from here.
			next = ball.link.prev;
			break;
		}
		case 8:
			next = actor.link.next;
			applyMovement(actor, event.seconds);
			break;
		case 11:
			next = actor.link.next;
			break;
		default:
			next = updateChainBall(actor, event);
			break;
		}
		return next;
	}

	// Positions are fixed-point with 10 fractional bits; ">> 10" converts to pixels.
	private static void renderActor(Actor actor, Graphics graphics) {
		switch (actor.state) {
			case 0:
			case 1:
			case 2: {
				copyCurrentPosition(actor, drawPoint);
				Animation effect = actor.anim;
				if (effect != null) {
					effect.draw(graphics, drawPoint.x >> 10, drawPoint.y >> 10);
					return;
				}
				leaderFrames[0].drawFrame(graphics, drawPoint.x >> 10, drawPoint.y >> 10, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			case 3:
			case 4:
				drawBall(graphics, actor);
				return;
			case 5: {
				copyCurrentPosition(actor, trackPointA);
				Unit unit = renderUnit;
				drawBall(graphics, actor);
				Link prev;
				// Each orbiter needs a real neighbour: state 5 uses the previous actor and state 6
				// uses the next. A link with no actor ends the render.
				if ((prev = actor.link.next).owner == null) {
					System.out.println("_Render_OrbiterOrbitsNext bailing");
					return;
				}
				computeOrbitPointBack(prev.owner, trackPointB, trackPointC, unit, actor.orbitReversed);
				return;
			}
			case 6: {
				copyCurrentPosition(actor, orbitAnchor);
				Unit unit = renderUnit;
				drawBall(graphics, actor);
				Link next;
				if ((next = actor.link.prev).owner == null) {
					System.out.println("_Render_OrbiterOrbitsPrev bailing");
					return;
				}
				computeOrbitPoint(next.owner, orbitLeft, orbitRight, unit, actor.orbitReversed);
				return;
			}
			case 7:
				drawBallAnimation(graphics, actor);
				return;
			case 8:
				drawBallOverlay(graphics, actor);
				return;
			case 11: {
				copyCurrentPosition(actor, drawPoint);
				Animation effect;
				if ((effect = actor.anim) != null) {
					effect.draw(graphics, drawPoint.x >> 10, drawPoint.y >> 10);
				}
				return;
			}
			default:
				drawBall(graphics, actor);
				return;
		}
	}

	private static void releaseAnimation(Actor actor) {
		if (actor.anim != null) {
			// The effect is hidden before the reference is dropped, so it stops drawing. Calling
			// this with no effect does nothing.
			actor.anim.playing = false;
			actor.anim = null;
		}
	}

	public static void initBall(Actor actor, Unit unit, int color, int state) {
		setState(actor, state);
		setPowerUpTimer(actor, 0);
		actor.moving = true;
		setPowerUp(actor, 7, -1);
		actor.color = color;
		actor.radius = ballRadius;
		actor.stopFlag = 0;
		actor.comboLevel = 0;
		actor.flag = 0;
		actor.countdown = 0;
		actor.heading = 0;
		actor.speed = 0;
		actor.rollingBack = false;
		actor.segment = 0;
		actor.segmentOffset = 0;

		// startPoint is a shared scratch point, so the position is set right after it is filled.
		getTrackStart(startPoint, unit);
		setPosition(actor, startPoint.x, startPoint.y);
	}

	private static void popBall(Actor actor) {
		actor.countdown = 425;
		setState(actor, 11);
	}

	private static void discardShot(Actor actor) {
		// The node is unlinked from its chain before it is inserted into the freeRing list,
		// because the same link object is reused.
		removeLink(actor.link);
		releaseAnimation(actor);
		actor.moving = false;

		setState(actor, -1);
		// -5 keeps the actor below the -1 floor accepted by track movement.
		actor.segment = -5;
		Link node = actor.link;
		insertBefore(freeRing, node);
	}

	private static void releaseBall(Actor actor) {
		removeLink(actor.link);
		releaseAnimation(actor);
		actor.moving = false;

		setState(actor, -1);
		actor.segment = -5;
		Link node = actor.link;
		insertBefore(freeRing, node);
	}

	private static void finishBall(Actor actor) {
		removeLink(actor.link);
		releaseAnimation(actor);
		actor.moving = false;

		setState(actor, -1);
		actor.segment = -5;
		Link node = actor.link;
		insertBefore(freeRing, node);
		releaseAnimation(actor);
	}

	private static void noteArrival(Actor actor, Event event) {
		Link head = event.target.node;

		Link prev;
		if ((prev = actor.link.next) == null || prev.owner == null) {
			return;
		}

		if (prev != head) {
			int state = prev.owner.state;
			if (state != 0 && state != 4) {
				// arrivalCount is capped at planets.length.
				if (arrivalCount < planets.length) {
					arrivalCount += 1;
				}
			}
		}
	}

	private static void advanceAlongTrack(Actor actor, Unit unit) {
		// Only segments from -1 to nodeCount - 2 are moved. The -5 given to removed actors falls
		// outside that range.
		if ((actor.segment < -1) || (actor.segment >= unit.nodeCount - 1)) {
			return;
		}
		actor.heading = nodeDirection(actor.segment, unit);

		computePosition(nextPoint, actor.segmentOffset, actor.segment, unit);
		setPosition(actor, nextPoint.x, nextPoint.y);
	}

	private static void projectToTrack(Actor actor, Point point, Unit unit) {
		computePosition(point, actor.segmentOffset, actor.segment, unit);
	}

	private static void moveOnTrack(Actor actor, Unit unit, int segment, int offset, int distance) {
		// A zero or negative distance leaves the actor unchanged.
		if (distance > 0) {
			findPathSegment(segment, offset, distance, unit);
			int newSegment = segmentIndex;
			int newOffset = segmentOffset;

			int beforeEnd = 1;
			if (newSegment >= unit.nodeCount - 1) {
				actor.segmentOffset = newOffset;
				actor.segment = newSegment;

				beforeEnd = 0;
			}
			if (beforeEnd != 0) {
				actor.segmentOffset = newOffset;
				actor.segment = newSegment;
			}
		}
	}

	private static void moveBackOnTrack(Actor actor, Unit unit, int segment, int offset, int distance) {
		// No backward movement happens while the unit's progress is zero or less.
		if (unit.progress <= 0) {
			return;
		}
		if (distance > 0) {
			findPathSegmentBack(segment, offset, distance, unit);
			int newSegment = segmentIndexBack;

			actor.segmentOffset = segmentOffsetBack;
			actor.segment = newSegment;
		}
	}

	private static Link updateChainBall(Actor actor, Event event) {
		Link prev = actor.link.next;

		Unit unit = event.target;
		Link head = unit.node;

		Link node = actor.link;
		Link next = node.prev;

		if (next == head) {
			if (16 == actor.state) {
				setState(actor, 0);
			}
		} else {
			copyCurrentPosition(actor, prevPoint);
			projectToTrack(next.owner, nextPointAlt, unit);

			int color = node.owner.color;
			int nextColor = next.owner.color;
			int radius = actor.radius;
			boolean nextLingering = (next.owner.state == 0);
			boolean nextLocked = (next.owner.state == 5);
			boolean nextStopped = (next.owner.stopFlag == 1);

			boolean sameColor = (color == nextColor);
			boolean nextAhead = false;

			if (next.owner.segment > actor.segment) {
				nextAhead = true;
			} else if (next.owner.segment == actor.segment) {
				if (next.owner.segmentOffset > actor.segmentOffset) {
					nextAhead = true;
				}
			}

			boolean touching = collides(prevPoint.x, prevPoint.y, radius, nextPointAlt.x, nextPointAlt.y, radius);

			boolean handled = false;

			Link afterNext;
			// A locked next actor followed by a stopped one takes priority over every other rule
			// below.
			if ((nextLocked) && ((afterNext = next.prev) != head) && (afterNext.owner.stopFlag == 1)) {
				chainState = 0;
				updateLeadBall(actor, event);
				handled = true;
			}
			if (!handled) {
				if (nextStopped) {
					if (nextAhead || touching) {
						actor.rollingBack = false;
						next.owner.stopFlag = 0;

						if (actor.speed != 0) {
							int pushSpeed = actor.speed;

							// find the first stopped actor from the next one onwards
							Link scan;
							// The empty loop stops at the first stopped actor or at head. This
							// actor's speed is passed to the actor just before it, which is
							// flagged boosted.
							for (scan = next.owner.link; scan != head && scan.owner.stopFlag != 1; scan = scan.prev) {
							}
							Link before;
							if ((before = scan.next) != head) {
								before.owner.rollingBack = true;
								before.owner.speed += pushSpeed;
							}
						}
						actor.speed = 0;

						updateLeadBall(actor, event);
					} else if (sameColor || nextLingering) {
						// chainState is changed only for this step and then set back to 1.
						chainState = 2;
						updateLeadBall(actor, event);
						chainState = 1;
					} else {
						chainState = 0;
						updateLeadBall(actor, event);
						chainState = 1;
					}
				} else {
					if (nextAhead || touching) {
						chainState = 1;
					}
					updateLeadBall(actor, event);
				}
			}
		}
		if ((actor.moving) && (isOnTrack(actor))) {
			if (actor.stopFlag == 1) {
				noteArrival(actor, event);
			}
		}

		return prev;
	}

	private static Link updateApproach(Actor actor, Event event) {
		Link result = actor.link.next;

		Unit unit = event.target;
		Link head = unit.node;

		if ((0 != actor.state) && (randomPopActive) && (randomPopCooldown <= 0) && (randomRange(0, 100) < 4)) {
			boolean spawn = true;

			// If the spawn is refused below, this increment is undone.
			randomPopCount += 1;

			if (randomPopBallCount > 0) {
				// Both values are shifted into the 10-bit fixed-point scale. 307 is about 0.3 of
				// 1024.
				int ratio = inverseLerp(0,
						randomPopBallCount << 10,
						randomPopCount << 10);
				if (ratio >= 307) {
					if (randomPopTimer > 0) {
						spawn = false;
						randomPopCount -= 1;
					} else {
						stopRandomPop();
					}
				}
			} else {
				stopRandomPop();
			}
			if (spawn) {
				Link prev = actor.link.next;
				if (gameState != 12) {
					Link node = actor.link;
					Link next = node.prev;
					Link back = node.next;
					int delay = 0;
					if (actor.bonusType != -1) {
						Sprite sprite = powerUpIcons[actor.bonusType];
						addSpriteLabel(actor.posX, actor.posY, 30720, sprite, 0);
						delay += 650;
					}
					addLabel(actor.posX, actor.posY, 30720, actor.color, null, 0, 10, delay);
					addScore(10);
					prev = actor.link.next;
					popBall(actor);
					streakCount = 0;

					// The scans skip popping neighbours on both sides. If the nearest settled
					// actors match in colour, the one behind restarts like restartActor does
					// (state 3, countdown 300).
					for (; next != head && isPopping(next.owner); next = next.prev) {
					}
					for (; back != head && isPopping(back.owner); back = back.next) {
					}
					if ((next != head) && (back != head) && (next.owner.color == back.owner.color)) {
						setState(back.owner, 3);
						back.owner.comboLevel = 0;
						back.owner.speed = 0;
						back.owner.countdown = 300;
					}
				}
				result = prev;
			}
		} else {
			Link prev = actor.link.next;
			if (prev == head) {
				if (actor.segment >= 0) {
					int distance = nodeDistance(actor.segment, unit) + actor.segmentOffset;
					unit.progress = inverseLerp(0, trackLength(unit), distance);
				} else {
					unit.progress = 0;
				}
			}

			Link next;
			if ((next = actor.link.prev) != head && next.owner.stopFlag == 1) {
				unit.leader = actor;
			}
		}

		savePrevPosition(actor);

		return result;
	}

	private static Link restartActor(Actor actor) {
		Link prev = actor.link.next;

		if (gameState != 12) {
			setState(actor, 3);
			actor.countdown = 300;
		} else {
			setState(actor, 16);
		}

		actor.speed = 0;
		actor.comboLevel = 0;

		return prev;
	}

	private static void computeOrbitPoint(Actor actor, Point point, Point trackPoint, Unit unit,
			boolean reversed) {
		int diameter;
		// reach is half the path gap to the actor two links back, capped at one diameter once the
		// gap exceeds two diameters. Example: radius 5 gives diameter 10. A gap of 30 gives reach
		// 10, and a gap of 14 gives reach 7.
		int reach = diameter = actor.radius << 1;

		Link prevPrev = actor.link.next.next;

		if (prevPrev != unit.node) {
			int k = distanceOnPath(actor.segmentOffset, actor.segment, prevPrev.owner.segmentOffset, prevPrev.owner.segment, unit);

			k = Math.abs(k);
			if (k > diameter << 1) {
				reach = diameter;
			} else {
				reach = k / 2;
			}
		}
		// When reach is 0, orbitSegment and orbitOffset keep the values from the previous call.
		if (reach > 0) {
			findPathSegment(actor.segment, actor.segmentOffset, reach, unit);
			orbitSegment = segmentIndex;
			orbitOffset = segmentOffset;
		}

		computePosition(trackPoint, orbitOffset, orbitSegment, unit);

		int k = nodeDirection(actor.segment, unit);
		int sideAngle;
		if (reversed) {
			sideAngle = wrapAngle(k - 92160);
		} else {
			sideAngle = wrapAngle(k + 92160);
		}
		axisRotated.setAngle(sideAngle);
		copyCurrentPosition(actor, axisOrigin);

		// The point lies one diameter from the actor along its track direction, rotated by 92160
		// one way or the other depending on reversed.
		point.x = (axisOrigin.x + mulFixed(axisRotated.x, diameter));
		point.y = (axisOrigin.y + mulFixed(axisRotated.y, diameter));
	}

	private static void computeOrbitPointBack(Actor actor, Point point, Point trackPoint, Unit unit,
			boolean reversed) {
		int diameter;
		int reach = diameter = actor.radius << 1;

		Link nextNext = actor.link.prev.prev;

		if (nextNext != unit.node) {
			int k = distanceOnPath(nextNext.owner.segmentOffset, nextNext.owner.segment, actor.segmentOffset, actor.segment, unit);

			k = Math.abs(k);
			if (k > diameter << 1) {
				reach = diameter;
			} else {
				reach = k / 2;
			}
		}
		// This mirrors computeOrbitPoint but measures to the actor two links ahead and walks back
		// along the path. It uses its own cache fields.
		if (reach > 0) {
			findPathSegmentBack(actor.segment, actor.segmentOffset, reach, unit);
			orbitSegmentBack = segmentIndexBack;
			orbitOffsetBack = segmentOffsetBack;
		}

		computePosition(trackPoint, orbitOffsetBack, orbitSegmentBack, unit);

		int k = nodeDirection(actor.segment, unit);
		int sideAngle;
		if (reversed) {
			sideAngle = wrapAngle(k - 92160);
		} else {
			sideAngle = wrapAngle(k + 92160);
		}
		axisRotatedBack.setAngle(sideAngle);
		copyCurrentPosition(actor, axisOriginBack);

		point.x = (axisOriginBack.x + mulFixed(axisRotatedBack.x, diameter));
		point.y = (axisOriginBack.y + mulFixed(axisRotatedBack.y, diameter));
	}

	private static Link updatePopping(Actor actor, Event event) {
		// prev is read before removeNode, so the returned link does not depend on this actor's
		// removal.
		Link prev = actor.link.next;

		if (actor.powerUpState == 7) {
			if (gameState != 12) {
				switch (actor.bonusType) {
					case 3:
						setCannonMode(1);
						setPowerUp(actor, 0, -1);

						// Each hint is shown once per flag, and never in game state 12.
						if ((!tutorial3Shown) && (gameState != 12)) {
							tutorial3Shown = true;

							pendingTitle = hint3Title;
							currentHint = hint3;
							pendingImage = powerUpIcons[3];
						}
						break;
					case 5:
						if (!randomPopActive) {
							pendingSound = 721551740;

							randomPopActive = true;
							randomPopCount = 0;

							randomPopBallCount = chainBallCount;
							randomPopTimer = 3000;
							randomPopCooldown = 0;
						}
						setPowerUp(actor, 0, -1);

						if ((!tutorial5Shown) && (gameState != 12)) {
							tutorial5Shown = true;

							pendingTitle = hint5Title;
							currentHint = hint5;
							pendingImage = powerUpIcons[5];
						}
						break;
					case 6:
						setActiveTracksMode(2);
						// reverseActive keeps a repeat pickup from restarting the 7500
						// reverseTimer. pendingSound is still set either way.
						if (!reverseActive) {
							pendingSound = 721551742;

							reverseActive = true;
							reverseTimer = 7500;
						}

						pendingSound = 721551742;

						setPowerUp(actor, 0, -1);

						if ((!tutorial6Shown) && (gameState != 12)) {
							tutorial6Shown = true;

							pendingTitle = hint6Title;
							currentHint = hint6;
							pendingImage = powerUpIcons[6];
						}
						break;
					case 4:
						setActiveTracksMode(1);
						pendingSound = 721551738;

						setPowerUp(actor, 0, -1);

						if ((!tutorial4Shown) && (gameState != 12)) {
							tutorial4Shown = true;

							pendingTitle = hint4Title;
							currentHint = hint4;
							pendingImage = powerUpIcons[4];
						}
						break;
					default:
						break;
				}

			}

		}

		// The countdown is tested before it is decremented, so removal happens on the first update
		// after it reaches zero or below. Example: countdown 425 with 100 elapsed per update is
		// removed on the sixth update.
		if (actor.countdown <= 0) {
			Unit unit = event.target;

			Link next;
			if ((next = actor.link.prev) != unit.node) {
				// The next actor is marked stopped before this one is unlinked, so the gap it
				// leaves is seen by updateChainBall and updateQueue.
				next.owner.stopFlag = 1;
			}

			removeLink(actor.link);
			setState(actor, 14);

			setState(actor, -1);
			actor.moving = false;

			actor.segment = -5;

			Link node = actor.link;
			insertBefore(freeRing, node);
		}
		actor.countdown -= event.elapsed;
		if (actor.anim != null) {
			actor.anim.update(event.elapsed);
		}
		return prev;
	}

	private static void clearScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	private static void setClipToScreen(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void updateQueue(Actor actor, Event event) {
		Unit unit;
		Link head = (unit = event.target).node;
		int canMove = 1;
		int radius = actor.radius;

		Link node;
		Link next = (node = actor.link).prev;
		Link prev = node.next;

		if (prev == head) {
			canMove = 0;
		} else if (next != head && next.owner.state != 5) {
			copyCurrentPosition(actor, probeA);
			projectToTrack(next.owner, probeB, unit);

			int nextSegment;
			// The next actor counts as ahead when its segment is greater, or when the segment is
			// equal and its offset is greater. Being ahead or touching clears canMove and holds
			// this actor in place.
			if ((nextSegment = next.owner.segment) > actor.segment) {
				canMove = 0;
			} else if (nextSegment == actor.segment && next.owner.segmentOffset > actor.segmentOffset) {
				canMove = 0;
			} else if (collides(probeA.x, probeA.y, radius, probeB.x, probeB.y, radius)) {
				canMove = 0;
			}
			// This runs in every case where next is a real actor not in state 5, even when this
			// actor does not move.
			next.owner.stopFlag = 1;
		}
		// next.actor is tested for null because next may be the head link.
		if ((next.owner == null || next.owner.state != 5 || actor.rollingBack) && canMove != 0) {
			if ((actor.rollingBack) && (actor.speed > 0)) {
				actor.rollingBack = false;
			}
			updateSpeed(actor, event);

			int distance = mulFixed(actor.speed, event.seconds);
			if (actor.speed >= 0) {
				chainState = 1;
				moveOnTrack(actor, unit, actor.segment, actor.segmentOffset, distance);
			} else {
				if (actor.rollingBack) {
					chainState = 3;
				} else {
					chainState = 4;
				}
				// distance is negative here, so -distance is the backward distance. When speed
				// times speedScale rounds to zero, no move is made.
				if (-distance > 0) {
					moveBackOnTrack(actor, unit, actor.segment, actor.segmentOffset, -distance);
				}
			}
			// Any negative segment is clamped to -1, the lowest value advanceAlongTrack accepts.
			if (actor.segment < 0) {
				actor.segment = -1;
			}
			if ((actor.segment >= -1) && (actor.segment < unit.nodeCount - 1)) {
				advanceAlongTrack(actor, unit);
			}
		}
		// The ternary binds looser than &&, so this reads (canMove != 0 && node.prev != head) ?
		// (previous actor is in state 0 or 1) : (actor.state != 14). With canMove == 0 or the actor
		// first in the chain, the ball finishes unless it is in state 14.
		if (canMove != 0 && node.next != head
				? node.next.owner.state == 0 || node.next.owner.state == 1
				: actor.state != 14) {
			finishBall(actor);
		}
	}
    private static Link headLink;
    private static Link tailLink;
    private static int viewX;
    private static int viewY;
    private static int ticks;
    private static int shots = 0;
    private static int combo = 0;
    private static int chain = 0;
    private static int bonusScore = 0;
    private static int totalScore = 0;
    private static int lives = 0;
    private static int stage = 0;
    private static int round = 0;
    private static int highScore = 0;
    private static Point targetPoint = new Point();
    private static Point originPoint = new Point();
    private static char[] textBuffer;
    private static char[] scoreChars;
    private static char[] levelChars;
    private static char[] messageChars;
    private static DataInputStream dataStream;
    private static byte[] dataBuffer;
    private static Hashtable resources;
    private static String[] texts;
    private static int lineIndex;
    private static short[] pathData;
    private static byte[] colorData;
    private static byte[] flagData;
    private static int stopTimer;
    private static int defaultBallCount;
    private static int chainState;
    private static byte[] sinTable;
    private static int[] asinTable;
    private static Point spawnPosition = new Point();
    private static Point endPoint = new Point();

    /**
     * Moves the lead ball according to chainState and pulls or pushes the rest of the chain behind
     * it. Gaps are closed only while the segment is between -1 and nodeCount - 2.
     */
    private static void updateLeadBall(Actor ball, Event context) {
        switch (chainState) {
            case 0:
                {
                    Unit track = context.target;
                    // In mode 2 the direction of the ball's speed picks the next state: pushing
                    // forward for speed >= 0, otherwise rolling back (3) or pulling back (4).
                    if (track.mode == 2) {
                        chainState = 4;
                        stopTimer = 0;
                        updateSpeed(ball, context);
                        int move = mulFixed(ball.speed, context.seconds);
                        if (ball.speed >= 0) {
                            chainState = 1;
                            moveOnTrack(ball, track, ball.segment, ball.segmentOffset, move);
                        } else {
                            if (ball.rollingBack) {
                                chainState = 3;
                            } else {
                                chainState = 4;
                            }
                            if (-move > 0) {
                                moveBackOnTrack(ball, track, ball.segment, ball.segmentOffset, -move);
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
                            ball.speed += mulFixed(reverseAcceleration(track), context.seconds);
                            // Clamps to the mode's maximum reverse speed. The speeds are negative
                            // here, so the bound is the negated maximum.
                            if (ball.speed < -maxReverseSpeed(track)) {
                                ball.speed = -maxReverseSpeed(track);
                            }
                            int move = mulFixed(ball.speed, context.seconds);
                            chainState = 3;
                            if (-move > 0) {
                                moveBackOnTrack(ball, track, ball.segment, ball.segmentOffset, -move);
                            }
                        }
                    } else {
                        ball.speed = 0;
                        chainState = 1;
                    }
                    if (ball.segment >= -1 && ball.segment < track.nodeCount - 1) {
                        advanceAlongTrack(ball, track);
                    }
                    return;
                }
            case 1:
                {
                    Unit track = context.target;
                    Link last = ball.link.prev;
                    int radius = ball.radius;
                    int spacing = radius << 1;
                    int gap = spacing;
                    int lastType = last.owner.state;
                    // Types 5 and 6 change the spacing behind the ball in front, and age 300 is
                    // the end of the blend range.
                    if (lastType == 5 || lastType == 6) {
                        // the gap grows back to full spacing as the ball ages
                        gap = lerpFixed(radius, spacing, 1024 - inverseLerp(0, 300 << 10, last.owner.countdown << 10));
                    }
                    moveOnTrack(ball, track, last.owner.segment, last.owner.segmentOffset, gap);
                    if (ball.segment >= -1 && ball.segment < track.nodeCount - 1) {
                        advanceAlongTrack(ball, track);
                    }
                    return;
                }
            case 2:
                {
                    Unit track = context.target;
                    ball.speed -= mulFixed(trackModeSpeeds[track.mode][4], context.seconds);
                    if (ball.speed < -maxReverseSpeed(track)) {
                        ball.speed = -maxReverseSpeed(track);
                    }
                    int move;
                    // The speed is negative here, so the magnitude is used as a backward distance.
                    if ((move = mulFixed(Math.abs(ball.speed), context.seconds)) > 0) {
                        moveBackOnTrack(ball, track, ball.segment, ball.segmentOffset, move);
                    }
                    if (ball.segment >= -1 && ball.segment < track.nodeCount - 1) {
                        advanceAlongTrack(ball, track);
                    }
                    return;
                }
            case 3:
                {
                    Unit track = context.target;
                    Link last = ball.link.prev;
                    int spacing = ball.radius << 1;
                    moveOnTrack(ball, track, last.owner.segment, last.owner.segmentOffset, spacing);
                    if (ball.segment >= -1 && ball.segment < track.nodeCount - 1) {
                        advanceAlongTrack(ball, track);
                    }
                    return;
                }
            case 4:
                {
                    Unit track = context.target;
                    Link last = ball.link.prev;
                    int spacing = ball.radius << 1;
                    moveOnTrack(ball, track, last.owner.segment, last.owner.segmentOffset, spacing);
                    if (ball.segment >= -1 && ball.segment < track.nodeCount - 1) {
                        advanceAlongTrack(ball, track);
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static int trackSpeed(Unit track) {
        // Without a current level the factor 1024 leaves the base speed unchanged.
        return mulFixed(trackModeSpeeds[track.mode][1], levelConfig != null ? levelConfig.speedFactor : 1024);
    }

    private static int catchUpSpeed(Unit track) {
        return trackModeSpeeds[track.mode][2];
    }

    private static int maxReverseSpeed(Unit track) {
        return trackModeSpeeds[track.mode][3];
    }

    private static int reverseAcceleration(Unit track) {
        return trackModeSpeeds[track.mode][5];
    }

    private static void clearLink(Link link) {
        link.next = null;
        link.prev = null;
    }

    /**
     * The head is a sentinel of a circular list, and an empty list has the head pointing at itself
     * both ways.
     */
    public static void initList(Link head) {
        head.next = head;
        head.prev = head;
    }

    public static boolean isListEmpty(Link head) {
        if (head.next == head && head.prev == head) {
            return true;
        }
        return false;
    }

    /**
     * The null checks let this run on an anchor that is not linked, so a detached pair can be
     * built.
     */
    private static void insertAfter(Link anchor, Link link) {
        link.prev = anchor;
        link.next = anchor.next;
        if (link.prev != null) {
            link.prev.next = link;
        }
        if (link.next != null) {
            link.next.prev = link;
        }
    }

    private static void insertBefore(Link anchor, Link link) {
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
    private static void removeLink(Link link) {
        if (link.next != null) {
            link.next.prev = link.prev;
        }
        if (link.prev != null) {
            link.prev.next = link.next;
        }
        clearLink(link);
    }

    public static Actor nextBall(Link link) {
        if (link.next != null) {
            return link.next.owner;
        }
        return null;
    }

    public static void initListNode(LinkedNode head) {
        head.next = head;
        head.prev = head;
    }

    /**
     * The default sets are built once, on the first call, and shared afterwards.
     */
    private static void selectLevel(int level) {
        levelConfig = levelConfigs[level];
        if (defaultThresholds == null) {
            defaultThresholds = new Box();
            defaultThresholds.powerUp4Threshold = 880;
            defaultThresholds.powerUp6Threshold = 737;
            defaultThresholds.powerUp3Threshold = 491;
            defaultThresholds.powerUp5Threshold = 368;
            defaultInterval = new GravityDef();
            defaultInterval.minDelay = 5000;
            defaultInterval.maxDelay = 15000;
            defaultInterval.bonusChance = 512;
            defaultComboChances = new Layout();
            defaultComboChances.comboLevel0Chance = 10;
            defaultComboChances.comboLevel1Chance = 40;
            defaultComboChances.comboLevel2Chance = 163;
            defaultComboChances.comboLevel3Chance = 327;
            defaultComboChances.comboLevel4Chance = 655;
            defaultComboChances.comboLevel5Chance = 1024;
            defaultCurve = new Palette();
            defaultCurve.colors[0] = 512;
            defaultCurve.colors[1] = 0;
            defaultCurve.colors[2] = 716;
            defaultCurve.colors[3] = 512;
            defaultCurve.colors[4] = 819;
            defaultCurve.colors[5] = 716;
            defaultCurve.colors[6] = 921;
            defaultCurve.colors[7] = 1024;
            defaultCurve.colors[8] = 0;
            defaultCurve.colors[9] = 0;
            defaultCurve.colors[10] = 0;
            defaultCurve.colors[11] = 0;
            defaultCurve.colors[12] = 0;
            defaultCurve.colors[13] = 0;
            defaultCurve.colors[14] = 0;
            defaultCurve.colors[15] = 0;
        }
        // A null entry in levelConfigs selects no wave group and every default set.
        if (levelConfig != null) {
            currentWaveGroup = waveGroups[levelConfig.waveGroupIndex];
            // an index of -1 falls back to the built-in defaults
            if (levelConfig.thresholdSetIndex == -1) {
                activeThresholds = defaultThresholds;
            } else {
                activeThresholds = thresholdSets[levelConfig.thresholdSetIndex];
            }
            if (levelConfig.gravityDefIndex == -1) {
                activeInterval = defaultInterval;
            } else {
                activeInterval = gravityDefs[levelConfig.gravityDefIndex];
            }
            if (levelConfig.comboChanceSetIndex == -1) {
                activeComboChances = defaultComboChances;
            } else {
                activeComboChances = comboChanceSets[levelConfig.comboChanceSetIndex];
            }
            if (levelConfig.curveSetIndex == -1) {
                activeCurve = defaultCurve;
            } else {
                activeCurve = curveSets[levelConfig.curveSetIndex];
            }
        } else {
            currentWaveGroup = null;
            activeThresholds = defaultThresholds;
            activeInterval = defaultInterval;
            activeComboChances = defaultComboChances;
            activeCurve = defaultCurve;
        }
        // This must follow the interval selection, because randomBonusDelay reads activeInterval.
        bonusCountdown = randomBonusDelay();
        resetWaveCounters();
    }

    private static void resetWaveCounters() {
        levelElapsed = 0;
        bonusTotal = 0;
        accumX = 0;
        accumY = 0;
        bestCombo = 0;
        bestStreak = 0;
        pendingPowerUps = 0;
    }

    /**
     * Counters are reset even when there are no waves. At most two tracks get a wave entry.
     */
    private static void startWaves() {
        resetWaveCounters();
        if (currentWaveGroup != null && currentWaveGroup.firstEntry >= 0) {
            int trackIndex = 0;
            for (int i = 0; i < currentWaveGroup.entryCount; i++) {
                Coord3 entry = waveEntries[currentWaveGroup.firstEntry + i];
                Unit track;
                // skip tracks of type 31; only two tracks are used
                for (track = tracks[trackIndex]; track.type == 31; track = tracks[1]) {
                    if (++trackIndex >= 2) {
                        return;
                    }
                }
                setTrackMode(0, track);
                track.info = entry;
                LevelData pattern = spawnConfigs[track.info.spawnConfigIndex];
                // A wave with a sequence takes its pattern from the sequence's current position
                // instead of patternIndex.
                if (track.info.useTimeline > 0) {
                    track.timeline.setIndex(track.info.firstSegment);
                    pattern = spawnConfigs[track.timeline.getDataIndex()];
                } else {
                    track.timeline.setIndex(-1);
                }
                track.controller.load(pattern);
                track.warning = 0;
                track.progress = 0;
                track.passedBound = false;
                track.modeTimer = 0;
                if (++trackIndex >= 2) {
                    return;
                }
            }
        }
    }

    private static int levelBallCount() {
        if (levelConfig != null) {
            return levelConfig.scoreGoal;
        }
        return defaultBallCount;
    }

    private static int randomBonusDelay() {
        int delay = 0;
        if (activeInterval != null) {
            delay = randomRange(activeInterval.minDelay, activeInterval.maxDelay);
        }
        return delay;
    }

    private static void queuePowerUp() {
        pendingPowerUps++;
    }

    public static int randomRange(int min, int max) {
        // The result lies in min..max - 1. max must be greater than min, because max == min
        // divides by zero.
        return min + Math.abs(rng.nextInt()) % (max - min);
    }

    /**
     * Claims the first unused slot and marks it used. Returns -1 when every slot is taken, and
     * callers must check for that.
     */
    private static int allocatePopup() {
        int index = -1;
        for (int i = 0; i < popups.length; i++) {
            if (!popups[i].cell.visible) {
                popups[i].cell.visible = true;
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

    private static void drawBallAnimation(Graphics graphics, Actor ball) {
        copyCurrentPosition(ball, drawPoint);
        if (ball.bonusType == -1) {
            drawBall(graphics, ball);
            return;
        }
        // Balls with a bonus are drawn through their animation, if they have one and it is
        // visible.
        Animation animation = ball.anim;
        if (animation != null) {
            if (animation.playing) {
                animation.draw(graphics, drawPoint.x >> 10, drawPoint.y >> 10);
            }
        }
    }

    private static void drawBallOverlay(Graphics graphics, Actor ball) {
        copyCurrentPosition(ball, drawPoint);
        if (ball.bonusType == -1) {
            int x = drawPoint.x >> 10;
            int y = drawPoint.y >> 10;
            // The sprite is centred on the ball. Positions carry 10 fraction bits.
            ballOverlaySprites[ball.color].drawFrame(graphics, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawBall(Graphics graphics, Actor ball) {
        copyCurrentPosition(ball, drawPoint);
        int color = ball.color;
        int bonus = ball.bonusType;
        int x = drawPoint.x >> 10;
        int y = drawPoint.y >> 10;
        ballSprites[color].drawFrame(graphics, x, y, Graphics.HCENTER | Graphics.VCENTER);
        if (bonus != -1) {
            bonusMarkSprites[0].drawFrame(graphics, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void getCannonPosition(Point point) {
        point.x = cannonX;
        point.y = cannonY;
    }

    /**
     * Searches from the slot after the current one and wraps around. At least one spawn point must
     * be free or the loop never ends.
     */
    private static void nextSpawnPoint() {
        int index = spawnPointIndex;
        Cursor spawnPoint;
        do {
            index = (index + 1) % spawnPoints.length;
        } while (!(spawnPoint = spawnPoints[index]).hasValue());
        spawnPointIndex = index;
        spawnPoint.copyTo(spawnPosition);
        cannonX = spawnPosition.x;
        cannonY = spawnPosition.y;
    }

    public static void addBall(Actor ball, Unit track) {
        insertAfter(track.node, ball.link);
    }

    /**
     * Releases the track's old balls first. Each node is read as four shorts in the order x, y,
     * distance, heading.
     */
    private static void loadTrack(int type, int nodeCount, DataInputStream stream, Unit track) throws IOException {
        clearTrack(track);
        setTrackMode(0, track);
        track.nodeCount = nodeCount;
        for (int i = 0; i < track.nodeCount; i++) {
            Quad node = track.pathNodes[i];
            node.x = stream.readShort();
            node.y = stream.readShort();
            node.distance = stream.readShort();
            node.heading = stream.readShort();
        }
        track.type = type;
        switch (track.type) {
            // Type 31 tracks get generator mode 3, and startWaves skips them.
            case 31:
                track.controller.mode = 3;
                break;
            default:
                break;
        }
        track.active = true;
        track.warning = 0;
        track.progress = 0;
        track.passedBound = false;
        track.lowProgress = false;
        track.modeTimer = 0;
    }

    private static void setTrackMode(int mode, Unit track) {
        track.mode = mode;
        track.modeTimer = trackModeSpeeds[track.mode][0];
    }

    private static void clearTrack(Unit track) {
        Link next;
        // The next link is saved before releaseBall, because releasing may unlink the current one.
        for (Link link = track.node.next; link != null && link != track.node; link = next) {
            next = link.next;
            releaseBall(link.owner);
        }
        initList(track.node);
    }

    private static void updateTrack(Event context, Unit track) {
        if (!track.active) {
            return;
        }
        context.target = track;
        int arrived = 0;
        Link link = track.node.next;
        // updateBall returns the link to visit next before the current ball can be removed, which
        // keeps the walk valid.
        while (link != null && link != track.node) {
            Link current = link;
            link = stepEntity(link.owner, context);
            if (current.owner.state == 14) {
                releaseBall(current.owner);
                continue;
            }
            if (current.owner.segment < track.nodeCount - 1) {
                continue;
            }
            // Outside state 12, a ball that reaches the last node is kept there and counted as
            // arrived.
            if (12 != gameState) {
                // hold the ball at the end of the track
                getTrackEnd(endPoint, track);
                setPosition(current.owner, endPoint.x, endPoint.y);
                track.warning = 1024;
                arrived++;
                continue;
            }
            // In state 12, reaching the end removes this ball and every ball after it in the list.
            setState(current.owner, 14);
            releaseBall(current.owner);
            Link next;
            for (; link != null && link != track.node; link = next) {
                next = link.next;
                setState(link.owner, 14);
                releaseBall(link.owner);
            }
            break;
        }
        if (12 != gameState) {
            if (arrived > 0) {
                track.endTimer += context.elapsed;
                // After more than 2250 of elapsed time, or more than four balls waiting, the balls
                // at the end are removed from the tail back and the game enters state 12.
                if (track.endTimer > 2250 || arrived > 4) {
                    Link last = track.node.prev;
                    while (last != null && last != track.node) {
                        Link current = last;
                        last = last.prev;
                        // Stops at the first ball from the tail that has not reached the last
                        // node.
                        if (current.owner.segment < track.nodeCount - 1) {
                            break;
                        }
                        setState(current.owner, 14);
                        releaseBall(current.owner);
                    }
                    setGameState(12);
                }
            } else {
                // The end timer only accumulates while some ball is waiting at the end.
                track.endTimer = 0;
            }
        }
        context.target = null;
    }

    private static int trackLength(Unit track) {
        // Node values are widened by 6 bits to the units used for positions.
        return track.pathNodes[track.nodeCount - 1].distance << 6;
    }

    public static void getTrackStart(Point point, Unit track) {
        point.x = track.pathNodes[0].x << 6;
        point.y = track.pathNodes[0].y << 6;
    }

    private static void getTrackEnd(Point point, Unit track) {
        point.x = track.pathNodes[track.nodeCount - 1].x << 6;
        point.y = track.pathNodes[track.nodeCount - 1].y << 6;
    }

    private static int nodeDistance(int index, Unit track) {
        if (index >= track.nodeCount) {
            return track.pathNodes[track.nodeCount - 1].distance << 6;
        }
        if (index < 0) {
            return 0;
        }
        return track.pathNodes[index].distance << 6;
    }

    /**
     * The track needs at least two nodes, because indexes past the end reuse the last segment's
     * length.
     */
    private static int segmentLength(int index, Unit track) {
        if (index >= track.nodeCount) {
            return (short) (track.pathNodes[track.nodeCount - 1].distance - track.pathNodes[track.nodeCount - 2].distance) << 6;
        }
        // Any position before the start is treated as one long segment of 1000 << 10.
        if (index < 0) {
            return 1000 << 10;
        }
        // The difference is cut to 16 bits before scaling.
        return (short) (track.pathNodes[index + 1].distance - track.pathNodes[index].distance) << 6;
    }

    private static int nodeDirection(int index, Unit track) {
        if (index >= track.nodeCount) {
            return track.pathNodes[track.nodeCount - 1].heading << 6;
        }
        if (index < 0) {
            return track.pathNodes[0].heading << 6;
        }
        return track.pathNodes[index].heading << 6;
    }
    private static int elapsedSaved;
    private static Player currentPlayer;

    /**
     * Walks forward from offset lead inside segment index by distance in 1/64 units and stores
     * where it lands in segmentIndex and segmentOffset, with the distance actually covered in
     * segmentDistance. Index -1 is a lead-in segment whose length comes from getSlopeX. A distance
     * of zero or less, or an index outside -1 to unit.nodeCount - 1, leaves the previous results
     * untouched.
     */
    private static void findPathSegment(int index, int lead, int distance, Unit unit) {
        int step;
        if (distance <= 0) {
            return;
        }
        if (index >= -1 && index < unit.nodeCount) {
            if (index < 0) {
                segmentDistance = 0;
                step = segmentLength(index, unit) - lead;
                while (distance >= step) {
                    if (index >= unit.nodeCount - 1) {
                        segmentIndex = unit.nodeCount - 1;
                        segmentOffset = segmentLength(segmentIndex, unit);
                        segmentDistance += segmentOffset;
                        return;
                    }
                    segmentDistance += step;
                    distance -= step;
                    index++;
                    lead = 0;
                    step = segmentLength(index, unit);
                }
                segmentIndex = index;
                segmentOffset = lead + distance;
                segmentDistance += distance;
                return;
            }
            if (index < unit.nodeCount - 1) {
                segmentDistance = 0;
                // The node difference is truncated to 16 bits before scaling by 64; pos 10 and 14
                // give a step of 256, less the part already covered.
                step = ((short) (unit.pathNodes[index + 1].distance - unit.pathNodes[index].distance) << 6) - lead;
                while (distance >= step) {
                    // The walk is clamped at the last node, so segmentDistance can be less than
                    // the distance asked for.
                    if (index >= unit.nodeCount - 1) {
                        segmentIndex = unit.nodeCount - 1;
                        segmentOffset = 0;
                        segmentDistance += segmentOffset;
                        return;
                    }
                    segmentDistance += step;
                    distance -= step;
                    index++;
                    lead = 0;
                    step = ((short) (unit.pathNodes[index + 1].distance - unit.pathNodes[index].distance) << 6);
                }
                segmentIndex = index;
                segmentOffset = lead + distance;
                segmentDistance += distance;
                return;
            }
            if (index < unit.nodeCount - 1) {
                segmentDistance = 0;
                step = ((short) (unit.pathNodes[unit.nodeCount - 1].distance - unit.pathNodes[unit.nodeCount - 2].distance) << 6) - lead;
                segmentIndex = unit.nodeCount - 1;
                if (distance >= step) {
                    segmentOffset = unit.pathNodes[unit.nodeCount - 1].distance << 6;
                    segmentDistance = step;
                    return;
                }
                segmentOffset = lead + distance;
                segmentDistance = distance;
                return;
            }
            // Already on the last node, so nothing is covered and the offset is set to that
            // segment's full length.
            segmentIndex = unit.nodeCount - 1;
            segmentOffset = (short) (unit.pathNodes[unit.nodeCount - 1].distance - unit.pathNodes[unit.nodeCount - 2].distance) << 6;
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
        if (index >= -1 && index < unit.nodeCount) {
            segmentDistanceBack = 0;
            // After a step back, the new lead is the full length of the earlier segment.
            for (; distance >= lead; lead = segmentLength(index, unit)) {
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
     * Positions are fixed point with 6 fractional bits. Past the last node, the second-to-last
     * position is used with the last node's heading, so unit.nodeCount must be at least 2.
     */
    private static void computePosition(Point out, int amount, int index, Unit unit) {
        if (index >= unit.nodeCount) {
            int x = unit.pathNodes[unit.nodeCount - 2].x;
            basePos.x = x << 6;
            int y = unit.pathNodes[unit.nodeCount - 2].y;
            basePos.y = y << 6;
            baseDirection.setAngle(unit.pathNodes[unit.nodeCount - 1].heading << 6);
        } else if (index < 0) {
            // Before node 0 the base point is moved from node 0 by startOffset along the turned
            // tangent.
            int angle = unit.pathNodes[0].heading << 6;
            int zero = 0;
            int scale = 1000 << 10;
            tangent.setAngle(wrapAngle(angle - 184320));
            startOffset.set(mulFixed(tangent.x, scale), mulFixed(tangent.y, scale));
            int x0 = unit.pathNodes[0].x;
            startPos.x = x0 << 6;
            int y0 = unit.pathNodes[0].y;
            startPos.y = y0 << 6;
            basePos.x = startPos.x + startOffset.x;
            basePos.y = startPos.y + startOffset.y;
            baseDirection.setAngle(angle);
        } else {
            int x = unit.pathNodes[index].x;
            basePos.x = x << 6;
            int y = unit.pathNodes[index].y;
            basePos.y = y << 6;
            baseDirection.setAngle(unit.pathNodes[index].heading << 6);
        }
        offset.set(mulFixed(baseDirection.x, amount), mulFixed(baseDirection.y, amount));
        out.x = basePos.x + offset.x;
        out.y = basePos.y + offset.y;
    }

    /**
     * Positive when the second point lies further along the path; points at 0 and 500 with offsets
     * 20 and 10 give 490.
     */
    private static int distanceOnPath(int firstOffset, int firstIndex, int secondOffset, int secondIndex, Unit unit) {
        int first = nodeDistance(firstIndex, unit) + firstOffset;
        return nodeDistance(secondIndex, unit) + secondOffset - first;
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
            // Sounds within 750 ms of the last accepted one are dropped, not queued. The time is
            // stored before loading, so a failed load also counts.
            long now = System.currentTimeMillis();
            if (now - lastPlayTime < 750L) {
                return;
            }
            lastPlayTime = now;
            if (soundEnabled && id != 0) {
                stopPlayer();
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
        Player player = currentPlayer;
        if (player == null) {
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

    private static void resetStructures() {
        // The pools are allocated on the first call only; later calls reset the same objects.
        if (tracks == null) {
            tracks = new Unit[2];
            walls = new Wall[6];
            spawnPoints = new Cursor[4];
            for (int i = 0; i < tracks.length; i++) {
                tracks[i] = new Unit();
            }
            for (int i = 0; i < walls.length; i++) {
                walls[i] = new Wall();
            }
            for (int i = 0; i < spawnPoints.length; i++) {
                spawnPoints[i] = new Cursor();
            }
        }
        spawnPointCount = 0;
        wallCount = 0;
        trackCount = 0;
        for (int i = 0; i < tracks.length; i++) {
            Unit unit;
            clearTrack(unit = tracks[i]);
            unit.active = false;
            unit.nodeCount = 0;
        }
        for (int i = 0; i < walls.length; i++) {
            walls[i].active = false;
        }
        for (int i = 0; i < spawnPoints.length; i++) {
            spawnPoints[i].clear();
        }
        gridCols = 0;
        gridRows = 0;
        gridDepth = 0;
        gridCells = null;
        tileSprites = null;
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
            // totals. The counts carry on from their current values, so resetStructures must run
            // first, and totals must not exceed the pool sizes of 4 cursors, 6 walls and 2 actors.
            while (((spawnPointCount < structureTotal ? 1 : 0) | (wallCount < eventTotal ? 1 : 0)
                    | (trackCount < trackTotal ? 1 : 0)) != 0) {
                int structId = input.readInt();
                input.readInt();
                int arg1 = input.readInt();
                int arg2 = input.readInt();
                switch (structId) {
                    case 10:
                    case 12:
                        spawnPointPos.set(arg1, arg2);
                        spawnPoints[spawnPointCount].setValue(spawnPointPos);
                        spawnPointCount++;
                        break;
                    default:
                        // Caught below: loading stops, and structures already read stay in place.
                        throw new IOException(new StringBuffer().append("invalid structure id: ").append(structId)
                                .toString());
                    case 20:
                        // Java evaluates arguments left to right, so the four ints are passed in
                        // file order.
                        walls[wallCount].setEndpoints(input.readInt(), input.readInt(), input.readInt(),
                                input.readInt());
                        wallCount++;
                        break;
                    case 30:
                    case 31:
                        loadTrack(structId, arg1, input, tracks[trackCount]);
                        trackCount++;
                        break;
                }
            }
        } catch (IOException ex) {
            System.out.println(ex);
            return;
        } finally {
            closeQuietly(input);
            closeQuietly(byteStream);
        }
    }

    private static void setGameState(int state) {
        if (gameState == state) {
            return;
        }
        // Exit actions of the old state run before contactMode changes, and entry actions of the
        // new state run after it.
        switch (gameState) {
            case 7:
                if (difficulty != 3) {
                    addScore(levelElapsed < parTime() ? 1000 : 500);
                }
                break;
            case 8:
                if (difficulty != 3) {
                    pendingSound = 721551741;
                }
                break;
            case 12:
                pendingSound = 721551732;
                break;
            default:
                break;
        }
        gameState = state;
        enterState();
    }

    private static void enterState() {
        switch (gameState) {
            case 1:
                return;
            case 2:
                return;
            case 3:
                score = elapsedSaved;
                return;
            case 4:
                resetState(true);
                stateTimer = 300;
                return;
            case 5:
                pendingSound = 721551730;
                return;
            case 7:
                if (difficulty != 3) {
                    for (int i = 0; i < 2; i++) {
                        tracks[i].controller.mode = 3;
                    }
                    pendingSound = 721551729;
                }
                stateTimer = 0;
                scoringUnit = 0;
                payoutStep = 0;
                return;
            case 8:
                if (difficulty != -1) {
                    int choice = 1;
                    // The current level record gets 2 only when difficulty is not 3 and
                    // levelElapsed is at most parTime(); otherwise it gets 1.
                    if (difficulty != 3 && levelElapsed <= parTime()) {
                        choice = 2;
                    }
                    // In demo mode the last allowed level shows screen 36 instead of recording
                    // progress.
                    if (demoMode != 0 && demoLevels > 0 && levelIndex >= demoLevels - 1) {
                        runScreen(36);
                    } else {
                        int sel = levelIndex;
                        // A level record already at 2 is never lowered, and the next level record
                        // is raised to at least 1 to unlock it.
                        if (levelRecords[sel].status != 2) {
                            levelRecords[sel].status = choice;
                        }
                        if (sel < levelRecords.length - 1 && levelRecords[sel + 1].status != 2) {
                            levelRecords[sel + 1].status = 1;
                        }
                    }
                }
                stateTimer = 0;
                scoringUnit = 0;
                payoutStep = 0;
                stopReverse();
                return;
            case 10:
                // Falls through to case 11 on purpose, so state 10 releases all balls and then gets
                // the same pause setup.
                releaseAllBalls();
            case 11:
                stateTimer = 500;
                scoringUnit = 0;
                payoutStep = 0;
                break;
            case 12:
                setCannonMode(2);
                stopReverse();
                for (int i = 0; i < 2; i++) {
                    Unit unit;
                    (unit = tracks[i]).controller.mode = 3;
                    setTrackMode(3, unit);
                }
                vibrate(2000);
                return;
            default:
                break;
        }
    }

    private static boolean allTracksDone() {
        boolean allDone = true;
        Unit[] units = tracks;
        for (int i = 0; i < 2; i++) {
            // Only the first two actors are checked; the result is true when each is inactive, of
            // type 31 or isolated.
            if (units[i].active && units[i].type != 31 && !isListEmpty(units[i].node)) {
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

    private static void loadTileSprites(int set, int extra) {
        tileSprites = new Sprite[20];
        for (int i = 0; i < tileSprites.length; i++) {
            // The heap is collected every fifth frame so the 20 images do not pile up garbage.
            if (i % 5 == 0) {
                System.gc();
                Thread.yield();
            }
            if (extra == 0) {
                tileSprites[i] = new Sprite(readCompositeResource(tileSetIds[set] + i));
            } else {
                // With extra set, every frame is patched with the same resource, frameSpan[set] +
                // extra - 1.
                int last = tilePaletteIds[set] + extra - 1;
                tileSprites[i] = new Sprite(mergeBytes(readResource(tileSetIds[set] + i), readResource(last)));
            }
        }
        // Cell size comes from frame 0, so all frames need the same size.
        cellWidth = tileSprites[0].getFrameWidth();
        cellHeight = tileSprites[0].getFrameHeight();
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
            closeQuietly(input);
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

    private static int ammoDelay() {
        return cannonModeTable[cannonMode][4];
    }

    private static void setCannonMode(int stage) {
        cannonMode = stage;
        switch (stage) {
            case 1:
                pendingSound = 721551731;
                // cannonMode 1 loads its counter from column 1 of its cannonModeTable row.
                cannonModeTimer = cannonModeTable[cannonMode][1];
                return;
            case 2:
                stopReverse();
                fireTimer = 0;
                cannonModeTimer = 0;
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

    /** Level par time in fixed-point seconds, from the level record; 120 s when no level is set. */
    private static int parTime() {
        return levelConfig == null ? defaultParTime : levelConfig.parTime;
    }

    /** Brings the cannonMode counters back to the values of the current cannonMode. */
    private static void resetCannonTimers() {
        fireTimer = 0;
        cannonModeTimer = cannonModeTable[cannonMode][1];
        stopReverse();
    }

    /** Clears the shooter and chain state that a new level starts without. */
    private static void resetBoard() {
        ammoCount = 0;
        spawnedCount = 0;
        ammoCountdown = 0;
        chainState = 0;
        stopTimer = 0;
    }

    /** Clears the one-shot flags and timers of the last level. */
    private static void resetScoreAndTimers() {
        score = 0;
        for (int i = 0; i < timerActive.length; i++) {
            timerActive[i] = false;
        }
        stateTimer = 0;
        scoringUnit = 0;
        payoutStep = 0;
    }

    /** The cheat keys are off in this build. */
    private static void handleShortcutKeys() {
    }

    /** Danger cue when a track moves into a higher stage. */
    private static void playWarning() {
        vibrate(200);
    }

    /** Fills the figures that the results dialog shows. */
    private static void updateResults() {
        // the level's number within its mode, and the balls the cannon was given in the level
        levelNumber = levelIndex - recordIndex(0) + 1;
        levelTime = levelElapsed;
        countValue = spawnedCount;
        scoreValue = score;
        // the state-7 exit has already added the time bonus to the score
        totalValue = scoreValue;
    }

    /** Ends a lost level: stops the pending timers. */
    private static void finishLevel() {
        stopReverse();
        stopRandomPop();
    }

    /** Returns the ammo queue to the pool so the level can be played again. */
    private static void resetLevelState() {
        clearAmmoQueue();
    }

    /** The loaded settings are read straight into their fields, so nothing is left to apply. */
    private static void applySettings(int slot) {
    }

    /** Builds the menu sprites once a language is known. */
    private static void initMenus() {
        initSpriteArrays();
        loadMenuSprites();
    }

    /** Starts a fresh score table. */
    private static void resetProgress() {
        resetScores(defaultPlayerName);
    }

    /** Sets the hint text shown by the next hint dialog. */
    private static void setHintText(int index, String text) {
        hintText = text;
    }
}
