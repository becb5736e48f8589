import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class Game {
  private static Nodes[] tiles;
  private static Link ringHead;
  private static Link ballHead;
  private static Link currentFont;
  private static int[] cellCounts;
  private static int cursorRow;
  private static int gateCount;
  private static int cooldownTimer;
  private static int altMode;
  private static int adCount;
  private static int frameCounter;
  private static int currentPage = 0;
  private static int afCount = 0;
  private static int aaCount = 0;
  private static int level = 0;
  private static int phase2 = 0;
  private static int panelIndex = 0;
  private static int cursorY = 0;
  private static Marker[] menuItems;
  private static GravityDef[] gravityDefs;
  private static Layout[] actorPool;
  private static Palette[] effectPool;
  private static Point aimPoint = new Point();
  private static Point cursorPoint = new Point();
  private static Point tempPoint = new Point();
  private static Point workPoint = new Point();
  private static int keyState;
  private static char[] rightLabel;
  private static char[] charBufferB;
  private static String[] helpText;
  private static Sprite currentPanel;
  private static String[] helpLines;
  private static int[] itemValues;
  private static int currentLevel;
  private static boolean animating;
  private static int lastSelection;
  private static boolean repaintNeeded;
  private static int lineHeight;
  private static int menuTop;
  private static int footerHeight;
  private static Sprite overlay;
  public static Sprite backgroundPanel;
  private static int levelId;
  private static int difficulty;
  private static boolean inputLocked;
  private static String pendingTitle;
  private static String pendingMessage;
  private static Sprite pendingImage;
  private static String resumeTarget;
  private static char[] titleChars;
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
  private static char[] hintChars2;
  private static char[] bannerChars;
  private static String labelCredits;
  private static char[] bonusChars;
  private static char[] promptChars;
  private static char[] rankChars;
  private static char[] footerChars;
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
  private static int[] scoreTable;
  private static String[] names;
  private static int messageTitleId;
  private static int messageBodyId;
  private static boolean initialized;
  private static boolean fromSettings;
  private static int screenState;
  private static int nextStateOk;
  private static int nextStateFail;
  private static String nextScreen;
  private static String downloadUrl;
  private static Vector menuItemList;
  private static int[] keyQueue;
  private static int keyQueueLen;
  private static String[] resultsMenu;
  private static String[] helpMenu;
  private static String[] scoreMenu;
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
  private static int frameIndex;
  private static int pendingSelection;
  private static GameCanvas canvas;
  public static GameMidlet midlet;
  public static Display display;
  public static int screenHeight;
  private static int screenWidth;
  private static String demoLevelKey;
  private static int demoDuration;
  private static int demoMode;
  private static int demoLevels;
  private static String extraLabel;
  private static String settingsKey;
  private static String upSellMode;
  private static boolean noVibrate;
  private static boolean noSettings;
  private static int varianceOffset;
  private static String versionString;
  private static boolean dirty;
  private static boolean soundEnabled;
  private static boolean vibrateOn;
  private static int[] timerReload;

  /**
   * Switches to a screen. Leaving screen 27 saves the settings and leaving 33 clears the dialog's
   * targets before the new screen is set up. Screen 1 pops the navigation stack; ids of 100 and
   * above clear the stack and skip all menu layout.
   */
  private static void runScreen(int screen) {
    boolean bool = true;
    switch (screenState) {
      case 27:
        saveSettings();
        break;
      case 33:
        nextScreen = null;
        nextStateOk = 0;
        nextStateFail = 1;
        break;
      default:
        break;
    }
    int i = 0;
    int j = -1;
    switch (screen) {
      case 1:
        // screen id in the low 16 bits, saved selection in the high 16 bits
        screen = keyQueue[(--keyQueueLen)];
        keyQueue[keyQueueLen] = 0;
        j = screen >>> 16;
        screen &= 0xFFFF;
        break;
      case 6:
        if (noSettings) {
          soundEnabled = false;
          screen = 9;
        } else {
          nextStateOk = 7;
          nextStateFail = 8;
          nextScreen = resumeTarget;
          screen = 33;
        }
        break;
      case 54:
        showDialog(labelLevelUp, selectGroupName());
        i = 1;
        break;
      case 51:
        showDialog(labelStartPrompt, selectGroupName());
        i = 1;
        // Every call shows the next frame and then moves to screen 21 once all frames are used.
        // The sound starts only on the first call, because initialized is never cleared in this
        // class.
        break;
      case 14:
        if (!initialized) {
          initialized = true;
          stopPlayer();
          playSound(721551739);
        }
        if (frameIndex < frames.length) {
          activePanel = frames[frameIndex];
          // The extra label shows only under the last frame in demo mode.
          if ((demoMode != 0) && (frameIndex == frames.length - 1)) {
            extraLabel = readString(570360312);
          } else {
            extraLabel = null;
          }
          frameIndex += 1;
          break;
        }
        frames = null;
        frameIndex = 0;
        extraLabel = null;
        activePanel = null;
        screen = 21;
        break;
      case 56:
        nextStateOk = 30;
        nextStateFail = 60;
        nextScreen = labelMainMenu;
        i = 1;
        screen = 33;
        break;
      case 55:
        showDialog(labelGameOver, selectGroupName());
        i = 1;
        break;
      case 49:
        // The current screen goes onto the stack first, so a fail result (1) pops back to it.
        pushNavState();
        StringBuffer buffer = new StringBuffer(50);
        // The '|' makes the dialog in screen 33 show the second string as a subtitle.
        buffer.append(readString(570360453)).append("|").append(readString(570360316));
        nextStateOk = 50;
        nextStateFail = 1;
        nextScreen = buffer.toString();
        screen = 33;
        break;
      default:
        break;
    }
    // This path never touches repaintNeeded or dirty.
    if (screen >= 100) {
      clearNavStack();
      screenState = screen;
      inputLocked = false;
      switch (screen) {
        case 100:
          animating = false;
          setState(0);
          setMenuSelection(13, 101);
          break;
        case 101:
          animating = false;
          setState(2);
          break;
        default:
          break;
      }
    } else {
      switch (screen) {
        case 4:
          freeGameResources();
          loadMenuResources();
          loadResourceRange(570556964, 587334253);
          showMenu(helpText, null, null);
          layoutContent(screenWidth / 2, screenHeight / 2, screenWidth - 2, 0, 432);
          i = 1;
          break;
        case 9: {
          animating = false;
          int height = barIconA.getHeight();
          // Three steps of the bar icon: crops 29 and 39 pixels wide, then the full icon.
          frames = new Sprite[3];
          frames[0] = new Sprite(barIconA, 0, 29, height);
          frames[1] = new Sprite(barIconA, 0, 39, height);
          frames[2] = barIconA;
          barScale = 0;
          // The + binds tighter than >>, so this is (screenWidth + iconWidth) / 2; 240 and 100
          // give 170.
          bgOffset = (screenWidth + barIconA.getWidth() >> 1);
          // Centres the icon vertically; height 320 and icon 40 give 140.
          centerY = ((screenHeight - height) / 2);
          barX = ((screenWidth - barIconA.getWidth()) / 2);
          barY = centerY;
          playSound(721551728);
          break;
        }
        case 10:
          barScale = 0;
          bgX = barX;
          bgY = barY;
          startTimer(1, 250);
          // The reload value makes timer 1 repeat every 250 ms instead of firing once.
          timerReload[1] = 250;
          break;
        case 11:
          activePanel = barIconA;
          startTimer(1, 800);
          break;
        case 12: {
          String title = String.valueOf(titleChars);
          resetLayout(4);
          currentLevel = 0;
          setTitles(title, null);
          refreshView();
          layoutContent(screenWidth / 2, barY + barIconA.getHeight() + lineHeight + 20, barIconA.getWidth(), 20, 16);
          startEditing(0);
          break;
        }
        case 13:
          barScale = 0;
          animating = false;
          startTimer(1, 1000);
          break;
        case 14:
          if (activePanel != null) {
            Sprite panel = activePanel;
            resetLayout(5);
            currentPanel = panel;
            currentLevel = 3000;
            refreshView();
            layoutContent(screenWidth / 2, screenHeight / 2, 0, 0, 240);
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
          resultsMenu = toStringArray(menuItemList);
          String[] labels = { readString(0), readString(0) };
          (new String[1])[0] = "Scores";
          menuItemList = new Vector(5);
          menuItemList.addElement(labelHighScores);
          menuItemList.addElement(keyHelp);
          if (!noSettings) {
            menuItemList.addElement(keyOptions);
          }
          menuItemList.addElement(keyCredits);
          scoreMenu = toStringArray(menuItemList);
          break;
        }
        case 22:
          showMenu(resultsMenu, null, null);
          layoutContent(screenWidth >> 1, menuTop, 0, screenHeight - footerHeight, 432);
          downloadUrl = null;
          // Nothing is pushed for the main menu, so the stack is emptied here.
          i = 3;
          clearNavStack();
          break;
        case 24: {
          String[] lines = names;
          int[] values = scoreTable;
          resetLayout(6);
          helpLines = lines;
          itemValues = values;
          setTitles(null, null);
          refreshView();
          layoutContent(screenWidth / 2, screenHeight / 2, screenWidth * 3 / 4, 0, 176);
          // Arriving from screen 31 starts a fresh stack, so the list cannot return to 31.
          if (screenState == 31) {
            clearNavStack();
            i = 1;
          }
          break;
        }
        case 27:
          showMenu(buildSettingsItems(), keyOptions, null);
          layoutContent(screenWidth >> 1, Math.max(menuTop, screenHeight >> 1), 0, screenHeight - footerHeight, 432);
          i = 4;
          break;
        case 28:
          menuItemList.removeAllElements();
          menuItemList.addElement(keyLevelA);
          menuItemList.addElement(keyLevelB);
          menuItemList.addElement(keyLevelC);
          showMenu(toStringArray(menuItemList), keyHelp, null);
          layoutContent(screenWidth >> 1, menuTop, 0, screenHeight - footerHeight, 432);
          i = 1;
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
            layoutContent(screenWidth / 2, screenHeight / 2, 0, 0, 240);
            clearNavStack();
            i = 80;
          } else {
            showMessage(text, null, true, false, null);
            layoutContent(screenWidth / 2, screenHeight / 2, 0, 0, 240);
            clearNavStack();
            i = 16;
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
            layoutContent(screenWidth / 2, screenHeight / 2, 0, 0, 240);
            clearNavStack();
            i = 96;
          } else {
            showMessage(text, null, true, false, null);
            layoutContent(screenWidth / 2, screenHeight / 2, 0, 0, 240);
            clearNavStack();
            i = 32;
          }
          break;
        }
        case 63: {
          String text = new StringBuffer().append(readString(570360312)).append("\n\n").append(readString(570360348)).toString();
          showMessage(text, null, true, false, null);
          layoutContent(screenWidth / 2, screenHeight / 2, 0, 0, 240);
          clearNavStack();
          i = 32;
          break;
        }
        case 34: {
          String text = new StringBuffer().append(readString(570360312)).append("\n").toString();
          String[] args;
          if (demoLevels > 0) {
            args = new String[] { String.valueOf(demoLevels) };
            text = new StringBuffer().append(text).append("\n").append(formatMessage(readString(570360311), args)).toString();
          }
          if (demoDuration > 0) {
            args = new String[] { String.valueOf(demoDuration / 1000) };
            text = new StringBuffer().append(text).append("\n").append(formatMessage(readString(570360361), args)).toString();
          }
          showMessage(text, null, true, false, null);
          layoutContent(screenWidth / 2, screenHeight / 2, 0, 0, 240);
          clearNavStack();
          i = 24;
          break;
        }
        case 42:
          menuItemList.removeAllElements();
          menuItemList.addElement(keyYes);
          menuItemList.addElement(keyNo);
          menuItemList.addElement(keyExit);
          showMenu(toStringArray(menuItemList), labelPrompt, null);
          layoutContent(screenWidth >> 1, menuTop, 0, screenHeight - footerHeight, 432);
          i = 1;
          break;
        case 37: {
          String text = replaceSeparators(readString(570360393), "|", "\n");
          showMessage(text, null, true, false, null);
          layoutContent(screenWidth / 2, screenHeight / 2, 0, 0, 240);
          break;
        }
        case 60:
          setState(0);
          pendingSelection = j;
          setMenuSelection(11, 22);
          break;
        case 62:
          setState(0);
          pendingSelection = j;
          setMenuSelection(11, 42);
          break;
        case 61: {
          // Coming from settings drops any saved selection and restarts the list at item 0.
          if (fromSettings) {
            fromSettings = false;
            pendingSelection = (j = -1);
            lastSelection = 0;
          } else {
            pendingSelection = j;
          }
          if (screenState != 46) {
            lastSelection = 0;
          }
          // push the options screen while keeping the current screen
          int k = screenState;
          // pushNavState records 60 together with lastSelection, so a later pop re-enters the main
          // menu through screen 60.
          screenState = 60;
          pushNavState();
          screenState = k;
          setState(0);
          setMenuSelection(12, 48);
          break;
        }
        case 29: {
          String text = new StringBuffer().append("Poppin' Panda\nVersion ").append(versionString).append("\nExample Games\n\n").append(readString(570360435)).append("\n\n").append(readString(570360442)).append("\n\n").append(readString(570360389)).toString();
          showMessage(text, keyBack, false, true, null);
          layoutContent(screenWidth >> 1, menuTop + lineHeight, 0, screenHeight - footerHeight - lineHeight, 304);
          break;
        }
        case 30:
          clearNavStack();
          keyState = 0;
          break;
        case 32:
          showMenu(scoreMenu, labelHelpText, null);
          layoutContent(screenWidth >> 1, Math.max(menuTop, screenHeight >> 1), 0, screenHeight - footerHeight, 432);
          i = 1;
          break;
        case 33: {
          // the dialog text may carry a subtitle after '|'
          String title = nextScreen;
          String subtitle = null;
          int separator;
          if (nextScreen != null && (separator = nextScreen.indexOf(124)) != -1) {
            title = nextScreen.substring(0, separator);
            subtitle = nextScreen.substring(separator + 1);
          }
          showMenu(helpMenu, title, subtitle);
          layoutContent(screenWidth >> 1, Math.max(menuTop + lineHeight, screenHeight >> 1), 0, screenHeight - footerHeight, 432);
          // The main-menu confirmation starts with item 1 selected.
          if (title.equals(labelMainMenu)) {
            j = 1;
          }
          i = 1;
          break;
        }
        case 38:
        case 39:
          animating = false;
          clearNavStack();
          break;
        case 44:
          // Screens 43, 44 and 45 set difficulty to 0, 1 or 2, the range that screen 48 offsets
          // its string id by.
          difficulty = 1;
          i = 1;
          break;
        case 43:
          difficulty = 0;
          i = 1;
          break;
        case 45:
          difficulty = 2;
          i = 1;
          break;
        case 48: {
          // Needs difficulty 0 to 2; each step picks the next string id.
          String text = readString(570360191 + difficulty);
          levelId = 587333888;
          resetLayout(2);
          setTitles(null, text);
          refreshView();
          layoutContent(0, screenHeight / 4, 0, 0, 416);
          i = 1;
          // The initial selection comes from countFilledSlots for this difficulty.
          j = countFilledSlots(difficulty);
          break;
        }
        case 57:
          showMessage(pendingTitle, pendingMessage, true, false, pendingImage);
          layoutContent(screenWidth / 2, screenHeight + 4, 0, 0, 408);
          i = 1;
          // Keeps dirty false for this message only.
          bool = false;
          // Clearing the title makes this message one-shot; the body and image are kept.
          pendingTitle = null;
          break;
        case 58:
          pushNavState();
          showMessage(readString(messageBodyId), readString(messageTitleId), false, true, null);
          layoutContent(screenWidth >> 1, menuTop + lineHeight, 0, screenHeight - footerHeight - lineHeight, 304);
          break;
        default:
          break;
      }
      // j is -1 unless a case or a popped entry gave an item to select.
      if (j != -1) {
        selectItem(j);
      }
      // Screens 60 to 62 already called setState(0) with their own menu selection, so the shared
      // state update is skipped for them.
      if (screen != 60 && screen != 61 && screen != 62 && screen != 100) {
        if (pendingSelection != -1) {
          selectItem(pendingSelection);
          pendingSelection = -1;
        }
        // Flag 2 is added whenever there is a screen to go back to.
        if (keyQueueLen > 0) {
          i |= 2;
        }
        setState(i);
      }
      repaintNeeded = true;
      dirty = bool;
    }
    // Set last, so the checks above still see the previous screen.
    screenState = screen;
  }

  /**
   * Pushes the current screen with lastSelection. Screens 22, 42 and 48 are stored as their
   * re-entry screens 60, 62 and 61, so a pop rebuilds the menu instead of showing it bare.
   */
  private static void pushNavState() {
    int i;
    switch (screenState) {
      case 22:
        i = 60;
        break;
      case 42:
        i = 62;
        break;
      case 48:
        i = 61;
        break;
      default:
        i = screenState;
        break;
    }
    // screen id in the low 16 bits, selection in the high 16 bits
    keyQueue[(keyQueueLen++)] = (i | lastSelection << 16);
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
    if (keyQueueLen > 0) {
      // The extra entry appears only when the screen beneath on the stack is the main menu, 22 or
      // its re-entry 60.
      int i = keyQueue[(keyQueueLen - 1)] & 0xFFFF;
      if ((i == 22) || (i == 60)) {
        menuItemList.addElement(keyCustom);
      }
    }
    return toStringArray(menuItemList);
  }

  private static void clearNavStack() {
    keyQueueLen = 0;
    // The slots are zeroed as well, so nothing is left to pop after a reset.
    for (int i = 0; i < keyQueue.length; i++) {
      keyQueue[i] = 0;
    }
  }

  /**
   * Must run after the screen size is set and demoMode is known: menuTop uses screenHeight and the
   * play label depends on demoMode.
   */
  public static void loadStrings() {
    int[] resourceIds = readIntArray(621281777);
    readIntArray(621281774);
    layoutMode = 23;
    panelCount = 0;
    readResources(resourceIds);
    overlay = new Sprite(readCompositeResource(570557065));
    footerHeight = overlay.getHeight();
    frames = new Sprite[1];
    frames[0] = overlay;
    // >> binds looser than -, so this is footer + (height - footer) / 2; height 320 and footer 40
    // give 40 + 140 = 180.
    menuTop = (footerHeight + (screenHeight - footerHeight >> 1));
    panelCount += frames.length;
    settingsKey = readString(570360406);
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
    keyNo = readString(570360192);
    keyExit = readString(570360193);
    labelHighScores = readString(570360403);
    keyCredits = readString(570360320);
    labelHelpText = readString(570360415);
    defaultScreenName = readString(570360349);
    creditsScreenName = readString(570360352);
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
    headerChars = readString(570360343).toCharArray();
    hintChars2 = readString(570360462).toCharArray();
    bannerChars = readString(570360422).toCharArray();
    readString(570360326).toCharArray();
    readString(570360350).toCharArray();
    readString(570360335).toCharArray();
    labelCredits = readString(570360358);
    bonusChars = readString(570360366).toCharArray();
    promptChars = readString(570360409).toCharArray();
    rankChars = readString(570360354).toCharArray();
    readString(570360328).toCharArray();
    footerChars = readString(570360377).toCharArray();
    readString(570360372).toCharArray();
    labelPause = readString(570360411);
    labelResume = readString(570360322);
    hint4 = readString(570360394);
    labelNext = readString(570360444);
    hint3 = readString(570360334);
    hint6 = readString(570360402);
    labelTime = readString(570360371);
    labelScore = readString(570360390);
    hint5 = readString(570360314);
    labelCombo = readString(570360360);
    labelWarning = readString(570360419);
    readString(570360418);
    labelLoading = readString(570360307);
    labelConfirm = readString(570360353);
    labelCancel = readString(570360380);
    labelYes = readString(570360404);
    labelNo = readString(570360337);
    labelError = readString(570360400);
    labelInfo = readString(570360405);
    headerText = readString(570360430);
    labelVersion = readString(570360413);
    labelAuthor = readString(570360460);
    labelUrl = readString(570360378);
    bonusText = readString(570360397);
    hitsText = readString(570360461);
    labelContact = readString(570360459);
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


    setScreenSize(((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());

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
      saveRecord(0, 1, buffer.toByteArray());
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
}
